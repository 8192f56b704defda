/*
 * Launches MainActivity or ShareActivity with chosen intents and checks what reaches the Dart side
 * on the intent channel. When Dart listens, the app pushes values as calls, which the listener
 * records. When no listener answers, the values stay pending, and the get methods return each one
 * once and then null or false. A Host field resets the pending values and the channel handlers
 * before each test.
 */
package com.vellabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import bridge.AppStore;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Links, shares and notification taps reach the Dart side (com.vellabex.app/intent). */
@RunWith(RobolectricTestRunner.class)
public class IntentChannelTest {
  private final Host host = new Host();

  /**
   * This builds a plain-text SEND intent, the kind another app's share sheet produces.
   */
  private static Intent send(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  private static Object ask(String method) {
    // With null arguments the call returns the answer's value, which is null for a notImplemented
    // reply as well.
    return Dart.call(Dart.INTENT, method, null).value;
  }

  @Test
  public void launchLinkIsPushedOnceAndNotAgainOnRecreate() {
    // The listener answers true, so the app knows the push was taken.
    List<MethodCall> dart = Dart.listen(Dart.INTENT, true);
    ActivityController<MainActivity> activity =
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://v.example/a?b=1"))).setup();
    // After recreation the link is not pushed a second time.
    activity.recreate();

    assertEquals(Arrays.asList("onNewIntentUrl"), Dart.methods(dart));
    assertEquals("https://v.example/a?b=1", dart.get(0).arguments);
    // The pushed link was answered, so nothing is left pending for getInitialUrl.
    assertNull(ask("getInitialUrl"));
  }

  @Test
  public void sharedTextLinkStaysPendingUntilAskedOnce() {
    // The Dart side does not answer the push (no handler yet), so the link waits for it.
    Robolectric.buildActivity(MainActivity.class, send("look at this: https://v.example/x?y=2). so good")).setup();

    // The link is cut out of the surrounding text, and the closing parenthesis and period after it
    // are dropped.
    assertEquals("https://v.example/x?y=2", ask("getInitialUrl"));
    // The first ask took the link, so a second ask finds nothing.
    assertNull(ask("getInitialUrl"));
  }

  @Test
  public void urlIsReadOnlyFromViewAndSendIntentsAndDataComesFirst() {
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_EDIT, Uri.parse("https://v.example/edit"))).setup();
    // An EDIT intent is ignored even though it carries a URI.
    assertNull(ask("getInitialUrl"));

    Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("https://v.example/data")).putExtra(Intent.EXTRA_TEXT, "https://v.example/text");
    Robolectric.buildActivity(MainActivity.class, both).setup();
    // When a VIEW intent has both data and EXTRA_TEXT, the data wins.
    assertEquals("https://v.example/data", ask("getInitialUrl"));

    Robolectric.buildActivity(MainActivity.class, send("no link here")).setup();
    assertNull(ask("getInitialUrl"));
  }

  @Test
  public void newIntentPushesItsLinkUnlessLaunchedFromHistory() {
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    // The listener is set after setup, so only the calls caused by newIntent are recorded.
    List<MethodCall> dart = Dart.listen(Dart.INTENT, true);

    // An intent relaunched from history carries the launched-from-history flag and is not pushed.
    activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://v.example/old"))
        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://v.example/new")));

    assertEquals(1, dart.size());
    assertEquals("onNewIntentUrl", dart.get(0).method);
    assertEquals("https://v.example/new", dart.get(0).arguments);
  }

  @Test
  public void completedNoticeTapOpensTheVideoOnceAndClearsTheNotice() {
    // An empty notification is posted as 4712 so the test can check that the tap removes it.
    host.notifications().notify(4712, new Notification());
    Intent tap = new Intent().putExtra("open_video_path", "/data/v.mp4").putExtra("open_video_id", "7");
    Robolectric.buildActivity(MainActivity.class, tap).setup();

    Map<String, Object> expected = new HashMap<>();
    expected.put("path", "/data/v.mp4");
    expected.put("id", "7");
    assertEquals(expected, ask("getPendingOpenVideo"));
    assertNull(ask("getPendingOpenVideo"));
    assertNull(ask("getInitialUrl"));
    assertNull(host.notification(4712));

    List<MethodCall> dart = Dart.listen(Dart.INTENT, true);
    host.notifications().notify(4712, new Notification());
    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    // This intent has no open_video_id, and only the path is checked in the pushed map.
    running.newIntent(new Intent().putExtra("open_video_path", "/data/w.mp4"));
    assertEquals("onOpenDownloadedVideo", dart.get(0).method);
    assertEquals("/data/w.mp4", ((Map<?, ?>) dart.get(0).arguments).get("path"));
    assertNull(host.notification(4712));
  }

  @Test
  public void studioTapIsPendingOnceOnLaunchAndPushedWhileRunning() {
    Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open_studio", true)).setup();
    assertEquals(true, ask("getPendingOpenStudio"));
    // The flag is handed out once and then reads false.
    assertEquals(false, ask("getPendingOpenStudio"));

    List<MethodCall> dart = Dart.listen(Dart.INTENT, true);
    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    running.newIntent(new Intent().putExtra("open_studio", true));
    assertEquals(Arrays.asList("onOpenStudio"), Dart.methods(dart));
  }

  @Test
  public void silentShareStoresTheTextPreparesTheDownloadAndTellsDart() {
    List<MethodCall> dart = Dart.listen(Dart.INTENT, true);
    ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, send("https://v.example/s")).setup();

    // The share activity finishes itself at once and starts no other activity.
    assertTrue(share.get().isFinishing());
    assertNull(shadowOf(host.app).getNextStartedActivity());
    assertEquals(Arrays.asList("onSilentShareReady"), Dart.methods(dart));
    List<Intent> services = host.runServices();
    // One PREPARE and no promote or demote request: the share is not a started activity.
    assertEquals(1, services.size());
    assertEquals("com.vellabex.app.dl.PREPARE", services.get(0).getAction());
    Notification preparing = host.notification(4711);
    assertNotNull(preparing);
    assertEquals("VideoTop", preparing.extras.getString(Notification.EXTRA_TITLE));
    // The service went to the foreground with the preparing notice, id 4711.
    assertEquals(4711, shadowOf(host.service(DownloadForegroundService.class)).getLastForegroundNotificationId());

    assertEquals("https://v.example/s", ask("getPendingShareUrl"));
    assertNull(ask("getPendingShareUrl"));
  }

  @Test
  public void emptyShareStoresAndSendsNothing() {
    List<MethodCall> dart = Dart.listen(Dart.INTENT, true);
    // A SEND with empty text and a VIEW with no text both yield nothing to store, push or start.
    Robolectric.buildActivity(ShareActivity.class, send("")).setup();
    Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_VIEW)).setup();

    assertTrue(dart.isEmpty());
    assertTrue(host.startedServices().isEmpty());
    assertNull(AppStore.INSTANCE.getPendingShareUrl());
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    // A method the intent channel does not know gets notImplemented.
    assertTrue(Dart.call(Dart.INTENT, "getSomethingElse", null).notImplemented);
  }
}
