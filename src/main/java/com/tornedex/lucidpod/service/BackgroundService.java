/*
 * Runs podcast downloads, RSS feed syncs and subscription checks as an Android service driven by
 * start intents. The static helpers put an action string and extras into an intent for this class;
 * onStartCommand hands each intent with an action to handleIntent, which dispatches on that
 * action. Downloads go through the system DownloadManager. The service maps each enqueue ID to its
 * Episode, polls progress every 2 s while anything is tracked, and finishes each entry when the
 * completion broadcast arrives. RSS tasks are kept one per podcast ID, each feeding an
 * EpisodeCollector. Bound clients register listeners through LocalBinder, and results are pushed
 * to them on the main thread.
 */
package com.tornedex.lucidpod.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.Defaults;
import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.DbCache;
import com.tornedex.lucidpod.data.DownloadListener;
import com.tornedex.lucidpod.data.DownloadListener.Event;
import com.tornedex.lucidpod.data.DownloadTask;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastDbTask;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.data.SubscriptionListener;
import com.tornedex.lucidpod.data.SubscriptionListener.SubscriptionState;
import com.tornedex.lucidpod.search.EpisodeRssFeed;
import com.tornedex.lucidpod.search.FeedListener;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Background service running downloads, RSS feed syncs and subscription checks.
 * <p/>
 * Work is requested through start intents; results are reported to registered listeners.
 */
public class BackgroundService extends Service
{
    /**
     * Returns the running service instance itself, so a client bound in the same process can call
     * the add and remove listener methods directly.
     */
    public class LocalBinder extends Binder
    {
        public BackgroundService getService()
        {
            return BackgroundService.this;
        }
    }

    private static final String TAG="BackgroundService";

    /**
     * Created and registered in onCreate; unregisterDownloadReceiver nulls it, so unregistering a
     * second time does nothing.
     */
    private BroadcastReceiver downloadReceiver;

    // Episodes by enqueued download ID
    private LongSparseArray<Episode> downloads = new LongSparseArray<>();

    /**
     * Set in onCreate, which Android runs before any onStartCommand, so every handleIntent branch
     * and the progress poller can use it.
     */
    private DownloadManager downloadManager;
    /**
     * Created lazily by scheduleRssSync and startProgressUpdates, and bound to the looper of the
     * thread that first calls them.
     */
    private Handler progressHandler, syncHandler;
    private Runnable progressRunnable, syncRunnable;
    private final IBinder binder = new LocalBinder();

    // Registered listeners
    private Vector<DownloadListener> downloadListeners = new Vector<>();
    /**
     * Receives subscription results; the add methods reject duplicates, so each listener is called
     * at most once per event.
     */
    private Vector<SubscriptionListener> dbTaskListeners = new Vector<>();
    private Vector<FeedListener<Episode>> rssFeedListeners = new Vector<>();
    /**
     * Passed to DownloadTask work so its events reach every currently registered download
     * listener, not one fixed receiver.
     */
    private DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void onDownloadEvent(Episode episode, Event event)
        {
            notifyDownloadListeners(episode, event);
        }
    };
    /**
     * Passed to PodcastDbTask.syncSubscription so results fan out to the listeners registered at
     * the time each result arrives.
     */
    private SubscriptionListener dbTaskListener = new SubscriptionListener()
    {
        @Override
        public void onSubscriptionChanged(PodcastItem desired, PodcastItem available, SubscriptionState
                state)
        {
            notifyDbTaskListeners(desired, available, state);
        }
    };

    // Started RSS feed tasks
    private SparseArray<EpisodeRssFeed> rssFeedTasks = new SparseArray<>();

    /**
     * Delay in milliseconds before the first poll and between later polls.
     */
    final private int pollIntervalMs = 2000;

