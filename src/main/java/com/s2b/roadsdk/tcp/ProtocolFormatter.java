/*
 * Turns a Position into one of two outgoing text forms: an HTTP URL whose query string carries the
 * fix, or a comma-separated sentence starting with "$TRCCR". The sentence carries a compact UTC
 * timestamp from getUTCstring followed by whole-number readings. All methods are static and keep
 * no state.
 */
package com.s2b.roadsdk.tcp;

import android.net.Uri;

import com.s2b.roadsdk.L;
import com.s2b.roadsdk.model.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ProtocolFormatter {

    public static String formatRequest(String address, int port, Position position) {
        // The authority is passed pre-encoded as host:port, so the address is not escaped, while
        // appendQueryParameter percent-encodes each value. No path is set.
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("http")
                .encodedAuthority(address + ":" + port)
                .appendQueryParameter("id", position.getDeviceId())
                .appendQueryParameter("lat", String.valueOf(position.getLatitude()))
                .appendQueryParameter("lon", String.valueOf(position.getLongitude()))
                .appendQueryParameter("speed", String.valueOf(position.getSpeed()))
                .appendQueryParameter("bearing", String.valueOf(position.getBearing()))
                .appendQueryParameter("altitude", String.valueOf(position.getAltitude()))
                .appendQueryParameter("batt", String.valueOf(position.getBattery()));
        return builder.build().toString();
    }

    /**
     * Field order is fixed: "$TRCCR", timestamp, "A", latitude, longitude, speed, bearing,
     * altitude, battery, source code, satellites, then "*3a". For example, speed 12.9 is written
     * as 12 because intValue truncates toward zero.
     */
    public static String formatRequest(Position position) {
        StringBuilder sb = new StringBuilder();
        sb.append("$TRCCR,");
        // getTime() must not return null, because unboxing it here throws out of the method,
        // unlike the guarded numeric fields below.
        sb.append(getUTCstring(position.getTime().longValue()));
        sb.append(",A");

        String latitude = String.valueOf(position.getLatitude());
        // Any comma in the number's text becomes a dot so it cannot be read as a field separator;
        // the same is done for longitude.
        if (latitude.contains(",")) {
            latitude = latitude.replace(",",".");
        }
        sb.append(",").append(latitude);

        String longitude = String.valueOf(position.getLongitude());
        if (longitude.contains(",")) {
            longitude = longitude.replace(",",".");
        }
        sb.append(",").append(longitude);

        int speed = 0;
        // If the conversion throws, the field is written as 0 rather than abandoning the sentence.
        // Bearing, altitude and battery below follow the same pattern.
        try {
            speed = Double.valueOf(position.getSpeed()).intValue();
            L.d("ProtocolFormatter speed: " + speed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(",").append(speed);

        int bearing = 0;
        try {
            bearing = Double.valueOf(position.getBearing()).intValue();
            L.d("ProtocolFormatter bearing: " + bearing);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(",").append(bearing);

        int altitude = 0;
        try {
            altitude = Double.valueOf(position.getAltitude()).intValue();
            L.d("ProtocolFormatter altitude: " + altitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(",").append(altitude);

        int battery = 0;
        try {
            battery = Double.valueOf(position.getBattery()).intValue();
            L.d("ProtocolFormatter battery: " + battery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(",").append(battery);

        sb.append(",");
        // Source 1 is written as "1", and every other value, including 0, becomes "2".
        if (position.getSource() == 1) {
            sb.append("1");
        } else {
            sb.append("2");
        }

        sb.append(",");
        sb.append(position.getSatellites());

        sb.append(",");
        sb.append("*3a");
        return sb.toString();
    }

    public static String getUTCstring(final long time) {
        // A new formatter is created per call, so concurrent callers never share a
        // SimpleDateFormat, which is not thread-safe. It is pinned to UTC so the device time zone
        // does not shift the output.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String res = formatter.format(new Date(time));
        if (!res.contains("UTC")) res += " UTC";
        // Removing every non-digit strips the separators and the " UTC" suffix, so "yyyy-MM-dd
        // HH:mm:ss" collapses to yyyyMMddHHmmss, which is 14 digits for a four-digit year.
        return res.replaceAll("[^0-9]", "");
    }

}
