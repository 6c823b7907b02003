/*
 * Defines the SQLite positions table and maps the SDK Position to and from its rows and to an
 * android Location. Rows are labelled by a tag string, and the TAG constants supply its values.
 * toValues writes numbers into TEXT columns. toModel reads them back with the cursor's numeric
 * getters. toLocation builds a Location from a Position, choosing the provider by source.
 */
package com.prinotec.road.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.BaseColumns;

import com.s2b.roadsdk.model.Position;

public class TablePosition {
    public static final String CONTENT = "content://";
    public static final String TABLE_NAME = "positions";

    public static final Uri CONTENT_URI = Uri.parse(CONTENT
            + "com.prinotec.road.provider.RoadContentProvider" + "/" + TablePosition.TABLE_NAME);

    public static final String CONTENT_TYPE = ContentResolver
            .CURSOR_DIR_BASE_TYPE + "/" + TABLE_NAME;

    /**
     * Drops the last character of the table name, so "positions" becomes "position" and the item
     * type ends in "/position".
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver
            .CURSOR_ITEM_BASE_TYPE + "/" + TABLE_NAME.substring(0,
            TABLE_NAME.length() - 1);

    public static class Columns implements BaseColumns {
        public static final String TAG = "tag";
        public static final String TIME = "time";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String SPEED = "speed";
        public static final String BEARING = "course";
        /**
         * The bearing is stored under the column name "course".
         */
        public static final String BATTERY = "battery";
        public static final String SOURCE = "source";
        public static final String SATELLITES = "satellites";
    }

    /**
     * Values for the TAG column, used to label rows such as the last known and last sent location.
     */
    public static class TAG {
        public static final String OLD = "LOCATION_OLD";
        public static final String LAST = "LAST_LOCATION";
        public static final String LAST_SENT = "LAST_SENT_LOCATION";
    }

    /**
     * Every column is TEXT, so numbers are kept as text. toModel turns them back with getLong,
     * getDouble and getInt.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " ("
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.TAG + " TEXT,"
                    + Columns.TIME + " TEXT,"
                    + Columns.LATITUDE + " TEXT,"
                    + Columns.LONGITUDE + " TEXT,"
                    + Columns.ALTITUDE + " TEXT,"
                    + Columns.SPEED + " TEXT,"
                    + Columns.BEARING + " TEXT,"
                    + Columns.BATTERY + " TEXT,"
                    + Columns.SOURCE + " TEXT,"
                    + Columns.SATELLITES + " TEXT"
                    + ");";

    public static void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag and time are skipped when null, which leaves them NULL on insert and unchanged on
     * update. All other fields are always written.
     */
    public static ContentValues toValues(Position position) {
        ContentValues values = new ContentValues();

        if (position.getTag() != null)
            values.put(TablePosition.Columns.TAG, position.getTag());

        if (position.getTime() != null)
            values.put(TablePosition.Columns.TIME, position.getTime());

        values.put(TablePosition.Columns.LATITUDE, position.getLatitude());
        values.put(TablePosition.Columns.LONGITUDE, position.getLongitude());
        values.put(TablePosition.Columns.ALTITUDE, position.getAltitude());
        values.put(TablePosition.Columns.SPEED, position.getSpeed());
        values.put(TablePosition.Columns.BEARING, position.getBearing());
        values.put(TablePosition.Columns.BATTERY, position.getBattery());
        values.put(TablePosition.Columns.SOURCE, position.getSource());
        values.put(TablePosition.Columns.SATELLITES, position.getSatellites());

        return values;
    }

    /**
     * Fills the Position passed in and returns it. The cursor must be on a row and hold _ID and
     * every column read here.
     */
    public static Position toModel(Position position, Cursor cursor) {
        position.setId(cursor.getInt(cursor.getColumnIndex(Columns._ID)));
        position.setTag(cursor.getString(cursor.getColumnIndex(Columns.TAG)));
        position.setTime(cursor.getLong(cursor.getColumnIndex(Columns.TIME)));
        position.setLatitude(cursor.getDouble(cursor.getColumnIndex(Columns.LATITUDE)));
        position.setLongitude(cursor.getDouble(cursor.getColumnIndex(Columns.LONGITUDE)));
        position.setAltitude(cursor.getDouble(cursor.getColumnIndex(Columns.ALTITUDE)));
        position.setSpeed(cursor.getDouble(cursor.getColumnIndex(Columns.SPEED)));
        position.setBearing(cursor.getDouble(cursor.getColumnIndex(Columns.BEARING)));
        position.setBattery(cursor.getDouble(cursor.getColumnIndex(Columns.BATTERY)));
        position.setSource(cursor.getInt(cursor.getColumnIndex(Columns.SOURCE)));
        position.setSatellites(cursor.getInt(cursor.getColumnIndex(Columns.SATELLITES)));
        return position;
    }

    public static Location toLocation(Position from) {
        // A source of 1 selects the GPS provider. Any other value, including 0, selects the
        // network provider.
        String provider = from.getSource() == 1
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;

        // Only latitude, longitude, altitude, speed and bearing are copied, with speed and bearing
        // narrowed to float. Id, tag, time, battery and satellites are not carried over.
        Location location = new Location(provider);

        location.setLatitude(from.getLatitude());
        location.setLongitude(from.getLongitude());
        location.setAltitude(from.getAltitude());
        location.setSpeed((float) from.getSpeed());
        location.setBearing((float) from.getBearing());

        return location;
    }
}