//--
/** Collects RSS feed episodes from the RSS feed task it is assigned to. Forwards them to all
 * current subscribers. And keeps all received episodes so that it can replay them to newly
 * registered subscribers.*/

    private class EpisodeCollector implements FeedListener<Episode>
    {
        /**
         * Keys are positions 0..size-1, so valueAt(i) is the episode at feed position i as long as
         * the keys stay contiguous.
         */
        private SparseArray<Episode> episodes = new SparseArray<>();


        /** If new subscriber comes with RSS feed task underway, previous
         * RSS feed results must be delivered too */
        public void replayEpisodesTo(FeedListener<Episode> sub)
        {
            // SparseArray iterates in ascending key order, so the episodes are replayed in feed
            // order.
            assert App.isMainThread();
            for(int i = 0; i < episodes.size(); i++)
                sub.onItem(episodes.valueAt(i));
        }


        @Override
        public void onItem(Episode item)
        {
            assert App.isMainThread();
            // Appends using the current count as the key; with keys 0, 1 and 2 stored, the new
            // item gets key 3.
            episodes.put(episodes.size(), item);
            for(FeedListener<Episode> listener : rssFeedListeners)
                listener.onItem(item);
        }

        @Override
        public void onItemAt(Episode item, int index)
        {
            assert App.isMainThread();
            // Shifts entries upward starting from the end so none is overwritten before it is
            // copied. With size 3 and index 1, key 2 moves to 3, then key 1 moves to 2, and the
            // item is put at key 1.
            for(int i = episodes.size() - 1; i >= index; i --)
                episodes.put(i + 1, episodes.valueAt(i));
            episodes.put(index, item);
            for(FeedListener<Episode> listener : rssFeedListeners)
                listener.onItemAt(item, index);
        }

        @Override
        public void onFinish(boolean canceled, int rssFeedId)
        {
            // Dispose of finished task and all gathered data
            assert App.isMainThread();
            // rssFeedTasks is keyed by podcast ID, so the entry is removed only when rssFeedId
            // equals that ID; once it is removed, startRssFeed can start a new task for the
            // podcast.
            rssFeedTasks.remove(rssFeedId);
            episodes.clear();
            for(FeedListener<Episode> listener : rssFeedListeners)
                listener.onFinish(canceled, rssFeedId);
        }
    }
//--

    private class DownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only this action is registered in registerDownloadReceiver, but the check keeps any
            // other intent from being processed.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                // 0 is the fallback when the extra is absent.
                long enqId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.d(TAG, "Download finished: ID=" + enqId);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(enqId);
                // Filtering by one ID gives at most one row; an ID the manager no longer holds
                // gives an empty cursor, and then nothing is changed.
                Cursor cursor = downloadManager.query(query);

                if (cursor.moveToFirst())
                {
                    // Null when the ID is not in downloads, for example after removeDownload or
                    // the poller's cleanup dropped it, or when the service instance was recreated,
                    // since the map lives only in memory.
                    Episode episode = downloads.get(enqId);

                    if (episode == null)
                        Log.d(TAG, "NULL EpisodeItem!");
                    else
                    {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Any status other than successful, including a cancelled download, is
                        // reported as FAILED.
                        Event event = Event.FAILED;

                        // Follows the same refresh, modify, save order used in enqueueDownload,
                        // removeDownload and the poller.
                        episode.refresh();
                        if (status == DownloadManager.STATUS_SUCCESSFUL)
                        {
                            episode.setDownloadFile(cursor.getString(cursor.getColumnIndex
                                    (DownloadManager.COLUMN_LOCAL_URI)));
                            event = Event.COMPLETED;

                            // Count the download for its podcast
                            PodcastItem.incDownloaded(episode.getPodcastId(), 1);

                            Log.d(TAG, "Downloaded URI = " + episode.getDownloadUri().toString());
                        }
                        else
                        {
                            episode.clearDownload();
                            Log.d(TAG, "Download failed or cancelled.");
                        }

                        episode.save();
                        // The entry is dropped before listeners are notified, so the size check
                        // below sees the updated count.
                        downloads.delete(enqId);

                        notifyDownloadListeners(episode, event);
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();

                // Stop progress polling when nothing is left
                if (downloads.size() == 0)
                    stopProgressUpdates();
            }
        }
    }

//-- Background service communication --

/** Commands are sent to the service as start intents; results are delivered through the
 * registered listeners. */

    public BackgroundService()
    {
    }


/** Start the periodic RSS sync scheduler */
    public static void startRssSyncScheduler()
    {
        // The static helpers use App.context, so they work without a bound instance; startService
        // creates the service first if it is not running.
        Log.d(TAG, "startRssSyncScheduler");

        Intent intent = new Intent(App.context, BackgroundService.class);
        intent.setAction("action_rss_sync_scheduler");
        App.context.startService(intent);
    }


