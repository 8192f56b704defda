/*
 * Drives one ongoing download notification and its completed and failed follow-ups, all from
 * intents that the companion helpers send to this service. Callers use prepare or start, then
 * update, then finish or fail. Each helper first writes shared static flags (active,
 * foregroundAllowed, the batch counters) and then starts the service with an action.
 * onStartCommand runs on the main thread, merges the intent's extras into instance state and
 * rebuilds or removes the notification. While foregroundAllowed is true, ordinary refreshes are
 * skipped. Artwork loads on a worker thread and is applied only if it is still current, and a
 * main-thread watchdog stops the service when updates stop arriving.
 */
package com.vellabex.app

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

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
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews

import java.io.File
import java.net.HttpURLConnection

/**
 * Foreground service that shows the download progress notification and the
 * completed / failed notifications.
 */
class DownloadForegroundService : Service() {

    /**
     * Percent shown in both progress bars; update() clamps it to 0..100, and a value of 0 or less
     * makes the bars indeterminate.
     */
    private var progress = 0
    private var lastTitle = "VideoTop"
    /**
     * Caller-supplied status line. When non-null it is used verbatim as the stage label, and its
     * part before "•" becomes the expanded detail text.
     */
    private var text: String? = null
    /**
     * Last accepted artwork source; incoming URIs equal to it are ignored so repeated updates do
     * not reload the image.
     */
    private var thumbUri: String? = null
    private var artwork: Bitmap? = null
    /**
     * Incremented for each accepted URI. An async load result is applied only while its captured
     * id still matches, so a slower earlier load cannot overwrite newer artwork.
     */
    private var thumbRequestId = 0
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * True only after startForeground succeeded and before any stopForeground; chooses between
     * startForeground and a plain notify in promoteToForeground.
     */
    private var isForeground = false
    /**
     * Cache for defaultArtwork so the placeholder is drawn at most once per service instance.
     */
    private var placeholderBitmap: Bitmap? = null
    /**
     * Time of the last refresh that was let through, used by the 250 ms throttle in UPDATE.
     */
    private var lastUpdateTime = 0L

    /** Finished library-item id for deep-linking from completed notifications. */
    private var videoId: String? = null

    /** File path of the finished download, used for deep-linking and the completed-notification thumbnail. */
    private var videoPath: String? = null

    /**
     * Watchdog: timeoutRunnable tears the service down if no UPDATE reschedules it within the
     * delay.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { stopForegroundService() }

    /** Leaves the foreground state, removes the notification and stops the service. */
    private fun stopForegroundService() {
        // Clears the shared flag, so update() calls are dropped and pending artwork callbacks are
        // discarded until the next start or prepare.
        active = false
        isForeground = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // STOP_FOREGROUND_REMOVE only removes the notification tied to the foreground state; the
        // explicit cancel also clears it when the service was not in the foreground.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        stopSelf()
    }

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removes the pending watchdog from the main looper so it cannot call stopSelf after the
        // service is destroyed.
        cancelTimeout()
        isForeground = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        // START_NOT_STICKY means the system does not redeliver a null intent, and an intent with
        // no action does nothing.
        if (intent == null || action == null) {
            return Service.START_NOT_STICKY
        }

