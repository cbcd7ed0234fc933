/*
 * Maps one row of the "podcasts" SQLite table to an in-memory object, with static helpers that
 * look up, list, subscribe or unsubscribe, and adjust episode counters. Rows enter through the
 * Cursor constructor, either from findById or from callers walking the cursor from queryAll. They
 * go back through save, which calls writeToDb. The inDb flag picks between update and insert, so
 * it must match whether podcastId names a stored row. Every successful write or delete marks
 * DbCache stale, and the counter helpers reload by id, change the value, save, and post an
 * EventHub update.
 */
package com.tornedex.lucidpod.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlayerService;

import java.io.Serializable;
import java.util.Date;

/**
 * Information about a podcast stored in the local DB.
 */
public class PodcastItem implements Serializable {
  // Information describing the feed
  public class PodcastInfo implements Serializable {
    public String title;
    public String author;
    public String detailsHtml;
    public String imageUrl;
    public String feedUrl;
  };

  /**
   * Strings stay null for a default-constructed item; the Cursor constructor fills them, using ""
   * when a column is absent.
   */
  public PodcastInfo info;

  // DB info:

  public int podcastId;
  // How many episodes are unfinished
  public int unfinishedCount;
  // How many episodes are downloaded
  public int downloadedCount;
  // When the feed was last updated
  public Date lastUpdate;

  // Marked for deletion; such items are left out of queryAll.
  public boolean cleanupPending;

  /** Whether the item is already persisted. */
  private boolean inDb;
  /** if true, am a placeholder */
  private boolean placeholder;
  /** whether we were loaded fine, false if we're constructed but no values were loaded */
  public boolean loaded;

  /**
   * Starts with id -1, not stored and not loaded; toggleSubscription does nothing with an item
   * until its loaded flag is true.
   */
  public PodcastItem() {
    podcastId = -1;
    info = new PodcastInfo();
    unfinishedCount = 0;
    downloadedCount = 0;
    lastUpdate = new Date();
    cleanupPending = false;
    inDb = false;
    placeholder = false;
    loaded = false;
  }

  /**
   * Returns null when the DB is unavailable or no row has that id; only the first matching row is
   * read.
   */
  public static PodcastItem findById(int podcastId) {
    PodcastItem res = null;

    SQLiteDatabase db = DbHelper.getReadableDb();
    if (db == null) {
      Log.e("PodcastItem", "DB isn't initialized.");
    } else {
      String where = "id=" + podcastId;
      Cursor c = db.query("podcasts", null, where, null,
                          null, null, null);

      if (c.moveToFirst())
        res = new PodcastItem(c);
      c.close();
    }
    return res;
  }

  public static Cursor queryAll() {
    return queryAll(DbHelper.getReadableDb());
  }

  /**
   * Returns a cursor over the items not pending cleanup, newest first.
   */
  public static Cursor queryAll(SQLiteDatabase db) {
    // Returns null without a DB; otherwise the caller owns the cursor and must close it.
    Cursor res = null;
    if (db == null) {
      Log.e("PodcastItem", "DB isn't initialized.");
    } else {
      // Skips rows marked for cleanup, so soft-deleted subscriptions never reach a list built from
      // this cursor.
      String where = "cleanup_peding=0";
      String sorting = "id DESC";

      res = db.query("podcasts", null, where, null,
                     null, null, sorting);
    }
    return res;
  }

