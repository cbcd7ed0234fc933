/*
 * Runs one download housekeeping action for a podcast or episode off the UI thread. Each static
 * start method builds a task for one Action and runs it on the app executor, where doInBackground
 * passes to runAction, which dispatches to cleanupPodcast, syncEpisode or deleteAllDownloads.
 * Playback of an affected episode is stopped before its records change. onProgressUpdate hands
 * published episodes to notifyDeleted on the UI thread, which tells the optional listener about
 * those whose download file is gone.
 */
package com.tornedex.lucidpod.data;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlayerService;

public class DownloadTask extends AsyncTask<Void, Episode, Void>
{
    private enum Action
    {
        ACTION_SYNC_EPISODE_DOWNLOAD,
        ACTION_CLEANUP_PODCAST,
        ACTION_DELETE_ALL_PODCAST_DOWNLOADS
    }

    private DownloadManager downloadManager;
    private Action action;
    /**
     * -1 marks an id that was not given; the podcast-only constructor leaves episodeId at -1.
     */
    private int podcastId = -1;
    private int episodeId = -1;
    private DownloadListener listener = null;

    private DownloadTask(DownloadManager downloadManager, Action action, int podcastId)
    {
        this.downloadManager = downloadManager;
        this.action = action;
        this.podcastId = podcastId;
    }

    private DownloadTask(DownloadManager downloadManager, Action action, int podcastId, int episodeId)
    {
        this.downloadManager = downloadManager;
        this.action = action;
        this.podcastId = podcastId;
        this.episodeId = episodeId;
    }

    private void cleanupPodcast(int podcastId)
    {
        Log.d("DownloadTask", "cleanupPodacastImpl podcastId=" + podcastId);

        // Mode 0 goes unchanged to queryPodcast; a null cursor returns early, so the podcast row
        // is then kept as well.
        Cursor cursor = Episode.queryPodcast(podcastId, 0);

        if (cursor == null)
        {
            return;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Episode episode = new Episode(cursor);
            deleteEpisodeFiles(episode);

            // Negative ids are skipped, so episodes never queued with DownloadManager are only
            // deleted from the database.
            if (episode.getDownloadId() >= 0)
            {
                downloadManager.remove(episode.getDownloadId());
            }

            episode.deleteFromDb();

            // Posted per episode after its row is deleted, so listeners see REMOVED only for rows
            // already gone.
            EventHub.getInstance().postEpisodeUpdate(episode, EventHub.UpdateType.REMOVED, EventHub.UpdateFlag.DEFAULT);

            cursor.moveToNext();
        }
        cursor.close();

        PodcastItem podcast = PodcastItem.findById(podcastId);
        if (podcast != null)
        {
            // The podcast row goes last, after all its episodes, and its cached cover image is
            // evicted just before it.
            UrlCacheItem.evict(podcast.info.imageUrl);

            podcast.removeFromDb();
        }
    }

    private void syncEpisode(int podcastId, int episodeId)
    {
        Episode episode = Episode.load(podcastId, episodeId);
        if (episode != null)
        {
            checkEpisodeDownload(episode);
        }
    }

    public static void startCleanup(DownloadManager downloadManager, int podcastId)
    {
        DownloadTask task = new DownloadTask(downloadManager, Action.ACTION_CLEANUP_PODCAST, podcastId);
        task.executeOnExecutor(App.getExecutor());
    }

    public static void startSyncEpisode(DownloadManager downloadManager, int podcastId, int episodeId, DownloadListener listener)
    {
        DownloadTask task = new DownloadTask(downloadManager, Action.ACTION_SYNC_EPISODE_DOWNLOAD, podcastId, episodeId);
        task.setListener(listener);
        task.executeOnExecutor(App.getExecutor());
    }

    public static void startDeleteAll(DownloadManager downloadManager, int podcastId, DownloadListener listener)
    {
        DownloadTask task = new DownloadTask(downloadManager, Action.ACTION_DELETE_ALL_PODCAST_DOWNLOADS, podcastId);
        task.setListener(listener);
        task.executeOnExecutor(App.getExecutor());
    }

    private void setListener(DownloadListener listener)
    {
        this.listener = listener;
    }

    private void checkEpisodeDownload(Episode episode)
    {
        Log.d("DownloadTask", "checkEpisodeDownload: " + episode.getInfo().title);

        // Drop the download record when its file is no longer available
        if (episode.hasDownloadFile())
        {
            if (!App.isAssetAvailable(episode.getDownloadUri()))
            {
                BackgroundService.deleteDownload(episode);
            }
        }
    }

    private void deleteAllDownloads(int podcastId)
    {
        Log.d("DownloadTask", "deleteAllPodcastDownloadsImpl podcastId=" + podcastId);

        // Mode 1 goes unchanged to queryPodcast; no rows are deleted directly here, each episode
        // is handed to BackgroundService.deleteDownload instead.
        Cursor cursor = Episode.queryPodcast(podcastId, 1);

        if (cursor == null)
        {
            return;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Episode episode = new Episode(cursor);
            deleteEpisodeFiles(episode);
            BackgroundService.deleteDownload(episode);

            cursor.moveToNext();
        }
        cursor.close();
    }

    private void deleteEpisodeFiles(Episode episode)
    {
        // Only stops the player, and only when this episode is the one PlaybackEngine reports as
        // current; no files are touched here.
        if (episode.isSameEpisode(PlaybackEngine.currentEpisode()))
        {
            PlayerService.stop();
        }
    }

    protected Void runAction(Void... nothing)
    {
        Log.d("DownloadTask", "Started: action=" + action + " podcastId=" + podcastId);

        switch (action)
        {
            case ACTION_CLEANUP_PODCAST:
                cleanupPodcast(podcastId);
                break;

            case ACTION_SYNC_EPISODE_DOWNLOAD:
                syncEpisode(podcastId, episodeId);
                break;

            case ACTION_DELETE_ALL_PODCAST_DOWNLOADS:
                deleteAllDownloads(podcastId);
                break;
        }

        return null;
    }

    protected void notifyDeleted(Episode... episode)
    {
        for (Episode item : episode)
        {
            Log.d("DownloadTask", "Deleted download: " + item.getEpisodeId());

            // Episodes that still have a download file are skipped, and a null listener, as with
            // cleanup tasks, gets nothing.
            if (!item.hasDownloadFile())
            {
                if (listener != null)
                {
                    listener.onDownloadEvent(item, DownloadListener.Event.DELETED);
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return runAction(params);
    }

    @Override
    protected void onProgressUpdate(Episode[] values)
    {
        notifyDeleted(values);
    }
}