        when (action) {
            // Resets the display state and passes isProgressUpdate = true to bypass the
            // foregroundAllowed gate, because prepare() used startForegroundService, which obliges
            // the service to call startForeground. The watchdog is 90 s here instead of the 300 s
            // default.
            ACTION_PREPARE -> {
                lastTitle = "VideoTop"
                progress = 0
                text = "جاري تجهيز التنزيل…"
                artwork = null
                thumbUri = null
                promoteToForeground(isProgressUpdate = true)
                scheduleTimeout(90_000L)
            }
            ACTION_CANCEL -> {
                // Removes the progress notification and runs the registered listener; the service
                // is not stopped and active is not cleared here.
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
                cancelCallback?.invoke()
            }
            ACTION_CLEANUP -> {
                // Acts only when no download is active, so a late cleanup cannot remove the
                // notification of a download that is still running.
                if (!active) {
                    NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
                    stopSelf()
                }
            }
            ACTION_UPDATE -> {
                // Only extras that are present overwrite state. For example, update(ctx, 40, null,
                // null) keeps the title and text and sets progress to 40.
                intent.getStringExtra(EXTRA_TITLE)?.let { lastTitle = it }
                intent.getStringExtra(EXTRA_TEXT)?.let { text = it }
                if (intent.hasExtra(EXTRA_PERCENT)) {
                    progress = intent.getIntExtra(EXTRA_PERCENT, progress)
                }
                // Blank or unchanged URIs are ignored; a new one bumps the request id before the
                // async load so the load's result can be matched.
                intent.getStringExtra(EXTRA_THUMB_URI)?.let { uri ->
                    if (uri.isNotBlank() && uri != thumbUri) {
                        thumbUri = uri
                        thumbRequestId++
                        loadArtworkAsync(uri, thumbRequestId)
                    }
                }
                val now = System.currentTimeMillis()
                // Throttle notification refreshes while already in the foreground
                if (!isForeground || now - lastUpdateTime >= 250) {
                    lastUpdateTime = now
                    promoteToForeground(isProgressUpdate = false)
                }
                // Each update pushes the watchdog back to the 300 s default.
                scheduleTimeout()
            }
            ACTION_DEMOTE -> {
                // Sent when foregroundAllowed turns true mid-download. The notification goes away,
                // later updates keep the state current, and promoteToForeground ignores them while
                // the flag stays true.
                if (isForeground) {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    isForeground = false
                }
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
            }
            ACTION_PROMOTE -> {
                // Sent when foregroundAllowed turns false mid-download: shows progress again and
                // posts any completions that were not yet notified.
                promoteToForeground(isProgressUpdate = false)
                if (completedCount > notifiedCount) showCompletedNotification()
            }
            ACTION_FINISH -> {
                // Title, path and id are kept for the completed notification's headline, deep link
                // and thumbnail fallback.
                val success = intent.getBooleanExtra(EXTRA_SUCCESS, false)
                intent.getStringExtra(EXTRA_TITLE)?.let { lastTitle = it }
                intent.getStringExtra(EXTRA_FILE_PATH)?.let { videoPath = it }
                intent.getStringExtra(EXTRA_VIDEO_ID)?.let { videoId = it }
                intent.getStringExtra(EXTRA_THUMB_URI)?.let { uri ->
                    if (uri.isNotBlank() && uri != thumbUri) {
                        thumbUri = uri
                        thumbRequestId++
                        loadArtworkAsync(uri, thumbRequestId)
                    }
                }
                // The watchdog, foreground state and progress notification are torn down before
                // the success is counted.
                cancelTimeout()
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                isForeground = false
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
                if (success) {
                    // Success is counted in the current batch; lastCompletedTime feeds start()'s
                    // three-minute batch window.
                    completedCount++
                    completedTitles.add(lastTitle)
                    lastCompletedTime = System.currentTimeMillis()
                }
                // Posted only when foregroundAllowed is false. Otherwise the completion stays
                // pending (completedCount > notifiedCount) until setForegroundAllowed(false)
                // triggers SHOW_COMPLETED or PROMOTE.
                if (success && !foregroundAllowed) {
                    showCompletedNotification()
                }
                // Instance state ends with the service, but the batch counters live in the
                // companion and survive.
                stopSelf()
            }
            ACTION_FAIL -> {
                // Same teardown as FINISH; a failure notification is shown only when
                // foregroundAllowed is false.
                cancelTimeout()
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                isForeground = false
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
                if (!foregroundAllowed) {
                    ensureNotificationChannel()
                    // Falls back to the generic failure message when the caller passed no text.
                    val failText = intent.getStringExtra(EXTRA_TEXT) ?: getString(R.string.download_failed_msg)
                    val failNote = NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_download)
                        .setColor(ACCENT)
                        .setContentTitle(getString(R.string.download_failed))
                        .setContentText(failText)
                        .setAutoCancel(true)
                        .setContentIntent(createContentIntent())
                        .build()
                    NotificationManagerCompat.from(this).notify(NOTIFICATION_FAILED_ID, failNote)
                    // The failure notice removes itself after 8 s through the main-thread handler.
                    uiHandler.postDelayed({ NotificationManagerCompat.from(this).cancel(NOTIFICATION_FAILED_ID) }, 8000)
                }
                stopSelf()
            }
            ACTION_SHOW_COMPLETED -> {
                // Re-checks both conditions because foregroundAllowed may have changed between
                // sending and delivery.
                if (!foregroundAllowed && completedCount > notifiedCount) {
                    showCompletedNotification()
                }
                stopSelf()
            }
        }
        return Service.START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Re-pin the progress notification when the app is swiped from recents.
        if (active) promoteToForeground(isProgressUpdate = true)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Called by the system when the foreground service exceeds its type's time limit. It must stop
     * promptly, so callback exceptions are swallowed to guarantee the teardown runs.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        try {
            cancelCallback?.invoke()
        } catch (_: Exception) {}
        cancelTimeout()
        active = false
        isForeground = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        stopSelf(startId)
    }

    private fun scheduleTimeout(delayMs: Long = 300_000L) {
        // Removing the runnable before posting keeps at most one pending watchdog, so each call
        // restarts the countdown.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, delayMs)
    }

    private fun cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    /** Shows or refreshes the progress notification; skipped while [foregroundAllowed] unless forced. */
    private fun promoteToForeground(isProgressUpdate: Boolean = false) {
        // Ordinary refreshes are skipped while foregroundAllowed is true; callers pass true to
        // force the notification anyway.
        if (foregroundAllowed && !isProgressUpdate) return
        ensureNotificationChannel()
        val noti = buildProgressNotification()
        // The first display goes through startForeground with the dataSync type on Q and later (0
        // before). If that throws, isForeground stays false so the next refresh retries. Later
        // calls only re-notify the same id.
        if (!isForeground) {
            try {
                val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                } else {
                    0
                }
                ServiceCompat.startForeground(this, NOTIFICATION_ID, noti, fgsType)
                isForeground = true
            } catch (e: Exception) {
                Log.w(TAG, "promote failed: $e")
            }
        } else {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, noti)
        }
    }

    /**
     * Network and disk work run on a plain worker thread, and the result is posted to the main
     * thread, where all state is touched. Null results are never posted.
     */
    private fun loadArtworkAsync(url: String, requestId: Int) {
        Thread {
            val bmp = loadArtwork(url) ?: return@Thread
            uiHandler.post {
                // Discards the bitmap if the download ended or a newer URI was accepted meanwhile.
                if (!active || requestId != thumbRequestId || url != thumbUri) return@post
                artwork = bmp
                // Redraws at once only when the progress notification is already showing;
                // otherwise the artwork is picked up by the next build.
                if (isForeground) promoteToForeground(isProgressUpdate = true)
            }
        }.start()
    }

    private fun buildProgressNotification(): Notification {
        val cancelIntent = Intent(this, DownloadForegroundService::class.java).apply {
            action = ACTION_CANCEL
        }
        // Request codes 0 (open), 1 (cancel) and 2 (completed open) keep the three PendingIntents
        // distinct, so FLAG_UPDATE_CURRENT on one does not rewrite another.
        val cancelPending = PendingIntent.getService(
            this, 1, cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val openPending = createContentIntent()

        // A 0.24 corner fraction on the 512 px placeholder gives a 122.88 px radius.
        val artBitmap = cropRoundedBitmap(artwork ?: defaultArtwork(), 0.24f)

        val currentText = text
        // Caller text wins. Otherwise, with progress 37 the label is the downloading string
        // followed by " 37%", and with progress 0 it is the preparing string.
        val stageLabel = currentText ?: if (progress > 0) {
            "${getString(R.string.downloading_in_background)} $progress%"
        } else {
            getString(R.string.download_preparing)
        }
        val percentLabel = "${progress}%"

        // For example, text "720p • 12 MB" gives detail "720p"; text without the separator is used
        // whole, and null gives an empty string.
        val shortText = if (currentText != null && currentText.contains("•")) {
            currentText.substringBefore("•").trim()
        } else {
            currentText ?: ""
        }

        val compactViews = RemoteViews(packageName, R.layout.notification_download_progress).apply {
            setImageViewBitmap(R.id.progress_artwork, artBitmap)
            setTextViewText(R.id.progress_title, lastTitle)
            setTextViewText(R.id.progress_status, stageLabel)
            setProgressBar(R.id.progress_bar, 100, progress, progress <= 0)
            setOnClickPendingIntent(R.id.progress_cancel, cancelPending)
            setOnClickPendingIntent(R.id.progress_root, openPending)
        }

        val bigViews = RemoteViews(packageName, R.layout.notification_download_progress_expanded).apply {
            setImageViewBitmap(R.id.progress_artwork_expanded, artBitmap)
            setTextViewText(R.id.progress_title_expanded, lastTitle)
            setTextViewText(
                R.id.progress_stage_expanded,
                when {
                    // Shows the merging headline if the label contains "Merging" (ignoring case)
                    // or the second marker string. Otherwise progress of 99 or more shows
                    // finalizing, and anything else shows downloading.
                    stageLabel.contains("Merging", true) || stageLabel.contains("دمج") ->
                        getString(R.string.download_merging)
                    progress >= 99 -> getString(R.string.download_finalizing)
                    else -> getString(R.string.downloading_in_background)
                }
            )
            setTextViewText(R.id.progress_detail_expanded, shortText)
            setTextViewText(R.id.progress_percent_expanded, percentLabel)
            setProgressBar(R.id.progress_bar_expanded, 100, progress, progress <= 0)
            setOnClickPendingIntent(R.id.progress_cancel_expanded, cancelPending)
            setOnClickPendingIntent(R.id.progress_root_expanded, openPending)
        }

        // Ongoing, silent and low priority so frequent refreshes do not alert.
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without the usual
        // foreground-service display delay.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setColor(ACCENT)
            .setContentTitle(lastTitle)
            .setContentText(stageLabel)
            .setCustomContentView(compactViews)
            .setCustomBigContentView(bigViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openPending)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun createContentIntent(): PendingIntent {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        val open = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun showCompletedNotification() {
        ensureNotificationChannel()

        // With more than one completion in the batch the tap opens the studio; with exactly one it
        // deep-links to the file, and to the id when a path is known.
        val multi = completedCount > 1
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            if (multi) {
                putExtra(EXTRA_OPEN_STUDIO, true)
            } else {
                videoPath?.let {
                    putExtra(EXTRA_OPEN_VIDEO_PATH, it)
                    putExtra(EXTRA_OPEN_VIDEO_ID, videoId)
                }
            }
        }
        val openPending = PendingIntent.getActivity(
            this, 2, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Prefer the loaded artwork, then a frame from the saved file, then the placeholder
        val thumbSource = artwork ?: extractVideoFrame(videoPath) ?: defaultArtwork()
        // Same rounding as the progress artwork; a frame grabbed from the file is cropped to its
        // centre square.
        val artBitmap = cropRoundedBitmap(thumbSource, 0.24f)

        val headline: String
        val subtitle: String
        val detail: String
        if (multi) {
            // The count is the batch total, so the second completion within the window reads as a
            // count of 2.
            headline = getString(R.string.downloads_complete_count, completedCount)
            subtitle = getString(R.string.downloads_complete)
            detail = getString(R.string.downloads_ready_offline)
        } else {
            headline = lastTitle
            subtitle = getString(R.string.download_complete)
            detail = getString(R.string.download_ready_offline)
        }

        val compactViews = RemoteViews(packageName, R.layout.notification_download_complete).apply {
            setImageViewBitmap(R.id.complete_artwork, artBitmap)
            setTextViewText(R.id.complete_title, headline)
            setTextViewText(R.id.complete_subtitle, subtitle)
        }

        val bigViews = RemoteViews(packageName, R.layout.notification_download_complete_expanded).apply {
            setImageViewBitmap(R.id.complete_artwork_expanded, artBitmap)
            setTextViewText(R.id.complete_title_expanded, headline)
            setTextViewText(R.id.complete_subtitle_expanded, subtitle)
            setTextViewText(R.id.complete_detail_expanded, detail)
        }

        val noti = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_download_done)
            .setColor(ACCENT)
            .setContentTitle(headline)
            .setContentText(subtitle)
            .setCustomContentView(compactViews)
            .setCustomBigContentView(bigViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // Marks every completion so far as shown, which makes the pending checks false until
        // another download succeeds.
        notifiedCount = completedCount
        // Fixed ID replaces the previous completed notification in place
        NotificationManagerCompat.from(this).notify(NOTIFICATION_COMPLETED_ID, noti)
    }

    private fun ensureNotificationChannel() {
        // Channels exist only on O and later. An existing channel is left untouched, so these
        // settings apply only when it is first created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = NotificationManagerCompat.from(this)
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        if (existing == null) {
            // Default importance, but with sound, vibration and badge turned off.
            val channel = NotificationChannel(CHANNEL_ID, "VideoTop downloads", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(channel)
        }
    }

    /** Rounded square crop; the source is used directly when already square. */
    private fun cropRoundedBitmap(src: Bitmap, cornerFrac: Float): Bitmap {
        // Centre-crops to a square and draws it through a BitmapShader into a rounded rect. For
        // 1280x720, minDim is 720, x is 280, y is 0 and the radius is 172.8. Any exception returns
        // the source unchanged.
        return try {
            val w = src.width
            val h = src.height
            val minDim = minOf(w, h)
            val x = (w - minDim) / 2
            val y = (h - minDim) / 2
            val square = if (w == minDim && h == minDim) src
            else Bitmap.createBitmap(src, x, y, minDim, minDim)
            val cornerRadius = minDim * cornerFrac
            val out = Bitmap.createBitmap(minDim, minDim, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            canvas.drawRoundRect(RectF(0f, 0f, minDim.toFloat(), minDim.toFloat()), cornerRadius, cornerRadius, paint)
            // Only the intermediate crop is recycled; the source may be the cached placeholder or
            // the shared artwork, which are reused.
            if (square != src) square.recycle()
            out
        } catch (_: Exception) {
            src
        }
    }

    /** Placeholder artwork, drawn once and cached. */
    private fun defaultArtwork(): Bitmap {
        // The placeholder is a radial-gradient square with a faint ring and disc, plus the logo
        // drawable when one loads.
        placeholderBitmap?.let { return it }
        val size = 512
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                size * 0.5f, size * 0.45f, size * 0.75f,
                intArrayOf(0xFF261D16.toInt(), 0xFF16120F.toInt(), 0xFF0D0A08.toInt()),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), p)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = 0x44D5A15C
        }
        c.drawCircle(size * 0.5f, size * 0.5f, size * 0.42f, ring)
        val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22D5A15C }
        c.drawCircle(size * 0.5f, size * 0.5f, size * 0.35f, inner)

        try {
            val icon = ContextCompat.getDrawable(this, R.drawable.artwork_logo)
                ?: ContextCompat.getDrawable(this, R.drawable.artwork_logo_fallback)
            if (icon != null) {
                // A 22% inset on 512 gives m = 112, so the logo fills 112..400 on both axes.
                val m = (size * 0.22f).toInt()
                icon.setBounds(m, m, size - m, size - m)
                icon.draw(c)
            }
        } catch (_: Exception) {}

        placeholderBitmap = bmp
        return bmp
    }

    private fun loadArtwork(urlStr: String): Bitmap? {
        try {
            if (urlStr.startsWith("http://", ignoreCase = true) ||
                urlStr.startsWith("https://", ignoreCase = true)
            ) {
                val cacheFile = java.io.File(cacheDir, "dl_art_${md5Hex(urlStr)}.img")
                if (!cacheFile.exists() || cacheFile.length() == 0L) {
                    // Downloading into a .tmp file and renaming it means readers only ever see a
                    // completed cache file.
                    val tmp = java.io.File(cacheDir, cacheFile.name + ".tmp")
                    val conn = (java.net.URL(urlStr).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000
                        readTimeout = 8000
                    }
                    // A failed copy still disconnects and leaves no partial .tmp behind.
                    try {
                        conn.inputStream.use { input ->
                            tmp.outputStream().use { input.copyTo(it) }
                        }
                    } catch (e: Exception) {
                        tmp.delete()
                        throw e
                    } finally {
                        conn.disconnect()
                    }
                    // An empty download is discarded rather than cached.
                    if (tmp.length() > 0) tmp.renameTo(cacheFile) else tmp.delete()
                }
                if (cacheFile.exists()) {
                    return decodeSampledBitmap(cacheFile, 512)
                }
            } else {
                val path = urlStr.removePrefix("file://")
                val file = java.io.File(path)
                if (file.exists()) return decodeSampledBitmap(file, 512)
            }
        } catch (_: Exception) {}
        return null
    }

    /** Decodes with the largest power-of-two sample size that keeps both sides at least [reqSize]. */
    private fun decodeSampledBitmap(file: File, reqSize: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // Files that are not decodable images report no bounds and yield null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // For 2000x1500 with reqSize 512, halving once gives 1000x750, which still fits, so
        // sampleSize becomes 2. Halving again gives 500, which is too small, so the loop stops and
        // decoding yields about 1000x750.
        while (bounds.outWidth / (sampleSize * 2) >= reqSize && bounds.outHeight / (sampleSize * 2) >= reqSize) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun extractVideoFrame(path: String?): Bitmap? {
        if (path == null) return null
        var retriever: MediaMetadataRetriever? = null
        return try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            // Asks for the sync frame closest to 1 s (the time is in microseconds), then falls
            // back to the retriever's default frame.
            val frame = retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime()
            frame
        } catch (_: Exception) {
            null
        } finally {
            // Released on failure too, so a bad file does not leak the native retriever.
            try { retriever?.release() } catch (_: Exception) {}
        }
    }

    /**
     * Lower-case hex with two digits per byte, so 16 digest bytes give 32 characters; used only to
     * build cache file names.
     */
    private fun md5Hex(s: String): String {
        val md = java.security.MessageDigest.getInstance("MD5")
        val digest = md.digest(s.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Shared state lives here so it outlives each service instance, which stops after every finish
     * or fail, and stays readable from caller threads.
     */
    companion object {
        const val ACTION_CANCEL = "com.vellabex.app.dl.CANCEL"
        private const val ACTION_PREPARE = "com.vellabex.app.dl.PREPARE"
        private const val ACTION_UPDATE = "com.vellabex.app.dl.UPDATE"
        private const val ACTION_FINISH = "com.vellabex.app.dl.FINISH"
        private const val ACTION_FAIL = "com.vellabex.app.dl.FAIL"
        private const val ACTION_SHOW_COMPLETED = "com.vellabex.app.dl.SHOW_COMPLETED"
        private const val ACTION_PROMOTE = "com.vellabex.app.dl.PROMOTE"
        private const val ACTION_DEMOTE = "com.vellabex.app.dl.DEMOTE"
        private const val ACTION_CLEANUP = "com.vellabex.app.dl.CLEANUP"
        /**
         * Written by the helpers on caller threads and read on the main thread, hence volatile.
         */
        @Volatile
        private var active = false
        private const val CHANNEL_ID = "videotop_downloads_v2"
        private const val NOTIFICATION_ID = 4711
        const val NOTIFICATION_COMPLETED_ID = 4712
        private const val NOTIFICATION_FAILED_ID = 4714
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_FILE_PATH = "path"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_THUMB_URI = "thumbUri"
        private const val EXTRA_PERCENT = "percent"
        private const val EXTRA_SUCCESS = "completed"
        private const val EXTRA_OPEN_STUDIO = "open_studio"
        private const val EXTRA_OPEN_VIDEO_PATH = "open_video_path"
        private const val EXTRA_OPEN_VIDEO_ID = "open_video_id"
        private const val EXTRA_VIDEO_ID = "id"
        private const val TAG = "VideoTopFGS"
        private val ACCENT = 0xFFD5A15C.toInt()

        /**
         * While true, ordinary progress refreshes and completed or failed notices are not shown.
         */
        @Volatile
        private var foregroundAllowed: Boolean = true

        /** Downloads completed in the current batch. */
        private var completedCount: Int = 0
        /**
         * Value of completedCount when the last completed notification was posted; a larger
         * completedCount means completions are still pending.
         */
        private var notifiedCount: Int = 0
        /** Titles of downloads completed in the current batch. */
        private val completedTitles: MutableList<String> = mutableListOf()
        /** Timestamp of the last completed download. */
        private var lastCompletedTime: Long = 0L
        /**
         * Invoked on a cancel tap and on onTimeout; set to null to detach.
         */
        @Volatile
        private var cancelCallback: (() -> Unit)? = null

        fun cleanup(context: Context) {
            val intent = Intent(context, DownloadForegroundService::class.java).apply {
                action = ACTION_CLEANUP
            }
            try {
                // startService can throw when the app may not start services from the background;
                // the error is swallowed and the action is lost.
                context.startService(intent)
            } catch (_: Exception) {}
        }

        fun fail(context: Context, text: String?) {
            // Cleared before the intent is sent so any update() calls still in flight are dropped.
            active = false
            val intent = Intent(context, DownloadForegroundService::class.java).apply {
                action = ACTION_FAIL
                putExtra(EXTRA_TEXT, text)
            }
            try {
                context.startService(intent)
            } catch (_: Exception) {}
        }

        /**
         * Only non-null extras are added, so the service keeps its previous title, path, id or
         * thumbnail for the missing ones.
         */
        fun finish(context: Context, completed: Boolean, title: String?, path: String?, id: String?, thumbUri: String?) {
            active = false
            val intent = Intent(context, DownloadForegroundService::class.java).apply {
                action = ACTION_FINISH
                putExtra(EXTRA_SUCCESS, completed)
                if (title != null) putExtra(EXTRA_TITLE, title)
                if (path != null) putExtra(EXTRA_FILE_PATH, path)
                if (id != null) putExtra(EXTRA_VIDEO_ID, id)
                if (thumbUri != null) putExtra(EXTRA_THUMB_URI, thumbUri)
            }
            try {
                context.startService(intent)
            } catch (_: Exception) {}
        }

        fun prepare(context: Context) {
            // Setting foregroundAllowed to false here makes the following notifications visible.
            // startForegroundService requires a prompt startForeground, which the PREPARE branch
            // does.
            active = true
            foregroundAllowed = false
            val intent = Intent(context, DownloadForegroundService::class.java).apply {
                action = ACTION_PREPARE
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {}
        }

        fun setForegroundAllowed(context: Context, allowed: Boolean) {
            foregroundAllowed = allowed
            // With no download running, turning the flag off only posts pending completions.
            // During a download it demotes or promotes the live notification.
            if (!active) {
                if (!allowed && completedCount > notifiedCount) {
                    val intent = Intent(context, DownloadForegroundService::class.java).apply {
                        action = ACTION_SHOW_COMPLETED
                    }
                    try {
                        context.startService(intent)
                    } catch (_: Exception) {}
                }
            } else {
                val intent = Intent(context, DownloadForegroundService::class.java).apply {
                    action = if (allowed) ACTION_DEMOTE else ACTION_PROMOTE
                }
                try {
                    context.startService(intent)
                } catch (_: Exception) {}
            }
        }

        fun setCancelListener(callback: (() -> Unit)?) {
            cancelCallback = callback
        }

        fun start(context: Context, title: String, thumbUri: String?) {
            // A completion 2 minutes ago keeps the batch, so the next success shows a count of 2.
            // One 4 minutes ago resets the counters and cancels the old completed notification.
            active = true
            // A new batch starts when the last completion is older than three minutes
            if (System.currentTimeMillis() - lastCompletedTime > 180_000L) {
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_COMPLETED_ID)
                completedCount = 0
                completedTitles.clear()
                notifiedCount = 0
            }
            val intent = Intent(context, DownloadForegroundService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_PERCENT, 0)
                if (thumbUri != null) putExtra(EXTRA_THUMB_URI, thumbUri)
            }
            // When refreshes are suppressed a plain start suffices. Otherwise
            // startForegroundService is used, which is not wrapped in a try here.
            if (foregroundAllowed) {
                try {
                    context.startService(intent)
                } catch (_: Exception) {}
                return
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun update(context: Context, percent: Int, text: String?, thumbUri: String?) {
            // Ignored when no download is active. The percent is clamped, so 120 becomes 100 and
            // -5 becomes 0.
            if (!active) return
            val intent = Intent(context, DownloadForegroundService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_PERCENT, percent.coerceIn(0, 100))
                if (text != null) putExtra(EXTRA_TEXT, text)
                if (thumbUri != null) putExtra(EXTRA_THUMB_URI, thumbUri)
            }
            try {
                context.startService(intent)
            } catch (_: Exception) {}
        }
    }
}
