/*
 * Each test plays the Dart side on the media scanner channel, then hands the service start
 * requests the app queued to Host.runServices, then reads notifications by id: 4711 is the
 * progress notice, 4712 the completion notice and 4714 the failure notice. Most tests hide
 * MainActivity first, because a test below shows that notices stay back while the activity is
 * visible. JUnit builds a new instance for each test, so the Host field resets the process state
 * before every test.
 */
package com.vellabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.view.View;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Download notifications driven from the Dart side over com.vellabex.app/media_scanner. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {
  private final Host host = new Host();

  /**
   * Dart.call blocks until the app answers, and only then are the queued service starts delivered.
   * Without runServices the service never gets the command, so the notices the test expects would
   * not be posted yet.
   */
  private Object call(String method, Object... args) {
    Object answer = Dart.call(Dart.MEDIA, method, Dart.args(args)).value;
    host.runServices();
    return answer;
  }

  /** Shows MainActivity and sends it to the background, as a user leaving the app does. */
  private ActivityController<MainActivity> hideApp() {
    // setup() creates, starts and resumes the activity, and pause().stop() then moves it to the
    // background. Stopping can queue service requests, so they are delivered here before the test
    // goes on.
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    host.runServices();
    return activity;
  }

  /**
   * Inflating the RemoteViews gives real views, whose texts can then be read by id.
   */
  private View views(RemoteViews remoteViews) {
    return remoteViews.apply(host.app, new FrameLayout(host.app));
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /**
   * The PendingIntent's shadow keeps the intent that tapping the notice would send, so its extras
   * can be checked.
   */
  private Intent tap(Notification notification) {
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void progressNoticeShowsTitlePercentAndShortDetail() throws Exception {
    hideApp();
    assertEquals(true, call("startDownloadNotification", "title", "Clip"));
    Notification preparing = host.notification(4711);
    assertEquals("Clip", preparing.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Preparing download…", preparing.extras.getString(Notification.EXTRA_TEXT));

    Thread.sleep(300); // refreshes of a shown notice are throttled to one per 250 ms
    // Progress 150 is expected to show as 100%. The detail keeps only the part before the bullet,
    // and at full progress the stage line reads Finalizing.
    assertEquals(true, call("updateDownloadNotification", "progress", 150, "text", "12 MB / 40 MB • 2 MB/s"));
    View expanded = views(host.notification(4711).bigContentView);
    assertEquals("Clip", text(expanded, R.id.progress_title_expanded));
    assertEquals("100%", text(expanded, R.id.progress_percent_expanded));
    assertEquals("12 MB / 40 MB", text(expanded, R.id.progress_detail_expanded));
    assertEquals("Finalizing…", text(expanded, R.id.progress_stage_expanded));
  }

  @Test
  public void completedNoticeNamesOneDownloadAndCountsABatch() {
    hideApp();
    call("startDownloadNotification", "title", "A");
    // A successful stop removes the progress notice and posts the completion notice, whose tap
    // carries the path and the id.
    assertEquals(true, call("stopDownloadNotification", "completed", true, "title", "A", "path", "/d/a.mp4", "id", "1"));
    assertNull(host.notification(4711));
    Notification one = host.notification(4712);
    assertEquals("A", one.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/d/a.mp4", tap(one).getStringExtra("open_video_path"));
    assertEquals("1", tap(one).getStringExtra("open_video_id"));

    // A second completion in the same batch replaces 4712 with a count title and a tap that opens
    // the studio in place of a single video.
    call("startDownloadNotification");
    call("stopDownloadNotification", "completed", true, "title", "B");
    Notification two = host.notification(4712);
    assertEquals("2 downloads complete", two.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(tap(two).getBooleanExtra("open_studio", false));

    // A download that starts more than three minutes after the last completion opens a new batch.
    Host.set(DownloadForegroundService.class, "lastCompletedTime", System.currentTimeMillis() - 181_000L);
    // lastCompletedTime is 181 s in the past, which is beyond the three-minute window, so this
    // start resets the batch and removes the old completion notice.
    call("startDownloadNotification", "title", "C");
    assertNull(host.notification(4712));
    // The stop gives no title, yet the notice is named C, the title from the start call.
    call("stopDownloadNotification", "completed", true);
    assertEquals("C", host.notification(4712).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void failureNoticeShowsWhileHiddenAndGoesAfterEightSeconds() {
    call("startDownloadNotification", "title", "A");
    // No activity has been hidden yet, so the failure is answered with true but no notice is
    // posted.
    assertEquals(true, call("failDownloadNotification", "text", "No space left"));
    assertNull(host.notification(4714));

    hideApp();
    call("startDownloadNotification", "title", "B");
    call("failDownloadNotification", "text", "No space left");
    // Once the app is hidden, the failure replaces the progress notice with notice 4714, which
    // shows the given text.
    assertNull(host.notification(4711));
    assertEquals("No space left", host.notification(4714).extras.getString(Notification.EXTRA_TEXT));
    // Moving the main looper's clock on by 8 s runs the delayed removal.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertNull(host.notification(4714));
  }

  @Test
  public void clearStopsAnIdleServiceAndUpdatesOutsideADownloadAreDropped() {
    // No download was started, so the update is answered but queues no service start.
    assertEquals(true, call("updateDownloadNotification", "progress", 10));
    assertTrue(host.startedServices().isEmpty());

    assertEquals(true, call("clearDownloadNotification"));
    // host.service needs a controller for this class, so clear must have queued a start that
    // call() delivered.
    assertTrue(shadowOf(host.service(DownloadForegroundService.class)).isStoppedBySelf());
  }

  @Test
  public void visibleAppKeepsNoticesBackAndHidingShowsThemOnce() {
    // setup() leaves the activity resumed, so it counts as visible while the download starts.
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    call("startDownloadNotification", "title", "A");
    assertNull(host.notification(4711));

    activity.pause().stop();
    host.runServices();
    assertNotNull(host.notification(4711));
    // Bringing the activity back to the foreground removes the progress notice again.
    activity.restart().resume();
    host.runServices();
    assertNull(host.notification(4711));

    // A completion while visible is held back until the next hide, which then posts it.
    call("stopDownloadNotification", "completed", true, "title", "A");
    assertNull(host.notification(4712));
    activity.pause().stop();
    host.runServices();
    assertEquals("A", host.notification(4712).extras.getString(Notification.EXTRA_TITLE));

    // Once announced, a completion is not posted again by the next hide.
    host.notifications().cancel(4712);
    activity.restart().resume().pause().stop();
    host.runServices();
    assertNull(host.notification(4712));
  }

  @Test
  public void cancelButtonReachesDartThroughTheRegisteredListener() {
    // With a null answer the handler replies success(null), because null is neither
    // NOT_IMPLEMENTED nor NO_ANSWER.
    List<MethodCall> dart = Dart.listen(Dart.MEDIA, null);
    call("startDownloadNotification", "title", "A");
    Intent cancel = new Intent(host.app, DownloadForegroundService.class).setAction(DownloadForegroundService.ACTION_CANCEL);
    host.app.startService(cancel);
    host.runServices();
    // The message to Dart is sent through the main looper, so the looper is idled before the
    // recorded calls are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("onDownloadCancelPressed"), Dart.methods(dart));

    hideApp();
    call("startDownloadNotification", "title", "B");
    // Clicking the inflated cancel button sends its pending intent. That queues a service start,
    // which runServices then delivers.
    views(host.notification(4711).contentView).findViewById(R.id.progress_cancel).performClick();
    host.runServices();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(host.notification(4711));
    assertEquals(Arrays.asList("onDownloadCancelPressed", "onDownloadCancelPressed"), Dart.methods(dart));
  }

  /**
   * NATIVE graphics mode makes bitmaps hold real pixels, so the red colour can be read back.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void fileThumbnailIsLoadedIntoTheNotice() throws Exception {
    // A 64 px red square is written to the cache dir, and its path is passed as the thumbnail.
    String thumb = host.redPicture("thumb.png", 64);
    hideApp();
    call("startDownloadNotification", "title", "A", "thumbnail", thumb);
    // The thumbnail arrives later, so the test polls up to 100 times at 20 ms, about 2 s, and
    // idles the main looper each time so a posted update can run.
    for (int i = 0; i < 100 && artworkColor() != Color.RED; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Color.RED, artworkColor());
  }

  private int artworkColor() {
    // The cast assumes the artwork view holds a BitmapDrawable; the colour is read from the centre
    // pixel.
    ImageView art = views(host.notification(4711).contentView).findViewById(R.id.progress_artwork);
    Bitmap bitmap = ((BitmapDrawable) art.getDrawable()).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void watchdogStopsAStalledDownload() {
    hideApp();
    call("startDownloadNotification", "title", "A");
    // 299 s is still inside the limit, and 2 s more (301 s in all) passes it, so the watchdog's
    // timeout lies between the two.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
    assertNotNull(host.notification(4711));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(host.notification(4711));
    // An update after the watchdog has fired does not bring the notice back.
    call("updateDownloadNotification", "progress", 50);
    assertNull(host.notification(4711));

    // The preparing stage of a share waits 90 s.
    Robolectric.buildActivity(ShareActivity.class,
        new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://v.example/s")).setup();
    host.runServices();
    assertNotNull(host.notification(4711));
    // 91 s passes the 90 s limit of the share's preparing stage.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
    assertNull(host.notification(4711));
  }
}
