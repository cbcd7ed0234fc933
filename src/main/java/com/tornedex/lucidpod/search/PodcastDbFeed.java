/*
 * Streams every stored podcast from the database to a feed listener one at a time and stops early
 * when cancelled. It finishes with row id -1 from the base class.
 */
package com.tornedex.lucidpod.search;

import android.database.Cursor;
import android.util.Log;

import com.tornedex.lucidpod.data.PodcastItem;

public class PodcastDbFeed extends FeedTask<PodcastItem>
{
    public PodcastDbFeed(FeedListener<PodcastItem> cb)
    {
        super(cb);
    }

    protected Void load(String... nothing)
    {
        Log.d("PodcastDbFeed", "Started");

        Cursor cursor = PodcastItem.queryAll();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isCancelled()) {
                publishItem(new PodcastItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();

            Log.d("PodcastDbFeed", "Finished");
        }

        return null;
    }
}
