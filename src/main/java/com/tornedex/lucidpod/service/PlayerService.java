package com.tornedex.lucidpod.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.EpisodeNavigator;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.ui.MainActivity;
import com.tornedex.lucidpod.ui.UiHelper;
import com.niklabs.lucidpod.R;

import java.util.Date;
import java.util.Vector;

/**
 * This service controls the media player.
 */

public class PlayerService extends Service {
    /**
     * The session, the notification and the playback engine all report to the single dispatcher
     * below. Listeners registered through addListener receive events only through it.
     */
    private final String logTag = "PlayerService";
    private LocalBinder binder = new LocalBinder();

    // Listeners can be added and removed at any moment, so we use a synchronized collection.
    private static Vector<PlaybackListener> listeners = new Vector<>();
    private ListenerDispatcher listener = new ListenerDispatcher();

    /**
     * Id of the playback notification. Dismissing the notification sends the stop action.
     */
    private final int notificationId = 1;

    private PodcastItem podcast; // what podcast is playing?
    private Episode episode;  // what episode is playing?

    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;

    /**
     * Records a pause the user asked for. The static helpers set it when they send the command,
     * before the service has handled it. pauseTemporarily reads it to decide whether a later
     * resume is wanted.
     */
    private static boolean paused = false;

    /* temporary variable for resuming the playback automatically */
    private static boolean resumePending = false;

    /**
     * Handles the transport callbacks of the media session.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onFastForward() {
            super.onFastForward();
            Log.d(logTag, "MediaSessionCallback.onFastForward");

            // The notification switches to the pause action because the seek is followed by
            // resume. Fast forward always leaves playback running, even if it was paused before.
            // 30000 ms is 30 s.
            showNotification(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_pause_big), "Pause", "action_pause"));
            PlaybackEngine.seekBy(30000);
            PlaybackEngine.resume();
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(logTag, "MediaSessionCallback.onPause");

            showNotification(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_play_big), "Play", "action_play"));
            PlaybackEngine.pause();

        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.d(logTag, "MediaSessionCallback.onPlay");

            showNotification(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_pause_big), "Pause", "action_pause"));
            PlaybackEngine.resume();
        }

        @Override
        public void onRewind() {
            super.onRewind();
            Log.d(logTag, "MediaSessionCallback.onRewind");

            showNotification(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_pause_big), "Pause", "action_pause"));
            // Goes back 10000 ms (10 s), then resumes, like fast forward.
            PlaybackEngine.seekBy(-10000);
            PlaybackEngine.resume();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Log.d(logTag, "MediaSessionCallback.onSeekTo");

            // The position is narrowed to int. Values above Integer.MAX_VALUE milliseconds (about
            // 24.8 days) do not keep their value through the cast.
            PlaybackEngine.seekTo((int)pos);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            super.onSetRating(rating);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d(logTag, "MediaSessionCallback.onSkipToNext");

            // With no next episode, this falls back to pause, which also turns the notification's
            // button into play.
            if (!moveToNextEpisode())
                onPause();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d(logTag, "MediaSessionCallback.onSkipToPrevious");

            if (!moveToPreviousEpisode())
                onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.d(logTag, "MediaSessionCallback.onStop");

            // Clearing episode and podcast makes onStartCommand ignore further commands until
            // playEpisode supplies a new pair.
            PlaybackEngine.stop();
            cancelNotification();
            episode = null;
            podcast = null;
        }
    }

    /**
     * Build a notification action from icon, label, and callback action.
     *
     * @param icon   icon resource id
     * @param title  action title
     * @param action intent action sent to this service
     * @return notification action
     */
    private NotificationCompat.Action buildAction(int icon, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);

