package com.prinotec.road.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ImageFileCache {

    /**
     * Returns the folder at cacheDir under the external storage root, created if missing. When
     * external storage is not writable the same path under the app's cache dir is used.
     */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStorageDirectory(), cacheDir);
        }
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite()) {
            dir = new File(context.getCacheDir(), cacheDir);
            dir.mkdirs();
        }
        return dir;
    }
}
