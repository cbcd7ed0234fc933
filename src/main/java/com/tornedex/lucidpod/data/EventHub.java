package com.tornedex.lucidpod.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tornedex.lucidpod.App;

import java.util.Vector;

/**
 * Dynamic data update system.
 *
 * Events are posted from any thread and delivered to the registered listeners
 * on the main thread. Update kinds are ADDED, REMOVED, UPDATED.
 */
public class EventHub {
    /**
     * Created lazily on the first getInstance call.
     */
    private static EventHub instance = null;
    private Vector<PodcastListener> podcastListeners;
    private Vector<EpisodeListener> episodeListeners;
    private Vector<SyncStatusListener> syncStatusListeners;
    private final int MSG_PODCAST = 0;
    private final int MSG_EPISODE = 1;
    private final int MSG_SYNC_STATUS = 2;
    private Handler handler;

    private EventHub() {
        podcastListeners = new Vector<>();
        episodeListeners = new Vector<>();
        syncStatusListeners = new Vector<>();
        // Bound to the main looper, so every event is delivered on the main thread regardless of
        // which thread posts it.
        handler = new EventHandler(Looper.getMainLooper());
    }

    public static EventHub getInstance() {
        if (instance == null) {
            instance = new EventHub();
        }
        return instance;
    }

    private void notifySyncStatusUi(int podcastId, boolean syncInProgress) {
        // Checked only when assertions are enabled. Callers reach this through the main-looper
        // handler.
        assert App.isMainThread();
        Log.v("EventHub", "notifyRssSyncStatusUpdateUiThread: podcastId=" + podcastId +
            " inProgress=" + syncInProgress);
        for (SyncStatusListener listener : syncStatusListeners)
            listener.onSyncStatusChanged(podcastId, syncInProgress);
    }

    private void notifyEpisodeUi(Episode episode, UpdateType state, UpdateFlag flag) {
        assert App.isMainThread();
        Log.v("EventHub", "notifyEpisodeUpdateUiThread: " + episode.getInfo().title);
        for (EpisodeListener listener : episodeListeners)
            listener.onEpisodeUpdated(episode, state, flag);
    }

    private void notifyPodcastUi(PodcastItem podcast, UpdateType state, UpdateFlag flag) {
        assert App.isMainThread();
        Log.v("EventHub", ("notifyPodcastUpdateUiThread: ") + podcast.info.title);
        for (PodcastListener listener : podcastListeners)
            listener.onPodcastUpdated(podcast, state, flag);
    }

    /**
     * Post sync status change event.
     * @param podcastId Podcast ID.
     * @param inProgress Whether the sync is in progress.
     */
    public synchronized void postSyncStatus(int podcastId, boolean inProgress) {
        Message m = handler.obtainMessage(MSG_SYNC_STATUS);
        m.arg1 = podcastId;
        // The boolean is encoded as 1/0 and decoded as != 0.
        m.arg2 = inProgress ? 1 : 0;
        m.sendToTarget();
    }

    /**
     * Inform about episode updates in Database.
     *
     * @param episode Object associated with the update.
     * @param state UpdateType, Add | Remove | Update.
     * @param flag UpdateFlag.
     */
    public synchronized void postEpisodeUpdate(Episode episode, UpdateType state, UpdateFlag flag) {
        // The episode is passed by reference, not as a snapshot. Listeners see its state at
        // delivery time, which may differ from when it was posted.
        Message m = handler.obtainMessage(MSG_EPISODE, episode);
        // Enums travel as ordinals and are decoded with values()[ordinal] in handleMessage.
        // Encoding and decoding happen in the same process, so constant order only has to be
        // consistent.
        m.arg1 = state.ordinal();
        m.arg2 = flag.ordinal();
        m.sendToTarget();
    }

