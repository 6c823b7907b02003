/*
 * Loads bitmaps for views through one shared instance that init must configure before any load.
 * loadImage records the url asked for each view, runs getBitmap on the pool, then posts the result
 * to the configured handler, where a view whose latest url has changed gets no callback. getBitmap
 * maps an http url to a file in the cache folder, downloading it when absent, and reads other
 * strings as paths; decodeFile downsamples by powers of two. displayImage wraps loadImage to set
 * the stub, the bitmap and an optional animation on an ImageView.
 */
package com.prinotec.road.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.prinotec.road.L;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images on a thread pool: http urls are downloaded once into the cache folder, other
 * strings are read as local file paths. Bitmaps are decoded scaled down to the asked size.
 */
public class ImageLoader {

    private static ImageLoader sInstance;

    private ImageLoaderConfiguration mConfig;
    private ExecutorService mExecutor;

    // Last url asked for each view, so a recycled list view drops answers for its older urls.
    private final Map<View, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<View, String>());

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance; it still
     * needs init before any load.
     */
    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    /**
     * Must run before any load: mConfig and mExecutor stay null until then.
     */
    public void init(ImageLoaderConfiguration config) {
        mConfig = config;
        // Daemon threads: a pending load never keeps the process alive.
        mExecutor = Executors.newFixedThreadPool(config.threadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ImageLoader");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Uses the configured imageReqSize; a size of 0 or less decodes at full size.
     */
    public void loadImage(String url, View view, ImageLoaderListener listener) {
        loadImage(url, view, mConfig.imageReqSize, listener);
    }

    public void loadImage(final String url, final View view, final int reqSize, final ImageLoaderListener listener) {
        // Recorded before the task is queued, so a later call for the same view replaces this url
        // and this answer is dropped on delivery.
        mViewUrls.put(view, url);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url, reqSize);
                mConfig.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale answer calls neither listener method.
                        if (!TextUtils.equals(url, mViewUrls.get(view))) {
                            return;
                        }
                        if (bitmap != null) {
                            listener.onImgLoadingComplete(url, view, bitmap);
                        } else {
                            listener.onImgLoadingFailed(url, view);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the stub image while loading and on failure, then the loaded bitmap.
     */
    public void displayImage(String url, final ImageView view, int reqSize) {
        // The stub shows at once, which also clears a bitmap left from an earlier url on a
        // recycled view.
        view.setImageResource(mConfig.imageStubResId);
        loadImage(url, view, reqSize, new ImageLoaderListener() {
            @Override
            public void onImgLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                view.setImageBitmap(loadedImage);
                // An animationResId of 0 means no animation.
                if (mConfig.animationResId != 0) {
                    view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), mConfig.animationResId));
                }
            }

            @Override
            public void onImgLoadingFailed(String imageUri, View v) {
                view.setImageResource(mConfig.imageStubResId);
            }
        });
    }

    /**
     * Deletes the cache folder together with every downloaded file in it.
     */
    public void clearCache() {
        deleteDirectory(getCacheDir());
    }

    /** Deletes the folder with everything in it. */
    public static void deleteDirectory(File path) {
        // listFiles returns null for a plain file or an unreadable folder, so the recursion ends
        // there and only the delete below runs.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        path.delete();
    }

    private File getCacheDir() {
        return ImageFileCache.getOwnCacheDirectory(mConfig.context, mConfig.cacheFolderFullName);
    }

    private Bitmap getBitmap(String url, int reqSize) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Strings starting with http, which covers https, are downloaded; all others are local
            // paths, and a file: url is first reduced to its path part through Uri.parse.
            if (!url.startsWith("http")) {
                return decodeFile(new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url), reqSize);
            }
            // The cache name is the url's hash in hex plus its length, e.g. a 24-character url
            // hashing to 0x1f3a gives "1f3a_24".
            File file = new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "_" + url.length());
            if (!file.exists()) {
                download(url, file);
            }
            Bitmap bitmap = decodeFile(file, reqSize);
            // A file that does not decode is removed, so the next request downloads it again
            // instead of failing on the same file each time.
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            L.d("ImageLoader " + url + ": " + e);
            return null;
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try {
            // Only a 200 reply is saved; any other code becomes an IOException that getBitmap
            // logs.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // Written aside first, so a concurrent load never reads a half-written file.
            File tmp = File.createTempFile("load", ".tmp", file.getParentFile());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            } finally {
                in.close();
                out.close();
            }
            // A failed rename only discards the temp copy; getBitmap then decodes whatever file is
            // at the target, if any.
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } finally {
            conn.disconnect();
        }
    }

    // Halves the size while both sides stay at least reqSize.
    private static Bitmap decodeFile(File file, int reqSize) throws IOException {
        // This first pass reads only outWidth and outHeight and allocates no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        int scale = 1;
        // Example: a 1000x800 image with reqSize 200 goes to scale 2 (500x400), then 4 (250x200),
        // and stops because 125 < 200, so it is decoded at 250x200.
        while (reqSize > 0 && options.outWidth / scale / 2 >= reqSize && options.outHeight / scale / 2 >= reqSize) {
            scale *= 2;
        }
        // Fresh options, so the second pass decodes pixels rather than bounds only.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return decode(file, options);
    }

    // Read through a buffered stream rather than decodeFile: on a JVM host, decodeFile on this
    // worker thread aborts the native graphics runtime ("Class not found: java/nio/FloatBuffer").
    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
