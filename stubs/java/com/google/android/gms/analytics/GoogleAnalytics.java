// Stand-in for Google Analytics (Play services; the served library needs the Play services app):
// hands out trackers that record hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The XML configuration is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
