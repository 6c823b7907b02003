/*
 * Groups static helpers used across the SDK. They save error text as an HTML file on external
 * storage and check network state. They read success and error fields from server JSON. They build
 * Google geocoding and place-autocomplete URLs that go out through RoadClient.get. They also
 * convert between epoch milliseconds and date strings using a caller-supplied SimpleDateFormat.
 * The class keeps no state beyond two string constants that isJsonTagValid uses to reject falsy
 * values.
 */
package com.s2b.roadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RoadUtils {
    private static final String FALSE_TEXT = "false";
    private static final String ZERO_TEXT = "0";

    public static File writeToFile(String data) {
        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator + "ROAD");
        // The millisecond timestamp keeps file names distinct across calls, except for two calls
        // in the same millisecond, which share a name and overwrite each other.
        final String filename = "road_error_" + System.currentTimeMillis() + ".html";
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, filename);
        try {
            file.createNewFile();
            // use FileOutputStream for byte stream
            FileOutputStream fOut = new FileOutputStream(file);
            // OutputStreamWriter take only Outputstream so
            // we have to convert FilOutoutStream to OutputStream
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // Closing the writer in finally also closes fOut beneath it, so the file handle is
            // released even if append fails; the IOException then reaches the catch below.
            try {
                myOutWriter.append(data);
            } finally {
                myOutWriter.close();
            }
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            // Callers get null on any write failure, for example when the file cannot be created,
            // so the returned File must be null-checked.
            return null;
        }
        return file;
    }

    public static boolean isConnected(Context context) {
        boolean result = false;
        // A null context skips every check and yields false without a toast.
        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifiConn = networkInfo != null && networkInfo.isConnected();
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isMobileConn = false;
            if (networkInfo != null) {
                isMobileConn = networkInfo.isConnected();
            }

            // Only Wi-Fi and mobile networks count; if neither is connected the method shows a
            // toast and returns false.
            if (isWifiConn | isMobileConn) {
                result = true;
            } else {
                try {
                    Toast.makeText(context, "Internet connection failed",
                            Toast.LENGTH_LONG).show();
                } catch (NullPointerException ex) {
                    L.ex(ex);
                }

            }
        }
        return result;
    }

    public static boolean isJsonValid(JSONObject obj) {
        boolean isValid = false;
        if (obj != null) {
            try {
                int code = -1;
                // error_id wins over error_code when both exist; with neither key the object
                // counts as invalid.
                if (obj.has(RoadConstants.ERROR_ID_TAG)) {
                    code = obj.getInt(RoadConstants.ERROR_ID_TAG);
                } else if (obj.has(RoadConstants.ERROR_CODE_TAG)) {
                    code = obj.getInt(RoadConstants.ERROR_CODE_TAG);

                } else {
                    return isValid;
                }

                // Success is code 1 or 0: {"error_code":0} gives true, {"error_id":3} gives false,
                // and a non-numeric value makes getInt throw, which leaves false.
                if (code == RoadClient.ERROR__NO_ERROR || code == 0) {
                    isValid = true;
                }
            } catch (JSONException e) {
                L.ex(e);
            }
        }
        return isValid;
    }

    public static boolean isJsonTagValid(JSONObject obj, String key) {
        try {
            // isNull is true for a missing key as well as for JSON null, so both return false; obj
            // itself must not be null, since that throws outside the catch.
            if (!obj.isNull(key)) {
                String tagValue = obj.getString(key);
                // Values are compared as strings, so a number 0 or a boolean false is rejected,
                // while "0.0" or a single space passes.
                if (!TextUtils.isEmpty(tagValue) && !tagValue.equals(FALSE_TEXT) && !tagValue.equals(ZERO_TEXT)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // ignore
        }
        return false;
    }

    public static int getResponseErrorId(JSONObject obj) {
        // -5 marks an absent id: it is returned for a null object, a missing key or a non-integer
        // value.
        int result = -5;
        if (obj != null) {
            try {
                result = obj.getInt(RoadConstants.ERROR_ID_TAG);
            } catch (JSONException e) {
                L.ex(e);
            }

        }
        return result;
    }

    public static String getResponseErrorDesc(JSONObject obj) {
        String result = "";
        if (obj != null) {
            try {
                result = obj.getString(RoadConstants.ERROR_DESC_TAG);
            } catch (JSONException e) {
                L.ex(e);
            }

        }
        return result;
    }


    public static void getLatLngAddress(double latitude, double longitude, String language, JsonHttpResponseHandler jsonHttpResponseHandler) {
        // Coordinates are appended in Double's string form and language is added without encoding,
        // so language must already be URL-safe.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true&language=" + language;
        RoadClient.get(url, jsonHttpResponseHandler);
    }

    public static void getPlaceAutocomplete(String queryInput,
                                             String language, String apiKey,
                                             boolean sensor,
                                             JsonHttpResponseHandler jsonHttpResponseHandler) {
        // Each whitespace char becomes '+', so "a  b" becomes "a++b". Replacement runs only if the
        // input holds a space. The rest of the input is URL-encoded as UTF-8.
        if (queryInput.contains(" ")) {
            queryInput = queryInput.replaceAll("\\s", " ");
        }
        try {
            // UTF-8 support is required of every Java platform, so the catch is not expected to
            // run; if it did, the query would be sent unencoded.
            queryInput = URLEncoder.encode(queryInput, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.ex(e);
        }

        // Results are limited to the UK by the fixed components filter; language and apiKey are
        // inserted as given.
        String url = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json")
                .append("?input=").append(queryInput)
                .append("&components=country:uk")
                .append("&language=").append(language)
                .append("&sensor=").append(sensor ? "true" : "false")
                .append("&key=").append(apiKey)
                .toString();

        L.d("getPlaceAutocomplete() full url: " + url);

        RoadClient.get(url, jsonHttpResponseHandler);
    }


    public static boolean isJsonArray(String json) {
        Object jsonObj;
        boolean isJsonArray = false;
        try {
            // nextValue reads only the first JSON value, so text that starts with an array counts
            // as an array; objects, primitives and parse failures all give false.
            jsonObj = new JSONTokener(json).nextValue();
            if (jsonObj instanceof JSONObject) {
                isJsonArray = false;
            } else if (jsonObj instanceof JSONArray) {
                isJsonArray = true;
            }
        } catch (Exception ex) {
            L.ex(ex);
        }
        return isJsonArray;
    }

    /**
     * Creates date string with default time zone, from milliseconds and dateFormat
     *
     * @param millis     Millis to be converted
     * @param dateFormat needed date format.
     * @return string with date
     */
    public static String formatDateToString(long millis, SimpleDateFormat dateFormat) {
        Date date = new Date(millis);
        return dateFormat.format(date);
    }

    /**
     * Creates date string from milliseconds, dateFormat and timeZone.
     *
     * @param millis     Millis to be converted
     * @param dateFormat needed date format.
     * @param timeZone   needed time zone.
     * @return string with date
     * @see java.util.TimeZone
     */
    public static String formatDateToString(long millis, SimpleDateFormat dateFormat, TimeZone timeZone) {
        // This changes the passed format's time zone for good, so later uses of the same
        // SimpleDateFormat, including the one-argument overload, also format in timeZone.
        dateFormat.setTimeZone(timeZone);
        Date date = new Date(millis);
        return dateFormat.format(date);
    }

    /**
     * Creates date in milliseconds from date-string and date format.
     *
     * @param date       string with date.
     * @param dateFormat needed date format.
     * @return milliseconds
     * @throws java.text.ParseException
     */
    public static long formatStringToDate(String date, SimpleDateFormat dateFormat) throws ParseException {
        // Throws ParseException when the leading text does not match the format; the text is read
        // in the format's time zone and returned as epoch milliseconds.
        Date convertedDate = dateFormat.parse(date);
        return convertedDate.getTime();
    }
}