/** Start an RSS feed sync for the given podcast. */
    public static void startPodcastRssSync(int podcastId)
    {
        Log.d(TAG, "startPodcastRssSync: " + podcastId);

        Intent intent = new Intent(App.context, BackgroundService.class);
        intent.putExtra("arg_podcast_id", podcastId);
        intent.setAction("action_podcast_rss_sync");
        App.context.startService(intent);
    }


    public static void checkEpisodeDownload(int podcastId, int episodeId)
    {
        // Check download needs
        Log.d(TAG, "checkEpisodeDownload: podcastId=" + podcastId + " id=" + episodeId);

        Intent intent = new Intent(App.context, BackgroundService.class);
        intent.putExtra("arg_podcast_id", podcastId);
        intent.putExtra("arg_episode_id", episodeId);
        intent.setAction("action_episode_sync_download");
        App.context.startService(intent);
    }


    /**
     * getAction is non-null here because onStartCommand filters out null actions. An unknown
     * action skips the switch and only reaches the progress check.
     */
    private void handleIntent(Intent intent)
    {
        switch(intent.getAction())
        {
            case "action_download":
                Episode episode = (Episode)intent.
                        getSerializableExtra("arg_episode_obj");
                if (episode  != null)
                    enqueueDownload(episode);
            break;

            case "action_rss_sync_scheduler":
                scheduleRssSync();
            break;

            case "action_podcast_cleanup":
                // Only the -1 default is rejected here, whereas the sync branches require a
                // non-negative ID.
                int pid = intent.getIntExtra("arg_podcast_id", -1);
                if (pid != -1)
                    DownloadTask.startCleanup(downloadManager, pid);
            break;

            case "action_podcast_delete_all_downloads":
                pid = intent.getIntExtra("arg_podcast_id", -1);
                if (pid != -1)
                    DownloadTask.startDeleteAll(downloadManager, pid, downloadListener);
            break;

            case "action_podcast_rss_sync":
                pid = intent.getIntExtra("arg_podcast_id", -1);
                if (pid >= 0)
                {
                    // A podcast ID not found by findById starts nothing.
                    PodcastItem podcast = PodcastItem.findById(pid);
                    if (podcast != null)
                        startRssFeed(podcast);
                }
            break;

            case "action_episode_sync_download":
                pid = intent.getIntExtra("arg_podcast_id", -1);
                int eid = intent.getIntExtra("arg_episode_id", -1);
                // Both IDs must be non-negative; a missing extra falls back to -1 and skips the
                // branch.
                if (pid >= 0 && eid >= 0)
                    DownloadTask.startSyncEpisode(downloadManager, pid, eid, downloadListener);
            break;

            case "action_download_delete":
                episode = (Episode)intent.
                    getSerializableExtra("arg_episode_obj");
                if (episode  != null)
                    removeDownload(episode);
            break;

            case "action_podcast_sync_subscription":
                PodcastItem podcast = (PodcastItem)intent.
                        getSerializableExtra("arg_podcast_obj");
                // The result arrives later through dbTaskListener, which forwards it to
                // notifyDbTaskListeners.
                if (podcast  != null)
                    PodcastDbTask.syncSubscription(podcast, dbTaskListener);
            break;
        }

        // Service download monitor
        if (downloads.size() > 0)
            startProgressUpdates();
        else
            stopProgressUpdates();
    }


    /**
     * Nothing is sent when the episode has no media URL, so enqueueDownload only receives episodes
     * that have one.
     */
    public static void startDownload(Episode episode)
    {
        // Start download
        Log.d(TAG, "startDownload: " + episode.getInfo().mediaUrl);
        if (episode.getInfo().mediaUrl != null)
        {
            Intent intent = new Intent(App.context, BackgroundService.class);
            Bundle args = new Bundle();
            args.putSerializable("arg_episode_obj", episode);
            intent.setAction("action_download");
            intent.putExtras(args);
            App.context.startService(intent);
        }
    }


    private void notifyDownloadListeners(Episode episode, Event event)
    {
        // Listeners are called synchronously, in the order they were registered.
        assert App.isMainThread();
        for(DownloadListener listener : downloadListeners)
            listener.onDownloadEvent(episode, event);
    }


    /**
     * Sends the podcast as a Serializable extra; handleIntent skips the request if the extra reads
     * back as null.
     */
    public static void checkPodcastSubscription(PodcastItem podcast)
    {
        Log.d(TAG, "checkPodcastSubscription: " + podcast.podcastId);

        Intent intent = new Intent(App.context, BackgroundService.class);
        Bundle args = new Bundle();
        args.putSerializable("arg_podcast_obj", podcast);
        intent.setAction("action_podcast_sync_subscription");
        intent.putExtras(args);
        App.context.startService(intent);
    }


    private void notifyDbTaskListeners(PodcastItem desired, PodcastItem available, SubscriptionState state)
    {
        assert App.isMainThread();
        for(SubscriptionListener listener : dbTaskListeners)
            listener.onSubscriptionChanged(desired, available, state);
    }


    /**
     * Only the first call creates and posts the tick; later scheduler intents do nothing, so ticks
     * never stack.
     */
    private void scheduleRssSync()
    {
        if (syncHandler == null)
        {
            syncHandler = new Handler();
            syncRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "RssSyncScheduler tick");

                    List<PodcastItem> podcasts = DbCache.getInstance().getAllPodcasts();
                    Date now = new Date();
                    for (PodcastItem podcast : podcasts)
                    {
                        // Whole hours between the last update and now. If the limit is 12, a
                        // podcast updated 13 hours ago gives diff 13 and is synced, while one
                        // updated 11 hours ago waits.
                        long diff = DateUtils.hoursBetween(podcast.lastUpdate, now);
                        // Podcasts whose hoursBetween value reaches the limit (12) are synced.
                        // startRssFeed skips those whose feed is still running.
                        if (diff >= Defaults.getInstance().limit)
                            startRssFeed(podcast);
                    }

                    // Next check in 12 hours
                    syncHandler.postDelayed(this, 43200000);
                }
            };

            // The first tick runs after 5000 ms. Each tick then reposts itself 43 200 000 ms (12 ×
            // 3600 × 1000) later, and the chain continues until onDestroy removes the callback.
            syncHandler.postDelayed(syncRunnable, 5000);
        }
    }


    public static void startPodcastCleanup(int podcastId)
    {
        Log.d(TAG, "startPodcastCleanup: " + podcastId);

        Intent intent = new Intent(App.context, BackgroundService.class);
        intent.putExtra("arg_podcast_id", podcastId);
        intent.setAction("action_podcast_cleanup");
        App.context.startService(intent);
    }


    /**
     * The service removes the download only if the episode holds a non-negative download ID.
     */
    public static void deleteDownload(Episode episode)
    {
        Log.d(TAG, "deleteDownload: " + episode.getInfo().mediaUrl);
        if (episode.getInfo().mediaUrl != null)
        {
            Intent intent = new Intent(App.context, BackgroundService.class);
            Bundle args = new Bundle();
            args.putSerializable("arg_episode_obj", episode);
            intent.setAction("action_download_delete");
            intent.putExtras(args);
            App.context.startService(intent);
        }
    }


    /**
     * Allows at most one running task per podcast ID. Each task gets its own collector, whose
     * callbacks assert that they run on the main thread.
     */
    private void startRssFeed(PodcastItem podcast)
    {
        Log.d(TAG, "Start RSS feed for: " + podcast.info.title);

        if (rssFeedTasks.get(podcast.podcastId) == null)
        {
            EpisodeCollector ec = new EpisodeCollector();
            EpisodeRssFeed task = new EpisodeRssFeed(ec, podcast);
            // The task is stored before it executes, so a second request arriving during the run
            // is refused by the check above.
            rssFeedTasks.put(podcast.podcastId, task);
            task.executeOnExecutor(App.getExecutor());
        }
        else
            Log.d(TAG, "RSS feed is running already for: " + podcast.info.title);
    }


    /**
     * Registered in onCreate and unregistered in onDestroy, so completions are handled for the
     * whole life of the service.
     */
    private void registerDownloadReceiver()
    {
        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.
                ACTION_DOWNLOAD_COMPLETE));
    }


    public static void startPodcastDeleteAllDownloads(int podcastId)
    {
        Log.d(TAG, "startPodcastCleanup: " + podcastId);

        Intent intent = new Intent(App.context, BackgroundService.class);
        intent.putExtra("arg_podcast_id", podcastId);
        intent.setAction("action_podcast_delete_all_downloads");
        App.context.startService(intent);
    }


    /**
     * The enqueue ID becomes the key in downloads and is stored on the episode, so removeDownload
     * can cancel the download later.
     */
    private void enqueueDownload(Episode episode)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                episode.getInfo().mediaUrl));
        request.setTitle(episode.getInfo().title);
        long enqId = downloadManager.enqueue(request);

        // A non-empty map makes handleIntent start progress polling once this returns.
        downloads.put(enqId, episode);

        episode.refresh();
        {
            episode.setDownloadId(enqId);
            episode.setInDownloadTab(true);
        }
        episode.save();
        notifyDownloadListeners(episode, Event.STARTED);

        Log.d(TAG, "Download started: ID=" + enqId + " URL:" + episode.getInfo().mediaUrl);
    }


    /**
     * The null guard makes this safe to call more than once, for example if onDestroy runs twice.
     */
    private void unregisterDownloadReceiver()
    {
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }


    /**
     * A negative download ID means the episode has nothing to remove. DownloadManager.remove
     * cancels the download and deletes its file; the podcast count is lowered only when a file
     * existed, mirroring the increment made on successful completion. If a completion broadcast
     * still arrives for this ID, the receiver finds no episode and only logs it.
     */
    private void removeDownload(Episode episode)
    {
        if (episode.getDownloadId() >= 0)
        {
            Log.d(TAG, "Download deleted: ID=" + episode.getDownloadId() + " URL:" + episode.getInfo().mediaUrl);

            downloadManager.remove(episode.getDownloadId());
            downloads.remove(episode.getDownloadId());

            if (episode.hasDownloadFile())
                PodcastItem.incDownloaded(episode.getPodcastId(), -1);

            episode.refresh();
            {
                episode.clearDownload();
            }
            episode.save();
            notifyDownloadListeners(episode, Event.DELETED);
        }
    }


    /**
     * Removing pending callbacks before posting keeps a single pending run, so repeated calls
     * restart the 2 s delay instead of starting parallel polling chains.
     */
    private void startProgressUpdates()
    {
        Log.d(TAG, "startPeriodicDownloadUpdate");
        if (progressHandler == null)
        {
            progressHandler = new Handler();
            progressRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Returns every running, paused or pending download in the manager's query,
                    // including ones this service does not track.
                    Cursor cursor = queryActiveDownloads();

                    int active = 0;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        active++;
                        long enqId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        long size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long downloaded = cursor.getLong(cursor.getColumnIndex
                                (DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        // Skips rows whose total size is not yet known (DownloadManager reports
                        // -1) or where nothing has been downloaded, so listeners never get a
                        // progress update without a size.
                        if (size > 0 && downloaded > 0)
                        {
                            Episode episode = downloads.get(enqId);
                            if (episode != null)
                            {
                                episode.refresh();
                                {
                                    episode.getInfo().size = size;
                                    episode.setDownloadedSize(downloaded);
                                }
                                episode.save();
                                notifyDownloadListeners(episode, Event.PROGRESS_UPDATE);
                            }
                        }

                        cursor.moveToNext();
                    }
                    cursor.close();

                    // active counts every running, paused or pending row, not only tracked ones.
                    // When none is left, entries whose download the manager no longer holds are
                    // dropped; a finished one stays until its completion broadcast removes it.
                    if (active > 0)
                        progressHandler.postDelayed(this, pollIntervalMs);
					else
                    {
                        // Iterates downward because removeAt shifts later entries down by one;
                        // with three entries, removing index 2 leaves indices 0 and 1 still
                        // unvisited and valid.
                        for (int i = downloads.size() - 1; i >= 0; i--)
                        {
                            Cursor row = downloadManager.query(new DownloadManager.Query().setFilterById(downloads.keyAt(i)));
                            // No row means the manager no longer holds this ID, so no completion
                            // broadcast can be expected to remove the entry.
                            if (!row.moveToFirst())
                                downloads.removeAt(i);
                            row.close();
                        }
                        stopProgressUpdates();
                    }
                }
            };
        }

        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, pollIntervalMs);
    }


    /**
     * Only cancels the pending run; the handler and runnable are kept for the next
     * startProgressUpdates.
     */
    private void stopProgressUpdates()
    {
        Log.d(TAG, "stopPeriodicDownloadUpdate");
        if (progressHandler != null)
            progressHandler.removeCallbacks(progressRunnable);
    }


    /**
     * The status flags are OR-ed into one mask, and a row matching any of them is returned.
     */
    private Cursor queryActiveDownloads()
    {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED|
                DownloadManager.STATUS_PENDING);
        return downloadManager.query(q);
    }