        intent.setAction(action);
        // Every action uses the same request code. The pending intents still stay distinct because
        // Intent equality compares the action, so each button keeps its own command.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), notificationId, intent, 0);

        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Play or resume the last track.
     */
    public static void play() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_play");
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Seek to the specified position in the track.
     */
    public static void seekTo(int timeMillis) {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_seek_to");
        intent.putExtra("position", timeMillis);
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Dispatches the intent's action to the transport controls of the media session:
     * play, pause, rewind, fast forward, skip, stop and position seek.
     */
    private void handleAction(Intent intent) {
        // mediaController is null until initMediaSessions has created a session, or after it
        // failed. Commands that arrive then are dropped.
        if (intent == null || intent.getAction() == null || mediaController == null) {
            Log.d(logTag, "handleAction() - cancelled");
            return;
        }

        Log.d(logTag, "handleAction: " + intent.getAction());
        switch (intent.getAction()) {
            case "action_play":
                mediaController.getTransportControls().play();
                break;
            case "action_pause":
                mediaController.getTransportControls().pause();
                break;
            case "action_foward":
                mediaController.getTransportControls().fastForward();
                break;
            case "action_rewind":
                mediaController.getTransportControls().rewind();
                break;
            case "action_previous":
                mediaController.getTransportControls().skipToPrevious();
                break;
            case "action_next":
                mediaController.getTransportControls().skipToNext();
                break;
            case "action_stop":
                mediaController.getTransportControls().stop();
                break;
            case "action_seek_to":
                // A missing extra seeks to 0, the start of the episode.
                int seekToMs = intent.getIntExtra("position", 0);
                mediaController.getTransportControls().seekTo(seekToMs);
                break;
            case "podcast_cleanup":
                // -1 marks a missing id. The >= 0 check makes such an intent stop nothing.
                int podcastId = intent.getIntExtra("podcast_id", -1);
                if (episode != null && podcastId >= 0 && episode.getPodcastId() == podcastId) {
                    // the playing episode belongs to the podcast being removed
                    mediaController.getTransportControls().stop();
                }
            default:
        }
    }

    /**
     * Shows the playback notification with the given play/pause action.
     */
    private void showNotification(NotificationCompat.Action playPauseAction) {
        Intent intent = null;

        // if the podcast is stored in the database, open the app on tab 1
        if (podcast != null && podcast.isInDb()) {
            intent = MainActivity.createIntentForTab(getApplicationContext(), 1);
        } else {
            intent = MainActivity.createIntent(getApplicationContext());
        }

        Intent stopPlayer = new Intent(getApplicationContext(), PlayerService.class);
        stopPlayer.setAction("action_stop");

        // Fallback titles keep the notification readable when episode or podcast is null.
        String episodeTitle = episode != null ? episode.getInfo().title : "Unknown episode";
        String podcastTitle = podcast != null ? podcast.info.title : "Unknown author";

        android.support.v7.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v7.app.NotificationCompat.MediaStyle();

        // Build notification for the new track.
        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);
        builder.setSmallIcon(UiHelper.resolveThemeAttr(R.attr.ic_play))
                .setLargeIcon(UiHelper.decodeBitmap(UiHelper.resolveThemeAttr(R.attr.ic_play_big)))
                .setContentTitle(episodeTitle)
                .setContentText(podcastTitle)
                .setShowWhen(false)
                // Take you back to the app when tapped
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getService(getApplicationContext(), notificationId, stopPlayer, PendingIntent.FLAG_ONE_SHOT))
                .setColor(UiHelper.getColor(R.color.primary))
                .setStyle(mediaStyle)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The order of these calls sets the indices used by the compact view below: 0 previous, 1
        // rewind, 2 play/pause, 3 forward, 4 next.
        builder.addAction(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_skip_prev), "Previous", "action_previous"));
        builder.addAction(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_replay_10), "Rewind", "action_rewind"));
        builder.addAction(playPauseAction);
        builder.addAction(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_forward_30), "Forward", "action_foward"));
        builder.addAction(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_skip_next), "Next", "action_next"));

        // compact view shows actions 1-3: rewind, play/pause, forward
        mediaStyle.setShowActionsInCompactView(1, 2, 3);
        mediaStyle.setShowCancelButton(true);

        Notification notification = builder.build();
        NotificationManagerCompat.from(getApplicationContext()).notify(notificationId, notification);
    }

    /**
     * Hands the episode to the engine on every call. The session and controller are created once
     * and reused for later episodes.
     */
    private void initMediaSessions(Episode episode) {
        Log.d(logTag, "initMediaSessions");

        PlaybackEngine.play(episode);

        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaSession");

            try {
                // the controller's transport controls drive the session callback
                mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());
                // The callback is attached only after the controller exists. If creating the
                // controller throws, the session is released and the next call tries again.
                mediaSession.setCallback(new MediaCallback());
            } catch (RemoteException e) {
                Log.d(logTag, e.toString());
                mediaSession.release();
                mediaSession = null;
            }
        }
    }

    /**
     * Plays the episode using the service.
     */
    public static void playEpisode(Episode episode, PodcastItem podcast) {
        // episode must be non-null. The last-played time is saved only for episodes stored in the
        // database.
        if (episode.isInDb()) {
            episode.setLastPlayed(new Date());
            episode.save();
        }

        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_play");
        Bundle bundle = new Bundle();
        bundle.putSerializable("episode_obj", episode);
        bundle.putSerializable("podcast_obj", podcast);
        intent.putExtras(bundle);
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Pause the playback keeping the right to resume.
     */
    public static void pause() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_pause");
        App.context.startService(intent);
        paused = true;
    }

    /**
     * Stop current track if its podcast is being removed.
     */
    public static void cleanupPodcast(int podcastId) {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("podcast_cleanup");
        intent.putExtra("podcast_id", podcastId);
        App.context.startService(intent);
    }

    /**
     * To pause the music because of outside event. If pause was initiated by user, ignore it.
     */
    public static void pauseTemporarily() {
        // paused is left unchanged here, so a pause the user asked for stays recorded and is not
        // undone by resumeTemporary.
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_pause");
        App.context.startService(intent);

        if (!paused) // if we are playing, set up resume on temporary base
            resumePending = true;
    }

    /**
     * Called after pauseTemporarily.
     */
    public static void resumeTemporary() {
        if (resumePending) {
            // The flag is cleared before the play command is sent, so a repeated call does not
            // start playback twice.
            resumePending = false;

            Intent intent = new Intent(App.context, PlayerService.class);
            intent.setAction("action_play");
            App.context.startService(intent);
        }
    }

    /**
     * Rewind back by 10 seconds.
     */
    public static void rewind() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_rewind");
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Fast forward by 30 seconds.
     */
    public static void fastForward() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_foward");
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Skip to the next episode in the list. If there is no next episode, the playback is paused.
     */
    public static void skipNext() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_next");
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Move to the previous episode in the list. If there is no previous episode,
     * the playback is paused.
     */
    public static void skipPrevious() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_previous");
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Stop the playback.  Can't resume.
     */
    public static void stop() {
        Intent intent = new Intent(App.context, PlayerService.class);
        intent.setAction("action_stop");
        App.context.startService(intent);
        paused = false;
    }

    /**
     * Destroy necessary resources.
     */
    private void cleanup() {
        Log.d(logTag, "cleanup!");
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        // The dispatcher is removed before the engine is stopped. State changes caused by the stop
        // then do not reach listeners or trigger a move to the next episode.
        PlaybackEngine.removeListener(listener);
        PlaybackEngine.stop();
        cancelNotification();
    }

    /**
     * @see #notificationId
     */
    private void cancelNotification() {
        NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
    }

    /**
     * Move to the next episode in the list.
     *
     * @return true if new episode has been setup successfully, false otherwise,
     * for example, if it was the last episode in the list and could not move next.
     */
    private boolean moveToNextEpisode() {
        Episode next = episode;

        // Online, the first neighbour is taken. Offline, episodes without a downloaded file are
        // passed over. The loop ends with null at the end of the list.
        do {
            next = EpisodeNavigator.getInstance().getNextEpisode(next);


        } while (next != null && !App.isNetworkConnected() && !next.hasDownloadFile()); // if offline, skip remote episodes

        if (next != null) {
            episode = next;

            podcast = PodcastItem.findById(episode.getPodcastId());
            if (podcast != null) {
                PlaybackEngine.play(episode);
                // The notification offers pause because the new episode is set up to play.
                showNotification(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_pause_big), "Pause", "action_pause"));
                return true;
            }
        }

        return false;
    }

    /**
     * @see #moveToNextEpisode()
     */
    private boolean moveToPreviousEpisode() {
        Episode prev = episode;

        do {
            // Same walk as moveToNextEpisode, in the other direction.
            prev = EpisodeNavigator.getInstance().getPreviousEpisode(prev);

        } while (prev != null && !App.isNetworkConnected() && !prev.hasDownloadFile()); // if offline, skip remote episodes

        if (prev != null) {
            episode = prev;

            podcast = PodcastItem.findById(episode.getPodcastId());
            if (podcast != null) {
                PlaybackEngine.play(episode);

                showNotification(buildAction(UiHelper.resolveThemeAttr(R.attr.ic_pause_big), "Pause", "action_pause"));
                return true;
            }
        }

        return false;
    }

    /**
     * Listens to playback events and calls another listeners. A finished episode makes the
     * service move to the next episode.
     */
    private class ListenerDispatcher implements PlaybackListener {
        @Override
        public void onEpisodeUpdate(Episode episode) {
            for (PlaybackListener l : listeners) {
                l.onEpisodeUpdate(episode);
            }
        }

        @Override
        public void onStateChanged(Episode episode, PlaybackState newState) {
            // When a finished episode is followed by another, listeners receive CHANGED_TO_NEW
            // instead of FINISHED. The episode argument is still the one that finished, not the
            // new one. With nothing to follow, the notification is removed and listeners get
            // FINISHED.
            boolean changeToAnotherEpisode = false;

            if (newState == PlaybackState.FINISHED) {
                changeToAnotherEpisode = moveToNextEpisode();
                if (!changeToAnotherEpisode) {
                    cancelNotification();
                }
            }

            // report CHANGED_TO_NEW when the next episode has been set up
            for (PlaybackListener l : listeners) {
                l.onStateChanged(episode, changeToAnotherEpisode ? PlaybackState.CHANGED_TO_NEW : newState);
            }
        }
    }

    // ----------------
    // Public methods
    // ----------------

    public void addListener(PlaybackListener listener) {
        Log.d(logTag, "addListener: " + listener);
        // listeners is static, so registrations are shared by all service instances and outlive
        // this one. A listener already present is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            Log.w(logTag, "Attempt to add duplicated listener.");
        }
    }

    public void removeListener(PlaybackListener listener) {
        Log.d(logTag, "removeListener: " + listener);
        listeners.remove(listener);
    }

    public PlaybackState getPlaybackState() {
        return PlaybackEngine.getState();
    }

    public Episode getEpisode() {
        return episode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, ">>> onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, ">>> onCreate");
        PlaybackEngine.addListener(listener);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, ">>> onDestroy");
        cleanup();
    }

    /**
     * Handles the commands sent by the static helpers of this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, ">>> onStartCommand");

        // This also covers a sticky restart: the system then passes a null intent, and the service
        // stops instead of running without an episode.
        if (intent == null || intent.getAction() == null) { // without an action there is nothing to do
            Log.d(logTag, "Started with no command - stop the service!");
            stopSelf();
            return Service.START_NOT_STICKY; // don't restart
        }

        if (intent.getAction().equals("action_play")) {
            // A play command with extras replaces the current episode and podcast. Without extras,
            // it resumes whatever is already loaded.
            if (intent.getExtras() != null) {
                Episode prevEpisode = episode;
                episode = (Episode)intent.getSerializableExtra("episode_obj");
                podcast = (PodcastItem) intent.getSerializableExtra("podcast_obj");

                // Asking to play the stored episode that is already loaded works as a toggle. If
                // it is not paused, the command becomes pause. If it is paused, it stays play and
                // resumes.
                if (episode.isInDb() && episode.isSameEpisode(prevEpisode)) {
                    // same episode again: pause it unless it is already paused
                    if (PlaybackEngine.getState() != PlaybackState.PAUSED)
                        intent.setAction("action_pause");
                } else {
                    if (podcast == null && episode == null) {
                        Log.e(logTag, "Can't find this media.");
                    } else {
                        // Only a different episode gets a new engine setup. The same-episode case
                        // above keeps the current position.
                        initMediaSessions(episode);
                    }
                }
            }
        }

        // Commands are handled only once both episode and podcast are known. Controls sent before
        // the first playEpisode, or after a stop, have no effect.
        if (podcast != null && episode != null) {
            handleAction(intent);
        }

        // let the OS restart the service if it gets killed
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, ">>> onUnbind");
        return super.onUnbind(intent);
    }

    // --------------
    // Inner classes
    // --------------

    /**
     * Gives bound clients access to the service.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
