package com.tornedex.lucidpod.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.tornedex.lucidpod.DateUtils;
import com.niklabs.lucidpod.R;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * Episode data stored in memory and mirrored in the "episodes" table.
 */
public class Episode implements Serializable {
    /**
     * -1 means unset. saveToDb refuses to write while either ID is negative.
     */
    private int podcastId = -1;
    private int episodeId = -1;

    private EpisodeInfo info = new EpisodeInfo();

    private String downloadFile = null;

    private long downloadId = -1;
    private long downloadedSize = 0;
    private int duration = 0;
    private int playPosition = 0;
    private boolean inDownloadTab = false;
    private boolean playFinished = false;

    /**
     * Picks update over insert in saveToDb, and is required by deleteFromDb. readFromCursor sets
     * it only when both IDs read back non-negative.
     */
    private boolean inDb = false; // Flag to indicate does this episode exist in DB or not.
    private Date lastPlayed = new Date(); // Time the episode was last played.

    /**
     * Create an episode with the given podcast and episode IDs.
     *
     * @param podcastId /
     * @param id        /
     */
    public Episode(int podcastId, int id) {
        this.podcastId = podcastId;
        episodeId = id;
    }

    public Episode(Cursor c) {
        readFromCursor(c);
    }

    public static Cursor queryPodcast(int podcastId, int downloadStates) {
        return query(DbHelper.getReadableDb(), podcastId, downloadStates);
    }

    /**
     * Return all episodes stored in database.
     *
     * @return Cursor object for all episodes in database table.
     */
    public static Cursor queryAll(SQLiteDatabase dbReadable) {
        // -1 selects every podcast and 0 applies no state filter. The result is sorted by
        // podcast_id DESC, id DESC.
        return query(dbReadable, -1, 0);
    }

    /**
     * Query episodes in database.
     *
     * @param dbReadable      SQLiteDatabase object.
     * @param podcastId       Particular podcast or -1 to all.
     * @param downloadedState DownloadedState mask.
     *                        0 - return all episodes.
     *                        1 - return all episodes with download table set.
     *                        2 - return unfinished episodes played for more than 3 seconds,
     *                        sorted by descending last played time.
     *                        4 - return list of unfinished episodes with download table on or
     *                        partially played and sort them by ascending 'id'.
     * @return Cursor object.
     */
    public static Cursor query(SQLiteDatabase dbReadable,
                               int podcastId, int downloadedState) {
        Cursor c = null;
        if (dbReadable == null) {
            Log.e("EpisodeItem", "DB isn't initialized.");
        } else {
            String where = null;
            if (podcastId >= 0) {
                where = "podcast_id=" + podcastId;
            }
            String orderBy = "podcast_id DESC, id DESC";
            // Flag 4 wins: flags 1 and 2 are ignored when it is set. Its order keeps podcasts
            // grouped, with episodes in ascending id inside each one. EpisodeNavigator relies on
            // this order.
            if ((downloadedState & 4) != 0) {
                where = appendClause(where, "play_finished=0 AND " +
                        "(download_tab=1 OR play_position>3000)");
                orderBy = "podcast_id DESC, id ASC";
            } else {
                if ((downloadedState & 1) != 0) {
                    where = appendClause(where, "download_tab=1");
                }
                // Flag 2 replaces the sort with last_played across all podcasts. Combined with
                // flag 1, both conditions must hold. 3000 is play_position in ms, the same 3 s
                // threshold as isResumable.
                if ((downloadedState & 2) != 0) {
                    where = appendClause(where,
                            "play_position>3000 AND play_finished=0");
                    orderBy = "last_played DESC";
                }
            }
            c = dbReadable.query("episodes",
                    null, where, null,
                    null, null, orderBy);
        }
        return c;
    }

    /**
     * Append SQL clause to query where.
     *
     * @param clause Current clause.
     * @param toAdd  Clause to add.
     * @return New complete clause.
     */
    private static String appendClause(String clause, String toAdd) {
        // A null clause means no condition yet. For example, (null, "a") gives "a" and ("a", "b")
        // gives "a AND b".
        if (clause != null) {
            clause += " AND ";
        } else {
            clause = "";
        }
        clause += toAdd;
        return clause;
    }

