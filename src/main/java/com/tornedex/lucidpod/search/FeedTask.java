/*
 * Runs a subclass's load on a background thread and passes each published item and the final
 * result to a FeedListener on the main thread. publishItem appends, publishItemAt targets a
 * position, and finish reports cancellation with a row id, which is -1 by default.
 */
package com.tornedex.lucidpod.search;

import android.os.AsyncTask;

public abstract class FeedTask<E> extends AsyncTask<String, FeedTask<E>.Progress, Void>
{
    protected abstract Void load(String... data);

    public class Progress
    {
        public E item;
        public int index;

        Progress(E item, int index)
        {
            this.item = item;
            this.index = index;
        }
    }

    private FeedListener<E> listener;

    public FeedTask(FeedListener<E> cb)
    {
        listener = cb;
    }

    public FeedListener<E> getListener()
    {
        return listener;
    }

    protected void publishItem(E item)
    {
        if (!isCancelled()) {
            // Index -1 marks an append; onProgress sends negative indices to onItem and all others
            // to onItemAt.
            publishProgress(new Progress(item, -1));
        }
    }

    protected void publishItemAt(E item, int index)
    {
        if (!isCancelled()) {
            publishProgress(new Progress(item, index));
        }
    }

    protected void onFinished(Void nothing)
    {
        finish(-1);
    }

    protected void onProgress(Progress[] items)
    {
        // Only the first element is read, because every publishProgress call here passes a single
        // Progress.
        if (items[0].index >= 0) {
            listener.onItemAt(items[0].item, items[0].index);
        }
        else {
            listener.onItem(items[0].item);
        }
    }

    protected void finish(int rowId)
    {
        listener.onFinish(isCancelled(), rowId);
    }

    @Override
    protected Void doInBackground(String... data)
    {
        return load(data);
    }

    @Override
    protected void onPostExecute(Void nothing)
    {
        onFinished(nothing);
    }

    @Override
    protected void onProgressUpdate(Progress... items)
    {
        onProgress(items);
    }
}
