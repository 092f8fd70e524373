package com.dalnelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;

public class SignInTest extends AppTest {
  @Test public void signsInAndShowsAvailable() {
    MainActivity a = signedIn();
    assertEquals("Extension 100", a.extText.getText().toString());
    assertEquals(SERVER, app.getSharedPreferences("dalnelix", Context.MODE_PRIVATE).getString("domain", ""));
  }

  @Test public void emptyFieldRegistersNothing() {
    MainActivity a = signIn("100", "");
    await("the service's state", () -> !a.statusText.getText().toString().equals("Signed out"));
    assertEquals(View.VISIBLE, a.signedOut.getVisibility());
    assertTrue(app.getSharedPreferences("dalnelix", Context.MODE_PRIVATE).getString("u", "").isEmpty());
  }

  @Test public void wrongPasswordEndsUnavailable() {
    awaitText(signIn("100", "nope").statusText, "Unavailable");
  }
}