    /**
     * Any missing column falls back to a default, so the object is always fully overwritten.
     * Defaults differ: pubDate becomes now, lastPlayed becomes epoch 0, and downloadFile becomes
     * null.
     */
    private void readFromCursor(Cursor c) {
        int idx;
        idx = c.getColumnIndex("podcast_id");
        podcastId = (idx >= 0) ? c.getInt(idx) : -1;
        idx = c.getColumnIndex("id");
        episodeId = (idx >= 0) ? c.getInt(idx) : -1;
        idx = c.getColumnIndex("title");
        info.title = (idx >= 0) ? c.getString(idx) : "";
        idx = c.getColumnIndex("pubdate");
        info.pubDate = (idx >= 0) ? new Date(c.getLong(idx)) : new Date();
        idx = c.getColumnIndex("details_html");
        info.detailsHtml = (idx >= 0) ? c.getString(idx) : "";
        idx = c.getColumnIndex("image_url");
        info.imageUrl = (idx >= 0) ? c.getString(idx) : "";
        idx = c.getColumnIndex("media_url");
        info.mediaUrl = (idx >= 0) ? c.getString(idx) : "";
        idx = c.getColumnIndex("size");
        info.size = (idx >= 0) ? c.getLong(idx) : 0;

        idx = c.getColumnIndex("download_file");
        downloadFile = (idx >= 0) ? c.getString(idx) : null;
        idx = c.getColumnIndex("download_id");
        downloadId = (idx >= 0) ? c.getLong(idx) : -1;
        idx = c.getColumnIndex("downloaded_size");
        downloadedSize = (idx >= 0) ? c.getLong(idx) : 0;
        idx = c.getColumnIndex("download_tab");
        inDownloadTab = (idx >= 0) ? c.getInt(idx) != 0 : false;

        idx = c.getColumnIndex("duration");
        duration = (idx >= 0) ? c.getInt(idx) : 0;
        idx = c.getColumnIndex("play_position");
        playPosition = (idx >= 0) ? c.getInt(idx) : 0;
        idx = c.getColumnIndex("play_finished");
        playFinished = (idx >= 0) ? c.getInt(idx) != 0 : false;
        idx = c.getColumnIndex("last_played");
        lastPlayed = (idx >= 0) ? new Date(c.getLong(idx)) : new Date(0);

        inDb = (podcastId >= 0 && episodeId >= 0);
    }

    /**
     * Refresh first so the unfinished counter is decremented only on a real unfinished-to-finished
     * change. Calling this twice does not count twice.
     */
    public static void markFinished(Episode item) {
        item.refresh();
        if (!item.playFinished) {
            PodcastItem.incUnfinished(item.getPodcastId(), -1);
        }
        item.setPlayFinished(true);
        item.setPlayPosition(0);
        item.save();
        // Posted after save, so listeners that re-query see the stored state. The same object is
        // delivered later on the main thread.
        EventHub.getInstance().postEpisodeUpdate(item, EventHub.UpdateType.UPDATED,
                EventHub.UpdateFlag.DEFAULT);
    }

    /**
     * Returns null when the DB is not initialized or no row matches. The cursor is closed here.
     */
    public static Episode load(int podcastId, int episodeId) {
        Episode item = null;
        Cursor dbItem = findRow(podcastId, episodeId);
        if (dbItem != null) {
            item = new Episode(dbItem);
            dbItem.close();
        }
        return item;
    }

    /**
     * Mirror of markFinished: the counter is incremented only if the stored state was finished.
     */
    public static void markUnfinished(Episode item) {
        item.refresh();
        if (item.isPlayFinished()) {
            PodcastItem.incUnfinished(item.getPodcastId(), 1);
        }
        item.setPlayFinished(false);
        item.setPlayPosition(0);
        item.save();
        EventHub.getInstance().postEpisodeUpdate(item, EventHub.UpdateType.UPDATED,
                EventHub.UpdateFlag.DEFAULT);
    }