  /**
   * Soft-deletes the item if it is in the DB; otherwise inserts it unless a similar item exists.
   */
  public static boolean toggleSubscription(PodcastItem item) {
    // Returns false for an unloaded item and when a similar item is already cached, so duplicates
    // are not inserted.
    boolean res = false;
    if (item.loaded) {
      if (item.isInDb()) {
        // Soft-deletion: mark for cleanup
        item.cleanupPending = true;
        res = item.save();
        if (res) {
          // After a successful save, players and background cleanup get the old id, then the
          // object is detached (id -1, not stored) so a later toggle inserts a fresh row.
          PlayerService.cleanupPodcast(item.podcastId);
          BackgroundService.startPodcastCleanup(item.podcastId);
          item.podcastId = -1;
          item.inDb = false;
        }
        // Reset whether or not the save succeeded, so the in-memory object can be resubscribed.
        item.cleanupPending = false;
      } else if (DbCache.getInstance().findSimilar(item) == null) {
        // Plain insert if no dups found
        res = item.save();
      }
      // After an unsubscribe inDb is false and no sync starts; after an insert the new id starts
      // an RSS sync, e.g. insert returning 7 syncs podcast 7.
      if (res && item.isInDb()) {
        BackgroundService.startPodcastRssSync(item.podcastId);
      }
    }
    return res;
  }

  /**
   * Marked as stored with id -1, so save takes the update path rather than inserting.
   */
  public static PodcastItem newPlaceholder() {
    PodcastItem item = new PodcastItem();
    item.placeholder = true;
    item.inDb = true;
    return item;
  }

  /** Sets the counts, saves and posts an update to the EventHub */
  public static void setCounts(int id, int unfinished, int downloaded) {
    // Does nothing when the id is unknown; the update is posted after save is attempted.
    PodcastItem p = PodcastItem.findById(id);
    if (p != null) {
      p.unfinishedCount = unfinished;
      p.downloadedCount = downloaded;
      p.save();
      EventHub.getInstance().postPodcastUpdate(p, EventHub.UpdateType.UPDATED, EventHub.UpdateFlag.DEFAULT);
    }
  }

  /** Changes the unfinished count, saves and posts an update to the EventHub */
  public static void incUnfinished(int id, int value) {
    PodcastItem p = PodcastItem.findById(id);
    if (p != null) {
      p.unfinishedCount += value;
      // Clamps at zero, e.g. count 2 with value -5 gives -3, stored as 0.
      if (p.unfinishedCount < 0) {
        // wrong !!
        Log.w("PodcastItem", "incNewDownloadsNum: value can't be negative!");
        p.unfinishedCount = 0;
      }
      p.save();
      EventHub.getInstance().postPodcastUpdate(p, EventHub.UpdateType.UPDATED, EventHub.UpdateFlag.DEFAULT);
    }
  }

  public static void incDownloaded(int id, int value) {
    PodcastItem p = PodcastItem.findById(id);
    if (p != null) {
      p.downloadedCount += value;
      // Same clamp as the unfinished count.
      if (p.downloadedCount < 0) {
        // wrong !!
        Log.w("PodcastItem", "incNewDownloadsNum: value can't be negative!");
        p.downloadedCount = 0;
      }
      p.save();
      EventHub.getInstance().postPodcastUpdate(p, EventHub.UpdateType.UPDATED, EventHub.UpdateFlag.DEFAULT);
    }
  }

  /**
   * Reads the cursor's current row; any missing column keeps its default.
   */
  public PodcastItem(Cursor data) {
    podcastId = -1;
    info = new PodcastInfo();
    unfinishedCount = 0;
    downloadedCount = 0;
    lastUpdate = new Date();
    cleanupPending = false;
    inDb = false;
    placeholder = false;
    loaded = false;

    int i = data.getColumnIndex("id");
    podcastId = i >= 0 ? data.getInt(i) : -1;

    i = data.getColumnIndex("title");
    info.title = i >= 0 ? data.getString(i) : "";

    i = data.getColumnIndex("author");
    info.author = i >= 0 ? data.getString(i) : "";

    i = data.getColumnIndex("details_html");
    info.detailsHtml = i >= 0 ? data.getString(i) : "";

    i = data.getColumnIndex("image_url");
    info.imageUrl = i >= 0 ? data.getString(i) : "";

    i = data.getColumnIndex("feed_url");
    info.feedUrl = i >= 0 ? data.getString(i) : "";

    i = data.getColumnIndex("num_unfinished_episodes");
    unfinishedCount = i >= 0 ? data.getInt(i) : 0;

    i = data.getColumnIndex("num_downloaded_episodes");
    downloadedCount = i >= 0 ? data.getInt(i) : 0;

    i = data.getColumnIndex("last_update");
    // Stored as epoch milliseconds; when the column is absent the date becomes the epoch itself.
    lastUpdate = i >= 0 ? new Date(data.getLong(i)) : new Date(0);

    i = data.getColumnIndex("cleanup_peding");
    cleanupPending = i >= 0 ? data.getInt(i) != 0 : false;

    // A row with a non-negative id is treated as persisted, so the next save updates it.
    inDb = podcastId >= 0;
    loaded = true;
  }

