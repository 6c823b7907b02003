/*
 * Immutable settings for ImageLoader, copied field by field from a Builder; Builder fields never
 * set keep Java defaults, 0 or null.
 */
package com.prinotec.road.image;

import android.content.Context;
import android.os.Handler;

/**
 * Settings of ImageLoader, made with its Builder.
 */
public class ImageLoaderConfiguration {

    /**
     * Package-private finals, read directly by ImageLoader in the same package.
     */
    final Context context;
    final int animationResId;
    final String cacheFolderFullName;
    final int imageStubResId;
    /**
     * Passed to Executors.newFixedThreadPool, which throws IllegalArgumentException below 1, so it
     * must be set before init.
     */
    final int threadPoolSize;
    /**
     * Every loadImage posts its result here, so a null handler makes each load fail on its worker
     * thread.
     */
    final Handler handler;
    /**
     * 0 or less turns off downscaling for loads that give no size.
     */
    final int imageReqSize;

    private ImageLoaderConfiguration(Builder builder) {
        context = builder.context;
        animationResId = builder.animationResId;
        cacheFolderFullName = builder.cacheFolderFullName;
        imageStubResId = builder.imageStubResId;
        threadPoolSize = builder.threadPoolSize;
        handler = builder.handler;
        imageReqSize = builder.imageReqSize;
    }

    public static class Builder {

        private final Context context;
        private int animationResId;
        private String cacheFolderFullName;
        private int imageStubResId;
        private int threadPoolSize;
        private Handler handler;
        private int imageReqSize;

        /**
         * Only the context is required up front; each setter returns this so calls chain before
         * build.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAnimationResId(int animationResId) {
            this.animationResId = animationResId;
            return this;
        }

        /** Folder path relative to the external storage root. */
        public Builder setCacheFolderFullName(String cacheFolderFullName) {
            this.cacheFolderFullName = cacheFolderFullName;
            return this;
        }

        public Builder setImageStubResId(int imageStubResId) {
            this.imageStubResId = imageStubResId;
            return this;
        }

        public Builder setThreadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        /** Handler whose thread receives the listener calls (the UI thread). */
        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        /** Size used by loadImage calls that give none. */
        public Builder setImageReqSize(int imageReqSize) {
            this.imageReqSize = imageReqSize;
            return this;
        }

        /**
         * Each call makes a new configuration from the Builder's current values.
         */
        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
