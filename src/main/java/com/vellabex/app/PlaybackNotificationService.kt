/*
 * Mirrors a playback session that another part of the app drives into a MediaSessionCompat and,
 * when allowed, into a foreground media notification built from custom layouts. The companion
 * calls `startSession`, `update`, `setBackgroundPlayback` and `stop` each become intents that
 * `onStartCommand` applies to fields such as `playing`, `positionMs` and `state`. Each change is
 * then pushed to the media session and, when background playback is off, to the notification.
 * Transport requests from the session callback or the notification buttons go out through
 * `EngineHolder.playbackChannel` via `dispatchCommand`. A `generation` counter drops stale artwork
 * loads and `notifyVersion` cancels stale clean-up passes. `taskWatcher` and `onTaskRemoved` end
 * the session once the app's task is gone, and `startSession` must come first because `update` and
 * `stop` do nothing while `active` is false.
 */
package com.vellabex.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import bridge.EngineHolder

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.math.min

class PlaybackNotificationService : Service() {

    companion object {

        private const val TAG = "VideoTopPB"
        private const val CHANNEL_ID = "videotop_playback_v3"
        private const val NOTIFY_ID = 1124
        private const val ACTION_START = "com.vellabex.app.pb.START"
        private const val ACTION_UPDATE = "com.vellabex.app.pb.UPDATE"
        private const val ACTION_PROMOTE = "com.vellabex.app.pb.PROMOTE"
        private const val ACTION_DEMOTE = "com.vellabex.app.pb.DEMOTE"
        private const val ACTION_TOGGLE = "com.vellabex.app.pb.TOGGLE"
        private const val ACTION_FORWARD = "com.vellabex.app.pb.FORWARD"
        private const val ACTION_REWIND = "com.vellabex.app.pb.REWIND"
        private const val ACTION_NEXT = "com.vellabex.app.pb.NEXT"
        private const val ACTION_PREV = "com.vellabex.app.pb.PREV"
        private const val ACTION_DISMISS = "com.vellabex.app.pb.DISMISS"
        private const val ACTION_STOP = "com.vellabex.app.pb.END"

        /**
         * Shared by the companion callers and the service instance. It is set by `startSession`
         * and `ACTION_START`, and cleared by `endSession` and `onDestroy`.
         */
        @Volatile private var active = false
        /**
         * Lives in the companion so `getMediaSession` can hand it out. It exists only between
         * `onCreate` and `onDestroy`, and is null before and after.
         */
        @Volatile private var mediaSession: MediaSessionCompat? = null
        /**
         * When true, `showNotification` refuses to promote unless forced, and `taskWatcher` only
         * reschedules itself. It starts out true.
         */
        @Volatile private var backgroundAllowed = true

        fun stop(ctx: Context) {
            // Before startSession or after endSession there is no session, so stop sends nothing.
            if (!active) return
            val intent = Intent(ctx, PlaybackNotificationService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                ctx.startService(intent)
            } catch (_: Exception) {
            }
        }

        fun getMediaSession(): MediaSessionCompat? = mediaSession

        fun setBackgroundPlayback(ctx: Context, enabled: Boolean) {
            // The old value is compared before it is overwritten, so a repeated call with the same
            // value sends no intent. Turning background playback on demotes (removes the
            // foreground notification), and turning it off promotes.
            val changed = backgroundAllowed != enabled
            backgroundAllowed = enabled
            if (active && changed) {
                val intent = Intent(ctx, PlaybackNotificationService::class.java).apply {
                    action = if (enabled) ACTION_DEMOTE else ACTION_PROMOTE
                }
                try {
                    ctx.startService(intent)
                } catch (_: Exception) {
                }
            }
        }

        fun startSession(ctx: Context, title: String, artist: String?, artUri: String?) {
            // Set before the service processes START, so update calls made right after startSession
            // pass the active check instead of being dropped.
            active = true
            val intent = Intent(ctx, PlaybackNotificationService::class.java).apply {
                action = ACTION_START
                putExtra("title", title)
                putExtra("artist", artist)
                putExtra("artUri", artUri)
            }
            try {
                ctx.startService(intent)
            } catch (_: Exception) {
            }
        }

        /**
         * Each argument is put as an extra only when it is non-null. The `containsKey` checks in
         * `ACTION_UPDATE` then leave unsent fields alone; for example, `update(ctx, null, 5000L,
         * null, null, null)` moves only the position.
         */
        fun update(
            ctx: Context,
            playing: Boolean?,
            positionMs: Long?,
            durationMs: Long?,
            speed: Float?,
            processing: String?
        ) {
            if (!active) return
            val it = Intent(ctx, PlaybackNotificationService::class.java)
            it.action = ACTION_UPDATE
            playing?.let { v -> it.putExtra("playing", v) }
            positionMs?.let { v -> it.putExtra("positionMs", v) }
            durationMs?.let { v -> it.putExtra("durationMs", v) }
            speed?.let { v -> it.putExtra("speed", v) }
            processing?.let { v -> it.putExtra("processing", v) }
            try {
                ctx.startService(it)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * If START carries no title, the previous title is kept.
     */
    private var title = ""
    private var artist: String? = null
    private var artUri: String? = null

    private var playing = false
    private var speed = 1f

    private var durationMs = 0L

    /**
     * `positionMs` is the position known at the time `positionSyncTime` (elapsedRealtime) was
     * taken. `currentPositionMs` extrapolates from this pair while playing, so the two are always
     * written together.
     */
    private var positionMs = 0L
    private var positionSyncTime = 0L

    private var artBitmap: Bitmap? = null
    private var defaultArt: Bitmap? = null

    /**
     * True only after `startForeground` has succeeded, and reset wherever `stopForeground` is
     * called.
     */
    private var promoted = false
    /**
     * Bumped on each START and on `endSession`. Art results tagged with an older value are
     * discarded.
     */
    private var generation = 0
    /**
     * Bumped by `demote` and `showNotification`. A pending `clearIfStale` runs only if no newer
     * bump has happened since it was scheduled.
     */
    private var notifyVersion = 0
    private var taskRemoved = false
    /**
     * Set to "loading" on START and "idle" on end, and otherwise taken from the `processing`
     * extra. "loading" and "buffering" map to `STATE_BUFFERING`.
     */
    private var state = "ready"

    /**
     * Every delayed task, including the art result, runs on the main looper, the same thread that
     * runs `onStartCommand`. That is why the fields are read and written without locks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // يراقب مهمة التطبيق: إن أُزيلت تنتهي الجلسة، وإن أُزيح الإشعار أثناء التشغيل يُعاد نشره.
    private val taskWatcher = object : Runnable {
        override fun run() {
            // While there is no session, background playback is allowed, or the end has already
            // begun, the watcher only re-arms every 900 ms. It resumes real checks as soon as
            // those conditions change.
            if (!active || backgroundAllowed || taskRemoved) {
                mainHandler.postDelayed(this, 900)
                return
            }
            val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                // An empty `appTasks` list means the task is gone. If the query throws, the task
                // is treated as alive, so a failed query never ends the session.
                val alive = try { am.appTasks?.isNotEmpty() == true } catch (_: Exception) { true }
                if (alive) {
                    if (playing && !isNotificationShown()) {
                        Log.i(TAG, "taskWatch: notification swiped while playing -> repost")
                        // Clearing `promoted` makes `showNotification` call `startForeground`
                        // again instead of a plain notify. `force=true` gets past the
                        // `backgroundAllowed` check.
                        promoted = false
                        showNotification(true)
                    }
                    mainHandler.postDelayed(this, 900)
                    return
                }
            }
            Log.i(TAG, "taskWatch: task removed -> end now")
            taskRemoved = true
            // Freezes the extrapolated position before `playing` is cleared. Otherwise the media
            // session would report the position from the last sync.
            positionMs = currentPositionMs()
            playing = false
            positionSyncTime = SystemClock.elapsedRealtime()
            updateMediaSession()
            demote()
            // The callback ends the session whatever the boolean is. The 1200 ms post covers a
            // channel that never answers; it checks `taskRemoved` because a new START clears that
            // flag, and `endSession`'s guard turns a second call into a no-op.
            dispatchCommand("taskRemoved", null) { stopped ->
                Log.i(TAG, "taskWatch stop=" + stopped)
                endSession()
            }
            mainHandler.postDelayed({ if (taskRemoved) endSession() }, 1200)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before any `startForeground` or notify call posts to
        // `CHANNEL_ID`.
        createChannel()

        mediaSession = MediaSessionCompat(this, "VideoTopPlayback").also { ms ->
            ms.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            ms.setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() = dispatchCommand("play")
                override fun onPause() = dispatchCommand("pause")
                override fun onStop() = dispatchCommand("stop")
                override fun onSeekTo(pos: Long) = dispatchCommand("seekTo", pos)
                override fun onSkipToNext() = dispatchCommand("next")
                override fun onSkipToPrevious() = dispatchCommand("previous")
                override fun onFastForward() = dispatchCommand("fastForward")
                override fun onRewind() = dispatchCommand("rewind")
            })
            ms.isActive = true
        }
    }

    /**
     * يرسل الأمر إلى الواجهة عبر قناة الطرق. عند غياب القناة أو فشل الإرسال
     * يُستدعى onResult بالقيمة true.
     */
    private fun dispatchCommand(command: String, argument: Any? = null, onResult: ((Boolean) -> Unit)? = null) {
        val channel = EngineHolder.playbackChannel
        if (channel != null) {
            try {
                // A successful `invokeMethod` returns at once, and `onResult` is later called by
                // `ResultCallback`. A thrown exception reports true right away, as the
                // missing-channel path does.
                channel.invokeMethod(command, argument, ResultCallback(onResult)); return
            } catch (e: Exception) {
                Log.w(TAG, "dispatch $command failed: $e"); onResult?.invoke(true); return
            }
        }
        onResult?.invoke(true) // لا توجد قناة => أوقف الخدمة
    }

    override fun onDestroy() {
        // Tears down everything the session set up. Clearing `active` makes later companion
        // `update` and `stop` calls return early.
        if (promoted) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); promoted = false }
        NotificationManagerCompat.from(this).cancel(NOTIFY_ID)
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        active = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // UPDATE intents are not logged; every other action is logged by its last dotted segment,
        // for example "TOGGLE".
        if (action != null && action != ACTION_UPDATE) {
            Log.i(TAG, "cmd=" + action.substringAfterLast('.'))
        }

        when (action) {
            ACTION_START -> {
                active = true; taskRemoved = false
                mediaSession?.isActive = true
                title = intent?.getStringExtra("title") ?: title
                // Unlike the title, artist and artUri become null when the extra is absent.
                artist = intent?.getStringExtra("artist")
                artUri = intent?.getStringExtra("artUri")
                playing = false; speed = 1f; durationMs = 0
                positionMs = 0; positionSyncTime = SystemClock.elapsedRealtime()
                state = "loading"
                artBitmap = null
                // The new generation makes any art thread from the previous session drop its
                // result. Clearing `lastNotifyKey` means the next key comparison can never match.
                generation++
                val g = generation; lastNotifyKey = ""
                artUri?.let { loadArtAsync(it, g) }
                updateMediaSession()
                // Removing before posting keeps a single watcher chain running even when START
                // arrives several times.
                mainHandler.removeCallbacks(taskWatcher)
                mainHandler.postDelayed(taskWatcher, 900)
                // With background playback allowed, START updates only the media session and posts
                // no notification.
                if (!backgroundAllowed) showNotification()
            }
            ACTION_UPDATE -> {
                // An update that reaches the service after the session has ended only stops the
                // service again.
                if (!active) { stopSelf(); return START_NOT_STICKY }
                intent?.extras?.let {
                    if (it.containsKey("playing")) playing = it.getBoolean("playing")
                    it.getString("processing")?.let { s -> state = s }
                    if (it.containsKey("positionMs")) {
                        positionMs = it.getLong("positionMs")
                        positionSyncTime = SystemClock.elapsedRealtime()
                    }
                    if (it.containsKey("durationMs")) durationMs = it.getLong("durationMs")
                    if (it.containsKey("speed")) speed = it.getFloat("speed")
                }
                updateMediaSession()
                // With background playback allowed, only a notification that is already promoted
                // is refreshed, for example one reposted by `taskWatcher`.
                if (!backgroundAllowed) showNotification() else if (promoted) refreshNotification(true)
            }
            ACTION_TOGGLE -> {
                // The extrapolated position is frozen before `playing` flips. For example, at
                // speed 1, synced at 10000 ms and toggled 3 s later, `positionMs` becomes 13000
                // and then stays there while paused.
                positionMs = currentPositionMs(); positionSyncTime = SystemClock.elapsedRealtime()
                playing = !playing
                updateMediaSession()
                if (promoted) showNotification(true)
                // The local state flips before the engine has acted on "toggle". The next UPDATE
                // then overwrites it with the engine's values.
                dispatchCommand("toggle")
            }
            ACTION_FORWARD -> dispatchCommand("fastForward")
            ACTION_REWIND -> dispatchCommand("rewind")
            ACTION_NEXT -> dispatchCommand("next")
            ACTION_PREV -> dispatchCommand("previous")
            ACTION_PROMOTE -> showNotification()
            ACTION_DEMOTE -> demote()
            // DISMISS is the notification's delete intent. It asks the engine to "stop" and does
            // not end the session itself.
            ACTION_DISMISS -> dispatchCommand("stop")
            ACTION_STOP -> endSession()
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The same shutdown as in `taskWatcher`, but with a 1500 ms fallback.
        if (!active) { super.onTaskRemoved(rootIntent); return }
        taskRemoved = true
        positionMs = currentPositionMs()
        playing = false
        positionSyncTime = SystemClock.elapsedRealtime()
        updateMediaSession()
        demote()
        dispatchCommand("taskRemoved", null) { stopped ->
            Log.i(TAG, "taskRemoved stop=" + stopped)
            endSession()
        }
        mainHandler.postDelayed({ if (taskRemoved) endSession() }, 1500)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * ينهي الجلسة: يزيل الإشعار ويعطّل جلسة الوسائط ويوقف المراقبة والخدمة.
     */
    private fun endSession() {
        // After the first call, `active` and `promoted` are both false, so later calls return at
        // once. A promoted notification left after `active` was cleared still gets removed.
        if (!active && !promoted) return
        active = false
        generation++
        playing = false
        state = "idle"
        if (promoted) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); promoted = false }
        NotificationManagerCompat.from(this).cancel(NOTIFY_ID)
        mediaSession?.isActive = false
        mainHandler.removeCallbacks(taskWatcher)
        // The media session is only deactivated here. It is released in `onDestroy`.
        stopSelf()
    }

    // ---- time / media session ----

    private fun currentPositionMs(): Long {
        // While playing, the position advances by elapsed time times speed. For example, 60000 ms
        // synced 4000 ms ago at speed 1.5 gives 66000. The result is capped at a known duration
        // and never goes below 0.
        if (!playing) return positionMs
        val elapsed = SystemClock.elapsedRealtime() - positionSyncTime
        var pos = positionMs + (elapsed * speed).toLong()
        if (durationMs > 0 && pos > durationMs) pos = durationMs
        return if (pos < 0) 0 else pos
    }

    private fun formatTime(ms: Long): String {
        // Zero or negative input gives "00:00". For example, 3725000 ms gives 3725 s, which is
        // h=1, m=2, s=5, shown as "1:02:05"; 65000 ms gives "01:05".
        if (ms <= 0) return "00:00"
        val total = ms / 1000
        val s = total % 60
        val m = total / 60 % 60
        val h = total / 3600
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }

    // ---- artwork ----

    private fun defaultArtBitmap(): Bitmap {
        // Drawn once at 512×512 and cached for the life of the service.
        defaultArt?.let { return it }
        val size = 512
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = size * 0.5f
        val cy = size * 0.5f
        p.shader = RadialGradient(
            cx, size * 0.45f, size * 0.75f,
            intArrayOf(0xFF261D16.toInt(), 0xFF16120F.toInt(), 0xFF0D0A08.toInt()),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), p)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG)
        ring.style = Paint.Style.STROKE
        ring.strokeWidth = 6f
        ring.color = 0x44D5A15C
        c.drawCircle(cx, cy, size * 0.42f, ring)
        val disc = Paint(Paint.ANTI_ALIAS_FLAG)
        disc.color = 0x22D5A15C
        c.drawCircle(cx, cy, size * 0.35f, disc)
        try {
            // If the first drawable resolves to null, the second is used. Any exception leaves the
            // gradient and circles with no icon.
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_logo_foreground)
                ?: ContextCompat.getDrawable(this, R.drawable.ic_pb_music)
            icon?.let {
                val pad = (size * 0.22f).toInt()
                it.setBounds(pad, pad, size - pad, size - pad)
                it.draw(c)
            }
        } catch (_: Exception) {
        }
        defaultArt = bmp
        return bmp
    }

    private fun loadArtAsync(uriStr: String, forGeneration: Int) {
        // Network and disk work runs on a plain thread, and only the result is posted back to the
        // main thread. A null bitmap ends the thread and the previous art stays in place.
        Thread {
            val bmp = fetchArtBitmap(uriStr) ?: return@Thread
            mainHandler.post {
                // The result is discarded if the session has ended, a newer START has bumped
                // `generation`, or `artUri` has changed since the load began.
                if (!active || forGeneration != generation || uriStr != artUri) return@post
                artBitmap = bmp
                updateMediaSession()
                if (promoted) showNotification(true)
            }
        }.start()
    }

    private fun fetchArtBitmap(uriStr: String): Bitmap? {
        try {
            if (uriStr.startsWith("http://", true) || uriStr.startsWith("https://", true)) {
                val cacheFile = File(cacheDir, "pb_art_" + md5Hex(uriStr) + ".img")
                // A zero-length cache file counts as missing and is fetched again.
                if (!cacheFile.exists() || cacheFile.length() == 0L) {
                    val tmp = File(cacheDir, cacheFile.name + ".tmp")
                    val conn = URL(uriStr).openConnection() as HttpURLConnection
                    conn.connectTimeout = 6000
                    conn.readTimeout = 8000
                    // A failed copy still disconnects and leaves no partial .tmp behind.
                    try {
                        conn.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
                    } catch (e: Exception) {
                        tmp.delete()
                        throw e
                    } finally {
                        conn.disconnect()
                    }
                    // The cache file appears only through a rename of a non-empty, fully copied
                    // temp file.
                    if (tmp.length() > 0) tmp.renameTo(cacheFile) else tmp.delete()
                }
                return if (cacheFile.exists()) decodeSampledBitmap(cacheFile, 512) else null
            }
            val file = File(uriStr.removePrefix("file://"))
            return if (file.exists()) decodeSampledBitmap(file, 512) else null
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * First decodes only the bounds, then keeps doubling the sample size while both halved sides
     * stay at least `reqSize`. For example, 2000×1500 with 512 stops at sample 2, because 2000/4 =
     * 500 < 512, so the decode is 1000×750.
     */
    private fun decodeSampledBitmap(file: File, reqSize: Int): Bitmap? {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        while (opts.outWidth / (sample * 2) >= reqSize && opts.outHeight / (sample * 2) >= reqSize) sample *= 2
        val o = BitmapFactory.Options()
        o.inSampleSize = sample
        return BitmapFactory.decodeFile(file.absolutePath, o)
    }

    /**
     * Two hex digits per digest byte give a 32-character string, used only in the cache file name.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun md5Hex(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // ---- notification ----
    private var lastNotifyKey = ""

    /**
     * Removes the foreground state and the notification, then schedules three more cancels at 250,
     * 800 and 1800 ms. Each one acts only if no `showNotification` or later `demote` has bumped
     * `notifyVersion` in between.
     */
    private fun demote() {
        Log.i(TAG, "demoted")
        if (promoted) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); promoted = false }
        NotificationManagerCompat.from(this).cancel(NOTIFY_ID)
        val v = ++notifyVersion
        mainHandler.postDelayed({ clearIfStale(v) }, 250)
        mainHandler.postDelayed({ clearIfStale(v) }, 800)
        mainHandler.postDelayed({ clearIfStale(v) }, 1800)
    }

    private fun clearIfStale(v: Int) {
        if (v != notifyVersion) return
        // Cancels only while background playback is allowed or the task is gone. If promotion has
        // been requested again, the notification is left alone.
        if (backgroundAllowed || taskRemoved) {
            if (promoted) { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); promoted = false }
            NotificationManagerCompat.from(this).cancel(NOTIFY_ID)
        }
    }

    private fun isNotificationShown(): Boolean {
        // Being promoted counts as shown without asking the system. If the query throws, the
        // answer is true, so `taskWatcher` does not repost on errors.
        if (promoted) return true
        return try {
            val list = NotificationManagerCompat.from(this).activeNotifications
            list.any { it.id == NOTIFY_ID }
        } catch (_: Exception) {
            true
        }
    }

    private fun buildNotifyKey(): String {
        // The position is bucketed to 2 s, so time alone changes the key at most every two
        // seconds. For example, 4100 ms and 5900 ms both give bucket 2.
        val timeBucket = currentPositionMs() / 2000
        return "$playing|$state|$title|${artist ?: ""}|${artBitmap != null}|$timeBucket|$durationMs"
    }

    private fun refreshNotification(force: Boolean) {
        if (!promoted) return
        val key = buildNotifyKey()
        // A non-forced refresh is skipped when nothing in the key has changed since the last
        // build.
        if (!force && key == lastNotifyKey) return
        lastNotifyKey = key
        try {
            NotificationManagerCompat.from(this).notify(NOTIFY_ID, buildNotification())
        } catch (e: Exception) {
            Log.w(TAG, "notify failed: $e")
        }
    }

    // يرفع الخدمة إلى المقدمة بالإشعار، أو يحدّث الإشعار إن كانت مرفوعة.
    private fun showNotification(force: Boolean = false) {
        // `force` gets past only the `backgroundAllowed` check. With no session, or after the task
        // is removed, nothing is shown.
        if (!active || taskRemoved || (backgroundAllowed && !force)) return
        // The bump voids any `clearIfStale` passes still pending from an earlier `demote`.
        notifyVersion++
        val notification = buildNotification()
        lastNotifyKey = buildNotifyKey()
        if (!promoted) {
            try {
                // On Android Q and later the media-playback service type is passed. If this fails,
                // `promoted` stays false, so the next call tries `startForeground` again.
                ServiceCompat.startForeground(
                    this, NOTIFY_ID, notification,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
                )
                promoted = true
                Log.i(TAG, "promoted (playing=$playing)")
            } catch (e: Exception) {
                Log.w(TAG, "promote failed: $e")
            }
            return
        }
        // Already in the foreground, so posting under the same id replaces the visible
        // notification.
        NotificationManagerCompat.from(this).notify(NOTIFY_ID, notification)
    }

    private fun updateMediaSession() {
        val ms = mediaSession ?: return
        val pos = currentPositionMs()
        // Blank titles and blank or null artists fall back to "Video Top" here, while the
        // notification uses string resources instead.
        val t = title.ifBlank { "Video Top" }
        val a = artist?.takeIf { it.isNotBlank() } ?: "Video Top"
        val media = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, t)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, a)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Video Top")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
        val art = artBitmap ?: defaultArtBitmap()
        media.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
        media.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
        ms.setMetadata(media.build())

        // Loading or buffering takes precedence over `playing`, so a session that is playing but
        // buffering reports `STATE_BUFFERING`.
        val pbState = when {
            state == "loading" || state == "buffering" -> PlaybackStateCompat.STATE_BUFFERING
            playing -> PlaybackStateCompat.STATE_PLAYING
            else -> PlaybackStateCompat.STATE_PAUSED
        }

        // Speed 0 while not playing keeps session clients from advancing the position. The
        // position is stamped with the current elapsedRealtime.
        val speedVal = if (playing) speed else 0f
        ms.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND
                )
                .setState(pbState, pos, speedVal, SystemClock.elapsedRealtime())
                .build()
        )
    }

    // ---- notification channel ----

    private fun createChannel() {
        // Channels exist only from Android O on, and this one is created only once. Low
        // importance, with no sound, vibration or badge, and public on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = NotificationManagerCompat.from(this)
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID, "Video Top - مشغل الوسائط",
                    NotificationManager.IMPORTANCE_LOW
                )
                ch.description = "التحكم في تشغيل الصوت والفيديو بالخلفية وشاشة القفل"
                ch.setSound(null, null)
                ch.enableVibration(false)
                ch.setShowBadge(false)
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                mgr.createNotificationChannel(ch)
            }
        }
    }

    // ==== notification builder ====

    private fun actionPi(action: String, req: Int): PendingIntent {
        val i = Intent(this, PlaybackNotificationService::class.java).apply { this.action = action }
        // Each action uses its own request code (11–16), and the content intent uses 21. With
        // `FLAG_UPDATE_CURRENT`, rebuilding the notification reuses those PendingIntents.
        return PendingIntent.getService(
            this, req, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Center-crops to a square and draws it with corner radius = side × `radiusFrac`. For example,
     * 1000×750 is cropped from x=125 to 750×750, with radius 180 at 0.24. The intermediate crop is
     * recycled, but the source never is, and any failure returns the source unchanged.
     */
    private fun roundedSquareBitmap(src: Bitmap, radiusFrac: Float): Bitmap {
        return try {
            val size = min(src.width, src.height)
            val x = (src.width - size) / 2
            val y = (src.height - size) / 2
            val square = if (src.width == size && src.height == size) src else Bitmap.createBitmap(src, x, y, size, size)
            val radius = size * radiusFrac
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            c.drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, p)
            if (square != src) square.recycle()
            out
        } catch (_: Exception) {
            src
        }
    }

    private fun buildNotification(): Notification {
        val togglePi = actionPi(ACTION_TOGGLE, 11)
        val rewindPi = actionPi(ACTION_REWIND, 12)
        val forwardPi = actionPi(ACTION_FORWARD, 13)
        val prevPi = actionPi(ACTION_PREV, 14)
        val nextPi = actionPi(ACTION_NEXT, 15)
        val deletePi = actionPi(ACTION_DISMISS, 16)
        val openApp = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openContentPi = PendingIntent.getActivity(this, 21, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val t = title.ifBlank { getString(R.string.app_name) }
        val a = artist?.takeIf { it.isNotBlank() } ?: getString(R.string.pb_default_artist)
        val artFill = roundedSquareBitmap(artBitmap ?: defaultArtBitmap(), 0.24f)

        val pos = currentPositionMs()
        // Progress is on a 0–1000 scale. For example, 90000 ms of 360000 ms gives 250. An unknown
        // duration (0) gives 0, and the value is clamped to the range.
        val progress = if (durationMs > 0) ((1000 * pos) / durationMs).toInt().coerceIn(0, 1000) else 0
        val playIcon = if (playing) R.drawable.ic_pb_pause else R.drawable.ic_pb_play
        val accent = 0xFFD5A15C.toInt()

        // Both RemoteViews get the same art, text, progress and buttons, but each layout uses its
        // own view ids for art, title, buttons and the tap area.
        val contentView = RemoteViews(packageName, R.layout.notification_playback_expanded)
        contentView.setImageViewBitmap(R.id.pb_art_right, artFill)
        contentView.setTextViewText(R.id.pb_title, t)
        contentView.setTextViewText(R.id.pb_artist, a)
        contentView.setTextViewText(R.id.pb_time_pos, formatTime(pos))
        contentView.setTextViewText(R.id.pb_time_dur, formatTime(durationMs))
        contentView.setProgressBar(R.id.pb_progress, 1000, progress, false)
        contentView.setImageViewResource(R.id.pb_playpause, playIcon)
        contentView.setOnClickPendingIntent(R.id.pb_btn_replay, rewindPi)
        contentView.setOnClickPendingIntent(R.id.pb_playpause, togglePi)
        contentView.setOnClickPendingIntent(R.id.pb_btn_forward, forwardPi)
        contentView.setOnClickPendingIntent(R.id.pb_card, openContentPi)

        val bigContentView = RemoteViews(packageName, R.layout.notification_playback_collapsed)
        bigContentView.setImageViewBitmap(R.id.pb_c_art, artFill)
        bigContentView.setTextViewText(R.id.pb_c_headline, t)
        bigContentView.setTextViewText(R.id.pb_c_artist, a)
        bigContentView.setTextViewText(R.id.pb_time_pos, formatTime(pos))
        bigContentView.setTextViewText(R.id.pb_time_dur, formatTime(durationMs))
        bigContentView.setProgressBar(R.id.pb_progress, 1000, progress, false)
        bigContentView.setImageViewResource(R.id.pb_c_playpause, playIcon)
        bigContentView.setOnClickPendingIntent(R.id.pb_c_replay, rewindPi)
        bigContentView.setOnClickPendingIntent(R.id.pb_c_playpause, togglePi)
        bigContentView.setOnClickPendingIntent(R.id.pb_c_forward, forwardPi)
        bigContentView.setOnClickPendingIntent(R.id.pb_c_left, openContentPi)

        // Because the notification is ongoing only while playing, a paused notification can be
        // swiped away. That fires `deletePi`, which becomes DISMISS and then "stop"; during
        // playback, `taskWatcher` reposts a notification that has disappeared.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(accent)
            .setContentTitle(t)
            .setContentText(a)
            .setCustomContentView(contentView)
            .setCustomBigContentView(bigContentView)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentIntent(openContentPi)
            .setDeleteIntent(deletePi)
            .setOnlyAlertOnce(true)
            .setSound(null)
            .setDefaults(0)
            .setOngoing(playing)        // مستمر أثناء التشغيل فقط
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)   // يظهر في شاشة القفل بكامل محتواه
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