  public boolean writeToDb(SQLiteDatabase db, boolean force) {
    boolean res = false;
    if (db != null) {
      // force always inserts, even for a stored item, keeping the current id instead of letting
      // SQLite pick one.
      boolean update = isInDb() && !force;
      String whereClause = "id=?";
      String[] whereArgs = new String[] { String.valueOf(podcastId) };

      ContentValues vals = new ContentValues();
      // A plain insert omits the id so SQLite assigns the row id, which is stored afterwards.
      if (update || force)
          vals.put("id", podcastId);
      vals.put("title", info.title);
      vals.put("author", info.author);
      vals.put("details_html", info.detailsHtml);
      vals.put("image_url", info.imageUrl);
      vals.put("feed_url", info.feedUrl);
      vals.put("num_unfinished_episodes", unfinishedCount);
      vals.put("num_downloaded_episodes", downloadedCount);
      vals.put("last_update", lastUpdate.getTime());
      vals.put("cleanup_peding", cleanupPending ? 1 : 0);
      if (update) {
        int opres = db.update("podcasts", vals, whereClause, whereArgs);
        // The update must touch exactly one row; zero means the id matched nothing, and the item
        // stays unchanged.
        if (opres != 1) {
          // Bogus
          Log.e("PodcastItem", "writeToDb: startUpdate failure!");
          return res;
        }
      } else {              // insert
        long opres = db.insert("podcasts", null, vals);
        if (opres < 0) {
          Log.e("PodcastItem", "writeToDb: insert failure!");
          return res;
        }
        // insert returns the new row id, narrowed to int for podcastId.
        podcastId = (int) opres;
      }

      Log.d("PodcastItem", "writeToDb: id=" + podcastId);
      inDb = true;
      // Any cached lists built from the table are now out of date.
      DbCache.getInstance().markStale();
      res = true;
    }
    return res;
  }

  public boolean hasSameId(PodcastItem other) {
    if (other == null)
      return false;

    return this.podcastId == other.podcastId;
  }

  public boolean isPlaceholder() {
    return placeholder;
  }

  /**
   * Returns true if the feed URL matches, or both title and author match.
   */
  public boolean isSameFeed(PodcastItem other) {
    // A match needs equal feed URLs, or both equal title and author; e.g. different URLs with the
    // same title and author still count as the same feed.
    return info.feedUrl.equals(other.info.feedUrl)
           || info.title.equals(other.info.title) && info.author.equals(other.info.author);
  }

  public boolean isInDb() {
    return inDb;
  }

  public void clearInDb() {
    inDb = false;
  }

  public boolean save() {
    return writeToDb(DbHelper.getWritableDb(), false);
  }

  /**
   * Deletes self from the DB and updates the inDb member.
   */
  public boolean removeFromDb() {
    SQLiteDatabase db = DbHelper.getWritableDb();
    // Returns false without touching the table when there is no DB or the item is not stored.
    if (db == null || !isInDb())
      return false;

    String whereClause = "id=" + podcastId;
    // The deleted row count is not checked, so true is returned even if no row matched.
    db.delete("podcasts", whereClause, null);
    Log.d("PodcastItem", "removeFromDb: id=" + podcastId);
    inDb = false;
    DbCache.getInstance().markStale();
    return true;
  }
}
