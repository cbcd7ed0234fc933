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

        Cursor db = PodcastItem.queryAll();
        if (db != null) {
            db.moveToFirst();
            while (!db.isAfterLast() && !isCancelled()) {
                publishItem(new PodcastItem(db));
                db.moveToNext();
            }
            db.close();

            Log.d("PodcastDbFeed", "Finished");
        }

        return null;
    }
}
