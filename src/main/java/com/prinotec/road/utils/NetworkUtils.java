/*
 * Location network helpers: a connectivity check, a blocking reverse geocode that turns a point
 * into one address string, and a builder for a static map image URL. Both service base URLs are
 * public static fields that can be reassigned. Each call uses whatever value they hold at that
 * moment.
 */
package com.prinotec.road.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.prinotec.road.L;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /** Reverse geocoding service (Google Geocoding JSON). */
    public static String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    /** Static map image service (Google Static Maps). */
    public static String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Blocking: run it off the main thread. Returns the first result's formatted address, or "" on
     * any failure.
     */
    public static String getAddressByLocation(LatLng latLng, String language) {
        HttpURLConnection conn = null;
        try {
            // Coordinates are printed with Double.toString, so the point 52.52, 13.405 gives
            // latlng=52.52,13.405.
            URL url = new URL(GEOCODE_URL + "?latlng=" + latLng.latitude + "," + latLng.longitude
                    + "&sensor=true&language=" + language);
            conn = (HttpURLConnection) url.openConnection();
            // The request allows 15 s to connect and 15 s for each read before it throws and falls
            // into the catch.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // An empty results array makes getJSONObject(0) throw, so a point with no match also
            // returns the empty string.
            return new JSONObject(sb.toString()).getJSONArray("results").getJSONObject(0).getString("formatted_address");
        } catch (Exception ex) {
            L.ex(ex);
            return "";
        } finally {
            if (conn != null) {
                // The connection is released on success and on failure alike.
                conn.disconnect();
            }
        }
    }

    /** URL of a square static map image centred on the point, with one labelled marker there. */
    public static String getMapImgUrl(double lat, double lng, int zoom, int size, String label) {
        // %7C is the encoded pipe that separates marker style, label and location; size sets both
        // width and height, so size 300 gives 300x300.
        return STATIC_MAP_URL + "?center=" + lat + "," + lng + "&zoom=" + zoom + "&size=" + size + "x" + size
                + "&markers=color:red%7Clabel:" + label + "%7C" + lat + "," + lng + "&sensor=false";
    }
}
