/*
 * The device's part that Robolectric leaves out for media sessions: a controller's transport
 * controls (play, pause, fast forward, rewind, skip next/previous, stop, seek) reach the callback of
 * the session they control, on that callback's handler, as the system's media session service does.
 * This shadow records each session's callback; Controls below shadows the transport controls.
 */
package com.tornedex.lucidpod.standin;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaSession.class)
public class MediaSessionStandIn extends ShadowMediaSession {
    private static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
    private static final Map<MediaSession.Token, Handler> handlers = new HashMap<>();

    @RealObject
    private MediaSession session;

    static void newProcess() {
        callbacks.clear();
        handlers.clear();
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        reflector(SessionReflector.class, session).setCallback(callback, handler);
        callbacks.put(session.getSessionToken(), callback);
        handlers.put(session.getSessionToken(), handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Implementation
    protected void release() {
        callbacks.remove(session.getSessionToken());
        handlers.remove(session.getSessionToken());
        reflector(SessionReflector.class, session).release();
    }

    /**
     * On a device, transport controls travel through the system's media session service. Here they
     * are posted straight onto the session's handler in the same process, found by token in the
     * maps that setCallback fills and that release and newProcess empty.
     */
    private static void dispatch(Object controls, Consumer<MediaSession.Callback> call) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        MediaSession.Token token = controller.getSessionToken();
        MediaSession.Callback callback = callbacks.get(token);
        if (callback != null) {
            handlers.get(token).post(() -> call.accept(callback));
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void release();
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        @RealObject
        private Object controls;

        @Implementation
        protected void play() {
            dispatch(controls, MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            dispatch(controls, MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            dispatch(controls, MediaSession.Callback::onStop);
        }

        @Implementation
        protected void fastForward() {
            dispatch(controls, MediaSession.Callback::onFastForward);
        }

        @Implementation
        protected void rewind() {
            dispatch(controls, MediaSession.Callback::onRewind);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(controls, MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(controls, MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch(controls, callback -> callback.onSeekTo(position));
        }
    }
}
