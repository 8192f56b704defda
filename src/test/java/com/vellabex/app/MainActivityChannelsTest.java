/*
 * Drives MainActivity's picture-in-picture, system control and audio effect channels as the Dart
 * side, then checks the effect on the activity, on the system settings and on shadow objects. To
 * see what picture-in-picture receives, the process-wide activity client controller is wrapped in
 * a proxy. The proxy records every params object passed to setPictureInPictureParams and forwards
 * each call to the controller it replaced. The After method puts that controller back, so later
 * tests in the process are unaffected.
 */
package com.vellabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.provider.Settings;
import android.util.Rational;

import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's own channels: picture-in-picture, system controls and audio effects. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
  private static final String PIP = "com.vellabex.app/pip";
  private static final String SYSTEM = "com.vellabex.app/system_controls";
  private static final String EFFECTS = "com.vellabex.app/audio_effects";
  private final Host host = new Host();
  /**
   * This holds the controller that was in place before capture; it is called through and restored
   * after the test.
   */
  private IActivityClientController system;
  /**
   * Restoring happens only when a capture ran, so tests without one leave the controller
   * untouched.
   */
  private boolean captured;

  private static Object call(String channel, String method, Object... args) {
    return Dart.call(channel, method, Dart.args(args)).value;
  }

  /** Keeps the PiP params that the activity hands to the system, until the test ends. */
  private List<PictureInPictureParams> capturePipParams() {
    List<PictureInPictureParams> applied = new ArrayList<>();
    // Setting null hands back the current controller, which is kept for forwarding and for
    // restoring.
    system = ActivityClient.setActivityClientController(null);
    captured = true;
    ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
        IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
        (proxy, method, args) -> {
          // The params are the call's second argument. Each one is appended, so the last entry is
          // the newest.
          if (method.getName().equals("setPictureInPictureParams")) applied.add((PictureInPictureParams) args[1]);
          // Every call, recorded or not, goes on to the previous controller, or returns null when
          // there was none.
          return system == null ? null : method.invoke(system, args);
        }));
    return applied;
  }

  @After
  public void restoreTheSystemController() {
    if (captured) ActivityClient.setActivityClientController(system);
  }

  private static Rational ratio(List<PictureInPictureParams> applied) {
    // This reads the newest applied params; it needs at least one entry.
    return applied.get(applied.size() - 1).getAspectRatio();
  }

  @Test
  public void pictureInPictureFollowsTheDartSide() throws Exception {
    // The feature flag is read on each call, so flipping it between calls changes the answer.
    shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", false);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(false, call(PIP, "isPipSupported"));
    shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
    assertEquals(true, call(PIP, "isPipSupported"));
    List<MethodCall> dart = Dart.listen(PIP, null);
    // Capture starts after setup, so only params set through channel calls are recorded.
    List<PictureInPictureParams> applied = capturePipParams();

    assertEquals(true, call(PIP, "setPipEnabled", "enabled", true, "numerator", 4, "denominator", 3, "isPlaying", true));
    PictureInPictureParams params = applied.get(0);
    assertEquals(new Rational(4, 3), params.getAspectRatio());
    // While playing, auto-enter is on and the first action is Pause.
    assertTrue(params.isAutoEnterEnabled());
    assertEquals("Pause", params.getActions().get(0).getTitle());
    // Sending the action's intent and idling the main looper toggles playback. The action becomes
    // Play, and Dart gets onPipActionTogglePlay with false.
    params.getActions().get(0).getActionIntent().send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Play", applied.get(applied.size() - 1).getActions().get(0).getTitle());

    assertEquals(true, call(PIP, "updatePlaybackState", "isPlaying", true));
    assertEquals("Pause", applied.get(applied.size() - 1).getActions().get(0).getTitle());
    assertEquals(true, call(PIP, "enterPip"));
    assertTrue(controller.get().isInPictureInPictureMode());
    // The test reports the mode change itself; the activity forwards it to Dart as
    // onPipModeChanged with true.
    controller.get().onPictureInPictureModeChanged(true, new Configuration());
    assertEquals(Arrays.asList("onPipActionTogglePlay", "onPipModeChanged"), Dart.methods(dart));
    assertEquals(false, dart.get(0).arguments); // the pause action was pressed
    assertEquals(true, dart.get(1).arguments);
    assertTrue(Dart.call(PIP, "unknown", null).notImplemented);
  }

  @Test
  public void pipRatioIsClampedAndActionsOnlyWhileEnabled() {
    shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
    Robolectric.buildActivity(MainActivity.class).setup();
    List<PictureInPictureParams> applied = capturePipParams();
    call(PIP, "setPipEnabled", "enabled", true, "numerator", 16, "denominator", 1);
    // A ratio of 16 is cut to the upper bound 2.38, and 0/9 is raised to the lower bound 0.42.
    assertEquals(new Rational(238, 100), ratio(applied));
    call(PIP, "setPipEnabled", "enabled", true, "numerator", 0, "denominator", 9);
    assertEquals(new Rational(42, 100), ratio(applied));
    call(PIP, "setPipEnabled", "enabled", true, "numerator", 5, "denominator", -2);
    // A negative denominator also ends at 2.38 here.
    assertEquals(new Rational(238, 100), ratio(applied));

    // Disabling clears the actions and turns auto-enter off.
    call(PIP, "setPipEnabled", "enabled", false);
    int count = applied.size();
    assertTrue(applied.get(count - 1).getActions().isEmpty());
    assertFalse(applied.get(count - 1).isAutoEnterEnabled());
    // While disabled, a playback change applies no new params, so the count stays the same.
    call(PIP, "updatePlaybackState", "isPlaying", false);
    assertEquals(count, applied.size());
  }

  @Test
  public void brightnessAndVolumeFollowTheDartSide() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
    // A system brightness of 51 out of 255 reads as 0.2.
    assertEquals(0.2, (Double) call(SYSTEM, "getBrightness"), 1e-9);
    assertEquals(true, call(SYSTEM, "setBrightness", "value", 0.001));
    // 0.001 is raised to the window floor of 0.01.
    assertEquals(0.01f, controller.get().getWindow().getAttributes().screenBrightness, 0f);
    call(SYSTEM, "setBrightness", "value", 3.0);
    // 3.0 is capped, so brightness reads back as 1.0.
    assertEquals(1.0, (Double) call(SYSTEM, "getBrightness"), 1e-9);

    AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    shadowOf(audio).setStreamMaxVolume(7);
    assertEquals(true, call(SYSTEM, "setVolume", "value", 0.5));
    // With a maximum of 7, 0.5 × 7 = 3.5 is set as 4, which getVolume reports as 4/7.
    assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // 3.5 rounds up
    assertEquals(4 / 7.0, (Double) call(SYSTEM, "getVolume"), 1e-9);
    assertTrue(Dart.call(SYSTEM, "unknown", null).notImplemented);
  }

  @Test
  public void audioEffectsAttachToTheSessionAndClampTheirLevels() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // getInfo answers null before init has attached an equalizer.
    assertNull(call(EFFECTS, "getInfo"));
    assertEquals(true, call(EFFECTS, "init", "sessionId", 7));
    // Init with session 7 broadcasts an open request for that session, the first broadcast of the
    // test.
    Intent open = shadowOf(host.app).getBroadcastIntents().get(0);
    assertEquals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION", open.getAction());
    assertEquals(7, open.getIntExtra("android.media.extra.AUDIO_SESSION", 0));

    // The private equalizer is read by reflection so that its shadow's range and band frequencies
    // can be set.
    Equalizer equalizer = ReflectionHelpers.getField(activity, "equalizer");
    equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1200});
    List<Integer> hertz = new ArrayList<>();
    for (int band = 0; band < equalizer.getNumberOfBands(); band++) {
      // Centre frequencies are set in milliHertz, 60,000 × (band + 1). getInfo is expected to
      // report them in Hz: 60, 120 and so on.
      equalizer.setParameter(new int[] {Equalizer.PARAM_CENTER_FREQ, band}, new int[] {60_000 * (band + 1)});
      hertz.add(60 * (band + 1));
    }
    Map<?, ?> info = (Map<?, ?>) call(EFFECTS, "getInfo");
    int bands = (Integer) info.get("bands");
    assertEquals(-1500, info.get("minLevel"));
    assertEquals(1200, info.get("maxLevel"));
    assertEquals(hertz, info.get("frequencies"));
    // A band level of 1700 is clamped to the maximum of 1200, and −2000 to the minimum of −1500.
    assertEquals(true, call(EFFECTS, "setBandLevel", "band", 1, "level", 1700));
    assertEquals(1200, equalizer.getBandLevel((short) 1));
    call(EFFECTS, "setBandLevel", "band", 1, "level", -2000);
    assertEquals(-1500, equalizer.getBandLevel((short) 1));
    // Band index equal to the band count is out of range, so the call answers false.
    assertEquals(false, call(EFFECTS, "setBandLevel", "band", bands, "level", 0));
    assertEquals(true, call(EFFECTS, "setBassStrength", "strength", 5000));
    // A bass strength of 5000 is held to 1000, the top of BassBoost's range.
    assertEquals(1000, ((BassBoost) ReflectionHelpers.getField(activity, "bassBoost")).getRoundedStrength());
    assertEquals(true, call(EFFECTS, "setEnabled", "enabled", false));
    assertFalse(equalizer.getEnabled());
    assertTrue(Dart.call(EFFECTS, "unknown", null).notImplemented);

    // A non-positive id keeps the real session; another real id rebuilds the effects.
    call(EFFECTS, "init", "sessionId", 0);
    assertSame(equalizer, ReflectionHelpers.getField(activity, "equalizer"));
    call(EFFECTS, "init", "sessionId", 8);
    assertNotSame(equalizer, ReflectionHelpers.getField(activity, "equalizer"));

    // The order gives four broadcasts: open 7 from the first init; then, at the init with 8, close
    // 7 and open 8; then close 8 on destroy. So indexes 1 and 3 are the closes.
    controller.pause().stop().destroy();
    List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
    assertEquals(4, broadcasts.size());
    for (int i : new int[] {1, 3}) {
      Intent close = broadcasts.get(i);
      assertEquals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION", close.getAction());
      assertEquals(i == 1 ? 7 : 8, close.getIntExtra("android.media.extra.AUDIO_SESSION", 0));
    }
  }
}
