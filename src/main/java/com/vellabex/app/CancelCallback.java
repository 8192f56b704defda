/*
 * Relays the download service's cancel callback to Dart. invoke() calls postCancel(), which logs
 * and posts notifyCancelPressed to the main looper. There it calls onDownloadCancelPressed on the
 * media scanner channel held by EngineHolder.
 */
package com.vellabex.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bridge.EngineHolder;

import io.flutter.plugin.common.MethodChannel;

/**
 * Single shared instance registered with DownloadForegroundService. invoke() posts the cancel
 * notice and returns Unit.INSTANCE.
 */
final class CancelCallback implements Function0<Unit> {
  public static final CancelCallback INSTANCE = new CancelCallback();

  @Override
  public Unit invoke() {
    postCancel();
    return Unit.INSTANCE;
  }

  public final void postCancel() {
    Log.i("VideoTopFGS", "cancelCallback -> Dart");
    // Flutter method channel calls must run on the platform (main) thread, so the notice is posted
    // there whatever thread invoke() runs on.
    new Handler(Looper.getMainLooper())
        .post(CancelCallback::notifyCancelPressed);
  }

  private static final void notifyCancelPressed() {
    MethodChannel channel = EngineHolder.INSTANCE.getMediaScannerChannel();
    // When the channel is null the notice is dropped with no retry.
    if (channel != null) {
      channel.invokeMethod("onDownloadCancelPressed", null);
    }
  }
}
