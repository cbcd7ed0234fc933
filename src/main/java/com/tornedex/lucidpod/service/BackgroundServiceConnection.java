/*
 * Binds a context to BackgroundService and, once connected, registers this object as its download,
 * database-task and RSS feed listener. Call bind() first; onServiceConnected then stores the
 * service and adds the listeners, and unbind() or onServiceDisconnected removes them again. The
 * shared state is the service field, set only while connected, and the bound flag, set only while
 * a granted binding is held.
 */
package com.tornedex.lucidpod.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tornedex.lucidpod.data.DownloadListener;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.data.SubscriptionListener;
import com.tornedex.lucidpod.search.FeedListener;

public class BackgroundServiceConnection implements ServiceConnection, FeedListener<Episode>,
    DownloadListener, SubscriptionListener {
    private final String logTag = "BackgroundServiceConn";
    private Context context;
    private BackgroundService service = null;
    private boolean bound = false;

    public BackgroundServiceConnection(Context context) {
        this.context = context;
    }

    /**
     * Requires service to be non-null; it removes the same three registrations that
     * onServiceConnected adds.
     */
    private void unregisterListeners() {
        service.removeDownloadListener(this);
        service.removeDbTaskListener(this);
        service.removeRssFeedListener(this);
    }

    public void bind() {
        Intent intent = new Intent(context, BackgroundService.class);
        // bindService returns false when the service can't be bound; recording that lets unbind()
        // skip unbindService for a binding that never existed.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onItem(Episode episode) {

    }

    @Override
    public void onDownloadEvent(Episode episode, DownloadListener.Event event) {

    }

    @Override
    public void onSubscriptionChanged(PodcastItem oldPodcast, PodcastItem newPodcast,
                                      SubscriptionState state) {

    }

    @Override
    public void onItemAt(Episode item, int index) {

    }

    @Override
    public void onFinish(boolean canceled, int rowId) {

    }

    public void unbind() {
        // A binding not yet connected, or disconnected, is released too. After unbinding, bound is
        // false and service is null, so a second call is harmless.
        if (service != null) {
            unregisterListeners();
            service = null;
        }
        if (bound) {
            context.unbindService(this);
            bound = false;
            Log.d(logTag, "DownloadServiceConnection unbound");
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        // The cast succeeds only when the binder is BackgroundService's own LocalBinder, as for a
        // service running in the same process.
        BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) serviceBinder;
        service = binder.getService();

        service.addDownloadListener(this);
        service.addDbTaskListener(this);
        service.addRssFeedListener(this);
        Log.d(logTag, "DownloadServiceConnection connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The listeners come off before service is cleared, because unregisterListeners reads that
        // field.
        unregisterListeners();
        service =  null;
        Log.d(logTag, "DownloadServiceConnection disconnected");
    }
}
