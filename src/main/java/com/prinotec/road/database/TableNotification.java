/*
 * Defines the SQLite notifications table and converts a Notification to and from its rows.
 * CREATE_TABLE is built from the Columns names, and onCreate runs it. toValues flattens a
 * Notification into ContentValues for insert or update. toModel reads a cursor row back into a
 * Notification the caller supplies. Both directions share the same encodings: coordinates kept as
 * text, 0.0 treated as absent, images joined with commas, and booleans stored as 1/0.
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

import com.s2b.roadsdk.model.Notification;
import com.prinotec.road.L;

import java.util.Arrays;

public class TableNotification {
    public static final String CONTENT = "content://";
    public static final String TABLE_NAME = "notifications";

    /**
     * Joins the content scheme, the provider authority and the table name, so the URI points at
     * the notifications table of that provider.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT
            + "com.prinotec.road.provider.RoadContentProvider" + "/" + TableNotification.TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/users";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/user";

    /**
     * Each constant is the SQL column name used by CREATE_TABLE, toValues and toModel, with _ID
     * inherited from BaseColumns. Changing a string renames the column in new tables, so it no
     * longer matches a table that was already created under the old name.
     */
    public static class Columns implements BaseColumns {
        public static final String N_ID = "n_id";
        public static final String TYPE = "type";
        public static final String URL = "url";

        public static final String LAT_CREATED = "lat_created";
        /**
         * The three LNG constants all map to columns with the "lbg_" prefix, and these strings are
         * the names stored in the table.
         */
        public static final String LNG_CREATED = "lbg_created";
        public static final String DATE_CREATED = "date_created";

        public static final String LAT_DELIVERED = "lat_delivered";
        public static final String LNG_DELIVERED = "lbg_delivered";
        public static final String DATE_DELIVERED = "date_delivered";

        public static final String LAT_READED = "lat_readed";
        public static final String LNG_READED = "lbg_readed";
        public static final String DATE_READED = "date_readed";

        public static final String TO_TYPE = "to_type";
        public static final String TO_ID = "to_id";
        public static final String TO_LOGO = "to_logo";
        public static final String TO_TITLE = "to_title";

        public static final String FROM_TYPE = "from_type";
        public static final String FROM_ID = "from_id";
        public static final String FROM_LOGO = "from_logo";
        public static final String FROM_TITLE = "from_title";

        public static final String CONTENT_ID = "content_id";
        public static final String CONTENT_TEXT = "content_text";
        public static final String CONTENT_IMAGES = "content_images";
        public static final String CONTENT_URL = "content_url";
        public static final String CONTENT_URI = "content_uri";
        public static final String CONTENT_TITLE = "content_title";
        public static final String CONTENT_LAT = "content_lat";
        public static final String CONTENT_LNG = "content_lng";

        public static final String SHOWN = "shown";
        public static final String IMPORTANT = "important";
    }

    /**
     * Coordinates are TEXT, so doubles are stored as text and toModel parses them back. SQLite
     * gives the LONG date columns numeric affinity because that type name has no recognised
     * keyword. SHOWN and IMPORTANT hold 0 or 1.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " ("
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                    + Columns.N_ID + " INTEGER,"
                    + Columns.TYPE + " TEXT,"
                    + Columns.URL + " TEXT,"

                    + Columns.LAT_CREATED + " TEXT,"
                    + Columns.LNG_CREATED + " TEXT,"
                    + Columns.DATE_CREATED + " LONG,"

                    + Columns.LAT_DELIVERED + " TEXT,"
                    + Columns.LNG_DELIVERED + " TEXT,"
                    + Columns.DATE_DELIVERED + " LONG,"

                    + Columns.LAT_READED + " TEXT,"
                    + Columns.LNG_READED + " TEXT,"
                    + Columns.DATE_READED + " LONG,"

                    + Columns.TO_TYPE + " TEXT,"
                    + Columns.TO_ID + " TEXT,"
                    + Columns.TO_LOGO + " TEXT,"
                    + Columns.TO_TITLE + " TEXT,"

                    + Columns.FROM_TYPE + " TEXT,"
                    + Columns.FROM_ID + " TEXT,"
                    + Columns.FROM_LOGO + " TEXT,"
                    + Columns.FROM_TITLE + " TEXT,"

                    + Columns.CONTENT_ID + " TEXT,"
                    + Columns.CONTENT_TEXT + " TEXT,"
                    + Columns.CONTENT_IMAGES + " TEXT,"
                    + Columns.CONTENT_URL + " TEXT,"
                    + Columns.CONTENT_URI + " TEXT,"
                    + Columns.CONTENT_TITLE + " TEXT,"
                    + Columns.CONTENT_LAT + " TEXT,"
                    + Columns.CONTENT_LNG + " TEXT,"

                    + Columns.SHOWN + " INTEGER,"
                    + Columns.IMPORTANT + " INTEGER"
                    + ");";


    /**
     * The SQLException is caught and printed, so if the table already exists or the statement
     * fails, the caller goes on without an error.
     */
    public static void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields that are null are left out. On insert their columns stay NULL, and on update the
     * stored values are kept.
     */
    public static ContentValues toValues(Notification ntf) {
        ContentValues values = new ContentValues();

        // The id is always written. Because N_ID has INTEGER affinity, a numeric string such as
        // "42" is stored as an integer, and toModel reads it back as "42".
        values.put(Columns.N_ID, ntf.id);
        if (ntf.type != null) values.put(Columns.TYPE, ntf.type);
        if (ntf.url != null) values.put(Columns.URL, ntf.url);

        if (ntf.toType != null) values.put(Columns.TO_TYPE, ntf.toType);
        if (ntf.toId != null) values.put(Columns.TO_ID, ntf.toId);
        if (ntf.toLogo != null) values.put(Columns.TO_LOGO, ntf.toLogo);
        if (ntf.toTitle != null) values.put(Columns.TO_TITLE, ntf.toTitle);

        if (ntf.fromType != null) values.put(Columns.FROM_TYPE, ntf.fromType);
        if (ntf.fromId != null) values.put(Columns.FROM_ID, ntf.fromId);
        if (ntf.fromLogo != null) values.put(Columns.FROM_LOGO, ntf.fromLogo);
        if (ntf.fromTitle != null) values.put(Columns.FROM_TITLE, ntf.fromTitle);

        if (ntf.contentId != null) values.put(Columns.CONTENT_ID, ntf.contentId);
        if (ntf.contentText != null) values.put(Columns.CONTENT_TEXT, ntf.contentText);
        if (ntf.contentUrl != null) values.put(Columns.CONTENT_URL, ntf.contentUrl);
        if (ntf.contentUri != null) values.put(Columns.CONTENT_URI, ntf.contentUri);
        if (ntf.contentTitle != null) values.put(Columns.CONTENT_TITLE, ntf.contentTitle);

        // A coordinate of 0.0 is not stored and its column stays NULL. toModel turns NULL back
        // into 0.0, so the value survives the round trip.
        if (ntf.contentLat != 0.0) values.put(Columns.CONTENT_LAT, ntf.contentLat);
        if (ntf.contentLng != 0.0) values.put(Columns.CONTENT_LNG, ntf.contentLng);

        // Example: {"a.jpg", "b.jpg"} becomes "[a.jpg, b.jpg]" and then "a.jpg,b.jpg". A null or
        // empty array writes no key.
        if (ntf.contentImages != null && ntf.contentImages.length != 0) {
            // stored as a comma-separated list without brackets or whitespace
            String imgArr = Arrays.toString(ntf.contentImages)
                    .replaceAll("\\s+|\\[|\\]", "");
            values.put(Columns.CONTENT_IMAGES, imgArr);
        }

        // The created, delivered and read coordinates and dates are always written, even when
        // zero, unlike the content coordinates above.
        values.put(Columns.LAT_CREATED, ntf.latCreated);
        values.put(Columns.LNG_CREATED, ntf.lngCreated);
        values.put(Columns.DATE_CREATED, ntf.dateCreated);

        values.put(Columns.LAT_DELIVERED, ntf.latDelivered);
        values.put(Columns.LNG_DELIVERED, ntf.lngDelivered);
        values.put(Columns.DATE_DELIVERED, ntf.dateDelivered);

        values.put(Columns.LAT_READED, ntf.latReaded);
        values.put(Columns.LNG_READED, ntf.lngReaded);
        values.put(Columns.DATE_READED, ntf.dateReaded);

        // Booleans are stored as 1 or 0, and toModel checks for the text "1".
        values.put(Columns.SHOWN, ntf.shown ? 1 : 0);
        values.put(Columns.IMPORTANT, ntf.important ? 1 : 0);

        return values;
    }

    /**
     * Fills the Notification passed in and returns that same object. The cursor must be on a row,
     * and its projection must hold every column read here, since getColumnIndex returns -1 for a
     * missing name.
     */
    public static Notification toModel(Notification ntf, Cursor cursor) {
        ntf.id = cursor.getString(cursor.getColumnIndex(Columns.N_ID));
        ntf.type = cursor.getString(cursor.getColumnIndex(Columns.TYPE));

        String imgs = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_IMAGES));
        // A NULL or empty column leaves contentImages as it already was on the passed object.
        // "a.jpg,b.jpg" splits into two entries.
        if (!TextUtils.isEmpty(imgs)) {
            try {
                ntf.contentImages = imgs.split(",");
            } catch (Exception ex) {
                L.ex(ex);
            }
        }

        ntf.url = cursor.getString(cursor.getColumnIndex(Columns.URL));

        ntf.toType = cursor.getString(cursor.getColumnIndex(Columns.TO_TYPE));
        ntf.toId = cursor.getString(cursor.getColumnIndex(Columns.TO_ID));
        ntf.toLogo = cursor.getString(cursor.getColumnIndex(Columns.TO_LOGO));
        ntf.toTitle = cursor.getString(cursor.getColumnIndex(Columns.TO_TITLE));

        ntf.fromType = cursor.getString(cursor.getColumnIndex(Columns.FROM_TYPE));
        ntf.fromId = cursor.getString(cursor.getColumnIndex(Columns.FROM_ID));
        ntf.fromLogo = cursor.getString(cursor.getColumnIndex(Columns.FROM_LOGO));
        ntf.fromTitle = cursor.getString(cursor.getColumnIndex(Columns.FROM_TITLE));

        ntf.contentId = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_ID));
        ntf.contentText = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_TEXT));
        ntf.contentUrl = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_URL));
        ntf.contentUri = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_URI));
        ntf.contentTitle = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_TITLE));

        String contentLat = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_LAT));
        // NULL or "" gives 0.0. A non-numeric text throws NumberFormatException out of toModel,
        // because only the image split is inside a try.
        ntf.contentLat = !TextUtils.isEmpty(contentLat) ? Double.valueOf(contentLat) : 0.0;

        String contentLng = cursor.getString(cursor.getColumnIndex(Columns.CONTENT_LNG));
        ntf.contentLng = !TextUtils.isEmpty(contentLng) ? Double.valueOf(contentLng) : 0.0;

        String latCreated = cursor.getString(cursor.getColumnIndex(Columns.LAT_CREATED));
        ntf.latCreated = !TextUtils.isEmpty(latCreated) ? Double.valueOf(latCreated) : 0.0;
        String lngCreated = cursor.getString(cursor.getColumnIndex(Columns.LNG_CREATED));
        ntf.lngCreated = !TextUtils.isEmpty(lngCreated) ? Double.valueOf(lngCreated) : 0.0;
        String dateCreated = cursor.getString(cursor.getColumnIndex(Columns.DATE_CREATED));
        // Example: a stored 1500 reads as "1500" and becomes 1500L. NULL gives 0.
        ntf.dateCreated = !TextUtils.isEmpty(dateCreated) ? Long.valueOf(dateCreated) : 0;

        String latDelivered = cursor.getString(cursor.getColumnIndex(Columns.LAT_DELIVERED));
        ntf.latDelivered = !TextUtils.isEmpty(latDelivered) ? Double.valueOf(latDelivered) : 0.0;
        String lngDelivered = cursor.getString(cursor.getColumnIndex(Columns.LNG_DELIVERED));
        ntf.lngDelivered = !TextUtils.isEmpty(lngDelivered) ? Double.valueOf(lngDelivered) : 0.0;
        String dateDelivered = cursor.getString(cursor.getColumnIndex(Columns.DATE_DELIVERED));
        ntf.dateDelivered = !TextUtils.isEmpty(dateDelivered) ? Long.valueOf(dateDelivered) : 0;

        String latReaded = cursor.getString(cursor.getColumnIndex(Columns.LAT_READED));
        ntf.latReaded = !TextUtils.isEmpty(latReaded) ? Double.valueOf(latReaded) : 0.0;
        String lngReaded = cursor.getString(cursor.getColumnIndex(Columns.LNG_READED));
        ntf.lngReaded = !TextUtils.isEmpty(lngReaded) ? Double.valueOf(lngReaded) : 0.0;
        String dateReaded = cursor.getString(cursor.getColumnIndex(Columns.DATE_READED));
        ntf.dateReaded = !TextUtils.isEmpty(dateReaded) ? Long.valueOf(dateReaded) : 0;

        String show = cursor.getString(cursor.getColumnIndex(Columns.SHOWN));
        // True only when the text is exactly "1". A stored 0, NULL or any other value gives false.
        ntf.shown = !TextUtils.isEmpty(show) && show.equals("1");

        String imp = cursor.getString(cursor.getColumnIndex(Columns.IMPORTANT));
        ntf.important = !TextUtils.isEmpty(imp) && imp.equals("1");

        return ntf;
    }
}
