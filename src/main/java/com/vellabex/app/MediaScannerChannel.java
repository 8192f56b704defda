/*
 * Connects a Flutter method channel to Android media work: each incoming call is routed by name,
 * checked for its arguments, and then either answered at once or handed to a new worker thread
 * whose result is posted back to the main looper before the Dart side gets its reply. Notification
 * control, mux cancellation, media scanning and media picking reply from the handler itself. The
 * worker paths copy a file into the shared gallery, either through MediaStore on Android 10 and
 * later or through a staged rename on older releases. They also turn a video frame into a small
 * JPEG, test for an audio track or copy it out, and merge one video track with one audio track
 * into an MPEG-4 file while pushing percentage updates back over the channel. Two static volatile
 * fields are shared across threads: the current activity, used only for media picking, and a
 * cancellation flag that the mux loop checks on every pass.
 */
package com.vellabex.app;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import bridge.EngineHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves the "com.vellabex.app/media_scanner" channel: download notifications, gallery saves,
 * thumbnails, audio checks and extraction, and audio/video muxing.
 */
public final class MediaScannerChannel {
    /**
     * Single shared instance; the static helpers reach the private instance methods through it.
     */
    public static final MediaScannerChannel INSTANCE = new MediaScannerChannel();

    /**
     * Volatile so a write from one thread is seen by the channel handler without locking; null
     * means no activity can take a pick request.
     */
    private static volatile MainActivity mainActivity;
    /**
     * Written by the handler, true on cancelMux and false just before a mux thread starts, and
     * read by the mux worker at the top of every sample pass; there is one flag for all muxes, so
     * a cancel stops every mux loop running at that moment.
     */
    private static volatile boolean muxCancelled;

    /**
     * Private so INSTANCE stays the only instance.
     */
    private MediaScannerChannel() {
    }

    /**
     * Stores the activity that pickMediaFile hands its requests to.
     */
    public final void setActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Clears only when the caller is the activity currently held, so an older activity going away
     * after a newer one registered does not wipe the newer reference.
     */
    public final void clearActivity(MainActivity activity) {
        if (mainActivity == activity) mainActivity = null;
    }

    /**
     * Builds the channel on the engine's binary messenger and routes every call to
     * handleMethodCall; the returned channel is not stored here, and mux progress is sent through
     * whatever channel EngineHolder returns.
     */
    public final MethodChannel createChannel(io.flutter.embedding.engine.FlutterEngine engine) {
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.vellabex.app/media_scanner");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
        return channel;
    }

    /**
     * Each case first matches the hash of the method name and then confirms it with equals, so a
     * different name with the same hash leaves through break and reaches notImplemented. A missing
     * required argument is answered with an ARG_MISSING error before any work starts. Slow work
     * runs on a fresh thread per call and replies from the main looper, while the other methods
     * reply before returning.
     */
    private static final void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        Context context = EngineHolder.INSTANCE.getAppContext();
        // Without an application context nothing can run, so every method, even an unknown name,
        // gets a null success instead of an error.
        if (context == null) {
            result.success(null);
            return;
        }

