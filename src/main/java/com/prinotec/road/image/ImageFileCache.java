package com.prinotec.road.image;

import android.content.Context;

import com.prinotec.road.utils.AppUtils;

import java.io.File;

public class ImageFileCache {

    /** The folder at cacheDir, as AppUtils.getFileDir gives it. */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        return AppUtils.getFileDir(context, cacheDir);
    }
}
