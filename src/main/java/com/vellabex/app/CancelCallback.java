package com.vellabex.app;

import K3.q_2;

import W3.a_2;

import X3.m_2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bridge.EngineHolder;

import x3.j_2;

/**
 * Single shared instance registered with DownloadForegroundService. c() posts the cancel notice
 * and returns q_2.a.
 */
final class CancelCallback extends m_2 implements a_2 {
  public static final CancelCallback INSTANCE = new CancelCallback();

  @Override
  public Object c() {
    postCancel();
    return q_2.a;
  }

  public final void postCancel() {
    Log.i("VideoTopFGS", "cancelCallback -> Dart");
    // Posting to the main looper lets this be called from any thread while the channel is used
    // only on the main thread.
    new Handler(Looper.getMainLooper())
        .post(CancelCallback::notifyCancelPressed);
  }

  private static final void notifyCancelPressed() {
    j_2 channel = EngineHolder.INSTANCE.getDownloadChannel();
    // If no download channel is set yet, the press is dropped.
    if (channel != null) {
      channel.c("onDownloadCancelPressed", null);
    }
  }

  CancelCallback() {
    super(0);
  }
}
