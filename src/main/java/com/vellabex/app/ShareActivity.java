package com.vellabex.app;

import android.app.Activity;
import android.os.Bundle;

import bridge.AppStore;
import bridge.EngineHolder;
import bridge.ShareIntents;

import io.flutter.plugin.common.MethodChannel;

/**
 * Trạm trung chuyển share "chạy ngầm": lấy nội dung được chia sẻ từ Intent, lưu lại, gửi yêu cầu
 * chuẩn bị cho DownloadForegroundService rồi báo cho Flutter qua kênh intent, KHÔNG mở
 * MainActivity.
 */
public final class ShareActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      String sharedText = ShareIntents.extractSharedText(getIntent());
      // Null or empty text stores nothing and sends nothing; the activity still closes.
      if (sharedText != null && sharedText.length() > 0) {
        AppStore appStore = AppStore.INSTANCE;
        appStore.setPendingShareUrl(sharedText);
        appStore.setPendingShareTime(System.currentTimeMillis());

        // The URL and time are stored first, so they are already set when the prepare request and
        // the onSilentShareReady call go out.
        DownloadForegroundService.Companion.prepare(this);

        MethodChannel intentChannel = EngineHolder.INSTANCE.getIntentChannel();
        if (intentChannel != null) {
          intentChannel.invokeMethod("onSilentShareReady", null);
        }
      }
    } catch (Exception ignored) {
    }
    // This runs even if anything above threw. Zero transitions suppress the open and close
    // animation.
    finish();
    overridePendingTransition(0, 0);
  }
}
