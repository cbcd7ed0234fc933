/*
 * The device around the app, for the start command and the tests (robolectric.properties names it
 * as the application). Each run is a new process: the app's static state starts empty, no service
 * runs, no session or download is left. It then installs what Robolectric leaves out:
 *   - network: the search service's https host (the address PodcastSearchFeed builds) reaches the
 *     search stand-in of PodcastHosts; http addresses are the stand-in server's own;
 *   - billing: the bind intent of Google Play's billing service connects to BillingStandIn;
 *   - downloads: DownloadManagerStandIn's provider answers content://downloads;
 *   - media: MediaPlayerStandIn gives each data source its duration.
 * settle() and waitFor() let the main thread and the app's background work run, as a device does.
 */
package com.tornedex.lucidpod.standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.billing.BillingManager;
import com.tornedex.lucidpod.data.DbCache;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.EventHub;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlayerService;
import com.tornedex.lucidpod.ui.ImageLoader;
import com.tornedex.lucidpod.ui.PlayerBottomSheet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class DeviceApplication extends Application {
    private static final String SEARCH_HOST = "itunes.apple.com";

    private static boolean networkInstalled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        newProcess();
        installNetwork();

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new BillingStandIn());

        Robolectric.setupContentProvider(DownloadManagerStandIn.Provider.class, "downloads");
        ShadowMediaPlayer.setMediaInfoProvider(MediaPlayerStandIn::mediaInfo);
    }

    private static void newProcess() {
        // The last run's background work ends before this run's state is set up.
        for (int i = 0; i < 500 && !backgroundIdle(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ReflectionHelpers.setStaticField(App.class, "activity", null);
        ReflectionHelpers.setStaticField(App.class, "context", null);
        ReflectionHelpers.setStaticField(App.class, "billing", null);
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DbCache.class, "instance", null);
        ReflectionHelpers.setStaticField(EventHub.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaybackEngine.class, "instance", null);
        ReflectionHelpers.<Vector<?>>getStaticField(PlaybackEngine.class, "listeners").clear();
        ReflectionHelpers.<Vector<?>>getStaticField(PlayerService.class, "listeners").clear();
        ReflectionHelpers.setStaticField(PlayerService.class, "paused", false);
        ReflectionHelpers.setStaticField(PlayerService.class, "resumePending", false);
        ReflectionHelpers.setStaticField(PlayerBottomSheet.class, "lastSheetState", BottomSheetBehavior.STATE_COLLAPSED);
        ServiceHost.newProcess();
        MediaSessionStandIn.newProcess();
        DownloadManagerStandIn.newProcess();
        BillingStandIn.newProcess();
        PodcastHosts.holdFeeds(false);
        DownloadManagerStandIn.holdDownloads(false);
    }

    /** Once a JVM: https requests to the search service's host go to the search stand-in. */
    private static synchronized void installNetwork() {
        if (networkInstalled) {
            return;
        }
        networkInstalled = true;
        try {
            // This URL is made before the factory is set, so it keeps the JDK's https handler.
            // Building other https addresses against it gives them that handler instead of
            // bringing them back to the factory.
            final URL defaultHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (SEARCH_HOST.equals(url.getHost())) {
                        return new URL(PodcastHosts.base() + url.getFile()).openConnection();
                    }
                    return new URL(defaultHttps, url.toString()).openConnection();
                }
            });
        } catch (IOException | Error e) {
            // Another sandbox of this JVM installed it already.
        }
    }

    /** No task of the app's background executor runs or waits. */
    private static boolean backgroundIdle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs what is due on the main thread until the app's background work is done and nothing is left. */
    public static void settle() {
        int[] quiet = { 0 };
        waitFor(() -> {
            // Only the AsyncTask pool and the main looper are watched, so work on other threads,
            // such as the download threads of DownloadManagerStandIn, does not hold settle() back.
            // Three idle polls in a row are needed, about 30 ms apart, before it returns.
            boolean idle = backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
    }

    /** Runs the main thread until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        if (!waitFor(condition, 10000)) {
            throw new AssertionError("condition not reached in 10 s");
        }
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
