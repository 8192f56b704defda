/*
 * Exercises the native media channel's jobs (track checks, thumbnails, audio extraction, muxing
 * with progress and cancel, gallery saves, media scans and file picks) by sending Dart-style calls
 * and checking each reply. Robolectric's extractor, metadata-retriever and scanner shadows are
 * keyed by file path, so helpers write a small real file and register tracks or frames for that
 * path. Outputs go under the app's files dir, and the test checks their bytes or their absence
 * afterwards. Gallery saves run against the MediaProvider registered under the "media" authority,
 * and picks run through a MainActivity plus the PickedFiles provider.
 */
package com.vellabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.android.providers.media.MediaProvider;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

/** Media file jobs on com.vellabex.app/media_scanner; Robolectric's media shadows hold the media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFilesTest {
  /**
   * Each test instance gets its own Host; every file written here goes under its app's files or
   * cache dir.
   */
  private final Host host = new Host();
  /**
   * 100 bytes of 1 and 40 bytes of 2, so an output's length and content show which track's samples
   * it holds.
   */
  private static final byte[] VIDEO = filled(100, 1);
  private static final byte[] AUDIO = filled(40, 2);

  /**
   * Returns a new array of size bytes, each set to the low byte of value.
   */
  private static byte[] filled(int size, int value) {
    byte[] bytes = new byte[size];
    Arrays.fill(bytes, (byte) value);
    return bytes;
  }

  /**
   * Writes content to a file of that name in the files dir, replacing any earlier file, and
   * returns the absolute path.
   */
  private String file(String name, byte[] content) throws IOException {
    File file = new File(host.app.getFilesDir(), name);
    Files.write(file.toPath(), content);
    return file.getPath();
  }

  /**
   * Only builds the path and never creates the file, so a test can later assert whether the job
   * wrote it.
   */
  private String output(String name) {
    return new File(host.app.getFilesDir(), name).getPath();
  }

  /** A media file as the device holds it: a real file whose tracks the extractor shadow serves. */
  private String media(String name, boolean video, boolean audio) throws IOException {
    // The one byte is never parsed; the extractor shadow matches the DataSource built from this
    // path, so only the path matters.
    String path = file(name, new byte[] {0});
    if (video) {
      MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
      // Duration is in microseconds: 2,000,000 is two seconds.
      format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, VIDEO);
    }
    if (audio) {
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), AUDIO);
    }
    return path;
  }

  /**
   * Args alternate name and value, for example ("path", p) becomes a map holding path=p.
   */
  private static Dart.Reply call(String method, Object... args) {
    return Dart.call(Dart.MEDIA, method, Dart.args(args));
  }

  /** A success with null, not an error, a notImplemented or no answer. */
  private static void assertSucceededWithNull(Dart.Reply reply) {
    // Requires an answer that has arrived, carries no error code, is not notImplemented and holds
    // null.
    assertTrue(reply.done);
    assertNull(reply.errorCode);
    assertFalse(reply.notImplemented);
    assertNull(reply.value);
  }

  @Test
  public void hasAudioTrackLooksForAnAudioMime() throws IOException {
    // The same call answers true or false only by whether an audio mime track was registered for
    // the path.
    assertEquals(true, call("hasAudioTrack", "path", media("both.mp4", true, true)).value);
    assertEquals(false, call("hasAudioTrack", "path", media("silent.mp4", true, false)).value);
    // With no arguments at all the channel answers the ARG_MISSING error code.
    assertEquals("ARG_MISSING", call("hasAudioTrack").errorCode);
  }

  /**
   * A 64x48 bitmap of one colour, so the thumbnail's centre pixel shows which frame was taken.
   */
  private static Bitmap solid(int color) {
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  /**
   * Registers three frames (blue at 1 s, red at 15 s, green at 30 s) and a duration in
   * milliseconds, runs the thumbnail job and classifies the centre of the written JPEG. The job
   * must always scale the frame to 256x256.
   */
  private int thumbnailColor(String video, long durationMs) throws IOException {
    String path = file(video, new byte[] {0});
    DataSource source = DataSource.toDataSource(path);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    ShadowMediaMetadataRetriever.addFrame(source, 1_000_000L, solid(Color.BLUE));
    ShadowMediaMetadataRetriever.addFrame(source, 15_000_000L, solid(Color.RED));
    ShadowMediaMetadataRetriever.addFrame(source, 30_000_000L, solid(Color.GREEN));
    String out = output(video + ".jpg");
    assertEquals(true, call("thumbnail", "path", path, "outputPath", out).value);
    Bitmap thumb = BitmapFactory.decodeFile(out);
    assertEquals(256, thumb.getWidth());
    assertEquals(256, thumb.getHeight());
    int pixel = thumb.getPixel(128, 128);
    // JPEG is lossy: report the strongest channel.
    int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
    // A pixel that fits none of the three ranges is returned unchanged, so a failed assertion
    // shows the actual colour.
    return r > 200 && g < 60 && b < 60 ? Color.RED : g > 200 && r < 60 && b < 60 ? Color.GREEN : b > 200 && r < 60 && g < 60 ? Color.BLUE : pixel;
  }

  @Test
  public void thumbnailTakesTheFrameAQuarterInClampedToThirtySeconds() throws IOException {
    // A quarter of 60 s is 15 s, the red frame; 200 s gives 50 s, clamped to 30 s, the green
    // frame; 5 s gives 1.25 s, nearest the blue frame at 1 s.
    assertEquals(Color.RED, thumbnailColor("minute.mp4", 60_000));
    assertEquals(Color.GREEN, thumbnailColor("long.mp4", 200_000));
    assertEquals(Color.BLUE, thumbnailColor("short.mp4", 5_000));
    // No duration or frames are registered for this file, so the job answers false rather than an
    // error.
    assertEquals(false, call("thumbnail", "path", file("noframes.mp4", new byte[] {0}), "outputPath", output("x.jpg")).value);
    // A path without an outputPath is rejected as ARG_MISSING.
    assertEquals("ARG_MISSING", call("thumbnail", "path", "/a.mp4").errorCode);
  }

  @Test
  public void extractAudioMuxesTheAudioSamplesOnly() throws IOException {
    String out = output("audio.m4a");
    assertEquals(true, call("extractAudio", "videoPath", media("clip.mp4", true, true), "outputPath", out).value);
    // The output holds exactly the 40 audio sample bytes, none of the 100 video bytes.
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(out).toPath()));

    String none = output("none.m4a");
    // A file with no audio track answers false, and no output file may be left behind.
    assertEquals(false, call("extractAudio", "videoPath", media("mute.mp4", true, false), "outputPath", none).value);
    assertFalse(new File(none).exists());
  }

  @Test
  public void muxAudioVideoWritesBothTracksAndReportsProgress() throws IOException {
    // Collects each call the native side makes on the media channel, in order.
    List<MethodCall> dart = Dart.listen(Dart.MEDIA, null);
    String out = output("muxed.mp4");
    Map<String, Object> args = Dart.args("videoPath", media("v.mp4", true, false), "audioPath", media("a.m4a", false, true), "outputPath", out);
    assertEquals(true, Dart.call(Dart.MEDIA, "muxAudioVideo", args).value);
    // The muxed file is 140 bytes: the 100 video sample bytes plus the 40 audio sample bytes.
    assertEquals(VIDEO.length + AUDIO.length, new File(out).length());
    // Progress goes to Dart exactly twice, 0 at the start and 100 at the end.
    assertEquals(Arrays.asList("onMuxProgress", "onMuxProgress"), Dart.methods(dart));
    assertEquals(0, dart.get(0).arguments);
    assertEquals(100, dart.get(1).arguments);

    // The same arguments with an audio path that does not exist make the mux answer false.
    args.put("audioPath", output("gone.m4a"));
    assertEquals(false, Dart.call(Dart.MEDIA, "muxAudioVideo", args).value);
  }

  @Test
  public void cancelMuxDuringAMuxLeavesNoOutput() throws Exception {
    String out = output("cancelled.mp4");
    // started releases the test thread once the worker reaches its loop; release keeps the worker
    // waiting until the cancel has been sent.
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    PrintStream stdout = System.out;
    // The mux worker logs "Mux start" just before its sample loop: hold it there.
    System.setOut(new PrintStream(stdout, true) {
      @Override
      public void println(String line) {
        super.println(line);
        if (line.contains("Mux start")) {
          started.countDown();
          try {
            // The worker thread blocks here inside println, so cancelMux is certain to land
            // mid-mux.
            release.await();
          } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared when it threw.
            Thread.currentThread().interrupt();
          }
        }
      }
    });
    try {
      // send returns before the job answers, so the mux runs on while the test cancels it.
      Dart.Reply mux = Dart.send(Dart.MEDIA, "muxAudioVideo",
          Dart.args("videoPath", media("v.mp4", true, false), "audioPath", media("a.m4a", false, true), "outputPath", out));
      started.await();
      assertEquals(true, call("cancelMux").value);
      release.countDown();
      // A cancelled mux answers false.
      assertEquals(false, Dart.await(mux).value);
    } finally {
      // Restores stdout even when an assertion fails, so later tests do not block on "Mux start".
      System.setOut(stdout);
    }
    // Cancelling removes the output file or never leaves it written.
    assertFalse(new File(out).exists());
  }

  /**
   * Reads id, relative_path and is_pending for every row with that display name in one media
   * collection.
   */
  private Cursor rows(Uri collection, String name) {
    return host.app.getContentResolver().query(collection, new String[] {"_id", "relative_path", "is_pending"},
        "_display_name = ?", new String[] {name}, null);
  }

  @Test
  public void saveToGalleryPublishesIntoTheMediaStoreAndReplacesSameNames() throws IOException {
    // Registers the MediaProvider under the "media" authority so the app's MediaStore inserts,
    // writes and queries reach its table.
    Robolectric.buildContentProvider(MediaProvider.class).create("media");
    byte[] content = "a video".getBytes();
    String source = file("src.mp4", content);
    Uri videos = MediaStore.Video.Media.getContentUri("external_primary");

    // Saves the same file name twice into the same album to check that the second save replaces
    // the first.
    String first = (String) call("saveToGallery", "sourcePath", source, "filename", "clip.mp4", "album", "Trips").value;
    String second = (String) call("saveToGallery", "sourcePath", source, "filename", "clip.mp4", "album", "Trips").value;
    assertTrue(second.startsWith(videos + "/"));
    try (Cursor rows = rows(videos, "clip.mp4")) {
      // Only one row with that name remains, and it is the row the second URI names.
      assertEquals(1, rows.getCount());
      rows.moveToFirst();
      assertEquals(Uri.parse(second).getLastPathSegment(), rows.getString(0));
      // An album is stored under DCIM with a trailing slash; is_pending of 0 means the entry was
      // published.
      assertEquals("DCIM/Trips/", rows.getString(1));
      assertEquals(0, rows.getInt(2));
    }
    // The replacement is a new row with a new id, not a rewrite of the first.
    assertFalse(first.equals(second));
    try (InputStream in = host.app.getContentResolver().openInputStream(Uri.parse(second))) {
      assertArrayEquals(content, in.readAllBytes());
    }

    // With no album, an .mp3 goes into the audio collection under Music/VideoTop/.
    String song = (String) call("saveToGallery", "sourcePath", source, "filename", "song.mp3").value;
    assertTrue(song.startsWith(MediaStore.Audio.Media.getContentUri("external_primary") + "/"));
    try (Cursor rows = rows(MediaStore.Audio.Media.getContentUri("external_primary"), "song.mp3")) {
      rows.moveToFirst();
      assertEquals("Music/VideoTop/", rows.getString(1));
    }

    // A source file that does not exist gives SAVE_FAILED; a call without sourcePath gives
    // ARG_MISSING.
    assertEquals("SAVE_FAILED", call("saveToGallery", "sourcePath", output("missing.mp4")).errorCode);
    assertEquals("ARG_MISSING", call("saveToGallery", "filename", "x.mp4").errorCode);
  }

  @Test
  public void scanFileScansWithTheMimeTypeFromTheName() {
    // Extension to mime type: "a.MP3" shows the match ignores case, .opus maps to audio/ogg, and
    // an unknown extension such as .bin falls back to video/mp4.
    String[][] table = {
        {"a.MP3", "audio/mpeg"}, {"a.m4a", "audio/mp4"}, {"a.aac", "audio/aac"}, {"a.wav", "audio/wav"},
        {"a.ogg", "audio/ogg"}, {"a.opus", "audio/ogg"}, {"a.flac", "audio/flac"}, {"a.webm", "video/webm"},
        {"a.mkv", "video/x-matroska"}, {"a.mov", "video/quicktime"}, {"a.3gp", "video/3gpp"},
        {"a.avi", "video/x-msvideo"}, {"a.bin", "video/mp4"}};
    for (String[] row : table) {
      // Clears saved paths and mime types, so each row sees only its own scan.
      ShadowMediaScannerConnection.reset();
      assertEquals(true, call("scanFile", "path", "/sdcard/" + row[0]).value);
      assertEquals(Collections.singleton("/sdcard/" + row[0]), ShadowMediaScannerConnection.getSavedPaths());
      // The file name is the assertion message, so a failure names the row.
      assertEquals(row[0], Collections.singleton(row[1]), ShadowMediaScannerConnection.getSavedMimeTypes());
    }
    assertEquals("ARG_MISSING", call("scanFile").errorCode);
    // A method name the channel does not know answers notImplemented.
    assertTrue(call("unknownMethod").notImplemented);
  }

  /** Content that a picker app hands back: a name, a size and the bytes. */
  public static class PickedFiles extends ContentProvider {
    /**
     * Must be set before the picker result arrives; query and openFile both read it.
     */
    static File file;

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      // The display name is the decoded last path segment, so an encoded "a:b?c.mp3" comes back
      // with its ':' and '?'.
      cursor.addRow(new Object[] {uri.getLastPathSegment(), file.length()});
      return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void pickMediaFileCopiesThePickIntoTheImportFolder() throws IOException {
    // Before any activity exists, a pick answers null at once instead of waiting.
    assertSucceededWithNull(call("pickMediaFile"));
    Robolectric.buildContentProvider(PickedFiles.class).create("picked.files");
    PickedFiles.file = new File(file("picked.bin", "picked bytes".getBytes()));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Old copies are kept in import_tmp; stale.mp4 is 3,700,000 ms old, just over an hour, while
    // recent.mp4 is new.
    File importDir = new File(host.app.getCacheDir(), "import_tmp");
    importDir.mkdirs();
    File stale = new File(importDir, "stale.mp4");
    File recent = new File(importDir, "recent.mp4");
    Files.write(stale.toPath(), new byte[] {1});
    Files.write(recent.toPath(), new byte[] {1});
    stale.setLastModified(System.currentTimeMillis() - 3_700_000L);

    // The first pick stays open until the activity result arrives.
    Dart.Reply pick = Dart.send(Dart.MEDIA, "pickMediaFile", Dart.args("type", "audio"));
    // A second pick while one is open answers null at once and does not launch another picker.
    assertSucceededWithNull(call("pickMediaFile"));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    assertEquals("audio/*", picker.getType());
    // The result carries a content URI whose name contains ':' and '?', both of which are unsafe
    // in a file name.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.files/" + Uri.encode("a:b?c.mp3"))));
    Map<?, ?> answer = (Map<?, ?>) Dart.await(pick).value;

    assertEquals("a:b?c.mp3", answer.get("name"));
    // "picked bytes" is 12 bytes, and the size arrives as a Long.
    assertEquals(12L, answer.get("size"));
    // The copy's name has ':' and '?' replaced by '_', giving a_b_c.mp3.
    assertEquals(new File(importDir, "a_b_c.mp3").getPath(), answer.get("path"));
    assertArrayEquals("picked bytes".getBytes(), Files.readAllBytes(new File((String) answer.get("path")).toPath()));
    // A pick clears import_tmp files older than an hour and keeps newer ones.
    assertFalse(stale.exists());
    assertTrue(recent.exists());

    Dart.Reply cancelled = Dart.send(Dart.MEDIA, "pickMediaFile", null);
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("video/*", picker.getType());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertNull(Dart.await(cancelled).value);
    assertTrue(cancelled.done);
  }
}
