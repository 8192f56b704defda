/*
 * Hosts the Flutter UI on a cached engine and bridges it to Android for picture-in-picture, shared
 * links, notification taps, screen brightness, media volume, audio effects and media picking.
 * Launch and new intents become events sent to Dart through an intent channel. Values that arrive
 * before Dart can accept them are kept in companion or AppStore fields, and they are cleared only
 * by callbacks that run when Dart answers with success. Dart drives the pip, system_controls and
 * audio_effects method channels registered in configureFlutterEngine. PiP buttons come back
 * through a broadcast receiver that updates the same PiP state and tells Dart. Picked media is
 * copied into the cache on a worker thread, and the reply goes back on the UI thread.
 */
package com.vellabex.app

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.util.Rational
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import bridge.AppStore
import bridge.EngineHolder
import core.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.roundToInt

class MainActivity : FlutterActivity() {
    private val intentChannelName = "com.vellabex.app/intent"
    /**
     * Holds the single outstanding media-pick request. It is non-null only between pickMedia and
     * onActivityResult, or until onDestroy answers it with null.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * The pip channel, kept so native events such as mode changes and PiP button presses can be
     * sent to Dart.
     */
    private var channel: MethodChannel? = null

    /**
     * The PiP fields start at 16:9, disabled and playing, which are the same defaults
     * handlePipCall uses for missing arguments.
     */
    private var pipPlaying: Boolean = true

    private var pipNumerator: Int = 16

    private var pipEnabled: Boolean = false

    private var pipDenominator: Int = 9