    /**
     * Find the database row of an episode.
     * The returned cursor has to be closed by the caller.
     *
     * @param podcastId  Unique podcastId identifier.
     * @param episodeId  Unique episodeId identifier.
     * @return Cursor positioned on the row, or null if not found.
     */
    private static Cursor findRow(int podcastId, int episodeId) {
        // Callers only close a non-null result. The empty-result cursor is closed here, so null
        // means both "no DB" and "no row".
        Cursor c = null;
        SQLiteDatabase dbReadable = DbHelper.getReadableDb();
        if (dbReadable == null) {
            Log.e("EpisodeItem", "DB isn't initialized.");
        } else {
            c = dbReadable.query("episodes",
                    null,
                    "podcast_id=" + podcastId + " AND " +
                            "id=" + episodeId,
                    null, null, null, null);
            if (!c.moveToFirst()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * @return Unique podcast ID.
     */
    public int getPodcastId() {
        return podcastId;
    }

    /**
     * Unique ID identifying the episode inside its podcast.
     *
     * @param id Id.
     */
    public void setEpisodeId(int id) {
        episodeId = id;
    }

    /**
     * ID of the episode's download.
     *
     * @param id Download ID
     */
    public void setDownloadId(long id) {
        downloadId = id;
    }

    /**
     * Set local file name. It doesn't have to exist (yet).
     *
     * @param path Full path or content URI.
     */
    public void setDownloadFile(String path) {
        downloadFile = path;
    }

    /**
     * Set time when the episode was last played.
     *
     * @param date Playback time.
     */
    public void setLastPlayed(Date date) {
        lastPlayed = date;
    }

    /**
     * Set download queue table.
     *
     * @param isSet Flag.
     */
    public void setInDownloadTab(boolean isSet) {
        inDownloadTab = isSet;
    }

    /**
     * Save the episode in the database, updating its row if it is already there.
     *
     * @param db          Opened database object.
     * @param forceInsert Force inserting record instead of update.
     * @return Operation success.
     */
    public boolean saveToDb(SQLiteDatabase db, boolean forceInsert) {

        boolean success = false;
        // Nothing is written and inDb is left unchanged when the DB is missing or an ID is unset.
        if (db != null && podcastId >= 0 && episodeId >= 0) {

            // forceInsert bypasses inDb and always attempts an insert.
            boolean updateDb = inDb && !forceInsert;

            ContentValues values = new ContentValues();
            values.put("podcast_id", podcastId);
            values.put("id", episodeId);
            values.put("title", info.title);
            // Dates are stored as epoch milliseconds. readFromCursor turns them back with new
            // Date(long).
            values.put("pubdate", info.pubDate.getTime());
            values.put("details_html", info.detailsHtml);
            values.put("image_url", info.imageUrl);
            values.put("media_url", info.mediaUrl);
            values.put("size", info.size);

            values.put("download_file", downloadFile);
            values.put("download_id", downloadId);
            values.put("downloaded_size", downloadedSize);
            // Booleans are stored as 1/0 and read back as != 0.
            values.put("download_tab", inDownloadTab ? 1 : 0);

            values.put("duration", duration);
            values.put("play_position", playPosition);
            values.put("play_finished", playFinished ? 1 : 0);
            values.put("last_played", lastPlayed.getTime());

            if (updateDb) {
                final String fields = "podcast_id=? AND " +
                        "id=?";
                String[] where = {String.valueOf(podcastId), String.valueOf(episodeId)};
                // Exactly one row must change. 0 rows, for example after a delete, returns false
                // and keeps inDb as it was.
                if (db.update("episodes", values, fields, where) != 1) {
                    Log.e("EpisodeItem", "writeToDb: startUpdate failure!");
                    return success;
                }
            } else if (db.insert("episodes", null, values) < 0) {
                Log.e("EpisodeItem", "writeToDb: insert failure!");
                return success;
            }

            // Set only after a successful write, so the next save updates the row instead of
            // inserting it again.
            inDb = true;
            Log.e("EpisodeItem", "writeToDb: podcastId=" + podcastId + "; playPos=" + playPosition +
                    "; " + info.title);
            success = true;
        } else {
            Log.e("EpisodeItem", "writeToDb: DB is null or mPodcastId, mId == -1!");
        }
        return success;
    }

    /**
     * @return Unique episode identifier inside podcast scope.
     */
    public int getEpisodeId() {
        return episodeId;
    }

    /**
     * Set episode duration in milliseconds.
     *
     * @param ms Time in milliseconds.
     */
    public void setDuration(int ms) {
        duration = ms;
    }

    /**
     * Set downloaded data size in bytes.
     *
     * @param bytes Size in bytes.
     */
    public void setDownloadedSize(long bytes) {
        downloadedSize = bytes;
    }

    /**
     * Mark episode as played.
     *
     * @param playFinished Mark/reset.
     */
    public void setPlayFinished(boolean playFinished) {
        Log.d(toString(), " setPlayFinished=" + playFinished);
        this.playFinished = playFinished;
    }

    /**
     * Detailed information about the episode. It should not be modified.
     *
     * @return Episode info object.
     */
    public EpisodeInfo getInfo() {
        // Returns the live object, not a copy. Edits to it are written by the next save.
        return info;
    }

    /**
     * Set current playback position.
     *
     * @param ms Time in milliseconds.
     */
    public void setPlayPosition(int ms) {
        playPosition = ms;
    }

    /**
     * Copy download related state from another instance.
     *
     * @param item Episode instance to copy the download state from.
     */
    public void copyDownloadState(Episode item) {
        // The provider size travels with the download state. Play state is not touched.
        inDownloadTab = item.inDownloadTab;
        downloadId = item.downloadId;
        downloadFile = item.downloadFile;
        downloadedSize = item.downloadedSize;
        info.size = item.info.size;
    }

    /**
     * Only works for episodes, which had been downloaded or part-downloaded.
     * It can be 'file:' or 'content:'.
     *
     * @return URI of the download file or null if no download file is set.
     */
    public Uri getDownloadUri() {
        return downloadFile == null ? null :
                (downloadFile.startsWith("content:") ?
                        Uri.parse(downloadFile) : Uri.fromFile(new File(downloadFile)));
    }

    /**
     * Is the same episode inside one podcast.
     *
     * @param other Episode to compare with
     * @return true if the same.
     */
    public boolean isSameEpisode(Episode other) {
        // Compares identity by IDs only. Use isSameContent to match by URL and title.
        return other != null
                && podcastId == other.podcastId
                && episodeId == other.episodeId;
    }

    /**
     * Download ID of the episode.
     *
     * @return Download ID or -1 if no active download.
     */
    public long getDownloadId() {
        return downloadId;
    }

    /**
     * Is the same episode content inside one podcast.
     *
     * Compares media URLs and also episode titles, because the media URL alone
     * might not identify the content.
     *
     * @param other Episode to compare with
     * @return true if the same.
     */
    public boolean isSameContent(Episode other) {
        // other must not be null. episodeId is not compared, so different rows of one podcast can
        // match.
        return
            podcastId == other.podcastId &&
                DateUtils.equalStrings(info.mediaUrl, other.info.mediaUrl) &&
                DateUtils.equalStrings(info.title, other.info.title);
    }

    /**
     * For totally downloaded files it's same as the file size.
     *
     * @return Total amount downloaded in bytes so far.
     */
    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * Is planned to be downloaded and on download tab.
     *
     * @return True if the episode is on the download tab.
     */
    public boolean isInDownloadTab() {
        return inDownloadTab;
    }

    /**
     * Episode duration.
     *
     * @return Time in milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Current playback position.
     *
     * @return Time in milliseconds.
     */
    public int getPlayPosition() {
        return playPosition;
    }

    /**
     * @return True if episode is marked as played.
     */
    public boolean isPlayFinished() {
        return playFinished;
    }

    /**
     * @return inDb: Flag indicates if this item exists in database.
     */
    public boolean isInDb() {
        return inDb;
    }

    /**
     * @return True if episode has playing position for more than 3 seconds.
     */
    public boolean isResumable() {
        // Unlike query flag 2, this also requires a known duration.
        return !playFinished && duration > 0 && playPosition > 3000;
    }

    /**
     * @return Yes if file is being downloaded or pending.
     */
    public boolean isPendingDownload() {
        // Once a file is assigned the episode is no longer pending, even if the download is
        // incomplete.
        return inDownloadTab && downloadFile == null;
    }

    /**
     * @return True if a download file is set.
     */
    public boolean hasDownloadFile() {
        return downloadFile != null;
    }

    /**
     * Changes memory only: save() is needed to persist it, and the file itself is not removed
     * here.
     */
    public void clearDownload() {
        // Reset download state.
        inDownloadTab = false;
        downloadId = -1;
        downloadFile = null;
        downloadedSize = 0;
    }

    /**
     * Deep re-read this object from database.
     *
     * @return Operation success.
     */
    public boolean refresh() {
        // Overwrites all fields, discarding unsaved changes. Leaves the object untouched and
        // returns false when the row is missing.
        boolean updated = false;
        Cursor c = findRow(podcastId, episodeId);
        if (c != null) {
            readFromCursor(c);
            c.close();
            updated = true;
        }
        return updated;
    }

    /**
     * Save the object in the writable database.
     *
     * @return Operation success.
     */
    public boolean save() {
        return saveToDb(DbHelper.getWritableDb(), false);
    }

    /**
     * Remove the object from database.
     *
     * @return Operation success.
     */
    public boolean deleteFromDb() {

        boolean success = false;
        Log.v("EpisodeItem", "removeFromDb: mId=" + episodeId);
        SQLiteDatabase db = DbHelper.getWritableDb();
        // Requires inDb. Success does not depend on how many rows were deleted.
        if (db == null || !inDb) {
            Log.e("EpisodeItem", "DB isn't initialized or entry isn't in db yet!");
        } else {
            db.delete("episodes", "podcast_id=" + podcastId +
                    " AND " + "id=" + episodeId, null);
            inDb = false;
            success = true;
        }
        return success;
    }

    /**
     * Information provided by RSS/HTML.
     */
    public class EpisodeInfo implements Serializable {
        public String title;
        public java.util.Date pubDate;
        public String detailsHtml;
        public String imageUrl;
        public String mediaUrl; // Audio file in cloud or at podcast provider
        public long size; // The actual size of the file at provider. It can be different from downloaded.

        /**
         * imageUrl and mediaUrl default to null here, but readFromCursor uses "" when those
         * columns are absent.
         */
        public EpisodeInfo() {
            title = DateUtils.getString(R.string.unknown_episode);
            pubDate = new Date();
            detailsHtml = "";
            imageUrl = null;
            mediaUrl = null;
            size = 0;
        }
    }
}
