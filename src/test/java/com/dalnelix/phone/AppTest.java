package com.dalnelix.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The harness: hands the service intents that the app starts to the real services, as Android
 * would, and idles the main looper while the SIP server (stubs/sip-server, 127.0.0.1) answers.
 * The far end of a call is a second Core of the replacement engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * The server used by both the app's form and the far ends, over TCP.
   */
  static final String SERVER = "127.0.0.1";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * One controller per service class, so repeated intents reach the same instance, as they would
   * on a device.
   */
  final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Kept so that stopAll can stop every Core created by a test.
   */
  final List<FarEnd> farEnds = new ArrayList<>();

  /** Starts each recorded service intent on that service's one instance, creating it first. */
  @SuppressWarnings("unchecked")
  void deliver() {
    // Loops until nothing is queued, so intents a service starts while handling one are delivered
    // in the same pass.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      Class<? extends Service> type;
      // An intent naming an unknown class fails the test instead of being skipped.
      try { type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
      // Every delivery uses flags 0 and startId 1.
      services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(i).startCommand(0, 1);
    }
  }

  /** Delivers started intents and idles the main looper until the condition holds (10 s at most). */
  void await(String what, BooleanSupplier condition) {
    // Real-time deadline of 10 s. Each pass idles 20 ms of looper time, then sleeps 5 ms so work
    // off the main looper can progress.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      deliver();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      // Checked after delivery and idling, so even the first check sees the effects of the intents
      // just handed on.
      if (condition.getAsBoolean()) return;
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /**
   * Valid only after the SIP service has received an intent; before that, services.get returns
   * null.
   */
  DalneLixSipService sip() { return (DalneLixSipService) services.get(DalneLixSipService.class).get(); }

  /** Opens the launcher screen and signs in from its form. */
  MainActivity signIn(String extension, String password) {
    // setup runs onCreate through onResume, so the receiver and the permission request exist
    // before the fields are filled.
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    a.extField.setText(extension);
    a.passField.setText(password);
    // Overwritten because the field starts with the saved domain or the default.
    a.serverField.setText(SERVER);
    a.signIn.performClick();
    return a;
  }

  MainActivity signedIn() {
    // The password follows the "secret" + extension rule that farEnd also uses.
    MainActivity a = signIn("100", "secret100");
    awaitText(a.statusText, "Available");
    return a;
  }

  static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

  void awaitText(TextView v, String text) { await("\"" + text + "\"", () -> text.contentEquals(v.getText())); }

  /** The shown view with this text, as a user finds it on the screen. */
  static TextView find(View v, String text) {
    // Hidden views are skipped, and the search is depth first, returning the first shown match.
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      TextView t = find(((ViewGroup) v).getChildAt(i), text);
      if (t != null) return t;
    }
    return null;
  }

  /** Signs a far end in as the given extension (password secret + extension). */
  FarEnd farEnd(String extension) {
    FarEnd f = new FarEnd(extension);
    farEnds.add(f);
    await(extension + " signed in", () -> f.registration == RegistrationState.Ok);
    return f;
  }

  @After public void stopAll() {
    ServiceController<? extends Service> s = services.get(DalneLixSipService.class);
    // Stops the SIP service with STOP under startId 2, then stops every far-end Core so no
    // registration outlives the test.
    if (s != null) s.withIntent(new Intent(DalneLixSipService.ACTION_STOP)).startCommand(0, 2);
    farEnds.forEach(f -> f.core.stop());
  }

  /** A second Core of the replacement engine, signed in to the same server. */
  static final class FarEnd extends CoreListenerStub {
    final Core core = Factory.instance().createCore(null, null, RuntimeEnvironment.getApplication());
    RegistrationState registration;
    Call call;
    Call.State state;
    String error;

    FarEnd(String extension) {
      core.addListener(this);
      // The Core iterates itself, so no test loop has to drive it.
      core.setAutoIterateEnabled(true);
      core.start();
      // Credentials are the extension with "secret" + extension, for the domain SERVER.
      core.addAuthInfo(Factory.instance().createAuthInfo(extension, null, "secret" + extension, null, null, SERVER, null));
      AccountParams p = core.createAccountParams();
      p.setIdentityAddress(Factory.instance().createAddress("sip:" + extension + "@" + SERVER));
      Address server = Factory.instance().createAddress("sip:" + SERVER);
      // TCP, as in dial, so both ends reach the server the same way.
      server.setTransport(TransportType.Tcp);
      p.setServerAddress(server);
      p.setRegisterEnabled(true);
      org.linphone.core.Account account = core.createAccount(p);
      core.addAccount(account);
      core.setDefaultAccount(account);
    }

    Call dial(String extension) {
      Address to = Factory.instance().createAddress("sip:" + extension + "@" + SERVER);
      to.setTransport(TransportType.Tcp);
      return core.inviteAddressWithParams(to, core.createCallParams(null));
    }

    /**
     * Accepts whichever call was seen last.
     */
    void answer() { call.acceptWithParams(core.createCallParams(call)); }

    @Override public void onAccountRegistrationStateChanged(Core lc, org.linphone.core.Account a, RegistrationState st, String msg) { registration = st; }
    /**
     * Only the latest call and state are kept; with several calls, these fields follow whichever
     * changed last. error is written only on Error.
     */
    @Override public void onCallStateChanged(Core lc, Call c, Call.State st, String msg) { call = c; state = st; if (st == Call.State.Error) error = msg; }
  }
}
