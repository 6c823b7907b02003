package com.prinotec.road.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    /** Formats millis with the format's own (by default the device) time zone. */
    public static String formatDateToString(long millis, DateFormat dateFormat) {
        return dateFormat.format(new Date(millis));
    }

    /** Sets the zone on the given format, then formats millis with it. */
    public static String formatDateToString(long millis, DateFormat dateFormat, TimeZone timeZone) {
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(new Date(millis));
    }

    /** Keeps the digits of a typed phone number only. */
    public static String formatPhoneNumber(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }
}
