/*
 * Tests the paths that start or keep the SIP service without the form: boot, push, a restart after
 * destroy, the keep-alive notifications, and the crash handler. Most tests seed the account
 * straight into preferences with saveAccount. They then wait with awaitAvailable until the SIP
 * service's foreground notification reads Available. A boot with no account saved is checked
 * first, and it must start nothing.
 */
package com.dalnelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.core.Call;
import org.robolectric.Robolectric;

public class BackgroundTest extends AppTest {
  SharedPreferences prefs() { return app.getSharedPreferences("dalnelix", Context.MODE_PRIVATE); }

  /**
   * Writes the keys the app reads as a saved account. The password follows the server's rule of
   * secret plus extension.
   */
  void saveAccount() { prefs().edit().putString("u", "100").putString("p", "secret100").putString("domain", SERVER).apply(); }

  /**
   * sip() needs the service to exist, so the map is checked before the notification is read.
   */
  void awaitAvailable() { await("Available", () -> services.containsKey(DalneLixSipService.class) && "Available".equals(text(shadowOf(sip()).getLastForegroundNotification()))); }

  @Test public void bootRegistersTheSavedAccount() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // With no saved account, the boot receiver queues no service start.
    assertNull(shadowOf(app).peekNextStartedService());
    saveAccount();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    awaitAvailable();
  }

  @Test public void pushStartsTheServiceRegistersASavedAccountAndKeepsItsToken() {
    DalneLixFirebaseService push = Robolectric.buildService(DalneLixFirebaseService.class).create().get();
    push.onMessageReceived(new RemoteMessage());
    Intent start = shadowOf(app).getNextStartedService();
    // A push with no account still queues START, marked as from push.
    assertEquals(DalneLixSipService.ACTION_START, start.getAction());
    assertTrue(start.getBooleanExtra(DalneLixSipService.EXTRA_FROM_PUSH, false));
    // Exactly one intent is queued, so the push starts nothing else.
    assertNull(shadowOf(app).peekNextStartedService());
    saveAccount();
    push.onMessageReceived(new RemoteMessage());
    awaitAvailable();
    // A new token is kept in preferences under fcm.
    push.onNewToken("token-1");
    assertEquals("token-1", prefs().getString("fcm", ""));
  }

  /** The keep-alive follows the screen: START_BG on sign-in, CALL_ACTIVE, CALL_IDLE, STOP_BG. */
  @Test public void keepAliveFollowsSignInAndCalls() {
    // 200 must be registered before 100 can reach it.
    FarEnd far = farEnd("200");
    MainActivity a = signedIn();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    DalneLixBackgroundService bg = (DalneLixBackgroundService) services.get(DalneLixBackgroundService.class).get();
    assertEquals("NOVA DIAL registered", shadowOf(bg).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    a.numberField.setText("200");
    a.call.performClick();
    await("ringing at 200", () -> far.state == Call.State.IncomingReceived);
    far.answer();
    // The call notification's text starts with the remote and the mm:ss sent by onState, so in the
    // first ten seconds it reads 200 • 00:0 followed by a digit.
    await("call notification 46", () -> shadowOf(nm).getNotification(46) != null && text(shadowOf(nm).getNotification(46)).startsWith("200 • 00:0"));
    a.hangup.performClick();
    await("46 cancelled", () -> shadowOf(nm).getNotification(46) == null);
    // After notification 46 is cancelled, the keep-alive's own notification returns to its idle
    // text.
    assertEquals("Background keep-alive active", text(shadowOf(bg).getLastForegroundNotification()));
    a.signOut.performClick();
    // deliver hands the STOP intents from signOut to both services, and the keep-alive then stops
    // itself.
    deliver();
    assertTrue(shadowOf(bg).isStoppedBySelf());
  }

  @Test public void callNotificationFallsBackWithoutExtras() {
    DalneLixBackgroundService bg = Robolectric.buildService(DalneLixBackgroundService.class).create().get();
    // An intent without caller or time extras still gets a fallback text.
    bg.onStartCommand(new Intent(DalneLixBackgroundService.ACTION_CALL_ACTIVE), 0, 1);
    assertEquals("Current call • Active", text(shadowOf(bg).getLastForegroundNotification()));
  }

  /** Notifications open MainActivity; destroyed while signed in, the service lets go of its locks and starts itself again. */
  @Test public void notificationsOpenTheAppAndTheServiceRestartsWhileSignedIn() throws Exception {
    signedIn();
    // The content intent is unwrapped to the intent it would start.
    Intent open = shadowOf(shadowOf(sip()).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    DalneLixSipService destroyed = sip();
    services.get(DalneLixSipService.class).destroy();
    // Destroying the service while an account is saved queues a fresh START.
    assertEquals(DalneLixSipService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    // wakeLock is private, so it is read by reflection from the destroyed instance.
    Field wakeLock = DalneLixSipService.class.getDeclaredField("wakeLock");
    wakeLock.setAccessible(true);
    assertFalse(((PowerManager.WakeLock) wakeLock.get(destroyed)).isHeld());
  }

  /** An uncaught exception is kept as last_crash and handed on to the platform, which ends the process. */
  @Test public void uncaughtExceptionIsSavedAndHandedOn() {
    Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> handedOn = new ArrayList<>();
    // The recorder replaces the platform handler before the service is created, so the handler the
    // service installs passes crashes on to the recorder.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    try {
      services.put(DalneLixSipService.class, Robolectric.buildService(DalneLixSipService.class).create());
      RuntimeException crash = new RuntimeException("crash");
      // The installed handler is called directly instead of throwing on a thread, which would end
      // the test run.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
      assertEquals(crash.toString(), prefs().getString("last_crash", ""));
      assertEquals(List.of(crash), handedOn);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(platform);
    }
  }
}
