/*
 * Typed getters and setters for app settings, each pair bound to one key in the default
 * SharedPreferences of the given context. Setters write with commit, so the value is stored before
 * the call returns. Getters supply defaults for keys never written: tracking rate and distance
 * from the first entries of Constants arrays, and the tracking server from TcpClient's static
 * fields. Notification switches and the map switch default to true and the other flags to false.
 * getConnectionServer combines the dev-API flag with the server settings into one label.
 */
package com.prinotec.road.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prinotec.road.Constants;
import com.s2b.roadsdk.RoadClient;
import com.s2b.roadsdk.tcp.TcpClient;

/**
 * App settings kept in the default SharedPreferences.
 */
public class PrefUtils {

    /**
     * No instance is kept in this class; every accessor asks PreferenceManager again for the given
     * context.
     */
    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static void putBoolean(Context ctx, String key, boolean value) {
        // commit writes synchronously on the calling thread, so a getter called right after sees
        // the new value.
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    /* Location tracking */

    public static boolean isLocationServiceEnabled(Context ctx) {
        return prefs(ctx).getBoolean("pref_main__location_service_enabled_key", false);
    }

    public static void setLocationServiceEnabled(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__location_service_enabled_key", enabled);
    }

    public static long getLocationTrackingRefreshRate(Context ctx) {
        // A rate that was never set falls back to the first entry of
        // Constants.LOCATION_TRACKING_RATE_IN_MILLIS. The key must stay a long, written with
        // putLong as below, because reading a key stored under another type throws
        // ClassCastException.
        return prefs(ctx).getLong("pref_main__location_tracking_rate_key", Constants.LOCATION_TRACKING_RATE_IN_MILLIS[0]);
    }

    public static void setLocationTrackingRefreshRate(Context ctx, long millis) {
        prefs(ctx).edit().putLong("pref_main__location_tracking_rate_key", millis).commit();
    }

    public static long getLocationTrackingDistance(Context ctx) {
        // Same fallback rule, with the first distance entry, in meters.
        return prefs(ctx).getLong("pref_main__location_tracking_distance_key", Constants.LOCATION_TRACKING_DISTANCE_IN_METERS[0]);
    }

    public static void setLocationTrackingDistance(Context ctx, long meters) {
        prefs(ctx).edit().putLong("pref_main__location_tracking_distance_key", meters).commit();
    }

    public static void setLocationTrackingBearing(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__location_tracking_bearing_key", enabled);
    }

    /* Tracking server */

    public static String getServerIp(Context ctx) {
        // The default is read from TcpClient.SERVER_IP at call time, so changing that static field
        // changes what an unset key returns.
        return prefs(ctx).getString("pref_main__server_ip_key", TcpClient.SERVER_IP);
    }

    public static void setServerIp(Context ctx, String ip) {
        prefs(ctx).edit().putString("pref_main__server_ip_key", ip).commit();
    }

    public static int getServerPort(Context ctx) {
        // The port is stored as an int; the setter must stay putInt for this getInt to read it
        // back.
        return prefs(ctx).getInt("pref_main__server_port_key", TcpClient.SERVER_PORT);
    }

    public static void setServerPort(Context ctx, int port) {
        prefs(ctx).edit().putInt("pref_main__server_port_key", port).commit();
    }

    public static boolean isServerAvailableEnabled(Context ctx) {
        // Reads false until a value is set.
        return prefs(ctx).getBoolean("pref_main__server_available_key", false);
    }

    public static void setServerAvailableEnabled(Context ctx, boolean available) {
        putBoolean(ctx, "pref_main__server_available_key", available);
    }

    public static boolean isServerDisconnectTimeout(Context ctx) {
        // Reads false until a value is set.
        return prefs(ctx).getBoolean("pref_main__server_disconnect_timeout_key", false);
    }

    public static void setServerDisconnectTimeout(Context ctx, boolean timeout) {
        putBoolean(ctx, "pref_main__server_disconnect_timeout_key", timeout);
    }

    /**
     * Readable description of the API server the SDK talks to and of the tracking server.
     */
    public static String getConnectionServer(Context ctx) {
        // The dev flag picks both the label and the domain. With it off the text is "Production: "
        // + protocol + DOMAIN + ", tracking: " + ip + ":" + port; with it on, "Dev: " and
        // DOMAIN_DEBUG are used instead. The ip and port come from the getters above, so their
        // defaults apply when unset.
        boolean dev = isDevServerApiEnabled(ctx);
        return (dev ? "Dev: " : "Production: ") + RoadClient.getPROTOCOL()
                + (dev ? RoadClient.DOMAIN_DEBUG : RoadClient.DOMAIN)
                + ", tracking: " + getServerIp(ctx) + ":" + getServerPort(ctx);
    }

    /* Dialogs */

    public static boolean isLocationEnabledDialogHide(Context ctx) {
        // Both dialog-hide flags start false, so the dialogs show until the flags are set.
        return prefs(ctx).getBoolean("pref_main__location_dialog_hide_key", false);
    }

    public static void setLocationEnabledDialogHide(Context ctx, boolean hide) {
        putBoolean(ctx, "pref_main__location_dialog_hide_key", hide);
    }

    public static boolean isLocationGpsEnabledDialogHide(Context ctx) {
        return prefs(ctx).getBoolean("pref_main__location_gps_dialog_hide_key", false);
    }

    public static void setLocationGpsEnabledDialogHide(Context ctx, boolean hide) {
        putBoolean(ctx, "pref_main__location_gps_dialog_hide_key", hide);
    }

    /* Notifications */

    public static boolean isNotifServiceEnabled(Context ctx) {
        // Notification, sound and vibration switches all default to true, so they are on until
        // turned off.
        return prefs(ctx).getBoolean("pref_main__notif_service_enabled_key", true);
    }

    public static void setNotifServiceEnabled(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__notif_service_enabled_key", enabled);
    }

    public static boolean isNotifSoundEnabled(Context ctx) {
        return prefs(ctx).getBoolean("pref_main__notif_sound_enabled_key", true);
    }

    public static void setNotifSoundEnabled(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__notif_sound_enabled_key", enabled);
    }

    public static boolean isNotifVibrateEnabled(Context ctx) {
        return prefs(ctx).getBoolean("pref_main__notif_vibrate_enabled_key", true);
    }

    public static void setNotifVibrateEnabled(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__notif_vibrate_enabled_key", enabled);
    }

    /* Map, developer settings */

    public static boolean isGoogleMapDefaultEnabled(Context ctx) {
        // Defaults to true until the user changes it.
        return prefs(ctx).getBoolean("pref_main__map_google_default_key", true);
    }

    public static void setGoogleMapDefaultEnabled(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__map_google_default_key", enabled);
    }

    public static boolean isDevSettingsVisible(Context ctx) {
        // Developer settings stay hidden until this is set.
        return prefs(ctx).getBoolean("pref_main__dev_settings_visible_key", false);
    }

    public static void setDevSettingsVisible(Context ctx, boolean visible) {
        putBoolean(ctx, "pref_main__dev_settings_visible_key", visible);
    }

    public static boolean isDevServerApiEnabled(Context ctx) {
        // False by default, so getConnectionServer reports the production domain until this is
        // set.
        return prefs(ctx).getBoolean("pref_main__dev_server_api_enabled_key", false);
    }

    public static void setDevServerApiEnabled(Context ctx, boolean enabled) {
        putBoolean(ctx, "pref_main__dev_server_api_enabled_key", enabled);
    }

    /* Time zone: "device" or a zone id, "" when never set */

    public static String getTimeZone(Context ctx) {
        // A zone that was never set reads as the empty default, which isTimeZoneDevice treats as
        // not "device".
        return prefs(ctx).getString("pref_main__timezone_key", "");
    }

    public static void setTimeZone(Context ctx, String timeZone) {
        prefs(ctx).edit().putString("pref_main__timezone_key", timeZone).commit();
    }

    public static boolean isTimeZoneDevice(Context ctx) {
        // Only the exact string "device" counts; a stored zone id or the unset default gives
        // false.
        return "device".equals(getTimeZone(ctx));
    }

    /* Misc */

    public static int getAppLastVerCode(Context ctx) {
        // Reads 0 until a version code has been stored.
        return prefs(ctx).getInt("pref_main__app_last_ver_code_key", 0);
    }

    public static void setAppLastVerCode(Context ctx, int versionCode) {
        prefs(ctx).edit().putInt("pref_main__app_last_ver_code_key", versionCode).commit();
    }

    public static int getStatusBarHeight(Context ctx) {
        // Reads 0 until a height has been stored.
        return prefs(ctx).getInt("pref_main__status_bar_height_key", 0);
    }

    public static void setStatusBarHeight(Context ctx, int height) {
        prefs(ctx).edit().putInt("pref_main__status_bar_height_key", height).commit();
    }
}
