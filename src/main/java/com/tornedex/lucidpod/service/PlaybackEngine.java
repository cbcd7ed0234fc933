package com.tornedex.lucidpod.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Holds the one active playback engine in the static instance. The AsyncTask resolves the media
 * Uri off the main thread, then MediaPlayer callbacks drive the state sent to the static listener
 * list.
 */
public class PlaybackEngine extends AsyncTask<Void, Integer, Uri>
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private MediaPlayer player;
    private boolean prepared;
    private Episode mEpisodeItem;
    private PlaybackState mPlaybackState;
    /**
     * createPlayer replaces this and stop() clears it, so every static method checks it for null
     * first.
     */
    private static PlaybackEngine instance = null;
    /**
     * Counts re-seeks made by onSeekComplete. It is reset to 0 before each new seek, so the
     * 100-retry cap applies to each seek separately.
     */
    private int seekRetries;
    private Handler handler;
    private Runnable periodicUpdater;
    private Episode pendingEpisodeItem;
    private boolean stopRequested;
    /**
     * Static, so registered listeners stay in place when a new engine replaces the old one.
     */
    private static Vector<PlaybackListener> listeners = new Vector<>();

    /**
     * The position is saved only when the player is prepared, but listeners get PAUSED either way.
     */
    public static synchronized void pause() {
        if (hasPlayer()) {
            instance.player.pause();
            instance.stopPeriodicUpdate();
            instance.saveCurrentPlayPosition();
        }
        notifyPositionUpdate();
        setState(PlaybackState.PAUSED);
    }

    public static synchronized void seekBy(int dt) {
        if (hasPlayer()) {
            // No clamping here; seekToPosition limits the sum to 0..duration.
            int newPosition = instance.player.getCurrentPosition() + dt;
            instance.seekToPosition(newPosition);
        }
    }

    /**
     * Seeks marginMs before the stored position, floored at 0. For example, a stored 2000 ms with
     * a 3000 ms margin seeks to 0.
     */
    private void seekToEpisodePosition(MediaPlayer player, Episode item, int marginMs) {
        int position = item.getPlayPosition() - marginMs;
        if (position < 0) {
            position = 0;
        }
        player.seekTo(position);
        Log.e("Player", "seekToEpisodePosition=" + position / 1000);
    }

    /**
     * While the current task is still resolving its Uri, the new episode is parked in
     * pendingEpisodeItem and started from onPrepared instead. A PENDING task is left as it is.
     */
    public static synchronized void play(Episode episode) {
        Episode oldEpisode = null;
        if (instance == null) {
            instance = createPlayer(episode);
            instance.executeOnExecutor(App.getExecutor());
        } else {
            oldEpisode = instance.mEpisodeItem;
            if (instance.getStatus() == Status.RUNNING) {
                // Only the last request made while running is kept.
                instance.pendingEpisodeItem = episode;
            } else if (instance.getStatus() == Status.FINISHED) {
                instance = createPlayer(episode);
                instance.executeOnExecutor(App.getExecutor());
            }
        }
        if (oldEpisode != null) {
            // Tells listeners the previous episode has been replaced before the new state is
            // reported.
            notifyStateUpdate(oldEpisode, PlaybackState.CHANGED_TO_NEW);
        }
        notifyPositionUpdate();
        if (instance != null) {
            setState((instance.mEpisodeItem.getInfo().mediaUrl != null) ? PlaybackState.BUFFERING : PlaybackState.ERROR);
        } else {
            setState(PlaybackState.ERROR);
        }
    }

    /**
     * The state is stored on the instance even when episode is null, but listeners are only called
     * with a non-null episode.
     */
    private static void notifyStateUpdate(Episode episode, PlaybackState state) {
        Log.d("Player", "notifyStateUpdate: " + state);
        if (instance != null) {
            instance.mPlaybackState = state;
            if (episode != null) {
                for(PlaybackListener listener : listeners) {
                    listener.onStateChanged(episode, state);
                }
            } else {
                Log.e("Player", "notifyStateUpdate: mEpisodeItem == null");
            }
        }
    }

    /**
     * Reports against the parked pending episode if there is one, otherwise the current one.
     */
    private static void setState(PlaybackState state) {
        if (instance != null) {
            notifyStateUpdate(currentEpisode(), state);
        }
    }

    public static synchronized void addListener(PlaybackListener listener) {
        Log.d("Player", "addListener: " + listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            Log.w("Player", "Attempt to add duplicated listener.");
        }
    }

    /**
     * Releases the previous engine's MediaPlayer, saving its position, before the static instance
     * is replaced.
     */
    private static PlaybackEngine createPlayer(Episode episode) {
        if (instance != null) {
            instance.release();
        }
        instance = new PlaybackEngine(episode);
        return instance;
    }

    public static synchronized void resume() {
        notifyPositionUpdate();
        if (hasPlayer()) {
            instance.player.start();
            instance.startPeriodicUpdate();
            setState(PlaybackState.PLAYING);
        }
    }

    public static synchronized void seekTo(int position) {
        if (hasPlayer()) {
            instance.seekToPosition(position);
        }
    }

    public static synchronized void removeListener(PlaybackListener listener) {
        Log.d("Player", "removeListener: " + listener);
        listeners.remove(listener);
    }

    /**
     * STOPPED is sent before instance is cleared, because setState does nothing once instance is
     * null. A running task cannot release its player yet, so stopRequested makes onPrepared
     * release it.
     */
    public static synchronized void stop() {
        notifyPositionUpdate();
        setState(PlaybackState.STOPPED);
        if (instance != null) {
            if (instance.getStatus() == Status.RUNNING) {
                instance.stopRequested = true;
            } else {
                instance.release();
            }
            instance = null;
        }
    }

    public static synchronized Episode currentEpisode() {
        // A parked pending episode comes first, so callers see the most recently requested
        // episode.
        return instance == null ? null : (instance.pendingEpisodeItem != null ? instance.pendingEpisodeItem : instance.mEpisodeItem);
    }

    /**
     * -1 means there is no prepared player.
     */
    public static synchronized int getDuration() {
        return hasPlayer() ? instance.player.getDuration() : -1;
    }

    public static synchronized int getCurrentPosition() {
        return hasPlayer() ? instance.player.getCurrentPosition() : -1;
    }

    public static synchronized PlaybackState getState() {
        return instance != null ? instance.mPlaybackState : PlaybackState.STOPPED;
    }

    private static boolean hasPlayer() {
        return instance != null && instance.isPlayerReady();
    }

    public PlaybackEngine(Episode episode) {
        seekRetries = 0;
        player = new MediaPlayer();
        prepared = false;
        mEpisodeItem = episode;
        mPlaybackState = PlaybackState.STOPPED;
    }

    /**
     * Skipped while STOPPED. Duration and position are copied into the episode only from a
     * prepared player reporting non-negative values, but listeners are notified either way.
     */
    private static void notifyPositionUpdate() {
        if (instance != null && instance.mEpisodeItem != null && instance.mPlaybackState != PlaybackState.STOPPED) {
            if (hasPlayer()) {
                int duration = getDuration();
                int position = getCurrentPosition();
                if (duration >= 0 && position >= 0) {
                    instance.mEpisodeItem.setDuration(duration);
                    instance.mEpisodeItem.setPlayPosition(position);
                }
            }
            Log.e("Player", "notifyPositionUpdate: pos=" + currentEpisode().getPlayPosition() / 1000 + " duration=" + currentEpisode().getDuration() / 1000);
            for(PlaybackListener listener : listeners) {
                listener.onEpisodeUpdate(currentEpisode());
            }
        }
    }

    /**
     * Posts the updater every 1000 ms on the Handler of the calling thread. removeCallbacks runs
     * first, so repeated calls never stack two loops.
     */
    private void startPeriodicUpdate() {
        Log.d("Player", "startPeriodicUpdate");
        if (handler == null) {
            handler = new Handler();
            periodicUpdater = new Runnable() {
                @Override
                public void run() {
                    notifyPositionUpdate();
                    handler.postDelayed(this, 1000);
                }
            };
        }
        handler.removeCallbacks(periodicUpdater);
        handler.postDelayed(periodicUpdater, 1000);
    }

    private void stopPeriodicUpdate() {
        Log.d("Player", "stopPeriodicUpdate");
        if (handler != null) {
            handler.removeCallbacks(periodicUpdater);
        }
    }

    /**
     * The position must be saved before player.release(), because a released MediaPlayer can no
     * longer report it.
     */
    private void release() {
        if (player != null) {
            saveCurrentPlayPosition();
            player.release();
            stopPeriodicUpdate();
        }
    }

    /**
     * refresh() reloads the stored episode before the new duration and position are written and
     * saved.
     */
    private void saveCurrentPlayPosition() {
        int duration = getDuration();
        int position = getCurrentPosition();
        if (mEpisodeItem != null && duration >= 0 && position >= 0) {
            Log.d("Player", "saveCurrentPlayPosition: " + position);
            mEpisodeItem.refresh();
            mEpisodeItem.setDuration(duration);
            mEpisodeItem.setPlayPosition(position);
            mEpisodeItem.save();
        }
    }

    private void markEpisodePlayed() {
        if (mEpisodeItem != null) {
            Episode.markFinished(mEpisodeItem);
        }
    }

    /**
     * Runs on the background thread and prefers a downloaded file over the feed URL; without
     * either the Uri is null. For http(s) URLs one request is made without following redirects; a
     * Location header replaces the Uri.
     */
    protected Uri resolveUri(Void... params) {
        Episode item = mEpisodeItem;
        Uri mediaUri = (item.getDownloadUri() != null) ? item.getDownloadUri()
                : (item.getInfo().mediaUrl != null) ? Uri.parse(item.getInfo().mediaUrl) : null;
        Log.d("Player", "PLAY Uri: " + mediaUri + " playPosition=" + item.getPlayPosition());
        if (mediaUri != null && mediaUri.getScheme().startsWith("http")) {
            try {
                HttpURLConnection ucon = (HttpURLConnection) (new URL(mediaUri.toString())).openConnection();
                ucon.setInstanceFollowRedirects(false);
                String redirectedUrl = ucon.getHeaderField("Location");
                ucon.disconnect();
                if (redirectedUrl != null) {
                    mediaUri = Uri.parse(redirectedUrl);
                }
            } catch (IOException e) {
                Log.d("Player", e.toString());
            }
        }
        return mediaUri;
    }

    /**
     * Runs on the main thread after resolveUri. A null Uri or missing app context is reported as
     * ERROR. Listeners are attached before prepareAsync so that onPrepared cannot be missed.
     */
    protected void startPlayback(Uri mediaUri) {
        Log.d("Player", "onPostExecute: redirectedUrl = " + mediaUri);
        Context appContext = App.context;
        if (mediaUri != null && appContext != null) {
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnPreparedListener(this);
                player.setOnSeekCompleteListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setDataSource(appContext, mediaUri);
                player.prepareAsync();
            } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
                Log.e("Player", e.toString());
                setState(PlaybackState.ERROR);
            }
        } else {
            setState(PlaybackState.ERROR);
            Log.d("Player", "onPostExecute: mediaUri or appContext null!");
        }
    }

    /**
     * Clamps to 0..duration and stores the target in the episode, because onSeekComplete compares
     * the landed position against that stored value.
     */
    public void seekToPosition(int position) {
        if (isPlayerReady()) {
            if (position < 0) {
                position = 0;
            } else if (position > player.getDuration()) {
                position = player.getDuration();
            }
            mEpisodeItem.setPlayPosition(position);
            seekRetries = 0;
            // A zero margin makes a user seek aim exactly at the target.
            seekToEpisodePosition(player, mEpisodeItem, 0 * 1000);
        }
    }

    @Override
    protected Uri doInBackground(Void... params) {
        return resolveUri(params);
    }

    public boolean isPlayerReady() {
        return (player != null) && prepared;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPeriodicUpdate();
        setState(PlaybackState.FINISHED);
        markEpisodePlayed();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stopPeriodicUpdate();
        setState(PlaybackState.ERROR);
        return true;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        startPlayback(uri);
    }

    /**
     * A stop, or a newer request that arrived while preparing, takes effect here: the prepared
     * player is released or replaced instead of started.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("Player", "onPrepared");
        if (stopRequested) {
            release();
        } else if (pendingEpisodeItem != null) {
            instance = createPlayer(pendingEpisodeItem);
            // The new engine goes on from the state reported for the pending episode.
            instance.mPlaybackState = mPlaybackState;
            instance.executeOnExecutor(App.getExecutor());
        } else {
            prepared = true;
            mediaPlayer.setLooping(false);
            seekRetries = 0;
            // Resumes 3000 ms before the saved position, so a little already-heard audio plays
            // again.
            seekToEpisodePosition(mediaPlayer, mEpisodeItem, 3 * 1000);
            // Playback starts and PLAYING is set only from BUFFERING, so a state set in the
            // meantime, such as PAUSED, is not overwritten; resume starts the player then.
            if (mPlaybackState == PlaybackState.BUFFERING || mPlaybackState == PlaybackState.PLAYING) {
                mediaPlayer.start();
                startPeriodicUpdate();
                if (mPlaybackState == PlaybackState.BUFFERING) {
                    setState(PlaybackState.PLAYING);
                }
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.d("Player", "onSeekComplete: pos=" + mediaPlayer.getCurrentPosition() / 1000);
        // If the player landed more than 8000 ms from the stored position, seek again with the
        // 3000 ms margin, at most 100 times. After that, report the position and reset the
        // counter.
        if (seekRetries < 100 && Math.abs(mediaPlayer.getCurrentPosition() - mEpisodeItem.getPlayPosition()) > 8 * 1000) {
            seekToEpisodePosition(mediaPlayer, mEpisodeItem, 3 * 1000);
            ++seekRetries;
            Log.d("Player", "onSeekComplete: tries=" + seekRetries);
        } else {
            notifyPositionUpdate();
            seekRetries = 0;
        }
    }
}
