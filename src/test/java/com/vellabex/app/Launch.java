package com.vellabex.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app (VideoTopApp from the manifest), MainActivity is launched
 * as Android does for a link, and the Dart side then asks for the initial URL, which is printed.
 * Run: mvn -q test -Dtest=Launch -Durl=https://...
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() {
    System.out.println(launch(System.getProperty("url")));
  }

  static Object launch(String url) {
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    return Dart.call(Dart.INTENT, "getInitialUrl", null).value;
  }
}
