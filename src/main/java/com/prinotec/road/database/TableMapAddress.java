/*
 * Defines the map_addresses table, which holds the points of a map direction, together with its
 * content URI and two converters between Address and table rows. toValues flattens an Address into
 * ContentValues for an insert. toAddress fills an Address from the cursor's current row. Each row
 * is linked to its direction through direction_id and ordered within it by direction_position.
 */
package com.prinotec.road.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.s2b.roadsdk.model.Address;

public class TableMapAddress {

    public final static String TABLE_NAME = "map_addresses";

    public final static String CONTENT = "content://";
    /**
     * Routes to the RoadContentProvider authority with the table name as the path.
     * TableMapDirection uses this URI to insert, query and delete points.
     */
    public final static Uri CONTENT_URI = Uri.parse(CONTENT + "com.prinotec.road.provider.RoadContentProvider" + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/mapdirections";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mapdirection";

    public static class Columns implements BaseColumns {

        public static final String DIRECTION_ID = "direction_id";
        public static final String DIRECTION_POSITION = "direction_position";
        public static final String TYPE = "type";
        public static final String COUNTRY = "country";
        public static final String COUNTRY_ID = "country_id";
        public static final String REGION = "region";
        public static final String REGION_ID = "region_id";
        public static final String CITY = "city";
        public static final String CITY_ID = "city_id";
        public static final String ADDRESS = "address";
        public static final String ADDRESS_TXT = "address_txt";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String VISITED = "visited";
    }

    /**
     * Latitude and longitude are stored in TEXT columns. The visited flag is stored as INTEGER 1
     * or 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Columns.DIRECTION_ID + " LONG," +
            Columns.DIRECTION_POSITION + " INTEGER," +
            Columns.TYPE + " TEXT," +
            Columns.COUNTRY + " TEXT," +
            Columns.COUNTRY_ID + " TEXT," +
            Columns.REGION + " TEXT," +
            Columns.REGION_ID + " TEXT," +
            Columns.CITY + " TEXT," +
            Columns.CITY_ID + " TEXT," +
            Columns.ADDRESS + " TEXT," +
            Columns.ADDRESS_TXT + " TEXT," +
            Columns.LAT + " TEXT," +
            Columns.LNG + " TEXT," +
            Columns.VISITED + " INTEGER" +
            ");";

    /**
     * Called from DbHelper.onCreate. A failure is only printed, so the database can open without
     * this table.
     */
    public static void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The given ContentValues is filled in place and returned. The id is not written, so the
     * provider assigns _ID on insert.
     */
    public static ContentValues toValues(ContentValues values, Address model) {
        values.put(Columns.DIRECTION_ID, model.directionId);
        values.put(Columns.DIRECTION_POSITION, model.directionPosition);
        values.put(Columns.TYPE, model.type);
        values.put(Columns.COUNTRY, model.country);
        values.put(Columns.COUNTRY_ID, model.countryId);
        values.put(Columns.REGION, model.region);
        values.put(Columns.REGION_ID, model.regionId);
        values.put(Columns.CITY, model.city);
        values.put(Columns.CITY_ID, model.cityId);
        values.put(Columns.ADDRESS, model.address);
        // Stores the text computed by addressText(). toAddress never reads this column back.
        values.put(Columns.ADDRESS_TXT, model.addressText());
        // The coordinates are put as numbers into TEXT columns, and toAddress parses them back
        // from strings.
        values.put(Columns.LAT, model.latitude);
        values.put(Columns.LNG, model.longitude);
        values.put(Columns.VISITED, model.visited ? 1 : 0);

        return values;
    }

    /**
     * The cursor must already sit on a row. getColumnIndex finds each column by name, so this
     * works with any projection that includes every listed column.
     */
    public static Address toAddress(Cursor c, Address model) {
        model.id = c.getLong(c.getColumnIndex(Columns._ID));
        model.directionId = c.getLong(c.getColumnIndex(Columns.DIRECTION_ID));
        model.directionPosition = c.getInt(c.getColumnIndex(Columns.DIRECTION_POSITION));
        model.type = c.getString(c.getColumnIndex(Columns.TYPE));
        model.country = c.getString(c.getColumnIndex(Columns.COUNTRY));
        model.countryId = c.getString(c.getColumnIndex(Columns.COUNTRY_ID));
        model.region = c.getString(c.getColumnIndex(Columns.REGION));
        model.regionId = c.getString(c.getColumnIndex(Columns.REGION_ID));
        model.city = c.getString(c.getColumnIndex(Columns.CITY));
        model.cityId = c.getString(c.getColumnIndex(Columns.CITY_ID));
        model.address = c.getString(c.getColumnIndex(Columns.ADDRESS));

        // A null or empty coordinate becomes 0.0. Text that is not a number makes Double.valueOf
        // throw NumberFormatException.
        final String latStr = c.getString(c.getColumnIndex(Columns.LAT));
        model.latitude = !TextUtils.isEmpty(latStr) ? Double.valueOf(latStr) : 0d;
        final String lngStr = c.getString(c.getColumnIndex(Columns.LNG));
        model.longitude = !TextUtils.isEmpty(lngStr) ? Double.valueOf(lngStr) : 0d;

        // Only the stored 1 maps to true. Every other value reads as not visited.
        int visitedId = c.getInt(c.getColumnIndex(Columns.VISITED));
        model.visited = (visitedId == 1);

        return model;
    }
}
