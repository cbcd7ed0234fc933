package com.tornedex.lucidpod.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.UrlCacheItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads artwork off the main thread, scaled to the size asked, and keeps it in memory. With
 * MEMORY_AND_DISK the file is also kept in the URL cache and read from there next time. A view
 * shows only the image of the last request made for it; without a url, or when loading fails, it
 * shows the letter on a coloured square.
 */
public class ImageLoader {

    public enum CacheMode { MEMORY_ONLY, MEMORY_AND_DISK }

    private static ImageLoader instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(final String url, final ImageView view, final int width, final int height,
                          final CacheMode mode, final char letter) {
        final Object request = new Object();
        final String key = url + "@" + width + "x" + height;
        view.setTag(request);

        Bitmap cached = memory.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }

        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = load(url, width, height, mode);
                if (loaded != null) {
                    memory.put(key, loaded);
                }
                final Bitmap bitmap = (loaded != null) ? loaded : placeholder(letter, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getTag() == request) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, int width, int height, CacheMode mode) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            File file = null;
            if (mode == CacheMode.MEMORY_AND_DISK) {
                String filename = UrlCacheItem.getOrCreateFile(url, null);
                file = (filename != null) ? new File(filename) : null;
            }

            byte[] data;
            if (file != null && file.length() > 0) {
                data = readAll(new FileInputStream(file));
            } else {
                data = readAll(new URL(url).openConnection().getInputStream());
                if (file != null) {
                    OutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                }
            }

            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (decoded != null) {
                bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
            }
        } catch (IOException e) {
            Log.d("ImageLoader", e.toString());
        }
        return bitmap;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap placeholder(char letter, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(DateUtils.colorFromText(String.valueOf(letter), 0.5f, 0.4f, 1));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(letter).toUpperCase(), width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }
}
