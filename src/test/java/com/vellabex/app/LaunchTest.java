/*
 * Checks that Launch.launch hands back the URL the activity was launched with, read through
 * getInitialUrl.
 */
package com.vellabex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void startPrintsBackTheLaunchUrl() {
    assertEquals("https://example.com/v/42", Launch.launch("https://example.com/v/42"));
  }
}
