/*
 * Starts and caches one Flutter engine under a fixed key when the process starts, then stores it
 * in EngineHolder with the app context and three method channels, and registers the shared
 * CancelCallback with the download service. The intent channel answers Dart's one-shot queries for
 * pending values kept in MainActivity and AppStore. The playback channel forwards session start,
 * state updates and end to the playback notification service. An activity lifecycle counter tells
 * the download service whether foreground work is allowed: on while any activity other than
 * ShareActivity is started, off once that count falls to zero.
 */
package com.vellabex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import bridge.AppStore;
import bridge.EngineHolder;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class VideoTopApp extends Application {
  /**
   * Holds the two channel factories and their handlers; onCreate uses this single instance.
   */
  public static final Companion companion = new Companion();

  @Override
  public void onCreate() {
    super.onCreate();

    // The cache check keeps a repeated onCreate in the same process from building a second engine
    // and running the Dart entry point again; createDefault runs the default main entry.
    if (!io.flutter.embedding.engine.FlutterEngineCache.getInstance().contains("videotop_main_engine")) {
      io.flutter.embedding.engine.FlutterEngine engine = new io.flutter.embedding.engine.FlutterEngine(getApplicationContext());
      engine.getDartExecutor().executeDartEntrypoint(io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint.createDefault());
      io.flutter.embedding.engine.FlutterEngineCache.getInstance().put("videotop_main_engine", engine);
    }

    EngineHolder holder = EngineHolder.INSTANCE;
    // The engine is read back from the cache rather than from the local variable, so both paths,
    // newly built or already cached, store the same instance.
    holder.setEngine(io.flutter.embedding.engine.FlutterEngineCache.getInstance().get("videotop_main_engine"));
    holder.setAppContext(getApplicationContext());
    // Both Companion factories return null for a null engine, so in that case the holder's
    // playback and intent channels stay null.
    holder.setPlaybackChannel(companion.createPlaybackChannel(holder.getEngine()));
    holder.setIntentChannel(companion.createIntentChannel(holder.getEngine()));
    holder.setMediaScannerChannel(MediaScannerChannel.INSTANCE.createChannel(holder.getEngine()));

    // Registered on each process start; the service reaches Dart by calling CancelCallback.invoke.
    DownloadForegroundService.Companion.setCancelListener(CancelCallback.INSTANCE);

    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      // Counts started activities other than ShareActivity, so the short-lived share trampoline
      // never switches foreground use on or off.
      private int startedCount;

      @Override
      public void onActivityStarted(Activity activity) {
        if (activity instanceof ShareActivity) return;
        startedCount++;
        DownloadForegroundService.Companion.setForegroundAllowed(getApplicationContext(), true);
      }

      @Override
      public void onActivityStopped(Activity activity) {
        if (activity instanceof ShareActivity) return;
        startedCount--;
        // Clamped at zero so an unmatched stop cannot leave the count negative. For example start,
        // stop, stop gives 1, then 0, then -1 reset to 0, and each of the two stops turns
        // foreground off.
        if (startedCount <= 0) {
          startedCount = 0;
          DownloadForegroundService.Companion.setForegroundAllowed(getApplicationContext(), false);
        }
      }

      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
      @Override public void onActivityDestroyed(Activity activity) {}
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    });
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Registers handleIntentCall on the intent channel of the given engine's messenger.
     */
    public final MethodChannel createIntentChannel(io.flutter.embedding.engine.FlutterEngine engine) {
      if (engine == null) return null;
      MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.vellabex.app/intent");
      channel.setMethodCallHandler((call, result) -> handleIntentCall(call, result));
      return channel;
    }

    /**
     * Each getter returns the pending value and then clears it, so a second call gets null or
     * false until a new value is set. Null or unknown method names fall through to result.notImplemented().
     */
    private static final void handleIntentCall(MethodCall call, MethodChannel.Result result) {
      // Lấy giá trị đang chờ rồi xoá
      if (call.method != null) {
        switch (call.method) {
          case "getInitialUrl": {
            String url = MainActivity.Companion.getPendingUrl();
            MainActivity.Companion.setPendingUrl(null);
            result.success(url);
            return;
          }
          case "getPendingShareUrl": {
            AppStore appStore = AppStore.INSTANCE;
            String url = appStore.getPendingShareUrl();
            appStore.setPendingShareUrl(null); // Đã lấy xong, xoá ngay
            result.success(url);
            return;
          }
          case "getPendingOpenStudio": {
            AppStore appStore = AppStore.INSTANCE;
            boolean pending = appStore.getPendingOpenStudio();
            appStore.setPendingOpenStudio(false); // Đã lấy xong, xoá ngay
            result.success(pending);
            return;
          }
          case "getPendingOpenVideo": {
            MainActivity.Companion companion = MainActivity.Companion;
            // The raw HashMap goes through the standard codec as a Dart map, or as null once it
            // has been cleared.
            HashMap pending = companion.getPendingVideo();
            companion.setPendingVideo(null); // Đã xử lý xong, xóa ngay
            result.success(pending);
            return;
          }
        }
      }
      result.notImplemented();
    }

    public final MethodChannel createPlaybackChannel(io.flutter.embedding.engine.FlutterEngine engine) {
      if (engine == null) return null;
      MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.vellabex.app/playback");
      channel.setMethodCallHandler((call, result) -> handlePlaybackCall(call, result));
      return channel;
    }

    /**
     * Without an app context no service can be started, so every call, known or unknown, answers
     * false rather than notImplemented.
     */
    private static final void handlePlaybackCall(MethodCall call, MethodChannel.Result result) {
      Context applicationContext = EngineHolder.INSTANCE.getAppContext();
      if (applicationContext == null) {
        result.success(false);
        return;
      }
      if (call.method != null) {
        switch (call.method) {
          case "startSession": {
            String title = call.argument("title");
            String artist = call.argument("artist");
            String artUri = call.argument("artUri");
            // A missing title is sent as an empty string, while artist and artUri may stay null.
            PlaybackNotificationService.Companion.startSession(applicationContext, title == null ? "" : title, artist, artUri);
            result.success(true);
            return;
          }
          case "updateState": {
            Boolean playing = call.argument("playing");
            Number positionMs = call.argument("positionMs");
            // The standard codec may deliver a Dart int as Integer or Long and a double as Double,
            // so each numeric argument is read as Number and then narrowed. An absent key passes
            // null on.
            Long positionMsLong = positionMs != null ? positionMs.longValue() : null;
            Number durationMs = call.argument("durationMs");
            Long durationMsLong = durationMs != null ? durationMs.longValue() : null;
            Number speed = call.argument("speed");
            Float speedFloat = speed != null ? speed.floatValue() : null;
            String processing = call.argument("processing");
            PlaybackNotificationService.Companion.update(applicationContext, playing, positionMsLong, durationMsLong, speedFloat, processing);
            result.success(true);
            return;
          }
          case "endSession": {
            PlaybackNotificationService.Companion.stop(applicationContext);
            result.success(true);
            return;
          }
        }
      }
      result.notImplemented();
    }
  }
}
