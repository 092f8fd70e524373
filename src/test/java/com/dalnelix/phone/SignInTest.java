/*
 * Checks sign-in from the form against the local server: a good account, an empty password, a
 * wrong password, and sign-out. Each test waits on the status text that the service's broadcasts
 * set.
 */
package com.dalnelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.linphone.core.Call;

public class SignInTest extends AppTest {
  @Test public void signsInAndShowsAvailable() {
    MainActivity a = signedIn();
    assertEquals("Extension 100", a.extText.getText().toString());
    assertEquals(SERVER, app.getSharedPreferences("dalnelix", Context.MODE_PRIVATE).getString("domain", ""));
    // Both permissions are requested, which holds only when the test runs at API 33 or later.
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
  }

  @Test public void emptyFieldRegistersNothing() {
    MainActivity a = signIn("100", "");
    // This waits for any broadcast to replace Signed out. The form must then still show, and no
    // account must be saved.
    await("the service's state", () -> !a.statusText.getText().toString().equals("Signed out"));
    assertEquals(View.VISIBLE, a.signedOut.getVisibility());
    assertTrue(app.getSharedPreferences("dalnelix", Context.MODE_PRIVATE).getString("u", "").isEmpty());
  }

  @Test public void wrongPasswordEndsUnavailableAndCallsWait() {
    MainActivity a = signIn("100", "nope");
    awaitText(a.statusText, "Unavailable");
    a.numberField.setText("200");
    a.call.performClick();
    // When registration has failed, a call waits with the connecting status instead of dialing.
    awaitText(a.statusText, "Connecting securely…");
  }

  @Test public void signOutClearsTheAccountAndUnregisters() {
    FarEnd far = farEnd("200");
    MainActivity a = signedIn();
    a.signOut.performClick();
    awaitText(a.statusText, "Not logged in");
    assertEquals(View.VISIBLE, a.signedOut.getVisibility());
    assertTrue(app.getSharedPreferences("dalnelix", Context.MODE_PRIVATE).getAll().isEmpty());
    far.dial("100");
    await("200's call ended", () -> far.state == Call.State.Released);
    // After sign-out, 100 is no longer registered, so the server answers 200's call with Not
    // Found.
    assertEquals("Not Found", far.error);
    assertTrue(shadowOf(sip()).isStoppedBySelf());
  }
}
