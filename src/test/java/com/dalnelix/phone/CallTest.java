/*
 * Drives real calls between the app, signed in as 100, and far-end cores for 200 and 300 through
 * the local server. It clicks the buttons a user would and waits on both the screen and the far
 * end's call state. talkingTo, ringing and waiting build the three starting points the tests
 * reuse: an answered call to 200, a ringing call from 200 with its incoming screen open, and a
 * call from 300 that arrives during the first one. Details inside the service, the ringtone
 * channel and cleanRemoteName, are checked through the notification manager and reflection.
 */
package com.dalnelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.linphone.core.Call;
import org.robolectric.Robolectric;

public class CallTest extends AppTest {
  /** The app, signed in as 100, calls 200, who answers. */
  MainActivity talkingTo(FarEnd far) {
    // Each helper signs in, so a test uses only one helper.
    MainActivity a = signedIn();
    a.numberField.setText("200");
    a.call.performClick();
    await("ringing at 200", () -> far.state == Call.State.IncomingReceived);
    far.answer();
    awaitText(a.statusText, "Call active");
    return a;
  }

  @Test public void placesACall() {
    FarEnd far = farEnd("200");
    MainActivity a = signedIn();
    // With the number field still empty, the first click only gives the Enter number status.
    a.call.performClick();
    awaitText(a.statusText, "Enter number");
    talkingTo(far);
    Notification n = shadowOf(sip()).getLastForegroundNotification();
    assertEquals("Hang up", n.actions[0].title.toString());
    // The ongoing call notification carries a Hang up action first and is flagged to alert only
    // once.
    assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    await("ACK at 200", () -> far.state == Call.State.StreamsRunning);
  }

  /** 200 calls the app; the incoming notification's full-screen intent opens the incoming screen. */
  IncomingCallActivity ringing(FarEnd far) {
    signedIn();
    far.dial("100");
    // Only the incoming notification carries a full-screen intent, so this waits for the ring to
    // arrive.
    await("incoming notification", () -> shadowOf(sip()).getLastForegroundNotification().fullScreenIntent != null);
    Intent screen = shadowOf(shadowOf(sip()).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
    // The incoming screen is built from the saved intent, as the system would launch it.
    IncomingCallActivity in = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    assertEquals("200", screen.getStringExtra("caller"));
    return in;
  }

  @Test public void acceptsAnIncomingCall() {
    FarEnd far = farEnd("200");
    IncomingCallActivity in = ringing(far);
    // find returns only shown views, so this fails if Accept is hidden.
    find(in.getWindow().getDecorView(), "Accept").performClick();
    await("connected", () -> far.state == Call.State.StreamsRunning);
  }

  @Test public void declinesAnIncomingCall() {
    FarEnd far = farEnd("200");
    find(ringing(far).getWindow().getDecorView(), "Decline").performClick();
    await("ended at 200", () -> far.state == Call.State.Released);
  }

  @Test public void callerHangingUpFirstClosesTheIncomingScreen() {
    FarEnd far = farEnd("200");
    IncomingCallActivity in = ringing(far);
    // The caller hangs up before the app answers.
    far.call.terminate();
    await("incoming screen closed", in::isFinishing);
    // After the ring ends, the service's notification goes back to Available.
    assertEquals("Available", text(shadowOf(sip()).getLastForegroundNotification()));
  }

  @Test public void mutesSwitchesSpeakerAndHangsUp() {
    FarEnd far = farEnd("200");
    MainActivity a = talkingTo(far);
    a.mute.performClick();
    awaitText(a.mute, "Muted");
    a.speaker.performClick();
    awaitText(a.speaker, "Speaker on");
    a.hangup.performClick();
    awaitText(a.statusText, "Available");
    await("BYE at 200", () -> far.state == Call.State.Released);
  }

  /** The app talks to 200 while 300 calls it. */
  MainActivity waiting(FarEnd f2, FarEnd f3) {
    MainActivity a = talkingTo(f2);
    f3.dial("100");
    awaitText(a.statusText, "Call waiting: 300");
    return a;
  }

  @Test public void holdsWaitingCallSwapsAndResumes() {
    FarEnd f2 = farEnd("200"), f3 = farEnd("300");
    MainActivity a = waiting(f2, f3);
    a.answer.performClick();
    // Answering the waiting call puts 200 on hold and connects 300.
    await("200 held, 300 talking", () -> f2.state == Call.State.PausedByRemote && f3.state == Call.State.StreamsRunning);
    awaitText(a.swap, "Swap with 200");
    a.swap.performClick();
    await("swapped", () -> f3.state == Call.State.PausedByRemote && f2.state == Call.State.StreamsRunning);
    a.hangup.performClick();
    // Hang up ends the live call with 200, and the held 300 is resumed and shown.
    await("300 resumed", () -> f2.state == Call.State.Released && f3.state == Call.State.StreamsRunning);
    awaitText(a.remoteText, "300");
  }

  @Test public void waitingCallKeepsRingingWhenTheActiveCallEnds() {
    FarEnd f2 = farEnd("200");
    waiting(f2, farEnd("300"));
    f2.call.terminate();
    await("200 ended", () -> f2.state == Call.State.Released);
    // Nine seconds of main-looper time pass. After that, the foreground notification must still be
    // ringing for 300.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    Notification n = shadowOf(sip()).getLastForegroundNotification();
    assertEquals("300", text(n));
    assertNotNull(n.fullScreenIntent);
  }

  @Test public void ringtoneRebuildsTheCallChannel() {
    MainActivity a = signedIn();
    a.ringtone.performClick();
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
    Uri tone = Uri.parse("content://media/internal/audio/media/7");
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
    deliver();
    // The channel id is a fixed prefix plus the hex of the URI string's hashCode, so each tone
    // gets its own channel.
    String id = "dalnelix_v5_fullscreen_calls_" + Integer.toHexString(tone.toString().hashCode());
    assertEquals(tone, app.getSystemService(NotificationManager.class).getNotificationChannel(id).getSound());
  }

  /** The forms of a caller that the screens show: a SIP URI gives its user, a name stays, no name gives "". */
  @Test public void cleansTheFormsOfARemoteName() throws Exception {
    Method clean = DalneLixSipService.class.getDeclaredMethod("cleanRemoteName", String.class);
    clean.setAccessible(true);
    // The service is built but not created, since cleanRemoteName runs without a started service.
    DalneLixSipService s = Robolectric.buildService(DalneLixSipService.class).get();
    // A display name before a SIP URI gives way to the URI's user. A bare name stays, "Anonymous"
    // gives "", and null gives "".
    assertEquals("200", clean.invoke(s, "\"Bob\" <sip:200@host;transport=tcp>"));
    assertEquals("300", clean.invoke(s, "<sip:300;user=phone>"));
    assertEquals("Alice", clean.invoke(s, " Alice <tel:+1555>"));
    assertEquals("", clean.invoke(s, "Anonymous"));
    assertEquals("", clean.invoke(s, (Object) null));
  }
}
