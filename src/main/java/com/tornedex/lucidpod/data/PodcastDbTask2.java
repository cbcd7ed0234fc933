package com.tornedex.lucidpod.data;

import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.App;

/**
 * Checks subscription state off the main thread. The result reaches the listener through
 * onProgressUpdate, which runs on the UI thread.
 */
public class PodcastDbTask2 extends AsyncTask<Void, PodcastItem, Void> {

    private SyncAction action;
    private PodcastItem podcast = null;
    private SubscriptionListener listener = null;

    private PodcastDbTask2(SyncAction action, PodcastItem podcast) {
        this.action = action;
        this.podcast = podcast;
    }

    private void setListener(SubscriptionListener listener) {
        this.listener = listener;
    }

    public static void syncSubscription(PodcastItem podcast, SubscriptionListener listener) {
        assert podcast != null && listener != null;
        PodcastDbTask2 task = new PodcastDbTask2(SyncAction.SYNC_PODCAST_SUBSCRIPTION, podcast);
        task.setListener(listener);
        // Runs on the app's executor instead of AsyncTask's default.
        task.executeOnExecutor(App.getExecutor());
    }

    protected Void runInBackground(Void... v) {
        Log.d("PodcastDbTask", "Started: action=" + action +
                " podcastId=" + podcast.podcastId);
        PodcastItem similarPodcast = DbCache.getInstance().findSimilar(podcast);
        // A null result from findSimilar means the podcast is not subscribed.
        publishProgress(similarPodcast);
        return null;
    }

    protected void dispatchResult(PodcastItem... updated) {
        switch (action) {
            case SYNC_PODCAST_SUBSCRIPTION:
                // Only the first published value is used.
                listener.onSubscriptionChanged(podcast, updated[0],
                    updated[0] != null ? SubscriptionListener.SubscriptionState.PODCAST_SUBSCRIBED :
                        SubscriptionListener.SubscriptionState.PODCAST_NOT_SUBSCRIBED);
            break;
        }
    }

    @Override
    protected void onProgressUpdate(PodcastItem... progress) {
        dispatchResult(progress);
    }

    @Override
    protected Void doInBackground(Void... v) {
        return runInBackground(v);
    }

    private enum SyncAction {
        SYNC_PODCAST_SUBSCRIPTION // Update state from unknown to known. Or can be even an update.
    }
}
