package com.tornedex.lucidpod.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tornedex.lucidpod.data.Episode;

/**
 * Binds to PlayerService and registers itself as a playback listener; its own callbacks do
 * nothing.
 */
public class PlayerServiceConnection implements ServiceConnection, PlaybackListener {
    private final String TAG = "PlayerServiceConnection";
    private Context context = null;
    private PlayerService service = null;
    private boolean bound = false;

    public PlayerServiceConnection(Context context) {
        this.context = context;
    }

    public void bind() {
        Intent intent = new Intent(context, PlayerService.class);
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onEpisodeUpdate(Episode episode) {

    }

    @Override
    public void onStateChanged(Episode episode, PlaybackState state) {

    }

    /**
     * The listener is removed before unbinding. A binding not yet connected, or disconnected, is
     * released too. A second call does nothing because bound is false and service is null by then.
     */
    public void unbind() {
        if (service != null) {
            service.removeListener(this);
            service = null;
        }
        if (bound) {
            context.unbindService(this);
            bound = false;
            Log.d(TAG, "DownloadServiceConnection unbound");
        }
    }

    /**
     * Returns null when unbound or when playback is stopped.
     */
    public Episode getEpisode() {
        return service != null && service.getPlaybackState() != PlaybackState.STOPPED ? service.getEpisode() : null;
    }

    /**
     * Pushes the current state as soon as the connection is made, so nothing waits for the next
     * change. Episode data is pushed only when playback is not stopped.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG, "DownloadServiceConnection connected");
        service = ((PlayerService.LocalBinder) iBinder).getService();
        service.addListener(this);
        PlaybackState state = service.getPlaybackState();
        Episode episode = service.getEpisode();
        onStateChanged(episode, state);
        if (state != PlaybackState.STOPPED && episode != null) {
            onEpisodeUpdate(episode);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "DownloadServiceConnection disconnected");
        // Reports STOPPED with a null episode.
        onStateChanged(null, PlaybackState.STOPPED);
        service.removeListener(this);
        service = null;
    }
}
