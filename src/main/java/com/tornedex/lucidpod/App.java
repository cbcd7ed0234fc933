/*
 * Keeps process-wide static state tied to the current MainActivity. attach stores the application
 * context and starts billing, the database helper and the RSS sync scheduler, and detach releases
 * them. The other helpers read the stored context, so attach must have run before they are called.
 */
package com.tornedex.lucidpod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.tornedex.lucidpod.billing.BillingManager;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public class App
{
    @SuppressLint("StaticFieldLeak")
    public static Context context = null;

    private static MainActivity activity = null;
    private static BillingManager billing = null;

    public static BillingManager getBilling()
    {
        return billing;
    }

    public static void attach(MainActivity activity)
    {
        // Attaching the same activity again does nothing, so setup runs once per new activity
        // instance, and each new instance reruns all of it.
        if (App.activity != activity) {
            App.activity = activity;
            // The application context is stored rather than the activity, so the static field
            // stays usable across activity recreation.
            context = activity.getApplicationContext();
            billing = BillingManager.getInstance(context);
            billing.bind();
            DbHelper.init(context);
            BackgroundService.startRssSyncScheduler();
        }
    }

    /**
     * Returns true only when the content resolver can open the URI for reading, and closes the
     * descriptor at once. Any IOException or runtime failure counts as unavailable. Throws if
     * attach has not set the context yet.
     */
    public static boolean isAssetAvailable(Uri uri)
    {
        boolean res;

        if (context != null) {
            try {
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                res = (afd != null);
                if (res) {
                    afd.close();
                }
            }
            catch (IOException | RuntimeException e) {
                res = false;
            }
        }
        else {
            throw new NullPointerException("App.context == null");
        }

        return res;
    }

    public static File getFilesDir()
    {
        return context.getFilesDir();
    }

    public static void detach(MainActivity activity)
    {
        // Only the activity that attached may tear down, so a late detach from an older instance
        // after a newer attach is ignored.
        if (App.activity == activity) {
            DbHelper.release();
            billing.unbind();
            billing = null;
            App.activity = null;
        }
    }

    public static boolean isNetworkConnected()
    {
        boolean res = false;

        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
        if (nwInfo != null && nwInfo.isConnected()) {
            res = true;
        }

        return res;
    }

    public static boolean isMainThread()
    {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static Executor getExecutor()
    {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
