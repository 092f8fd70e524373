package com.dalnelix.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): launches MainActivity as the launcher does, hands the service
 * intents that it sends to the real services, prints the texts on the screen and draws it to
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp extends AppTest {
  @Test public void start() throws Exception {
    // Resolves the launcher activity from the manifest, as a launcher does.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Hands on whatever onCreate started.
    deliver();
    View screen = a.getWindow().getDecorView();
    print(screen);
    // The qualifiers fix 360 × 720 dp at xhdpi, which is 2 px per dp, so the image is 720 × 1440
    // px.
    Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(png));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) { png.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen drawn to target/screen.png");
  }

  static void print(View v) {
    // Hidden views and all their children are skipped.
    if (!v.isShown()) return;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // An empty field prints its hint in brackets, for example "[Extension]".
      System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }
}