//-- RSS feeds --------------
    /**
     * Registers an RSS feed listener and replays the episodes already collected
     * by running RSS feed tasks to it. */
    public void addRssFeedListener(FeedListener<Episode> l)
    {
        // The cast relies on every task in rssFeedTasks being created by startRssFeed with an
        // EpisodeCollector. Replay covers every running task, so a late listener sees the episodes
        // collected so far before any new ones arrive.
        Log.d(TAG, "addRssFeedListener: " + l);
        if (!rssFeedListeners.contains(l))
        {
            rssFeedListeners.add(l);
            for(int i = 0; i < rssFeedTasks.size(); i ++)
                ((EpisodeCollector)rssFeedTasks.valueAt(i).getListener()).replayEpisodesTo(l);
        }
        else
            Log.w(TAG, "Attempt to add duplicated RSS feed receiver.");
    }


    /**
     * Duplicate listeners are ignored and only logged.
     */
    public void addDownloadListener(DownloadListener l)
    {
        Log.d(TAG, "addDownloadListener: " + l);
        if (!downloadListeners.contains(l))
            downloadListeners.add(l);
        else
            Log.w(TAG, "Attempt to add duplicated download listener.");
    }


    /**
     * Same duplicate rule as addDownloadListener.
     */
    public void addDbTaskListener(SubscriptionListener l)
    {
        Log.d(TAG, "addDbTaskListener: " + l);
        if (!dbTaskListeners.contains(l))
            dbTaskListeners.add(l);
        else
            Log.w(TAG, "Attempt to add duplicated db task listener.");
    }


    /**
     * Removing a listener that was never added leaves the Vector unchanged.
     */
    public void removeRssFeedListener(FeedListener<Episode> l)
    {
        Log.d(TAG, "removeRssFeedListener: " + l);
        rssFeedListeners.remove(l);
    }


    public void removeDownloadListener(DownloadListener l)
    {
        Log.d(TAG, "removeDownloadListener: " + l);
        downloadListeners.remove(l);
    }


    public void removeDbTaskListener(SubscriptionListener l)
    {
        Log.d(TAG, "removeDbTaskListener: " + l);
        dbTaskListeners.remove(l);
    }


