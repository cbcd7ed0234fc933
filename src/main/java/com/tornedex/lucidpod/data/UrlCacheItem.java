package com.tornedex.lucidpod.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.URLUtil;

import com.tornedex.lucidpod.App;

import java.io.File;
import java.io.IOException;

/**
 * Item for caching web content locally and indexing it by url.
 * Each item is a separate file, this class doesn't manage in-memory data.
 */
public class UrlCacheItem {
  private String url;
  // absolute filename in the app's dir.
  private String filename;

  /** Reads fields into members */
  public UrlCacheItem(Cursor data) {
    int i = data.getColumnIndex("url");
    url = i >= 0 ? data.getString(i) : "";
    i = data.getColumnIndex("filename");
    filename = i >= 0 ? data.getString(i) : "";
  }

  /** returns a cursor for iteration */
  public static Cursor queryAll(SQLiteDatabase db) {
    Cursor res = null;
    if (db == null) {
      Log.e("UrlCacheItem", "DB isn't initialized.");
    } else {
      res = db.query("url_cache", null, null, null, null, null, null);
    }

    return res;
  }

  /** Returns file name value corresponding to url; if not present, creates and returns. */
  public static synchronized String getOrCreateFile(String url, String mimeType) {

    // Synchronized so that concurrent callers for one url share a single lookup-and-create.
    UrlCacheItem res = findByUrl(url);
    if (res != null)
      return res.filename;

    String guessedName = URLUtil.guessFileName(url, null, mimeType);
    // pick a name - try prefixed
    int suffix = 0;
    File f = null;
    do {
      f = new File(App.getFilesDir() + "/" + suffix + "_" + guessedName);
      ++suffix;
    } while (f.exists());

    try {
      f.createNewFile();
      res = new UrlCacheItem(url);
      res.filename = f.getAbsolutePath();
      // A failed insert makes the whole call return null.
      if (!res.save())
        return null;
    } catch (IOException e) {
      // no cache for now...
      res = null;
    }
    if (res != null)
      return res.filename;
    return null;
  }

  /** Evicts item by url. If there's no file by that url, returns normally */
  public static synchronized void evict(String url) {
    // Remove the DB entry, then the file
    UrlCacheItem m = findByUrl(url);
    // The DB entry is removed first; the result of deleting the file is ignored.
    if (m != null) {
      File f = new File(m.filename);
      m.deleteFromDb();
      f.delete();
    }
  }

  private static UrlCacheItem findByUrl(String url) {
    UrlCacheItem res = null;

    SQLiteDatabase db = DbHelper.getReadableDb();
    if (db == null) {
      Log.e("UrlCacheItem", "writeToDb: DB isn't initialized or entry is in db already!");
    } else {
      String where = "url=?";
      // The url is bound as an argument, not spliced into the clause.
      Cursor c = db.query("url_cache", null, where, new String[] { String.valueOf(url) },
                          null, null, null);
      if (c.moveToFirst())
        res = new UrlCacheItem(c);
      c.close();
    }
    return res;
  }

  /**
   * filename stays null until the caller sets it.
   */
  private UrlCacheItem(String url) {
    this.url = url;
  }

  public boolean save() {
    return writeToDb(DbHelper.getWritableDb());
  }

  public boolean deleteFromDb() {
    SQLiteDatabase db = DbHelper.getWritableDb();
    boolean ok = db != null;
    if (ok) {
      String where = "url=?";
      int num = db.delete("url_cache", where, new String[] { String.valueOf(url) });
      // False when no row matched the url.
      ok = num > 0;
    }
    return ok;
  }

  public boolean writeToDb(SQLiteDatabase db) {
    boolean res = false;
    if (db == null) {
      Log.e("UrlCacheItem", "writeToDb: DB isn't initialized or entry is in db already!");
    } else {

      ContentValues vals = new ContentValues();
      vals.put("url", url);
      vals.put("filename", filename);

      // Always inserts; this method never updates an existing entry.
      long dbRes = db.insert("url_cache", null, vals);
      if (dbRes < 0) {
        Log.e("UrlCacheItem", "writeToDb: can't write to DB!");
        return res;
      }
      
      Log.v("UrlCacheItem", "writeToDb: " + url + " -> " + filename);

      res = true;
    }
    return res;
  }
}
