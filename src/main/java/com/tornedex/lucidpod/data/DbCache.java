/*
 * Keeps an in-memory copy of every podcast row, keyed by podcastId, behind a lazily created
 * singleton. A stale flag, set at construction and by markStale, decides whether reads trust that
 * copy. getAllPodcasts and findSimilar rebuild it on the caller's thread when stale, while
 * getPodcast queues a rebuild on a private HandlerThread and answers straight from the database.
 * The entry points and the rebuild are all synchronized on the one instance, so a queued rebuild
 * waits for any read in progress.
 */
package com.tornedex.lucidpod.data;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.LongSparseArray;

import java.util.LinkedList;
import java.util.List;

public class DbCache
{
    private static DbCache instance = null;

    private class CacheUpdateThread extends HandlerThread
    {
        Handler handler = null;

        CacheUpdateThread()
        {
            super("DbCacheUpdateThread");
            // start must come first: HandlerThread.getLooper returns null until the thread is
            // alive, and otherwise blocks until its Looper exists.
            this.start();

            handler = new Handler(getLooper());
        }

        void postReload()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadFromDb();
                }
            });
        }
    }

    private LongSparseArray<PodcastItem> cache = new LongSparseArray<>();
    private boolean stale = true;
    private CacheUpdateThread updateThread = null;

    private final String tag = "DbCache";

    public static DbCache getInstance()
    {
        if (instance == null)
        {
            instance = new DbCache();
        }

        return instance;
    }

    private DbCache()
    {
        updateThread = new CacheUpdateThread();
        markStale();
    }

    private synchronized void reloadFromDb()
    {
        Log.d(tag, "reloadFromDb");
        // Cleared first so rows deleted from the database do not survive the rebuild.
        cache.clear();

        Cursor cursor = PodcastItem.queryAll();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            PodcastItem podcast = new PodcastItem(cursor);
            cache.put(podcast.podcastId, podcast);
            cursor.moveToNext();
        }
        cursor.close();

        stale = false;
    }

    public synchronized PodcastItem getPodcast(int podcastId)
    {
        PodcastItem podcast;

        // Every call made while stale posts another rebuild, because stale only clears once a
        // queued rebuild has run.
        if (stale)
        {
            // Refresh the cache in the background and read this one straight from the database
            updateThread.postReload();

            podcast = PodcastItem.findById(podcastId);
        }
        else
        {
            podcast = cache.get(podcastId);
        }

        return podcast;
    }

    public synchronized PodcastItem findSimilar(PodcastItem podcast)
    {
        PodcastItem found = null;

        if (stale)
        {
            reloadFromDb();
        }

        // Returns the first match in ascending podcastId order, since LongSparseArray keeps its
        // keys sorted, or null if nothing matches.
        for (int i = 0; i < cache.size(); i++)
        {
            PodcastItem item = cache.valueAt(i);
            if (item.isSameFeed(podcast))
            {
                found = item;
                break;
            }
        }

        return found;
    }

    public synchronized void markStale()
    {
        stale = true;
    }

    public synchronized List<PodcastItem> getAllPodcasts()
    {
        if (stale)
        {
            reloadFromDb();
        }

        // A fresh list, so callers may change it without touching the cache, though the items in
        // it are the cached objects themselves.
        List<PodcastItem> podcasts = new LinkedList<>();

        for (int i = 0; i < cache.size(); i++)
        {
            PodcastItem item = cache.valueAt(i);
            podcasts.add(item);
        }

        return podcasts;
    }
}