    override fun onCreate(savedInstanceState: Bundle?) {
        // A null saved state means a real launch rather than a recreation, so
        // configureFlutterEngine only reads the launch URL on a fresh start.
        freshLaunch = savedInstanceState == null
        intent?.getStringExtra("open_video_path")?.let { path ->
            pendingVideo = hashMapOf(
                "path" to path,
                "id" to (getIntent().getStringExtra("open_video_id"))
            )
            // The extra is removed once it has been copied into pendingVideo, so later reads of
            // this intent no longer see it.
            getIntent().removeExtra("open_video_path")
            NotificationManagerCompat.from(this).cancel(DownloadForegroundService.NOTIFICATION_COMPLETED_ID)
        }
        intent?.getBooleanExtra("open_studio", false)?.let { shouldOpen ->
            if (shouldOpen) {
                AppStore.pendingOpenStudio = true
                getIntent().removeExtra("open_studio")
                NotificationManagerCompat.from(this).cancel(DownloadForegroundService.NOTIFICATION_COMPLETED_ID)
            }
        }
        // The receiver and the pending values are set up before super.onCreate, because
        // FlutterActivity attaches the engine and calls configureFlutterEngine from inside it, and
        // that is where the pending values are pushed.
        val filter = IntentFilter("com.vellabex.app.PIP_CONTROL")
        // RECEIVER_NOT_EXPORTED limits delivery to this app, which matches the package-scoped
        // intents built in buildPipActions.
        ContextCompat.registerReceiver(this, pipReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        // Relaunches from recents carry the old intent again, so they skip URL extraction to avoid
        // resending an already handled link.
        val isFromHistory = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        if (!isFromHistory) {
            // The engine is already configured here, so events are pushed at once with no-op
            // callbacks and nothing is stored as pending. If intentChannel is null, the event is
            // dropped.
            extractVideoUrl(intent)?.let { url ->
                EngineHolder.intentChannel?.pushEvent("onNewIntentUrl", url) {}
            }
        }

        intent.getStringExtra("open_video_path")?.let { path ->
            val map = hashMapOf<String, Any?>(
                "path" to path,
                "id" to (intent.getStringExtra("open_video_id"))
            )
            EngineHolder.intentChannel?.pushEvent("onOpenDownloadedVideo", map) {}
            NotificationManagerCompat.from(this).cancel(DownloadForegroundService.NOTIFICATION_COMPLETED_ID)
        }

        if (intent.getBooleanExtra("open_studio", false)) {
            EngineHolder.intentChannel?.pushEvent("onOpenStudio", true) {}
            NotificationManagerCompat.from(this).cancel(DownloadForegroundService.NOTIFICATION_COMPLETED_ID)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Dart is told about both entering and leaving PiP. Background playback is only switched
        // on here, and onStop decides when to switch it off.
        channel?.invokeMethod("onPipModeChanged", isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            PlaybackNotificationService.setBackgroundPlayback(this, true)
        }
    }

    override fun onDestroy() {
        try {
            // The receiver may not be registered, for example if onCreate failed early, so an
            // unregister error is ignored.
            unregisterReceiver(pipReceiver)
        } catch (_: Exception) {
        }
        try {
            // The control-session close is only broadcast for a positive session id, matching
            // initAudioEffects, which only opens one for such ids.
            if (audioSessionId > 0) {
                val closeAudioFx = Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION")
                closeAudioFx.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId)
                closeAudioFx.putExtra("android.media.extra.PACKAGE_NAME", packageName)
                sendBroadcast(closeAudioFx)
            }
            equalizer?.release()
            bassBoost?.release()
        } catch (_: Exception) {
        }
        MediaScannerChannel.INSTANCE.clearActivity(this)
        // Any pick still waiting gets a null answer, so the Dart caller does not wait forever
        // after the activity is gone.
        pendingResult?.success(null)
        pendingResult = null
        super.onDestroy()
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        // The engine is looked up by this cache key. If no engine is cached under it, null is
        // returned and FlutterActivity falls back to creating its own engine.
        return FlutterEngineCache.getInstance().get("videotop_main_engine")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        if (freshLaunch && intent?.getStringExtra("open_video_path") == null) {
            captureLaunchUrl(intent)
        }

        val existingIntent = EngineHolder.intentChannel
        // An intent channel already held by EngineHolder is reused, so only one is bound to the
        // engine. If none exists and none can be created, setup stops with an exception.
        val intentChannel = existingIntent ?: VideoTopApp.companion.createIntentChannel(flutterEngine)
            ?: throw IllegalStateException("Unable to attach intent channel")
        // The activity is always handed to MediaScannerChannel, but a new channel is created only
        // when EngineHolder has none.
        val mediaChannel = MediaScannerChannel.INSTANCE.apply { setActivity(this@MainActivity) }
            .let { channelHelper -> EngineHolder.mediaScannerChannel ?: channelHelper.createChannel(flutterEngine) }

        EngineHolder.intentChannel = intentChannel
        EngineHolder.mediaScannerChannel = mediaChannel

        DownloadForegroundService.setCancelListener(DownloadCancelCallback)
        // pushEvent does nothing for null arguments. The pending URL, video and studio flag are
        // cleared only when Dart answers success, so on an error or an unimplemented handler they
        // stay set for the next configuration.
        intentChannel.pushEvent("onNewIntentUrl", pendingUrl, ClearSharedUrlCallback)
        intentChannel.pushEvent("onOpenDownloadedVideo", pendingVideo, ClearPendingVideoCallback)
        if (AppStore.pendingOpenStudio) {
            intentChannel.pushEvent("onOpenStudio", true, DisableStudioCallback)
        }

        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.vellabex.app/pip").also { methodChannel ->
            methodChannel.setMethodCallHandler { call, result ->
                handlePipCall(call, result)
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.vellabex.app/system_controls").setMethodCallHandler { call, result ->
            handleSystemCall(call, result)
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.vellabex.app/audio_effects").setMethodCallHandler { call, result ->
            handleAudioEffectCall(call, result)
        }
    }

    override fun onStart() {
        super.onStart()
        // Background playback is on from onStart until onStop, and onRestart repeats the enable
        // after a stop.
        PlaybackNotificationService.setBackgroundPlayback(this, true)
    }

    override fun onStop() {
        super.onStop()
        // While in PiP the video stays visible, so background playback is left on.
        if (!isInPictureInPictureMode()) {
            PlaybackNotificationService.setBackgroundPlayback(this, false)
        }
    }

    override fun onRestart() {
        super.onRestart()
        PlaybackNotificationService.setBackgroundPlayback(this, true)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only API 26 through 30 enter PiP by hand here. From API 31 applyPipParams sets
        // auto-enter instead.
        if (pipEnabled && Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.R) {
            enterPipMode()
        }
    }

    private fun handlePipCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isPipSupported" -> result.success(isPipSupported())
            "enterPip" -> result.success(enterPipMode())
            "setPipEnabled" -> {
                // Missing arguments fall back to disabled, 16:9 and playing.
                val enabled = call.argument<Boolean>("enabled") ?: false
                val numerator = call.argument<Int>("numerator") ?: 16
                val denominator = call.argument<Int>("denominator") ?: 9
                val playing = call.argument<Boolean>("isPlaying") ?: true
                setPipState(enabled, numerator, denominator, playing)
                result.success(true)
            }
            "updatePlaybackState" -> {
                val playing = call.argument<Boolean>("isPlaying") ?: true
                updatePlayback(playing)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun applyPipParams() {
        // Failures while building or applying the params are logged and ignored, so a bad state
        // from Dart never crashes the activity.
        if (isPipSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val rational = aspectRatio(pipNumerator, pipDenominator)
                val builder = PictureInPictureParams.Builder().setAspectRatio(rational)
                // Play and pause actions are attached only while PiP is enabled, and the same flag
                // switches auto-enter on API 31 and later.
                if (pipEnabled) {
                    builder.setActions(buildPipActions(pipPlaying))
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setAutoEnterEnabled(pipEnabled)
                }
                setPictureInPictureParams(builder.build())
            } catch (e: Exception) {
                Log.w("MainActivity", "Failed to apply PiP params: ${e.message}")
            }
        }
    }

    private fun buildPipActions(playing: Boolean): List<RemoteAction> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return emptyList()
        }
        val actions = ArrayList<RemoteAction>()
        // 2 asks the receiver to pause, 1 to play
        val controlType = if (playing) 2 else 1
        val controlIntent = Intent("com.vellabex.app.PIP_CONTROL")
        controlIntent.setPackage(packageName)
        controlIntent.putExtra("control_type", controlType)
        val broadcast = PendingIntent.getBroadcast(
            this,
            controlType,
            controlIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The button shows the action the press performs: pause while playing, play while paused.
        val iconRes = if (playing) R.drawable.ic_pause else R.drawable.ic_play
        val label = if (playing) "Pause" else "Play"
        actions.add(RemoteAction(Icon.createWithResource(this, iconRes), label, label, broadcast))
        return actions
    }