//-- Service lifecycle --
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, ">>> onBind");
        // Every client receives the same binder, and with it the same service instance.
        return binder;
    }


    @Override
    public void onCreate()
    {
        Log.d(TAG, ">>> onCreate");

        // The manager must be set before the receiver is registered, because the receiver queries
        // it.
        downloadManager = (DownloadManager)  getSystemService(Context.DOWNLOAD_SERVICE);
		registerDownloadReceiver();
	}


    @Override
    public void onDestroy()
    {
        Log.d(TAG, ">>> onDestroy");

        // Broadcast handling, polling and the sync scheduler are stopped first, so no callback
        // runs during teardown. The loop below then cancels every active download in the manager,
        // tracked or not, without updating the episodes.
        unregisterDownloadReceiver();
        stopProgressUpdates();
        if (syncHandler != null)
            syncHandler.removeCallbacks(syncRunnable);

        // Remove started downloads
        Cursor cursor = queryActiveDownloads();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            downloadManager.remove(downloadId);
            Log.d(TAG, "Remove download ID=" + downloadId);
            cursor.moveToNext();
        }
        cursor.close();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, ">>> onStartCommand");
        // START_STICKY is returned after a valid action. When the system restarts the service
        // after a kill, it can deliver a null intent, which takes the path below.
        if (intent != null && intent.getAction() != null)
        {
            handleIntent(intent);
            return START_STICKY;
        }

        // Without an action there is nothing to do
        Log.d(TAG, "No action - must be service restart.");
        // Stops the service and returns START_NOT_STICKY, so an intent without an action does not
        // keep the service alive.
        stopSelf();
        return START_NOT_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, ">>> onUnbind");
        // Returns the default result, so Android will not call onRebind for later binds.
        return super.onUnbind(intent);
    }
}
