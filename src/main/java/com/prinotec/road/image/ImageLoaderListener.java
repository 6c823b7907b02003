package com.prinotec.road.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Answers of ImageLoader.loadImage, delivered on the configured handler's thread.
 */
public interface ImageLoaderListener {

    void onImgLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onImgLoadingFailed(String imageUri, View view);
}
