package com.vellabex.app;

import X3.g_2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import bridge.AppStore;
import bridge.EngineHolder;

import java.util.HashMap;

import x3.i_2;
import x3.j_2;

/**
 * Sets up the engine cached as "videotop_main_engine" and its channels in the holder before any
 * activity runs.
 */
public final class VideoTopApp extends Application {
  public static final Companion companion = new Companion(null);

  @Override
  public void onCreate() {
    super.onCreate();

    // An engine is created only when none is cached under this key, so a repeated onCreate in the
    // same process reuses the existing one.
    if (!io.flutter.embedding.engine.b_2.c().a("videotop_main_engine")) {
      io.flutter.embedding.engine.a_2 engine = new io.flutter.embedding.engine.a_2(getApplicationContext());
      engine.k().i(p3.a_2.b_2.a());
      io.flutter.embedding.engine.b_2.c().d("videotop_main_engine", engine);
    }

    EngineHolder holder = EngineHolder.INSTANCE;
    // The engine is read back from the cache rather than the local variable, so this works whether
    // it was just created or already present.
    holder.setEngine(io.flutter.embedding.engine.b_2.c().b("videotop_main_engine"));
    holder.setAppContext(getApplicationContext());
    // Both channel factories return null for a null engine, so the holder may keep null channels
    // that callers must check.
    holder.setPlaybackChannel(companion.createPlaybackChannel(holder.getEngine()));
    holder.setIntentChannel(companion.createIntentChannel(holder.getEngine()));
    holder.setMediaScannerChannel(MediaScannerChannel.INSTANCE.createChannel(holder.getEngine()));

    DownloadForegroundService.Companion.registerCancelCallback(CancelCallback.INSTANCE);

    // ShareActivity is excluded from the count, so a silent share never sends promote or demote
    // requests.
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      private int startedCount;

      @Override
      public void onActivityStarted(Activity activity) {
        if (activity instanceof ShareActivity) return;
        startedCount++;
        // True is sent on every start, not only the first, so the service gets repeated requests.
        DownloadForegroundService.Companion.sendPromoteOrDemote(getApplicationContext(), true);
      }

      @Override
      public void onActivityStopped(Activity activity) {
        if (activity instanceof ShareActivity) return;
        startedCount--;
        // The count is clamped at zero, so an unmatched stop cannot drive it negative. False is
        // sent only when no counted activity is still started.
        if (startedCount <= 0) {
          startedCount = 0;
          DownloadForegroundService.Companion.sendPromoteOrDemote(getApplicationContext(), false);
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
    /**
     * The argument is ignored.
     */
    public Companion(g_2 marker) {
      this();
    }

    private Companion() {
    }

    public final j_2 createIntentChannel(io.flutter.embedding.engine.a_2 engine) {
      if (engine == null) return null;
      j_2 channel = new j_2(engine.k().k(), "com.vellabex.app/intent");
      channel.e((call, result) -> handleIntentCall(call, result));
      return channel;
    }

    /**
     * Each getter returns the pending value and then clears it, so a second call gets null or
     * false until a new value is set. Null or unknown method names fall through to result.c().
     */
    private static final void handleIntentCall(i_2 call, j_2.d_2 result) {
      // Lấy giá trị đang chờ rồi xoá
      if (call.a != null) {
        switch (call.a) {
          case "getInitialUrl": {
            String url = MainActivity.COMPANION.getPendingUrl();
            MainActivity.COMPANION.setPendingUrl(null);
            result.b(url);
            return;
          }
          case "getPendingShareUrl": {
            AppStore appStore = AppStore.INSTANCE;
            String url = appStore.getPendingShareUrl();
            appStore.setPendingShareUrl(null); // Đã lấy xong, xoá ngay
            result.b(url);
            return;
          }
          case "getPendingOpenStudio": {
            AppStore appStore = AppStore.INSTANCE;
            boolean pending = appStore.getPendingOpenStudio();
            appStore.setPendingOpenStudio(false); // Đã lấy xong, xoá ngay
            result.b(pending);
            return;
          }
          case "getPendingOpenVideo": {
            MainActivity.Companion companion = MainActivity.COMPANION;
            HashMap pending = companion.getPendingVideo();
            companion.setPendingVideo(null); // Đã xử lý xong, xóa ngay
            result.b(pending);
            return;
          }
        }
      }
      result.c();
    }

    public final j_2 createPlaybackChannel(io.flutter.embedding.engine.a_2 engine) {
      if (engine == null) return null;
      j_2 channel = new j_2(engine.k().k(), "com.vellabex.app/playback");
      channel.e((call, result) -> handlePlaybackCall(call, result));
      return channel;
    }

    /**
     * Without an app context every call answers false, including unknown method names.
     */
    private static final void handlePlaybackCall(i_2 call, j_2.d_2 result) {
      Context applicationContext = EngineHolder.INSTANCE.getAppContext();
      if (applicationContext == null) {
        result.b(false);
        return;
      }
      if (call.a != null) {
        switch (call.a) {
          case "startSession": {
            PlaybackNotificationService.Companion companion = PlaybackNotificationService.Companion;
            Context context = applicationContext;
            String title = (String) call.a("title");
            // A missing title becomes an empty string, while artist and artUri are passed as null.
            String str = title == null ? "" : title;
            String artist = (String) call.a("artist");
            String artUri = (String) call.a("artUri");
            companion.startSession(context, str, artist, artUri);
            result.b(true);
            return;
          }
          case "updateState": {
            PlaybackNotificationService.Companion companion = PlaybackNotificationService.Companion;
            Context context = applicationContext;
            Boolean playing = (Boolean) call.a("playing");
            Number positionMs = (Number) call.a("positionMs");
            // Any Number type is accepted and narrowed to long or float. Missing values are passed
            // as null.
            Long positionMsLong = positionMs != null ? positionMs.longValue() : null;
            Number durationMs = (Number) call.a("durationMs");
            Long durationMsLong = durationMs != null ? durationMs.longValue() : null;
            Number speed = (Number) call.a("speed");
            Float speedFloat = speed != null ? Float.valueOf(speed.floatValue()) : null;
            String processing = (String) call.a("processing");
            companion.update(context, playing, positionMsLong, durationMsLong, speedFloat, processing);
            result.b(true);
            return;
          }
          case "endSession": {
            PlaybackNotificationService.Companion.stop(applicationContext);
            result.b(true);
            return;
          }
        }
      }
      result.c();
    }
  }
}