    private fun enterPipMode(): Boolean {
        if (isPipSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return try {
                val rational = aspectRatio(pipNumerator, pipDenominator)
                // Actions are attached here whatever pipEnabled is. The platform's boolean is
                // returned, and exceptions give false.
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(rational)
                        .setActions(buildPipActions(pipPlaying))
                        .build()
                )
            } catch (e: Exception) {
                Log.w("MainActivity", "enterPipMode failed: ${e.message}")
                false
            }
        }
        return false
    }

    private fun isPipSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature("android.software.picture_in_picture")
    }

    // Keeps the ratio inside the range that PiP accepts
    private fun aspectRatio(numerator: Int, denominator: Int): Rational {
        // Zero or negative parts become 1. For example, 0:0 gives 1:1.
        val den = if (denominator <= 0) 1 else denominator
        val num = if (numerator <= 0) 1 else numerator
        val ratio = num.toFloat() / den
        // Out-of-range ratios are clamped to the edges. 32:9 (about 3.56) gives 238/100 and 1:3
        // (about 0.33) gives 42/100, while 21:9 (about 2.33) and 9:16 (0.5625) pass through
        // unchanged.
        if (ratio > 2.38f) {
            return Rational(238, 100)
        }
        if (ratio < 0.42f) {
            return Rational(42, 100)
        }
        return Rational(num, den)
    }

    private fun setPipState(enabled: Boolean, numerator: Int, denominator: Int, playing: Boolean) {
        pipEnabled = enabled
        pipNumerator = numerator
        pipDenominator = denominator
        pipPlaying = playing
        // The raw values are stored and aspectRatio clamps them only when params are built. The
        // params are applied even when PiP is disabled, which turns auto-enter and the actions
        // off.
        applyPipParams()
    }

    private fun updatePlayback(playing: Boolean) {
        pipPlaying = playing
        // Actions exist only while PiP is enabled, so there is nothing to refresh otherwise.
        if (pipEnabled) {
            applyPipParams()
        }
    }

    private fun captureLaunchUrl(intent: Intent?) {
        // The URL is kept in the companion so it survives until Dart acknowledges it.
        extractVideoUrl(intent)?.let { url ->
            pendingUrl = url
        }
    }

    private fun extractVideoUrl(intent: Intent?): String? {
        if (intent == null) return null
        val action = intent.action ?: return null
        // Only VIEW and SEND intents are read. The intent data is preferred over EXTRA_TEXT, and
        // the first http or https run of non-space characters is taken.
        if (action != Intent.ACTION_VIEW && action != Intent.ACTION_SEND) return null
        val text = intent.data?.toString() ?: intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        val match = Regex("https?://\\S+").find(text) ?: return null
        // Trailing punctuation picked up from the surrounding text is trimmed. For example, a link
        // followed by ")." in a shared message ends up without those two characters.
        return match.value.trimEnd('.', ',', ')', '(', '>', '"')
    }

    private fun MethodChannel.pushEvent(method: String, arguments: Any?, onDelivered: () -> Unit) {
        if (arguments == null) return
        // onDelivered runs only on success. error and notImplemented are ignored, so the caller's
        // pending state stays in place.
        invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                onDelivered()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            }

            override fun notImplemented() {
            }
        })
    }

    private fun handleSystemCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getBrightness" -> {
                val brightness = window.attributes.screenBrightness
                val normalized = when {
                    // A negative window brightness means the window follows the system setting, so
                    // the 0 to 255 system value is scaled instead. For example, 128 gives about
                    // 0.502. If reading the setting fails, 0.5 is used.
                    brightness >= 0f -> brightness.toDouble()
                    else -> try {
                        (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0).coerceIn(0.0, 1.0)
                    } catch (_: Exception) {
                        0.5
                    }
                }
                result.success(normalized)
            }
            "setBrightness" -> {
                val value = call.argument<Double>("value") ?: 0.5
                val attributes = window.attributes
                // The lower bound of 0.01 keeps the screen from being set fully dark and keeps the
                // value non-negative, so getBrightness then reads it back from the window.
                attributes.screenBrightness = value.toFloat().coerceIn(0.01f, 1f)
                window.attributes = attributes
                result.success(true)
            }
            "getVolume" -> {
                try {
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    // The result is a fraction of the music stream maximum. For example, 9 of 15
                    // gives 0.6.
                    val ratio = if (max > 0) current.toDouble() / max.toDouble() else 0.5
                    result.success(ratio)
                } catch (_: Exception) {
                    result.success(0.5)
                }
            }
            "setVolume" -> {
                val value = call.argument<Double>("value") ?: 0.5
                try {
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // The fraction is scaled and rounded. With a maximum of 15, 0.6 gives 9, and
                    // values outside 0 to 1 clamp to 0 or 15. Flags 0 means no system volume UI is
                    // shown.
                    val volume = (value * max).roundToInt().coerceIn(0, max)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * These fields belong to the single audio session the effects are attached to. -1 means none
     * yet, and onDestroy releases both effects.
     */
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var audioSessionId: Int = -1

    private fun handleAudioEffectCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                // A missing session id becomes 0. initAudioEffects ignores 0 once a positive
                // session is attached.
                val sessionId = call.argument<Int>("sessionId") ?: 0
                initAudioEffects(sessionId)
                result.success(true)
            }
            "getInfo" -> {
                val eq = equalizer
                if (eq != null) {
                    val numBands = eq.numberOfBands.toInt()
                    val range = eq.bandLevelRange
                    // getCenterFreq reports milliHertz, so dividing by 1000 gives whole hertz per
                    // band.
                    val freqs = (0 until numBands).map { eq.getCenterFreq(it.toShort()) / 1000 }
                    result.success(
                        mapOf(
                            "bands" to numBands,
                            "minLevel" to range[0].toInt(),
                            "maxLevel" to range[1].toInt(),
                            "frequencies" to freqs,
                            "bassSupported" to (bassBoost?.strengthSupported ?: false)
                        )
                    )
                } else {
                    // null tells Dart that no equalizer exists, either because init was never
                    // called or because creation failed.
                    result.success(null)
                }
            }
            "setBandLevel" -> {
                val band = call.argument<Int>("band") ?: 0
                val level = call.argument<Int>("level") ?: 0
                try {
                    val eq = equalizer
                    // Out-of-range band indexes are refused rather than passed on. The level is in
                    // millibels, so with a range of -1500 to 1500, a level of 2000 is set as 1500.
                    if (eq != null && band >= 0 && band < eq.numberOfBands) {
                        val range = eq.bandLevelRange
                        // Clamp level to valid range
                        val clamped = level.coerceIn(range[0].toInt(), range[1].toInt()).toShort()
                        eq.setBandLevel(band.toShort(), clamped)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            "setBassStrength" -> {
                val strength = call.argument<Int>("strength") ?: 0
                try {
                    val bb = bassBoost
                    if (bb != null) {
                        // BassBoost accepts 0–1000; clamp to safe range
                        val clamped = strength.coerceIn(0, 1000).toShort()
                        bb.setStrength(clamped)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            "setEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                try {
                    // Either effect may be null after a failed creation. A null effect is skipped
                    // and success is still reported.
                    equalizer?.enabled = enabled
                    bassBoost?.enabled = enabled
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun initAudioEffects(sessionId: Int) {
        // A missing or zero id never detaches effects that are already bound to a real session.
        if (sessionId <= 0 && audioSessionId > 0) return
        try {
            if (sessionId > 0) {
                // A different session replaces the attached one, so the old control session is
                // closed first.
                if (audioSessionId > 0 && audioSessionId != sessionId) {
                    sendBroadcast(Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION")
                        .putExtra("android.media.extra.AUDIO_SESSION", audioSessionId)
                        .putExtra("android.media.extra.PACKAGE_NAME", packageName))
                }
                // The open broadcast is sent on every call with a positive id, even if the session
                // is unchanged. For example, 42 then 42 broadcasts twice but creates the effects
                // once, and 42 then 57 closes 42, opens 57 and recreates both effects.
                val openAudioFx = Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION")
                openAudioFx.putExtra("android.media.extra.AUDIO_SESSION", sessionId)
                openAudioFx.putExtra("android.media.extra.PACKAGE_NAME", packageName)
                openAudioFx.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC)
                sendBroadcast(openAudioFx)
            }

            // Effects are rebuilt only when the session changes or when either effect is missing,
            // which lets a retry recover from an earlier failed creation.
            if (audioSessionId != sessionId || equalizer == null || bassBoost == null) {
                audioSessionId = sessionId

                try { equalizer?.release() } catch (_: Exception) {}
                try { bassBoost?.release() } catch (_: Exception) {}
                // Cleared so a failed creation below leaves null, not a released effect.
                equalizer = null
                bassBoost = null

                try {
                    // Each effect is created in its own try, so losing one still leaves the other
                    // usable.
                    equalizer = Equalizer(0, sessionId).apply { enabled = true }
                } catch (e: Exception) { Log.w("MainActivity", "Equalizer init failed: ${e.message}") }

                try {
                    bassBoost = BassBoost(0, sessionId).apply { enabled = true }
                } catch (e: Exception) { Log.w("MainActivity", "BassBoost init failed: ${e.message}") }

                Log.i("MainActivity", "AudioFX initialized for session $sessionId")
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "AudioFX init error: ${e.message}")
        }
    }

    fun pickMedia(audioOnly: Boolean, result: MethodChannel.Result) {
        // Only one pick runs at a time. A second call while one is pending gets null at once, and
        // the first request keeps its result.
        if (pendingResult != null) {
            result.success(null)
            return
        }
        pendingResult = result
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = if (audioOnly) "audio/*" else "video/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(intent, REQUEST_CODE_PICK)
        } catch (_: Exception) {
            // If no activity can handle the pick, the slot is cleared and the caller gets null.
            pendingResult = null
            result.success(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PICK) {
            val result = pendingResult
            // The result is taken out and cleared before replying, so onDestroy cannot answer it a
            // second time.
            pendingResult = null
            val uri = data?.data
            if (result == null || resultCode != RESULT_OK || uri == null) {
                result?.success(null)
                return
            }
            // Copying the content can be slow, so it runs off the main thread.
            Thread { importAndReply(uri, result) }.start()
        }
    }

    private fun importAndReply(uri: Uri, result: MethodChannel.Result) {
        val map = importContentUri(uri)
        // Flutter method channel replies must be sent on the main thread, so the reply is posted
        // back to it.
        runOnUiThread { replyWithMap(map, result) }
    }

    private fun replyWithMap(map: Map<String, Any>?, result: MethodChannel.Result) {
        if (map == null) {
            result.success(null)
            return
        }
        result.success(map)
    }

    private fun importContentUri(uri: Uri): Map<String, Any>? {
        return try {
            val resolver: ContentResolver = contentResolver
            var name: String? = null
            // size stays 0 when the provider reports no SIZE column, so the returned size can be 0
            // even for a non-empty copy.
            var size: Long = 0
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        cursor.getString(nameIndex)?.let { displayName ->
                            if (displayName.isNotBlank()) name = displayName
                        }
                    }
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0) size = cursor.getLong(sizeIndex)
                }
            }
            val fileName = name ?: "import_${System.currentTimeMillis()}"
            val tmpDir = File(cacheDir, "import_tmp").apply { mkdirs() }
            // Files in the import folder older than 3600000 ms, which is one hour, are deleted on
            // each import so the cache does not keep growing.
            tmpDir.listFiles()?.forEach { stale ->
                if (stale.isFile && System.currentTimeMillis() - stale.lastModified() > 3600000L) {
                    stale.delete()
                }
            }
            // Path separators and other characters that are unsafe in file names become
            // underscores. A name that is still blank falls back to a timestamped name, and a
            // repeated name overwrites the earlier copy.
            val safeName = fileName.replace(Regex("[/\\\\<>:\"|?*]"), "_")
            val tmpFile = File(tmpDir, if (safeName.isBlank()) "pick_${System.currentTimeMillis()}" else safeName)
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmpFile).use { output -> input.copyTo(output) }
            } ?: return null
            if (tmpFile.exists() && tmpFile.length() > 0) {
                // The path uses the sanitized name, while name returns the provider's original
                // display name. An empty or missing copy gives null.
                mapOf("path" to tmpFile.absolutePath, "name" to fileName, "size" to size)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * These values live in the companion so they outlast a single activity instance. They are
         * cleared only by the delivery callbacks.
         */
        var pendingUrl: String? = null
        var pendingVideo: HashMap<String, Any?>? = null
    }

    /**
     * This is set again in onCreate before any use.
     */
    private var freshLaunch = true
    private val pipReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "com.vellabex.app.PIP_CONTROL") {
                // Type 1 is the play button, so the stored state becomes playing. Any other value,
                // including a missing extra (0), becomes paused. The params are reapplied so the
                // button flips, and Dart gets the new playing state.
                val togglePlay = intent.getIntExtra("control_type", 0) == 1
                pipPlaying = togglePlay
                applyPipParams()
                channel?.invokeMethod("onPipActionTogglePlay", togglePlay)
            }
        }
    }

    private object DownloadCancelCallback : () -> Unit {
        override fun invoke() {
            Log.i("VideoTopFGS", "cancelCallback -> Dart")
            // Posting to the main looper makes the channel call run on the main thread, whichever
            // thread triggers the cancel callback.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                EngineHolder.mediaScannerChannel?.invokeMethod("onDownloadCancelPressed", null)
            }
        }
    }

    private object ClearSharedUrlCallback : () -> Unit {
        override fun invoke() {
            pendingUrl = null
        }
    }

    private object ClearPendingVideoCallback : () -> Unit {
        override fun invoke() {
            pendingVideo = null
        }
    }

    private object DisableStudioCallback : () -> Unit {
        override fun invoke() {
            AppStore.pendingOpenStudio = false
        }
    }

    /**
     * This is the request code that onActivityResult matches to recognise pick results.
     */
    private val REQUEST_CODE_PICK = 9911
}