    /**
     * Add listener for EpisodeListener interface.
     *
     * @param listener EpisodeListener instance.
     */
    public void addEpisodeListener(EpisodeListener listener) {
        // Duplicates are ignored with a warning, so each listener is called at most once per
        // event.
        if (!episodeListeners.contains(listener)) {
            episodeListeners.add(listener);
        } else {
            Log.w("EventHub", "setEpisodeListener: attempt to add duplicated.");
        }
    }

    /**
     * Add listener for PodcastListener interface.
     *
     * @param listener PodcastListener instance.
     */
    public void addPodcastListener(PodcastListener listener) {
        if (!podcastListeners.contains(listener)) {
            podcastListeners.add(listener);
        } else {
            Log.w("EventHub", "setPodcastListener: attempt to add duplicated.");
        }
    }

    /**
     * Listen for RSS sync state updates.
     *
     * @param listener SyncStatusListener instance.
     */
    public void addSyncStatusListener(SyncStatusListener listener) {
        if (!syncStatusListeners.contains(listener)) {
            syncStatusListeners.add(listener);
        } else {
            Log.w("EventHub", "addRssSyncStatusListener: attempt to add duplicated.");
        }
    }

    /**
     * Notify the UI about GUI components need to update podcast-related data.
     *
     * This method can be called from a background thread.
     *
     * @param podcast PodcastItem object related to change.
     * @param type UpdateType implemented in listeners.
     * @param flag Optional value set by caller and implemented in listeners.
     */
    public synchronized void postPodcastUpdate(PodcastItem podcast,
                                  UpdateType type, UpdateFlag flag) {
        Message m = handler.obtainMessage(MSG_PODCAST, podcast);
        m.arg1 = type.ordinal();
        m.arg2 = flag.ordinal();
        m.sendToTarget();
    }

    /**
     * Remove listener for EpisodeListener interface.
     *
     * @param listener Reference used in addEpisodeListener().
     */
    public void removeEpisodeListener(EpisodeListener listener) {
        // Removing a listener that was never added does nothing.
        episodeListeners.remove(listener);
    }

    /**
     * Remove listener for PodcastListener interface.
     *
     * @param listener Reference used in addPodcastListener().
     */
    public void removePodcastListener(PodcastListener listener) {
        podcastListeners.remove(listener);
    }

    /**
     * Remove sync status listener.
     *
     * @param listener The listener used in the past.
     */
    public void removeSyncStatusListener(SyncStatusListener listener) {
        syncStatusListeners.remove(listener);
    }

    public interface PodcastListener {
        void onPodcastUpdated(PodcastItem podcast, UpdateType type, UpdateFlag flag);
    }

    public interface EpisodeListener {
        void onEpisodeUpdated(Episode episode, UpdateType type, UpdateFlag flag);
    }

    public interface SyncStatusListener {
        void onSyncStatusChanged(int podcastId, boolean syncInProgress);
    }

    @SuppressWarnings("unused")
    public enum UpdateType {
        ADDED,
        REMOVED,
        UPDATED
    }

    public enum UpdateFlag {
        DEFAULT
    }

    private class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are ignored.
            switch (msg.what) {
                case MSG_PODCAST: {
                    UpdateType state = UpdateType.values()[msg.arg1];
                    UpdateFlag flag = UpdateFlag.values()[msg.arg2];
                    PodcastItem podcast = (PodcastItem) msg.obj;
                    notifyPodcastUi(podcast, state, flag);
                } break;
                case MSG_EPISODE: {
                    UpdateType state = UpdateType.values()[msg.arg1];
                    UpdateFlag flag = UpdateFlag.values()[msg.arg2];
                    Episode episode = (Episode) msg.obj;
                    notifyEpisodeUi(episode, state, flag);
                } break;
                case MSG_SYNC_STATUS: {
                    int podcastId = msg.arg1;
                    boolean inProgress = (msg.arg2 != 0);
                    notifySyncStatusUi(podcastId, inProgress);
                } break;
            }
        }
    }
}
