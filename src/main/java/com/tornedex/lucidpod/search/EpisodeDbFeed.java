/*
 * Streams a podcast's stored episodes from the database to a feed listener one at a time, counting
 * unfinished and downloaded episodes on the way. At the end it stores those counts on the podcast
 * and reports the podcast id as the finishing row id.
 */
package com.tornedex.lucidpod.search;

import android.database.Cursor;
import android.util.Log;

import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;

public class EpisodeDbFeed extends FeedTask<Episode>
{
    private int podcastId;
    /**
     * Bits passed to Episode.queryPodcast. Counts are stored only when this is zero.
     */
    private int flags = 0;

    public EpisodeDbFeed(FeedListener<Episode> cb, int podcastId)
    {
        super(cb);
        this.podcastId = podcastId;
    }

    protected Void load(String... nothing)
    {
        int numUnfinished = 0;
        int numDownloaded = 0;
        Cursor cursor = Episode.queryPodcast(podcastId, flags);
        if (cursor != null) {
            cursor.moveToFirst();
            int totalEntries = 0;
            while (!cursor.isAfterLast() && !isCancelled()) {
                final Episode episode = new Episode(cursor);
                publishItem(episode);
                cursor.moveToNext();
                totalEntries += 1;
                if (!episode.isPlayFinished()) {
                    numUnfinished += 1;
                }
                if (episode.hasDownloadFile()) {
                    numDownloaded += 1;
                }
            }
            cursor.close();
            // Counts are written only after a complete pass with no flags, so a flagged or
            // cancelled scan never overwrites them with partial totals.
            if (flags == 0 && !isCancelled()) {
                PodcastItem.setCounts(podcastId, numUnfinished, numDownloaded);
                Log.d("EpisodeDbFeed", "podcastId=" + podcastId + " numEntries=" + totalEntries
                        + " unfinished=" + numUnfinished + " downloaded=" + numDownloaded);
            }
        }

        return null;
    }

    /**
     * Bits build up with OR and cannot be removed. They must be added before the task runs to
     * affect load.
     */
    @SuppressWarnings("unused")
    public void addFlags(int flags)
    {
        this.flags |= flags;
    }

    protected void onFinished(Void nothing)
    {
        finish(podcastId);
    }
}
