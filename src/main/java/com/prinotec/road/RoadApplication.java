package com.prinotec.road;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.s2b.roadsdk.RoadConfiguration;
import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.listeners.OnSessionListener;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderConfiguration;
import com.prinotec.road.utils.AuthUtils;
import com.prinotec.road.utils.PrefUtils;

import io.fabric.sdk.android.Fabric;

/**
 * Application live cycle manager
 */
public class RoadApplication extends Application {
    private Tracker mTracker;

    /**
     * Session destroy events are received but ignored.
     */
    OnSessionListener sessionListener = new OnSessionListener() {
        @Override
        public void onSessionDestroy(String action, String actionTag) {
        }
    };

    /**
     * Gets the default {@link Tracker} for this {@link RoadApplication}.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started first so that failures in the rest of onCreate can be reported.
        Fabric.with(this, new Crashlytics());

        Context context = getApplicationContext();

        L.d("=============================================");
        L.d("|");
        L.d("|");
        L.d("| InfiniteApplication getConnectionServer(): " + PrefUtils.getConnectionServer(context));
        L.d("|");
        L.d("|");
        L.d("=============================================");

        // reset location tracking prefs saved by versions older than 39
        validatePreferencesByAppVer(context, 39);

        /*
         * SDK configuration
         * */
        RoadConfiguration configuration = new RoadConfiguration.Builder(context)
                .onSessionListener(sessionListener)
                .serverTimeoutLimit(30000)
                .authParams(AuthUtils.getAuthParams(context))
                .debugServer(PrefUtils.isDevServerApiEnabled(context))
                .build();

        RoadSdk.getInstance().init(configuration);


        /*
        * Set an image loader configuration
        * */
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .setAnimationResId(android.R.anim.fade_in)
                .setCacheFolderFullName(Constants.CACHE_DIR_IMG)
                .setImageStubResId(R.drawable.ic__androd_no_image_stub)
                .setThreadPoolSize(5)
                .setHandler(new Handler())
                .setImageReqSize(200)
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        // Sent only after the SDK and the image loader are initialised.
        sendBroadcast(new Intent("com.prinotec.road.service.location.START_ACTIVE"));
        sendBroadcast(new Intent("com.prinotec.road.service.location.NOTIF_START_ACTIVE"));
    }

    @Override
    public void onTerminate() {
        L.d("RoadApplication onTerminate()");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        L.d("RoadApplication onLowMemory()");
        super.onLowMemory();
    }

    /**
     * Resets location tracking preferences to defaults when the last validated
     * version code is older than the given one, then stores the given version code
     */
    private void validatePreferencesByAppVer(Context context, int versionCodeToUpdate) {
        // get last fixed version for prefs validation
        int versionCodeLast = RoadApplication.getValidatePreferencesAppVersionCode(context);

        if (versionCodeLast < versionCodeToUpdate) {
            // set location tracking default values
            PrefUtils.setLocationTrackingRefreshRate(context, Constants.LOCATION_TRACKING_RATE_IN_MILLIS[0]);
            PrefUtils.setLocationTrackingDistance(context, Constants.LOCATION_TRACKING_DISTANCE_IN_METERS[0]);
            PrefUtils.setLocationTrackingBearing(context, false);
        }

        // update prefs
        RoadApplication.setValidatePreferencesAppVersionCode(context, versionCodeToUpdate);
    }

    // set last version code about actual app delivery preferences validation
    public static void setValidatePreferencesAppVersionCode(Context context, int versionCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_main__validate_pref_app_ver_code__key", versionCode);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    // get last version code about actual app delivery preferences validation
    public static int getValidatePreferencesAppVersionCode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("pref_main__validate_pref_app_ver_code__key", 0);
    }
}
