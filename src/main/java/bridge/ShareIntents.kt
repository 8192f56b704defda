package bridge

import android.content.Intent

object ShareIntents {
    /** The text that a SEND intent carries, or null for any other intent. */
    @JvmStatic
    fun extractSharedText(intent: Intent?): String? =
        if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
}
