/*
 * Owns the single SQLiteOpenHelper for the app database and defines its schema of podcasts,
 * episodes and url_cache tables. init must run before getReadableDb or getWritableDb, which return
 * null until then and again after release. Any version change, up or down, rebuilds all three
 * tables. An upgrade first reads every row through the data classes and writes them back into the
 * fresh tables, while a downgrade discards the data.
 */
package com.tornedex.lucidpod.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;

public class DbHelper extends SQLiteOpenHelper
{
    private static DbHelper instance = null;

    private DbHelper(Context context)
    {
        // 41 is the schema version; any difference from the version stored in the file triggers
        // onUpgrade or onDowngrade.
        super(context, "com.tornedex.lucidpod.db", null, 41);
    }

    public static void release()
    {
        // Clearing instance lets a later init build a new helper instead of reusing the closed
        // one.
        if (instance != null)
        {
            instance.close();
            instance = null;
        }
    }

    public static void init(Context context)
    {
        // Repeat calls keep the first helper, so a later context is ignored.
        if (instance == null)
        {
            instance = new DbHelper(context);
        }
    }

    public static SQLiteDatabase getReadableDb()
    {
        return instance == null ? null : instance.getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDb()
    {
        return instance == null ? null : instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d("DbHelper", "onCreate");

        db.execSQL("CREATE TABLE podcasts (id INTEGER PRIMARY KEY ASC, title TEXT, author TEXT, details_html TEXT, image_url TEXT, feed_url TEXT, num_unfinished_episodes INTEGER, num_downloaded_episodes INTEGER, last_update INTEGER, cleanup_peding INTEGER)");
        // The key is the pair, so the same episode id may appear under different podcasts.
        db.execSQL("CREATE TABLE episodes (podcast_id INTEGER, id INTEGER, title TEXT, pubdate INTEGER, details_html TEXT, image_url TEXT, media_url TEXT, size INTEGER, download_file TEXT, download_id INTEGER, downloaded_size INTEGER, download_tab INTEGER, duration INTEGER, play_position INTEGER, play_finished INTEGER, last_played INTEGER, PRIMARY KEY (podcast_id, id))");
        db.execSQL("CREATE TABLE url_cache (url TEXT PRIMARY KEY, filename TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Reuses the rebuild path; with oldVersion above newVersion, moveData is false there, so
        // the tables are dropped and recreated empty.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        boolean moveData = oldVersion < newVersion;

        Log.d("DbHelper", "onUpgrade: moveData=" + moveData);

        LinkedList<PodcastItem> newPodcasts = null;
        LinkedList<UrlCacheItem> newUrlCacheItems = null;
        LinkedList<Episode> newEpisodes = null;

        // On upgrade, read all rows first so they can be written back after the tables are recreated
        if (moveData)
        {
            newPodcasts = new LinkedList<>();
            // Rows are read through the db handed to this callback; SQLiteOpenHelper rejects a
            // recursive getWritableDatabase call while it is still opening the database.
            Cursor cursor = PodcastItem.queryAll(db);
            // A null cursor is treated as an empty table.
            if (cursor != null)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    newPodcasts.add(new PodcastItem(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            newEpisodes = new LinkedList<>();
            cursor = Episode.queryAll(db);
            if (cursor != null)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    newEpisodes.add(new Episode(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            newUrlCacheItems = new LinkedList<>();
            cursor = UrlCacheItem.queryAll(db);
            if (cursor != null)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    newUrlCacheItems.add(new UrlCacheItem(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }

        // Dropping happens only after all three lists are filled, since the rows exist nowhere
        // else once the tables are gone.
        db.execSQL("DROP TABLE IF EXISTS podcasts");
        db.execSQL("DROP TABLE IF EXISTS episodes");
        db.execSQL("DROP TABLE IF EXISTS url_cache");

        onCreate(db);

        // Podcasts go back before episodes and url_cache entries; on a downgrade all three lists
        // are null and nothing is written.
        if (newPodcasts != null)
        {
            for (PodcastItem podcast : newPodcasts)
            {
                podcast.writeToDb(db, true);
            }
        }

        if (newEpisodes != null)
        {
            for (Episode episode : newEpisodes)
            {
                episode.saveToDb(db, true);
            }
        }

        if (newUrlCacheItems != null)
        {
            for (UrlCacheItem item : newUrlCacheItems)
            {
                item.writeToDb(db);
            }
        }

        Log.d("DbHelper", "onUpgrade - Finished");
    }
}
