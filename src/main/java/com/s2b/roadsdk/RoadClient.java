/*
 * Sends the SDK's HTTP requests through one shared static AsyncHttpClient. init builds that client
 * once with the configured timeout and default headers, then picks the live or debug domain and
 * rewrites the Host header to match. Every get and post helper dereferences the client, so init
 * must run first or they throw NullPointerException. The url-taking get and postFile send a full
 * URL as given; the other helpers build their target from the protocol and chosen domain.
 */
package com.s2b.roadsdk;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class RoadClient {
    /**
     * Server code meaning success; RoadUtils.isJsonValid accepts it alongside 0.
     */
    public static final int ERROR__NO_ERROR = 1;
    public static final int ERROR__DB_EMPTY = 2;
    public static final int ERROR__ACCESS_DENIED = 3;
    /**
     * Null until the first init; it stays shared by all static helpers for the life of the
     * process.
     */
    private static AsyncHttpClient sClient;

    public static String PROTOCOL = "https://";
    public static String DOMAIN = "online.fleet-portal.example/app_dev.php/api/";
    public static String DOMAIN_DEBUG = "dev.fleet-portal.example/app_dev.php/api/";

    /**
     * Keys and values are parallel arrays matched by index; index 0, Host, is overwritten by init
     * with the host part of the chosen domain.
     */
    protected static String[] HEADER_KEYS = {"Host", "X-Requested-With", "Content-Type", "Cache-Control"};
    protected static String[] HEADER_VALUES = {"online.fleet-portal.example", "XMLHttpRequest", "application/json", "no-cache"};

    private static String BASIC_PATH = "/api/";
    private static String POSTFIX = "";

    private static String mDomain = DOMAIN;

    public RoadClient() {

    }


    protected static void init(RoadConfiguration configuration) {
            // The client, its timeout and its headers are set up only on the first init. Later
            // calls change only the domain and its Host header.
            if (sClient == null) {
                sClient = new AsyncHttpClient();
                sClient.setTimeout(configuration.serverTimeoutLimit);
                setupHeaders();
            }
            mDomain = configuration.debugServer ? DOMAIN_DEBUG : DOMAIN;
            // The Host value is the domain up to its first '/', so a domain of "host/app/api/"
            // gives "host"; a domain with no '/' would make indexOf return -1 and substring throw.
            HEADER_VALUES[0] = mDomain.substring(0, mDomain.indexOf('/'));
            // Re-adding Host with the new value lets a later init with a different debugServer
            // flag point the header at the other host.
            sClient.addHeader(HEADER_KEYS[0], HEADER_VALUES[0]);
            L.d("=============================================");
            L.d("|");
            L.d("|");
            L.d("| RoadClient init() debugServer: " + configuration.debugServer);
            L.d("|");
            L.d("|");
            L.d("=============================================");
    }

    /**
     * Sends to the URL exactly as given with empty params, which lets RoadUtils reach outside
     * services that are not on the configured domain.
     */
    protected static void get(String url, AsyncHttpResponseHandler responseHandler) {
        sClient.get(url, new RequestParams(), responseHandler);
    }

    protected static void get(String action, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.get(getAbsoluteUrl(action), params, responseHandler);
    }

    protected static void post(String action, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.post(getAbsoluteUrl(action), params, responseHandler);
    }

    protected static void post(Context context, HttpEntity httpEntity, String contentType, AsyncHttpResponseHandler responseHandler) {
        Log.e("URL:",  getAbsoluteUrl("mobile"));
        sClient.post(context, getAbsoluteUrl("mobile"), httpEntity, contentType, responseHandler);
    }

    protected static void postFile(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.post(url, params, responseHandler);
    }

    /**
     * @return protocol used for API calls
     */
    public static String getPROTOCOL() {
        return PROTOCOL;
    }

    /**
     * @return API server domen
     */
    public static String getDOMAIN() {
        return mDomain;
    }

    /**
     * Clear all stored cookies
     *
     * @param context application context
     */
    protected static void clearCookies(Context context) {
        // Clearing through a new store instance removes the cookies it persists on the device, so
        // later requests go out without them.
        new PersistentCookieStore(context.getApplicationContext()).clear();
    }


    /**
     * @param action - path for web service access (not appended)
     * @return absolute URL with configured PROTOCOL and domain
     */
    private static String getAbsoluteUrl(String action) {
        String url = new StringBuilder(PROTOCOL).append(mDomain).toString();
        L.d("ABSOLUTE URL: " + url);
        return url;
    }

    /**
     * Add Headers for all calls
     */
    protected static void setupHeaders() {
        // Adds each key/value pair by index; it dereferences sClient, so it must run after init
        // has built the client.
        for (int i = 0; i < HEADER_KEYS.length; i++) {
            sClient.addHeader(HEADER_KEYS[i], HEADER_VALUES[i]);
            L.d("setupHeaders:  " + HEADER_KEYS[i] + "   -   " + HEADER_VALUES[i]);
        }
    }
    /**
     * Clear all added headers
     */
    protected static void clearHeaders() {
        // Removes headers by key only, so a later setupHeaders call puts back the current values,
        // including the Host chosen by init.
        for (int i = 0; i < HEADER_KEYS.length; i++) {
            sClient.removeHeader(HEADER_KEYS[i]);
        }
    }
}
