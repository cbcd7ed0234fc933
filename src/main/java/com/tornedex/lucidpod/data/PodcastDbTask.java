package com.tornedex.lucidpod.data;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlayerService;

/**
 * Each instance runs one playback-state action over a podcast's episodes on the app executor. mode
 * is passed to queryPodcast unchanged.
 */
public class PodcastDbTask extends AsyncTask<Void, Void, Void>
{
    private enum Action
    {
        MARK_PREV_EPISODES_PLAYED,
        MARK_ALL_EPISODES_NOT_PLAYED,
    }

    private Action action;
    private Episode episode = null;
    private int mode = 0;
    private int podcastId = -1;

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

    /**
     * Marks every episode returned for this podcast and mode as unfinished. If one of them is
     * loaded, the player is rewound and stopped.
     */
    private void markAllNotPlayedImpl(int podcastId)
    {
        Log.d("PodcastDbTask", "markAllEpisodesNotPlayedImpl: podId=" + podcastId);

        Cursor cursor = Episode.queryPodcast(podcastId, mode);

        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            Episode episode = new Episode(cursor);

            Episode.markUnfinished(episode);

            resetPlayback(episode);

            cursor.moveToNext();
        }

        cursor.close();
    }

    public static void markAllNotPlayed(int podcastId, int mode)
    {
        // This check applies only when assertions are enabled.
        assert podcastId >= 0;

        PodcastDbTask task = new PodcastDbTask(Action.MARK_ALL_EPISODES_NOT_PLAYED, podcastId, mode);
        task.executeOnExecutor(App.getExecutor());
    }

    private void markPreviousPlayedImpl(Episode episode)
    {
        Log.d("PodcastDbTask", "markPreviousEpisodesPlayedImpl: " + episode.getInfo().title);

        // An episode that is not stored has no rows to mark, so nothing happens.
        if (episode.isInDb())
        {
            // Every episode from the given one onward in cursor order is marked finished
            boolean foundEpisode = false;
            Cursor cursor = Episode.queryPodcast(episode.getPodcastId(), mode);

            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                Episode pcastItem = new Episode(cursor);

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

    /**
     * Only the currently loaded episode is affected: it is rewound to 0, then the player stops.
     */
    private void resetPlayback(Episode episode)
    {
        if (episode.isSameEpisode(PlaybackEngine.currentEpisode()))
        {
            PlayerService.seekTo2(0);

            PlayerService.stop2();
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
        }

        return null;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return runAction(params);
    }
}
