/*
 * Drives the playback channel and checks the media session, its notification and its controls.
 * Each call is followed by host.runServices so that services started by the call handle their
 * intents before assertions run. Session metadata and state are read straight from the support
 * library's session impl by reflection, and the notification's RemoteViews are inflated into a
 * FrameLayout to read texts, progress and icon colours. Commands are checked by recording the
 * calls the native side makes to Dart; transport controls need SessionService.route first, so that
 * a controller's commands reach the session callback.
 */
package com.vellabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bridge.EngineHolder;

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
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The playback session, its notice and media controls (com.vellabex.app/playback). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
  /**
   * The notification id under which the playback notice is posted.
   */
  private static final int NOTICE = 1124;
  private final Host host = new Host();

  /**
   * Runs started services after each call, so the session and notice reflect it before the test
   * asserts.
   */
  private Object call(String method, Object... args) {
    Object answer = Dart.call(Dart.PLAYBACK, method, Dart.args(args)).value;
    host.runServices();
    return answer;
  }

  private static MediaSessionCompat session() {
    return PlaybackNotificationService.Companion.getMediaSession();
  }

  /**
   * Reads the metadata last given to the session from its impl, without a controller round trip.
   */
  private static MediaMetadataCompat metadata() {
    return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
  }

  private static PlaybackStateCompat state() {
    return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mPlaybackState");
  }

  /**
   * Runs tasks already posted to the main looper, such as session callbacks and art delivery.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Inflates the notice's content view, so the notice must be posted before this is called.
   */
  private View notice() {
    return host.notification(NOTICE).contentView.apply(host.app, new FrameLayout(host.app));
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /**
   * Icons are told apart by the colour at the centre of their bitmap.
   */
  private static int centre(View root, int id) {
    Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void sessionCarriesTitleArtistDurationArtAndState() throws Exception {
    String art = host.redPicture("art.png", 32);
    // A blank artist falls back to "Video Top", and a fresh session starts in the buffering state.
    assertEquals(true, call("startSession", "title", "Song", "artist", " ", "artUri", art));
    assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("Video Top", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    assertEquals(PlaybackStateCompat.STATE_BUFFERING, state().getState());
    // Art loads in the background: polls up to 100 times, 20 ms apart, idling the main looper
    // until the 32-pixel picture has replaced any earlier one.
    for (int i = 0; i < 100 && metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART).getWidth() != 32; i++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals(Color.RED, metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART).getPixel(16, 16));

    // Position, speed and state go to the playback state, while the duration goes into the
    // metadata.
    assertEquals(true, call("updateState", "playing", true, "positionMs", 5000, "durationMs", 60000, "speed", 1.5, "processing", "ready"));
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
    assertEquals(5000, state().getPosition());
    assertEquals(1.5f, state().getPlaybackSpeed(), 0f);
    assertEquals(60000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
    call("updateState", "playing", false);
    // A paused state reports speed 0 even though 1.5 was set before.
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
    assertEquals(0f, state().getPlaybackSpeed(), 0f);

    assertEquals(true, call("endSession"));
    assertFalse(session().isActive());
    // Ending the session deactivates it and makes the service stop itself.
    assertTrue(shadowOf(host.service(PlaybackNotificationService.class)).isStoppedBySelf());
  }

  @Test
  public void callsWithoutAppContextOrBeforeStartDoNothing() {
    // Before startSession, updateState still answers true but starts no service.
    assertEquals(true, Dart.call(Dart.PLAYBACK, "updateState", Dart.args("playing", true)).value);
    assertTrue(host.startedServices().isEmpty());
    assertTrue(Dart.call(Dart.PLAYBACK, "bogus", null).notImplemented);

    // Without an app context, startSession answers false and starts nothing.
    EngineHolder.INSTANCE.setAppContext(null);
    assertEquals(false, Dart.call(Dart.PLAYBACK, "startSession", Dart.args("title", "x")).value);
    assertTrue(host.startedServices().isEmpty());
  }

  @Test
  public void hiddenUiShowsTheNoticeAndVisibleUiRemovesIt() {
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    call("startSession", "title", "Talk", "artist", "Ann");
    call("updateState", "playing", true, "positionMs", 65000, "durationMs", 3725000);
    // While the activity is visible no notice is posted.
    assertNull(host.notification(NOTICE));

    activity.pause().stop();
    host.runServices();
    View notice = notice();
    assertEquals("Talk", text(notice, R.id.pb_title));
    assertEquals("Ann", text(notice, R.id.pb_artist));
    // 65000 ms reads as 01:05; 3725000 ms is 3725 s, one hour or more, so it reads as 1:02:05.
    assertEquals("01:05", text(notice, R.id.pb_time_pos));
    assertEquals("1:02:05", text(notice, R.id.pb_time_dur));
    // The bar runs to 1000: 65000 / 3725000 is 0.0174, giving 17.
    assertEquals(17, ((ProgressBar) notice.findViewById(R.id.pb_progress)).getProgress());
    assertEquals(0xFFFF9800, centre(notice, R.id.pb_playpause)); // the pause icon while playing
    call("updateState", "playing", false);
    // Once paused, the play/pause button shows the other icon colour.
    assertEquals(0xFF4CAF50, centre(notice(), R.id.pb_playpause));

    activity.restart().resume();
    host.runServices();
    // Showing the UI again removes the notice.
    assertNull(host.notification(NOTICE));
  }

  @Test
  public void positionIsExtrapolatedAtTheSpeedAndClampedToTheDuration() {
    // The app's task stays while the UI is hidden, so the task watcher keeps the session.
    shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Arrays.asList(ShadowAppTask.newInstance()));
    // Hides the UI before the session starts, so each refresh posts the notice.
    Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    call("startSession", "title", "T");
    call("updateState", "playing", true, "positionMs", 10000, "durationMs", 20000, "speed", 1.5);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    // updateState with no arguments re-renders from the last state, moving the position by elapsed
    // time times speed: 10000 + 3000 x 1.5 = 14500 ms, shown as 00:14.
    call("updateState");
    assertEquals("00:14", text(notice(), R.id.pb_time_pos));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    call("updateState");
    // 10000 + 13000 x 1.5 = 29500 ms exceeds the 20000 ms duration, so it is clamped to 00:20 and
    // a full bar of 1000.
    assertEquals("00:20", text(notice(), R.id.pb_time_pos));
    assertEquals(1000, ((ProgressBar) notice().findViewById(R.id.pb_progress)).getProgress());
    call("updateState", "positionMs", 0, "durationMs", 0);
    // A zero duration shows as 00:00.
    assertEquals("00:00", text(notice(), R.id.pb_time_dur));
  }

  @Test
  public void controlsReachDartAsCommands() {
    // Records calls to Dart on the playback channel, answering them with true.
    List<MethodCall> dart = Dart.listen(Dart.PLAYBACK, true);
    call("startSession", "title", "T");
    String[] actions = {"TOGGLE", "REWIND", "FORWARD", "PREV", "NEXT", "DISMISS"};
    for (String action : actions) {
      // Notice buttons send intents with the action prefix com.vellabex.app.pb.; PREV maps to
      // previous, FORWARD to fastForward, DISMISS to stop.
      host.app.startService(new Intent(host.app, PlaybackNotificationService.class).setAction("com.vellabex.app.pb." + action));
    }
    host.runServices();
    assertEquals(Arrays.asList("toggle", "rewind", "fastForward", "previous", "next", "stop"), Dart.methods(dart));

    dart.clear();
    // Without this, transport controls would not reach the session callback under Robolectric.
    SessionService.route(session());
    session().getController().getTransportControls().play();
    session().getController().getTransportControls().pause();
    session().getController().getTransportControls().seekTo(4200);
    // The callback runs on the main looper, so the commands arrive only after idling.
    idle();
    PlaybackButtonReceiver receiver = new PlaybackButtonReceiver();
    receiver.onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
    idle();
    assertEquals(Arrays.asList("play", "pause", "seekTo", "next"), Dart.methods(dart));
    // The seek position reaches Dart as a Long.
    assertEquals(4200L, dart.get(2).arguments);
  }

  @Test
  public void taskRemovedEndsTheSessionWhateverDartAnswersOrAfterTheFallback() {
    // Dart answers false here, yet the session must still end.
    List<MethodCall> dart = Dart.listen(Dart.PLAYBACK, false);
    call("startSession", "title", "T");
    call("updateState", "playing", true, "positionMs", 754000, "durationMs", 2400000, "speed", 1.5);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
    host.service(PlaybackNotificationService.class).onTaskRemoved(null);
    assertEquals(Arrays.asList("taskRemoved"), Dart.methods(dart));
    // Before ending, the position is advanced: 754000 + 6000 x 1.5 = 763000 ms.
    assertEquals(763000, state().getPosition());
    assertFalse(session().isActive());
    assertTrue(shadowOf(host.service(PlaybackNotificationService.class)).isStoppedBySelf());

    Host fresh = new Host();
    // With a fresh host and no answer from Dart, onTaskRemoved leaves the session active at first.
    Dart.listen(Dart.PLAYBACK, Dart.NO_ANSWER);
    Dart.call(Dart.PLAYBACK, "startSession", Dart.args("title", "U"));
    fresh.runServices();
    PlaybackNotificationService service = fresh.service(PlaybackNotificationService.class);
    service.onTaskRemoved(null);
    assertTrue(session().isActive());
    // 1.5 s of main-looper time reaches the fallback, which ends the session without Dart.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertFalse(session().isActive());
  }
}
