/*
 * Parses a server date object into its raw strings plus a millisecond timestamp, and it can travel
 * through a Parcel. parse reads the date text with SERVER_DATE_FORMAT as UTC. The two static
 * helpers convert between milliseconds and strings using a format the caller supplies.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DateTime implements Parcelable {
    /**
     * This field is not final, so reassigning it changes how every later parse reads dates.
     */
    public static String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public String id;
    public String date;
    public String timezone;
    public String timezoneType;
    
    public long dateMillis;
    
    public DateTime() {
    }
    
    public static DateTime parse(JSONObject dataJson) throws JSONException {
        DateTime result = null;
        
        if (dataJson != null) {
            result = new DateTime();
            
            result.id = dataJson.optString("id");
            result.date = dataJson.optString("date");
            result.timezone = dataJson.optString("timezone");
            result.timezoneType = dataJson.optString("timezone_type");
            
            // An empty date, or one that does not match the pattern, leaves dateMillis at 0. The
            // parse error is printed and not rethrown.
            if (!TextUtils.isEmpty(result.date)) {
                try {
                    // A new SimpleDateFormat is built on each call and formatStringToDate sets it
                    // to UTC, so the JSON timezone fields do not affect dateMillis.
                    result.dateMillis = formatStringToDate(result.date, new SimpleDateFormat(SERVER_DATE_FORMAT));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return result;
    }
    
    private DateTime(Parcel in) {
        id = in.readString();
        date = in.readString();
        timezone = in.readString();
        timezoneType = in.readString();
        dateMillis = in.readLong();
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(date);
        out.writeString(timezone);
        out.writeString(timezoneType);
        out.writeLong(dateMillis);
    }
    
    /**
     * Uses whatever timezone the given format already has; unlike formatStringToDate, it does not
     * set UTC.
     */
    public static String formatDateToString(long date, SimpleDateFormat dateFormat) {
        return dateFormat.format(new Date(date));
    }
    
    public static long formatStringToDate(String date, SimpleDateFormat dateFormat) throws ParseException {
        // This changes the caller's format object, which stays set to UTC after the call.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(date).getTime();
    }
    
    public static final Parcelable.Creator<DateTime> CREATOR = new Parcelable.Creator<DateTime>() {
        
        public DateTime createFromParcel(Parcel in) {
            return new DateTime(in);
        }
        
        public DateTime[] newArray(int size) {
            return new DateTime[size];
        }
    };
}
