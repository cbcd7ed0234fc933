package com.tornedex.lucidpod.service;

import com.tornedex.lucidpod.data.Episode;

public interface PlaybackListener {
    /**
     * CHANGED_TO_NEW is sent for the previous episode when another episode replaces it.
     */
    public enum PlaybackState {
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED,
        FINISHED,
        CHANGED_TO_NEW,
        ERROR
    }
    void onEpisodeUpdate(Episode episode);
    void onStateChanged(Episode episode, PlaybackState state);
}