        String method = call.method;
        if (method != null) {
            switch (method.hashCode()) {
                case -2066362033:
                    if (!method.equals("hasAudioTrack")) {
                        break;
                    }
                    String mediaPath = call.argument("path");
                    if (mediaPath == null) {
                        result.error("ARG_MISSING", "path is required", null);
                        return;
                    }
                    // A new unpooled thread per call; this check never reports an error and
                    // answers false for unreadable paths.
                    new Thread(() -> {
                        checkAudioTrackAsync(mediaPath, result);
                    }).start();
                    return;
                case 367267093:
                    if (!method.equals("startDownloadNotification")) {
                        break;
                    }
                    String title = call.argument("title");
                    // A missing title falls back to a fixed default; the thumbnail may stay null
                    // and is passed on as it is.
                    if (title == null) title = "VideoTop";
                    String startThumbnail = call.argument("thumbnail");
                    DownloadForegroundService.Companion.start(context, title, startThumbnail);
                    result.success(Boolean.TRUE);
                    return;
                case -241022980:
                    if (!method.equals("updateDownloadNotification")) {
                        break;
                    }
                    Integer progressValue = call.argument("progress");
                    // A missing progress argument becomes 0; the value is forwarded with no
                    // clamping here.
                    int progress = progressValue == null ? 0 : progressValue.intValue();
                    String label = call.argument("text");
                    String progressThumbnail = call.argument("thumbnail");
                    DownloadForegroundService.Companion.update(context, progress, label, progressThumbnail);
                    result.success(Boolean.TRUE);
                    return;
                case 1944666293:
                    if (!method.equals("stopDownloadNotification")) {
                        break;
                    }
                    String videoId = call.argument("id");
                    Boolean completedValue = call.argument("completed");
                    // completed defaults to false when absent; the title, path, id and thumbnail
                    // may each be null and are forwarded untouched.
                    boolean completed = completedValue == null ? false : completedValue.booleanValue();
                    String finishedTitle = call.argument("title");
                    String finishedThumbnail = call.argument("thumbnail");
                    DownloadForegroundService.Companion.finish(context, completed, finishedTitle, call.argument("path"), videoId, finishedThumbnail);
                    result.success(Boolean.TRUE);
                    return;
                case 327539584:
                    if (!method.equals("clearDownloadNotification")) {
                        break;
                    }
                    DownloadForegroundService.Companion.cleanup(context);
                    result.success(Boolean.TRUE);
                    return;
                case -861902383:
                    if (!method.equals("failDownloadNotification")) {
                        break;
                    }
                    DownloadForegroundService.Companion.fail(context, call.argument("text"));
                    result.success(Boolean.TRUE);
                    return;
                case 439061338:
                    if (!method.equals("saveToGallery")) {
                        break;
                    }
                    String sourcePath = call.argument("sourcePath");
                    String requestedName = call.argument("filename");
                    // Without a filename one is built from the current epoch milliseconds, as
                    // video_<millis>.mp4; the .mp4 ending later makes copyToGallery treat it as
                    // video.
                    if (requestedName == null) {
                        requestedName = "video_" + System.currentTimeMillis() + ".mp4";
                    }
                    // Copied into effectively final locals so the worker lambda can capture them.
                    String filename = requestedName;
                    String requestedAlbum = call.argument("album");
                    if (requestedAlbum == null) {
                        requestedAlbum = "VideoTop";
                    }
                    String album = requestedAlbum;
                    // The sourcePath check runs after the defaults are set but before any thread
                    // starts, so a missing source never reaches the worker.
                    if (sourcePath == null) {
                        result.error("ARG_MISSING", "sourcePath is required", null);
                        return;
                    }
                    new Thread(() -> saveToGalleryAsync(context, sourcePath, filename, album, result)).start();
                    return;
                case 656570325:
                    if (!method.equals("extractAudio")) {
                        break;
                    }
                    String audioSourcePath = call.argument("videoPath");
                    String audioOutputPath = call.argument("outputPath");
                    if (audioSourcePath == null || audioOutputPath == null) {
                        result.error("ARG_MISSING", "videoPath and outputPath are required", null);
                        return;
                    }
                    new Thread(() -> {
                        extractAudioAsync(audioSourcePath, audioOutputPath, result);
                    }).start();
                    return;
                case 659782751:
                    if (!method.equals("pickMediaFile")) {
                        break;
                    }
                    // Read once into a local so the volatile field cannot change between the
                    // liveness check and the call.
                    MainActivity activity = mainActivity;
                    if (activity != null && activity.isFinishing() == false && activity.isDestroyed() == false) {
                        String type = call.argument("type");
                        if (type == null) type = "video";
                        // Only the exact string "audio" selects audio picking; any other type,
                        // including a missing one, picks video. This method returns without
                        // replying, which leaves the answer to the activity.
                        activity.pickMedia(type.equals("audio"), result);
                        return;
                    }
                    // With no live activity the pick resolves to null rather than an error.
                    result.success(null);
                    return;
                case 1330532588:
                    if (!method.equals("thumbnail")) {
                        break;
                    }
                    String videoPath = call.argument("path");
                    String outputPath = call.argument("outputPath");
                    if (videoPath == null || outputPath == null) {
                        result.error("ARG_MISSING", "path and outputPath are required", null);
                        return;
                    }
                    new Thread(() -> {
                        extractThumbnailAsync(videoPath, outputPath, result);
                    }).start();
                    return;
                case 476559094:
                    if (!method.equals("cancelMux")) {
                        break;
                    }
                    // Only raises the flag. The mux worker notices it on its next pass, deletes
                    // its partial output and answers false on the original muxAudioVideo call,
                    // while this call answers true at once.
                    muxCancelled = true;
                    result.success(Boolean.TRUE);
                    return;
                case -1344963019:
                    if (!method.equals("muxAudioVideo")) {
                        break;
                    }
                    String muxVideoPath = call.argument("videoPath");
                    String audioPath = call.argument("audioPath");
                    String videoOutputPath = call.argument("outputPath");
                    if (muxVideoPath == null || audioPath == null || videoOutputPath == null) {
                        result.error("ARG_MISSING", "videoPath, audioPath, and outputPath are required", null);
                        return;
                    }
                    // Reset before the thread starts so that a cancel meant for an earlier mux
                    // does not abort this one; a cancel arriving between this line and the loop
                    // still takes effect.
                    muxCancelled = false;
                    new Thread(() -> {
                        muxAudioVideoAsync(muxVideoPath, audioPath, videoOutputPath, result);
                    }).start();
                    return;
                case -890918503:
                    if (!method.equals("scanFile")) {
                        break;
                    }
                    String scanPath = call.argument("path");
                    if (scanPath == null) {
                        result.error("ARG_MISSING", "path is required", null);
                        return;
                    }
                    try {
                        // The MIME type comes from the path extension alone and defaults to
                        // video/mp4.
                        MediaScannerConnection.scanFile(context, new String[]{scanPath}, new String[]{INSTANCE.getMimeType(scanPath)}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public final void onScanCompleted(String uri, Uri newUri) {
                                MediaScannerChannel.logScanResult(uri, newUri);
                            }
                        });
                        // Answers true as soon as the scan is requested; completion is only logged
                        // through the listener, so true does not mean the file was indexed.
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception err) {
                        result.error("SCAN_FAILED", err.getMessage(), null);
                        return;
                    }
            }
        }
        result.notImplemented();
    }

    /**
     * Logs the scanned path and the resulting content URI, which is null when the scan did not
     * index the file.
     */
    private static final void logScanResult(String uri, Uri newUri) {
        System.out.println("[MediaScanner] Scanned " + uri + " -> " + newUri);
    }

    /**
     * The frame grab and file write happen on the calling worker thread; only the boolean reply
     * moves to the main looper.
     */
    private static final void extractThumbnailAsync(String videoPath, String outputPath, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "result");
        boolean success = INSTANCE.createThumbnail(videoPath, outputPath);
        new Handler(Looper.getMainLooper()).post(() -> {
            replyBoolean(result, success);
        });
    }

    /**
     * Sends the boolean as the channel result and is run from the main looper.
     */
    private static final void replyBoolean(MethodChannel.Result result, boolean value) {
        Intrinsics.checkNotNullParameter(result, "result");
        result.success(Boolean.valueOf(value));
    }

    /**
     * Tries up to three image sources in order and stops at the first non-null bitmap: a frame a
     * quarter of the way into longer videos, the sync frame near one second, then embedded
     * artwork. It returns false when the file is missing, no image is found, the write throws, or
     * the written file is empty. The retriever is released in finally on every path.
     */
    private final boolean createThumbnail(String videoPath, String outputPath) {
        Long parsedDuration;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Checked before setDataSource so a missing file returns false without an exception or
            // a log line.
            if (!new File(videoPath).exists()) {
                return false;
            }
            retriever.setDataSource(videoPath);
            try {
                // The duration is in milliseconds. A missing or unparsable value counts as 0.
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                parsedDuration = duration == null ? null : StringsKt.toLongOrNull(duration);
            } catch (Exception e) {
                parsedDuration = null;
            }
            long durationMs = parsedDuration == null ? 0L : parsedDuration.longValue();
            boolean written = false;
            Bitmap bitmap = null;
            // Videos of 8 s or less, and those with an unknown duration, go straight to the
            // one-second frame. Because the duration is above 8000 ms here, a quarter of it is
            // above 2000 ms, so only the 30 s ceiling can apply: 60000 ms gives 15000 ms, which is
            // 15,000,000 µs, while 200000 ms gives 50000, capped at 30000.
            if (durationMs > 8000) {
                // Take a frame a quarter into the video, clamped to 1..30 seconds
                try {
                    bitmap = retriever.getFrameAtTime(RangesKt.coerceIn(durationMs / 4, 1000L, 30000L) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } catch (Exception e1) {
                    bitmap = null;
                }
            }
            if (bitmap == null) {
                try {
                    // 1,000,000 µs is 1 s. OPTION_CLOSEST_SYNC takes the sync frame nearest
                    // that time.
                    bitmap = retriever.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } catch (Exception e2) {
                }
            }
            // Last resort is embedded artwork such as cover art; decodeByteArray returns null for
            // bytes it cannot decode, which leaves bitmap null.
            if (bitmap == null) {
                try {
                    byte[] artwork = retriever.getEmbeddedPicture();
                    if (artwork != null) {
                        bitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                    }
                } catch (Exception e3) {
                }
            }
            if (bitmap == null) {
                return false;
            }
            // extractThumbnail centre-crops and scales to exactly 256 by 256, so a non-square
            // frame loses its edges.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
            File file = new File(outputPath);
            File parentFile = file.getParentFile();
            // Creates any missing parent directories; the mkdirs result is not checked, so a
            // failure shows up when the stream opens and is caught below.
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // The stream is closed through closeFinally on both paths, and a throwable from
            // compress is rethrown after closing.
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Always JPEG at quality 82, whatever extension outputPath has.
                thumb.compress(Bitmap.CompressFormat.JPEG, 82, out);
            } catch (Throwable t) {
                CloseableKt.closeFinally(out, t);
                throw t;
            }
            CloseableKt.closeFinally(out, null);
            // Success needs a file with at least one byte, so a compress that wrote nothing still
            // reports false.
            if (file.exists() && file.length() > 0) {
                written = true;
            }
            return written;
        } catch (Exception err) {
            System.out.println("[Thumbnail Error] " + err.getMessage());
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception e5) {
            }
        }
    }

    /**
     * Copies the first audio track of the input into a new MPEG-4 file sample by sample, without
     * decoding. Any existing output is deleted first. On any exception the partial output is
     * deleted and false is returned, and the extractor and muxer are each released in finally when
     * they were created.
     */
    private final boolean extractAudio(String videoPath, String outputPath) {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            File videoFile = new File(videoPath);
            File outputFile = new File(outputPath);
            if (!videoFile.exists()) {
                System.out.println("[AudioExtractor] Input file does not exist: " + videoPath);
                return false;
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
            MediaExtractor extractor2 = new MediaExtractor();
            extractor = extractor2;
            extractor2.setDataSource(videoFile.getAbsolutePath());
            // -1 marks that no track was found; only the first track whose MIME begins with audio/
            // is selected, so later audio tracks are ignored.
            int audioTrackIndex = -1;
            MediaFormat audioFormat = null;
            int trackCount = extractor2.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor2.getTrackFormat(i);
                Intrinsics.checkNotNullExpressionValue(format, "extractor.getTrackFormat(i)");
                // A format with no MIME key is treated as an empty MIME and skipped.
                String mime = format.getString("mime");
                if (mime == null) {
                    mime = "";
                }
                if (StringsKt.startsWith(mime, "audio/", false)) {
                    extractor2.selectTrack(i);
                    audioTrackIndex = i;
                    audioFormat = format;
                    break;
                }
            }
            if (audioTrackIndex == -1 || audioFormat == null) {
                System.out.println("[AudioExtractor] No audio track found in " + videoPath);
                return false;
            }
            // The output is MPEG-4. Samples are copied without re-encoding, so an audio
            // codec the MPEG-4 muxer rejects makes addTrack throw and the method return false.
            MediaMuxer muxer2 = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer = muxer2;
            // Samples must be written to the index the muxer returns here, which need not equal
            // audioTrackIndex in the source.
            int audioTrack = muxer2.addTrack(audioFormat);
            muxer2.start();
            // One 1 MiB (1,048,576-byte) direct buffer is reused for every sample, and
            // readSampleData fills it from offset 0 each time.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1048576);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean hasMoreSamples = true;
            long lastPresentationTimeUs = 0;
            while (hasMoreSamples) {
                bufferInfo.offset = 0;
                // A negative size means the extractor has no more samples for the selected track.
                bufferInfo.size = extractor2.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) {
                    hasMoreSamples = false;
                    break;
                }
                // Timestamps must never go backwards for the muxer
                long presentationTimeUs = Math.max(0L, extractor2.getSampleTime());
                // For example, source times of 0, 23219 and 23000 µs are written as 0, 23219 and
                // 23219.
                if (presentationTimeUs < lastPresentationTimeUs) {
                    presentationTimeUs = lastPresentationTimeUs;
                }
                bufferInfo.presentationTimeUs = presentationTimeUs;
                // See toBufferFlags: only the sync flag is kept.
                bufferInfo.flags = INSTANCE.toBufferFlags(extractor2.getSampleFlags());
                muxer2.writeSampleData(audioTrack, buffer, bufferInfo);
                lastPresentationTimeUs = presentationTimeUs;
                // advance returns false at the end of the stream, which ends the loop without
                // another read.
                hasMoreSamples = extractor2.advance();
            }
            // stop finishes the MPEG-4 file; an exception here also goes to the catch, which
            // deletes the output.
            muxer2.stop();
            System.out.println("[AudioExtractor] Successfully extracted " + outputFile.length() + " bytes to " + outputPath);
            // Returns true only when a non-empty file exists after stop.
            boolean result = outputFile.exists() && outputFile.length() > 0;
            return result;
        } catch (Exception err) {
            System.out.println("[AudioExtractor Error] " + err.getMessage());
            err.printStackTrace();
            try {
                File outputFile2 = new File(outputPath);
                if (outputFile2.exists()) {
                    outputFile2.delete();
                }
            } catch (Exception e3) {
            }
            return false;
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e4) {
                }
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e5) {
                }
            }
        }
    }

    /**
     * True for the audio extensions listed in getMimeType; .webm, .mkv and unknown extensions
     * count as video.
     */
    private final boolean isAudioFile(String filename) {
        return StringsKt.startsWith(getMimeType(filename), "audio/", false);
    }

    /**
     * Matches the path's suffix without regard to case and returns the first match. For example,
     * "Song.MP3" gives audio/mpeg, both .ogg and .opus give audio/ogg, and an unlisted name such
     * as "clip.ts" falls through to video/mp4. Only the name is read, never the file contents.
     */
    private final String getMimeType(String path) {
        return StringsKt.endsWith(path, ".mp3", true) ? "audio/mpeg" : StringsKt.endsWith(path, ".m4a", true) ? "audio/mp4" : StringsKt.endsWith(path, ".aac", true) ? "audio/aac" : StringsKt.endsWith(path, ".wav", true) ? "audio/wav" : (StringsKt.endsWith(path, ".ogg", true) || StringsKt.endsWith(path, ".opus", true)) ? "audio/ogg" : StringsKt.endsWith(path, ".flac", true) ? "audio/flac" : StringsKt.endsWith(path, ".webm", true) ? "video/webm" : StringsKt.endsWith(path, ".mkv", true) ? "video/x-matroska" : StringsKt.endsWith(path, ".mov", true) ? "video/quicktime" : StringsKt.endsWith(path, ".3gp", true) ? "video/3gpp" : StringsKt.endsWith(path, ".avi", true) ? "video/x-msvideo" : "video/mp4";
    }

    /**
     * Combines the first video track of videoPath with the first audio track of audioPath into an
     * MPEG-4 file by copying samples, and reports progress against the video track's duration.
     * Both inputs must exist. If either track is missing, the muxer or an extractor throws, or
     * muxCancelled is set, the output is deleted and false is returned. Each native object that
     * was created is released in finally.
     */
    private final boolean muxAudioVideo(String videoPath, String audioPath, String outputPath) {
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        try {
            File videoFile = new File(videoPath);
            File audioFile = new File(audioPath);
            File outputFile = new File(outputPath);
            if (!videoFile.exists() || !audioFile.exists()) {
                System.out.println("[MediaMuxer] Missing input file: videoExists=" + videoFile.exists() + ", audioExists=" + audioFile.exists());
                return false;
            }
            MediaExtractor videoExtractor2 = new MediaExtractor();
            videoExtractor = videoExtractor2;
            videoExtractor2.setDataSource(videoFile.getAbsolutePath());
            MediaExtractor audioExtractor2 = new MediaExtractor();
            audioExtractor = audioExtractor2;
            audioExtractor2.setDataSource(audioFile.getAbsolutePath());
            if (outputFile.exists()) {
                outputFile.delete();
            }
            MediaMuxer muxer2 = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer = muxer2;
            // -1 marks a track not yet found; both tracks must be added before start, since a
            // MediaMuxer takes no new tracks once started.
            int videoTrackOut = -1;
            int audioTrackOut = -1;
            long videoDurationUs = 0;
            int videoTrackCount = videoExtractor2.getTrackCount();
            int i = 0;
            while (true) {
                if (i >= videoTrackCount) {
                    break;
                }
                MediaFormat videoFormat = videoExtractor2.getTrackFormat(i);
                Intrinsics.checkNotNullExpressionValue(videoFormat, "videoExtractor.getTrackFormat(i)");
                String mime = videoFormat.getString("mime");
                if (mime == null) {
                    mime = "";
                }
                if (StringsKt.startsWith(mime, "video/", false)) {
                    videoExtractor2.selectTrack(i);
                    videoTrackOut = muxer2.addTrack(videoFormat);
                    // durationUs is optional in a track format; when it is absent the value stays
                    // 0, which turns off both the per-sample progress and the final 100.
                    if (videoFormat.containsKey("durationUs")) {
                        videoDurationUs = videoFormat.getLong("durationUs");
                    }
                    break;
                } else {
                    i++;
                }
            }
            int audioTrackCount = audioExtractor2.getTrackCount();
            int i2 = 0;
            while (true) {
                if (i2 >= audioTrackCount) {
                    break;
                }
                MediaFormat audioFormat = audioExtractor2.getTrackFormat(i2);
                Intrinsics.checkNotNullExpressionValue(audioFormat, "audioExtractor.getTrackFormat(i)");
                String mime = audioFormat.getString("mime");
                if (mime == null) {
                    mime = "";
                }
                // Only the audio file is searched for audio, so any audio track inside the video
                // file is dropped.
                if (StringsKt.startsWith(mime, "audio/", false)) {
                    audioExtractor2.selectTrack(i2);
                    audioTrackOut = muxer2.addTrack(audioFormat);
                    break;
                }
                i2++;
            }
            // The muxer was never started on this path, so the release in finally just discards
            // it.
            if (videoTrackOut == -1 || audioTrackOut == -1) {
                System.out.println("[MediaMuxer] Track missing: videoTrack=" + videoTrackOut + ", audioTrack=" + audioTrackOut);
                try {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                } catch (Exception e) {
                }
                return false;
            }
            muxer2.start();
            // The start time is used only for the elapsed-time log line.
            long muxStart = System.currentTimeMillis();
            System.out.println("[MediaMuxer] Mux start: video=" + videoFile.length() + "B audio=" + audioFile.length() + "B");
            ByteBuffer buffer = ByteBuffer.allocateDirect(1048576);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean moreVideoSamples = true;
            boolean moreAudioSamples = true;
            // Starting at -1 makes the first computed percentage always get sent.
            int lastPct = -1;
            while (true) {
                // Checked before each sample, so a cancel takes effect within one sample write.
                // The thrown InterruptedException goes to the catch below, which deletes the
                // partial output and returns false.
                if (muxCancelled) {
                    System.out.println("[MediaMuxer] Aborted by user \u2014 discarding output");
                    throw new InterruptedException("mux cancelled by user");
                }
                // Interleave samples: always write whichever track has the earlier timestamp
                long videoTimeUs = moreVideoSamples ? videoExtractor2.getSampleTime() : Long.MAX_VALUE;
                long audioTimeUs = moreAudioSamples ? audioExtractor2.getSampleTime() : Long.MAX_VALUE;
                // A drained track reports Long.MAX_VALUE, so the other track always wins, and ties
                // go to video. For example, video at 33366 µs and audio at 23219 µs writes the
                // audio sample first.
                boolean useVideo = moreVideoSamples && (videoTimeUs <= audioTimeUs || !moreAudioSamples);
                if (useVideo) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = videoExtractor2.readSampleData(buffer, 0);
                    // Once readSampleData reports no data, the track is marked drained without a
                    // write, and the next pass picks the other track.
                    if (bufferInfo.size < 0) {
                        moreVideoSamples = false;
                    } else {
                        bufferInfo.presentationTimeUs = Math.max(0L, videoExtractor2.getSampleTime());
                        bufferInfo.flags = INSTANCE.toBufferFlags(videoExtractor2.getSampleFlags());
                        muxer2.writeSampleData(videoTrackOut, buffer, bufferInfo);
                        if (videoDurationUs > 0) {
                            // The share of the video duration reached, held to 0..99 so that 100
                            // is sent only after the loop ends; for example, a sample at 2,500,000
                            // µs of a 10,000,000 µs track gives 25.
                            int pct = (int) RangesKt.coerceIn((bufferInfo.presentationTimeUs * 100) / videoDurationUs, 0L, 99L);
                            // Posts only when the whole-number percentage changes, rather than
                            // once per frame.
                            if (pct != lastPct) {
                                INSTANCE.reportMuxProgress(pct);
                                lastPct = pct;
                            }
                        }
                        moreVideoSamples = videoExtractor2.advance();
                    }
                } else if (moreAudioSamples) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = audioExtractor2.readSampleData(buffer, 0);
                    if (bufferInfo.size < 0) {
                        moreAudioSamples = false;
                    } else {
                        bufferInfo.presentationTimeUs = Math.max(0L, audioExtractor2.getSampleTime());
                        bufferInfo.flags = INSTANCE.toBufferFlags(audioExtractor2.getSampleFlags());
                        muxer2.writeSampleData(audioTrackOut, buffer, bufferInfo);
                        moreAudioSamples = audioExtractor2.advance();
                    }
                }
                // Ends only once both tracks are drained; every pass either writes a sample or
                // marks a track drained.
                if (!moreVideoSamples && !moreAudioSamples) {
                    break;
                }
            }
            // Sent only when a duration was known, to match the per-sample reports.
            if (videoDurationUs > 0) {
                INSTANCE.reportMuxProgress(100);
            }
            muxer2.stop();
            System.out.println("[MediaMuxer] Mux done in " + (System.currentTimeMillis() - muxStart) + " ms -> " + outputFile.length() + " bytes");
            System.out.println("[MediaMuxer] Successfully muxed " + outputFile.length() + " bytes to " + outputPath);
            return true;
        } catch (Exception err) {
            System.out.println("[MediaMuxer Error] " + err.getMessage());
            err.printStackTrace();
            try {
                File outputFile2 = new File(outputPath);
                if (outputFile2.exists()) {
                    outputFile2.delete();
                }
            } catch (Exception e5) {
            }
            return false;
        } finally {
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception e6) {
                }
            }
            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception e7) {
                }
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e8) {
                }
            }
        }
    }

    /**
     * Moves to the main looper because Flutter channel calls must be made on the platform thread;
     * a failure to post is swallowed so that progress never breaks the mux.
     */
    private final void reportMuxProgress(int pct) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyMuxProgress(pct);
            });
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the channel when the update is sent; if EngineHolder holds none, the update is
     * dropped without notice.
     */
    private static final void notifyMuxProgress(int pct) {
        MethodChannel ch = EngineHolder.INSTANCE.getMediaScannerChannel();
        if (ch != null) {
            ch.invokeMethod("onMuxProgress", Integer.valueOf(pct));
        }
    }

    /**
     * Blocks its worker thread for the whole mux, then posts the single boolean reply to the main
     * looper.
     */
    private static final void muxAudioVideoAsync(String videoPath, String audioPath, String outputPath, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "result");
        boolean success = INSTANCE.muxAudioVideo(videoPath, audioPath, outputPath);
        new Handler(Looper.getMainLooper()).post(() -> {
            replyMuxResult(result, success);
        });
    }

    /**
     * Runs on the main looper and forwards the mux outcome unchanged.
     */
    private static final void replyMuxResult(MethodChannel.Result result, boolean value) {
        Intrinsics.checkNotNullParameter(result, "result");
        result.success(Boolean.valueOf(value));
    }

    // Only the sync-frame flag is passed through to the muxer
    private final int toBufferFlags(int sampleFlags) {
        // A sample whose flags include SAMPLE_FLAG_SYNC maps to BUFFER_FLAG_KEY_FRAME; every other
        // extractor flag is dropped, giving 0.
        return (sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
    }

    /**
     * Publishes sourcePath into the shared Music area for audio or the DCIM area for anything
     * else, under the album folder. It returns a content URI string on Android 10 and later, or an
     * absolute file path before that. When the source already sits at the target it returns that
     * path unchanged. Audio versus video is decided from filename, not sourcePath. It throws on a
     * missing or empty source and on any copy failure, after undoing partial work.
     */
    private final String copyToGallery(Context context, String sourcePath, String filename, String album) throws IOException {
        boolean samePath;
        File source = new File(sourcePath);
        // This guard wraps the whole body; a missing or zero-length source falls through to the
        // exception at the end.
        if (source.exists() && source.length() > 0) {
            String mimeType = getMimeType(filename);
            boolean isAudio = isAudioFile(filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // "external_primary" names the primary shared storage volume.
                Uri collection = isAudio ? MediaStore.Audio.Media.getContentUri("external_primary") : MediaStore.Video.Media.getContentUri("external_primary");
                String relativePath = (isAudio ? "Music/" : "DCIM/") + album;
                // Compared against a fixed primary-storage path; for example, album "Clips" with
                // filename "a.mp4" gives /storage/emulated/0/DCIM/Clips/a.mp4.
                String targetPrefix = "/storage/emulated/0/" + relativePath + "/" + filename;
                try {
                    // Canonical paths resolve symlinks; if that throws, absolute paths are
                    // compared instead.
                    samePath = Intrinsics.areEqual(source.getCanonicalPath(), targetPrefix);
                } catch (Exception e) {
                    samePath = Intrinsics.areEqual(source.getAbsolutePath(), targetPrefix);
                }
                // Already in place: the file is rescanned and the input path is returned, not a
                // content URI.
                if (samePath) {
                    MediaScannerConnection.scanFile(context, new String[]{sourcePath}, new String[]{mimeType}, null);
                    return sourcePath;
                }
                // Existing entries with the same name are removed once the new one is published
                ArrayList<Uri> duplicateUris = new ArrayList<>();
                // The query matches relative_path with a trailing slash, for example DCIM/Clips/,
                // while the insert below passes it without one. The matches are collected before
                // the insert, so the new row cannot be among them.
                Cursor duplicateCursor = context.getContentResolver().query(collection, new String[]{"_id"}, "_display_name = ? AND relative_path = ?", new String[]{filename, relativePath + "/"}, null);
                if (duplicateCursor != null) {
                    try {
                        while (duplicateCursor.moveToNext()) {
                            duplicateUris.add(ContentUris.withAppendedId(collection, duplicateCursor.getLong(0)));
                        }
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(duplicateCursor, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(duplicateCursor, null);
                }
                ContentValues pendingValues = new ContentValues();
                pendingValues.put("_display_name", filename);
                pendingValues.put("mime_type", mimeType);
                pendingValues.put("relative_path", relativePath);
                // is_pending set to 1 keeps the row hidden from other apps until its bytes are
                // written.
                pendingValues.put("is_pending", 1);
                Uri pendingUri = context.getContentResolver().insert(collection, pendingValues);
                // Nothing has been created yet when insert fails, so there is nothing to clean up.
                if (pendingUri == null) {
                    throw new IllegalStateException("MediaStore insert failed");
                }
                try {
                    OutputStream output = context.getContentResolver().openOutputStream(pendingUri);
                    if (output == null) {
                        throw new IllegalStateException("MediaStore output stream unavailable");
                    }
                    try {
                        FileInputStream fileInputStream = new FileInputStream(source);
                        try {
                            // Uses an 8 KiB copy buffer; the file stream and the MediaStore stream
                            // are each closed on success and on failure.
                            ByteStreamsKt.copyTo(fileInputStream, output, 8192);
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(fileInputStream, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(fileInputStream, null);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(output, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(output, null);
                    pendingValues.clear();
                    // Clearing the values first means only is_pending is updated, which publishes
                    // the row.
                    pendingValues.put("is_pending", 0);
                    context.getContentResolver().update(pendingUri, pendingValues, null, null);
                    // Old rows go only after the new one is visible, so there is never a moment
                    // with no entry; failures to delete them are ignored.
                    for (Uri duplicate : duplicateUris) {
                        try {
                            context.getContentResolver().delete(duplicate, null, null);
                        } catch (Exception e3) {
                        }
                    }
                    String uri = pendingUri.toString();
                    Intrinsics.checkNotNullExpressionValue(uri, "newUri.toString()");
                    return uri;
                } catch (Exception e2) {
                    try {
                        context.getContentResolver().delete(pendingUri, null, null);
                    } catch (Exception e4) {
                    }
                    throw e2;
                }
            }
            // Before Android 10 the file goes straight into the public directory; the mkdirs
            // result is not checked.
            File musicDir = isAudio ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File targetDir = new File(musicDir, album);
            targetDir.mkdirs();
            File target = new File(targetDir, filename);
            boolean samePath2;
            try {
                samePath2 = Intrinsics.areEqual(source.getCanonicalPath(), target.getCanonicalPath());
            } catch (Exception e4) {
                samePath2 = Intrinsics.areEqual(source.getAbsolutePath(), target.getAbsolutePath());
            }
            if (samePath2) {
                MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mimeType}, null);
                String absolutePath = target.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "target.absolutePath");
                return absolutePath;
            }
            // Copy to a hidden temp file first, keep the old file as a backup and restore it on failure
            File publishFile = new File(targetDir, "." + filename + ".publish");
            // For example, filename clip.mp4 uses .clip.mp4.publish and .clip.mp4.previous in the
            // same album folder; leftovers from an earlier run are deleted first.
            File backupFile = new File(targetDir, "." + filename + ".previous");
            publishFile.delete();
            backupFile.delete();
            // Overwriting is allowed, and the size comparison catches a short copy.
            FilesKt.copyTo(source, publishFile, true, 8192);
            if (publishFile.length() != source.length()) {
                throw new IllegalArgumentException("Incomplete gallery copy");
            }
            try {
                // Moves the current file aside; if the rename fails, the file is copied to the
                // backup and the original deleted, and a failed delete aborts the publish.
                if (target.exists() && !target.renameTo(backupFile)) {
                    FilesKt.copyTo(target, backupFile, true, 8192);
                    if (!target.delete()) {
                        throw new IllegalStateException("Could not prepare existing gallery file");
                    }
                }
                // A rename is tried first, with copy plus delete as the fallback.
                if (!publishFile.renameTo(target)) {
                    FilesKt.copyTo(publishFile, target, true, 8192);
                    publishFile.delete();
                }
                if (!target.exists() || target.length() != source.length()) {
                    throw new IllegalArgumentException("Published gallery file is incomplete");
                }
                backupFile.delete();
            } catch (Exception primaryError) {
                target.delete();
                if (backupFile.exists() && !backupFile.renameTo(target)) {
                    FilesKt.copyTo(backupFile, target, true, 8192);
                    backupFile.delete();
                }
                publishFile.delete();
                throw primaryError;
            }
            // The scan runs only after the file is fully in place.
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mimeType}, null);
            String absolutePath2 = target.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath2, "target.absolutePath");
            return absolutePath2;
        }
        throw new IllegalArgumentException("Source file does not exist or is empty");
    }

    /**
     * Runs copyToGallery on the worker thread, then posts to the main looper either the returned
     * path or URI, or a SAVE_FAILED error that carries the exception message.
     */
    private static final void saveToGalleryAsync(Context context, String sourcePath, String filename, String album, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(filename, "filename");
        Intrinsics.checkNotNullParameter(album, "album");
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            String savedPath = INSTANCE.copyToGallery(context, sourcePath, filename, album);
            new Handler(Looper.getMainLooper()).post(() -> {
                replySavedPath(result, savedPath);
            });
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> {
                replySaveError(result, e);
            });
        }
    }

    private static final void replySavedPath(MethodChannel.Result result, String savedPath) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(savedPath, "savedPath");
        result.success(savedPath);
    }

    private static final void replySaveError(MethodChannel.Result result, Exception e) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(e, "e");
        result.error("SAVE_FAILED", e.getMessage(), null);
    }

    /**
     * Opens the file and stops at the first track whose MIME starts with audio/, then answers on
     * the main looper. Any failure, such as an unreadable path, leaves the flag false, so Dart
     * gets false instead of an error.
     */
    private static final void checkAudioTrackAsync(String videoPath, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // A mutable holder, since the reply lambda can only capture effectively final variables.
        Ref.BooleanRef hasAudio = new Ref.BooleanRef();
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoPath);
            int trackCount = extractor.getTrackCount();
            int i = 0;
            while (true) {
                if (i >= trackCount) {
                    break;
                }
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString("mime");
                if (mime == null) {
                    mime = "";
                }
                if (StringsKt.startsWith(mime, "audio/", false)) {
                    hasAudio.element = true;
                    break;
                }
                i++;
            }
        } catch (Exception e) {
        } finally {
            // Released on failure too, so a bad path does not leak the native extractor.
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e2) {
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            replyHasAudioTrack(result, hasAudio);
        });
    }

    private static final void replyHasAudioTrack(MethodChannel.Result result, Ref.BooleanRef hasAudio) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(hasAudio, "hasAudio");
        result.success(Boolean.valueOf(hasAudio.element));
    }

    /**
     * Blocks on extractAudio, then answers its boolean on the main looper, the same way as
     * extractThumbnailAsync.
     */
    private static final void extractAudioAsync(String videoPath, String outputPath, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "result");
        boolean success = INSTANCE.extractAudio(videoPath, outputPath);
        new Handler(Looper.getMainLooper()).post(() -> {
            replyExtractAudio(result, success);
        });
    }

    private static final void replyExtractAudio(MethodChannel.Result result, boolean value) {
        Intrinsics.checkNotNullParameter(result, "result");
        result.success(Boolean.valueOf(value));
    }
}
