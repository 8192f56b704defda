package bridge

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The cached engine, the app context and the channels that VideoTopApp opens on that engine. */
object EngineHolder {
    var engine: FlutterEngine? = null
    var appContext: Context? = null
    var playbackChannel: MethodChannel? = null
    var intentChannel: MethodChannel? = null
    var mediaScannerChannel: MethodChannel? = null
}
