// Stand-in for the device's media store, the provider behind MediaStore's "media" authority,
// which Robolectric does not have. Rows live in an in-memory SQLite table and each row's bytes in
// a real file under the app's files dir. It does what the app asks of it: insert (relative_path
// kept with a trailing slash, as the media store does), openFile, update, query and delete, on
// content://media/<volume>/<video|audio>/media[/<id>]. The test host registers it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT,"
        + " _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT)");
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    String relativePath = row.getAsString("relative_path");
    if (relativePath != null && !relativePath.endsWith("/")) row.put("relative_path", relativePath + "/");
    row.put("collection", collection(uri));
    long id = db.insert("files", null, row);
    if (id < 0) return null;
    ContentValues data = new ContentValues();
    data.put("_data", new File(getContext().getFilesDir(), "media/" + id).getPath());
    db.update("files", data, "_id = ?", new String[] {String.valueOf(id)});
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    List<String> args = new ArrayList<>();
    return db.query("files", projection, where(uri, selection, selectionArgs, args), args.toArray(new String[0]), null, null, sortOrder);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    List<String> args = new ArrayList<>();
    return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> args = new ArrayList<>();
    String where = where(uri, selection, selectionArgs, args);
    String[] whereArgs = args.toArray(new String[0]);
    try (Cursor rows = db.query("files", new String[] {"_data"}, where, whereArgs, null, null, null)) {
      while (rows.moveToNext()) new File(rows.getString(0)).delete();
    }
    return db.delete("files", where, whereArgs);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
      if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
      File file = new File(row.getString(0));
      file.getParentFile().mkdirs();
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  private static String collection(Uri uri) {
    return uri.getPathSegments().get(1);
  }

  /** Limits a statement to the URI's collection, and to its row when the URI names one. */
  private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
    StringBuilder where = new StringBuilder("collection = ?");
    args.add(collection(uri));
    List<String> segments = uri.getPathSegments();
    if (segments.size() > 3) {
      where.append(" AND _id = ?");
      args.add(segments.get(3));
    }
    if (selection != null) {
      where.append(" AND (").append(selection).append(')');
      if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
    }
    return where.toString();
  }
}
