/*
 * The device's download manager, which Robolectric leaves out: an enqueued request is fetched over
 * HTTP into a file on a thread of its own, at the pace of a 1 MB/s network; queries answer id, status, total size, bytes so far,
 * local URI (content://downloads/my_downloads/ID, as the device gives for a request without a
 * destination) and local file name; ACTION_DOWNLOAD_COMPLETE is broadcast when the download ends;
 * remove cancels and deletes. Provider serves the finished files under that content URI.
 * A test may hold the downloads after their first bytes, as a slow network would.
 */
package com.tornedex.lucidpod.standin;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn {
    public static final String CONTENT_URI = "content://downloads/my_downloads/";

    private static final int BYTES_PER_SECOND = 1024 * 1024;
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();
    private static long lastId = 0;
    private static final Hold held = new Hold();

    private static class Download {
        long id;
        Uri uri;
        File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long totalSize = -1;
        volatile long bytesSoFar = 0;
        volatile boolean removed = false;
    }

    static synchronized void newProcess() {
        for (Download download : downloads.values()) {
            download.removed = true;
        }
        downloads.clear();
    }

    /** For a test only: while held, a download waits after its first bytes. */
    public static void holdDownloads(boolean hold) {
        held.set(hold);
    }

    private static synchronized Download find(long id) {
        return downloads.get(id);
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final Context context = RuntimeEnvironment.getApplication();
        final Download download = new Download();
        // Only the request's URI is read. Its destination, title, headers and network settings are
        // ignored, so every file lands in the cache directory, whereas DownloadManager honors a
        // destination set on the request.
        download.uri = ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getUri();
        synchronized (DownloadManagerStandIn.class) {
            download.id = ++lastId;
            downloads.put(download.id, download);
        }
        download.file = new File(context.getCacheDir(), "download_" + download.id + "_" + download.uri.getLastPathSegment());

        Thread thread = new Thread(() -> {
            fetch(download);
            if (!download.removed) {
                new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
                        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id)));
            }
        }, "download-" + download.id);
        thread.setDaemon(true);
        thread.start();
        return download.id;
    }

    private static void fetch(Download download) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.uri.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            download.totalSize = connection.getContentLengthLong();
            download.status = DownloadManager.STATUS_RUNNING;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                byte[] buffer = new byte[16384];
                int n;
                while (!download.removed && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    download.bytesSoFar += n;
                    held.waitWhileHeld();
                    Thread.sleep(n * 1000L / BYTES_PER_SECOND);
                }
            }
            download.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException | InterruptedException e) {
            download.status = DownloadManager.STATUS_FAILED;
        }
        if (download.removed || download.status == DownloadManager.STATUS_FAILED) {
            download.file.delete();
        }
    }

    @Implementation
    protected int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            Download download;
            synchronized (DownloadManagerStandIn.class) {
                download = downloads.remove(id);
            }
            if (download != null) {
                download.removed = true;
                download.file.delete();
                count += 1;
            }
        }
        return count;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        List<Download> all;
        synchronized (DownloadManagerStandIn.class) {
            all = new ArrayList<>(downloads.values());
        }

        // Only these seven columns exist, so COLUMN_REASON, COLUMN_TITLE or COLUMN_MEDIA_TYPE are
        // missing from this cursor, unlike DownloadManager's, and a failed download gives no
        // reason.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME });
        for (Download d : all) {
            boolean idMatches = (ids == null);
            for (int i = 0; ids != null && i < ids.length; i++) {
                idMatches |= (ids[i] == d.id);
            }
            int status = d.status;
            if (idMatches && (statusFlags == null || (statusFlags & status) != 0)) {
                boolean started = (status != DownloadManager.STATUS_PENDING && status != DownloadManager.STATUS_FAILED);
                cursor.addRow(new Object[] { d.id, d.uri.toString(), status, d.totalSize, d.bytesSoFar,
                        started ? CONTENT_URI + d.id : null, started ? d.file.getAbsolutePath() : null });
            }
        }
        return cursor;
    }

    /** Serves finished downloads under content://downloads/my_downloads/ID. */
    public static class Provider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Download download = find(ContentUris.parseId(uri));
            if (download == null || download.status != DownloadManager.STATUS_SUCCESSFUL || !download.file.exists()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(download.file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
