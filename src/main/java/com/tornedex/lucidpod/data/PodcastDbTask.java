/*
 * Carries out episode playback-state updates and subscription lookups away from the UI thread.
 * markPreviousPlayed, markAllNotPlayed and syncSubscription each build a task with the fields its
 * action needs and leave the rest at their defaults; doInBackground hands over to runAction, which
 * switches on the action. Both marking actions walk a queryPodcast cursor, change each matched
 * episode through Episode's static helpers and stop the player if it holds that episode. The
 * subscription action looks up a stored podcast with the same feed in DbCache and publishes it as
 * progress.
 */
package com.tornedex.lucidpod.data;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlayerService;

/**
 * Each instance runs one playback-state action over a podcast's episodes, or one subscription
 * check, on the app executor. mode is passed to queryPodcast unchanged. A subscription check's
 * result reaches the listener through onProgressUpdate, which runs on the UI thread.
 */
public class PodcastDbTask extends AsyncTask<Void, PodcastItem, Void>
{
    private enum Action
    {
        MARK_PREV_EPISODES_PLAYED,
        MARK_ALL_EPISODES_NOT_PLAYED,
        SYNC_PODCAST_SUBSCRIPTION // Update state from unknown to known. Or can be even an update.
    }

    private Action action;
    private Episode episode = null;
    private int mode = 0;
    private int podcastId = -1;
    private PodcastItem podcast = null;
    private SubscriptionListener listener = null;

    private PodcastDbTask(Action action, int podcastId, int mode)
    {
        this.action = action;
        this.podcastId = podcastId;
        this.mode = mode;
    }

    private PodcastDbTask(Action action, Episode episode, int mode)
    {
        this.action = action;
        this.episode = episode;
        this.mode = mode;
    }

    private PodcastDbTask(Action action, PodcastItem podcast)
    {
        this.action = action;
        this.podcast = podcast;
    }

    private void setListener(SubscriptionListener listener)
    {
        this.listener = listener;
    }

    public static void syncSubscription(PodcastItem podcast, SubscriptionListener listener)
    {
        // Java evaluates assert only when assertions are enabled, so these conditions are
        // preconditions the callers must keep.
        assert podcast != null && listener != null;
        PodcastDbTask task = new PodcastDbTask(Action.SYNC_PODCAST_SUBSCRIPTION, podcast);
        task.setListener(listener);
        task.executeOnExecutor(App.getExecutor());
    }

    protected Void runInBackground(Void... v)
    {
        // Only reached for SYNC_PODCAST_SUBSCRIPTION, the one action whose constructor sets
        // podcast.
        Log.d("PodcastDbTask", "Started: action=" + action +
                " podcastId=" + podcast.podcastId);
        // If the cache is stale, findSimilar rebuilds it on this executor thread before searching.
        PodcastItem similarPodcast = DbCache.getInstance().findSimilar(podcast);
        // A null result still arrives as updated[0] == null, because a PodcastItem-typed argument
        // is wrapped in a one-element array.
        publishProgress(similarPodcast);
        return null;
    }

    protected void dispatchResult(PodcastItem... updated)
    {
        switch (action)
        {
            case SYNC_PODCAST_SUBSCRIPTION:
                // Example: a found podcast gives PODCAST_SUBSCRIBED with it as the second
                // argument; null gives PODCAST_NOT_SUBSCRIBED with null.
                listener.onSubscriptionChanged(podcast, updated[0],
                    updated[0] != null ? SubscriptionListener.SubscriptionState.PODCAST_SUBSCRIBED :
                        SubscriptionListener.SubscriptionState.PODCAST_NOT_SUBSCRIBED);
            break;
        }
    }

    private void markAllNotPlayedImpl(int podcastId)
    {
        Log.d("PodcastDbTask", "markAllEpisodesNotPlayedImpl: podId=" + podcastId);

        Cursor cursor = Episode.queryPodcast(podcastId, mode);

        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            // Every row the query returns is marked unfinished; mode filters the rows inside
            // queryPodcast.
            Episode episode = new Episode(cursor);

            Episode.markUnfinished(episode);

            resetPlayback(episode);

            cursor.moveToNext();
        }

        cursor.close();
    }

    public static void markAllNotPlayed(int podcastId, int mode)
    {
        assert podcastId >= 0;

        PodcastDbTask task = new PodcastDbTask(Action.MARK_ALL_EPISODES_NOT_PLAYED, podcastId, mode);
        task.executeOnExecutor(App.getExecutor());
    }

    private void markPreviousPlayedImpl(Episode episode)
    {
        Log.d("PodcastDbTask", "markPreviousEpisodesPlayedImpl: " + episode.getInfo().title);

        // An episode not yet stored is skipped entirely.
        if (episode.isInDb())
        {
            // Every episode from the given one onward in cursor order is marked finished
            boolean foundEpisode = false;
            Cursor cursor = Episode.queryPodcast(episode.getPodcastId(), mode);

            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                Episode pcastItem = new Episode(cursor);

                // Example: for rows A, B, C with the given episode B, foundEpisode flips at B, so
                // B and C are marked finished and A is left as is.
                if (episode.isSameEpisode(pcastItem))
                {
                    foundEpisode = true;
                }

                if (foundEpisode)
                {
                    Episode.markFinished(pcastItem);

                    resetPlayback(pcastItem);
                }
                cursor.moveToNext();
            }

            cursor.close();
        }
    }

    public static void markPreviousPlayed(Episode episode, int mode)
    {
        assert episode != null;

        PodcastDbTask task = new PodcastDbTask(Action.MARK_PREV_EPISODES_PLAYED, episode, mode);
        task.executeOnExecutor(App.getExecutor());
    }

    private void resetPlayback(Episode episode)
    {
        if (episode.isSameEpisode(PlaybackEngine.currentEpisode()))
        {
            // Only the episode PlaybackEngine reports as current is touched: it is sought to 0 and
            // then stopped.
            PlayerService.seekTo(0);

            PlayerService.stop();
        }
    }

    protected Void runAction(Void... nothing)
    {
        switch (action)
        {
            case MARK_PREV_EPISODES_PLAYED:
                markPreviousPlayedImpl(episode);
                break;

            case MARK_ALL_EPISODES_NOT_PLAYED:
                markAllNotPlayedImpl(podcastId);
                break;

            case SYNC_PODCAST_SUBSCRIPTION:
                // Passes to runInBackground, whose result leaves through publishProgress rather
                // than through the return value.
                runInBackground(nothing);
                break;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(PodcastItem... progress)
    {
        dispatchResult(progress);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return runAction(params);
    }
}
