package com.vellabex.app;

import androidx.media.session.MediaButtonReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Nhận các nút bấm media từ notification nghe và chuyển cho MediaSession xử lý.
 */
public final class PlaybackButtonReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    MediaSessionCompat session = PlaybackNotificationService.Companion.getMediaSession();
    // Without a media session the button intent is dropped, and any exception while handling it is
    // swallowed.
    if (session != null) {
      try {
        MediaButtonReceiver.handleIntent(session, intent);
      } catch (Exception ignored) {
      }
    }
  }
}
