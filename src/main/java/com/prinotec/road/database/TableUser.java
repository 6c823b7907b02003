/*
 * Defines the SQLite user table and maps a User to and from its rows. CREATE_TABLE is built from
 * the Columns names, and onCreate runs it. userToValues copies the profile, locale, timezone and
 * location fields into caller-supplied ContentValues. cursorToUser reads them back into a User the
 * caller supplies. CONTENT_URI addresses the table, and CONTENT_URI_ENTRY addresses one row by id.
 */
package com.prinotec.road.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.s2b.roadsdk.model.User;

public class TableUser {
    public static final String CONTENT = "content://";
    public static final String TABLE_NAME = "user";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT
            + "com.prinotec.road.provider.RoadContentProvider" + "/" + TableUser.TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/users";

    /**
     * Example: id 3 gives the table URI followed by "/3".
     */
    public static Uri CONTENT_URI_ENTRY(int id) {
        return Uri.parse(CONTENT + "com.prinotec.road.provider.RoadContentProvider" + "/" + TableUser.TABLE_NAME + "/" + id);
    }

    public static class Columns implements BaseColumns {
        public static final String APP_USER = "app_user";

        public static final String USER_ID = "user_id";
        public static final String USER_NAME = "user_name";

        /**
         * Some column names differ from their constant names: FIRST_NAME is stored as "f_name" and
         * LAST_NAME as "l_name".
         */
        public static final String FIRST_NAME = "f_name";
        public static final String LAST_NAME = "l_name";
        public static final String USER_EMAIL = "user_email";
        public static final String PHONE_NUMBER = "phone_number";

        public static final String LOCALE_ID = "locale_id";
        public static final String LOCALE_NAME = "locale_name";
        public static final String TIMEZONE_ID = "timezone_id";
        public static final String TIMEZONE_NAME = "timezone_name";
        public static final String COUNTRY_ID = "country_id";
        public static final String COUNTRY_NAME = "country_name";
        public static final String REGION_ID = "region_id";
        public static final String REGION_NAME = "region_name";
        public static final String CITY_ID = "city_id";
        public static final String CITY_NAME = "city_name";
    }


    /**
     * USER_ID has INTEGER affinity while user.id is a String. A numeric id such as "17" is stored
     * as an integer, and cursorToUser reads it back as text.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " ("
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                    + Columns.APP_USER + " INTEGER,"

                    + Columns.USER_ID + " INTEGER,"
                    + Columns.USER_NAME + " TEXT,"

                    + Columns.FIRST_NAME + " TEXT,"
                    + Columns.LAST_NAME + " TEXT,"
                    + Columns.USER_EMAIL + " TEXT,"
                    + Columns.PHONE_NUMBER + " TEXT,"

                    + Columns.LOCALE_ID + " TEXT,"
                    + Columns.LOCALE_NAME + " TEXT,"

                    + Columns.TIMEZONE_ID + " TEXT,"
                    + Columns.TIMEZONE_NAME + " TEXT,"

                    + Columns.COUNTRY_ID + " TEXT,"
                    + Columns.COUNTRY_NAME + " TEXT,"

                    + Columns.REGION_ID + " TEXT,"
                    + Columns.REGION_NAME + " TEXT,"

                    + Columns.CITY_ID + " TEXT,"
                    + Columns.CITY_NAME + " TEXT"
                    + ");";


    /**
     * The SQLException is caught and printed, so a table that already exists, or a failed
     * statement, does not stop the caller.
     */
    public static void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every field is put unconditionally, including nulls. A null becomes NULL, so an update with
     * a null field clears the stored value. The caller's ContentValues is filled and returned, so
     * other keys it already holds are kept unless they share these names.
     */
    public static ContentValues userToValues(ContentValues values, User user) {
        values.put(TableUser.Columns.USER_ID, user.id);
        values.put(TableUser.Columns.USER_NAME, user.username);
        values.put(TableUser.Columns.FIRST_NAME, user.firstname);
        values.put(TableUser.Columns.LAST_NAME, user.lastname);
        values.put(TableUser.Columns.USER_EMAIL, user.email);
        values.put(TableUser.Columns.PHONE_NUMBER, user.phone);
        values.put(TableUser.Columns.LOCALE_ID, user.localeId);
        values.put(TableUser.Columns.LOCALE_NAME, user.localeName);
        values.put(TableUser.Columns.TIMEZONE_ID, user.timezoneId);
        values.put(TableUser.Columns.TIMEZONE_NAME, user.timezoneName);
        values.put(TableUser.Columns.COUNTRY_ID, user.countryId);
        values.put(TableUser.Columns.COUNTRY_NAME, user.countryName);
        values.put(TableUser.Columns.REGION_ID, user.regionId);
        values.put(TableUser.Columns.REGION_NAME, user.regionName);
        values.put(TableUser.Columns.CITY_ID, user.cityId);
        values.put(TableUser.Columns.CITY_NAME, user.cityName);
        return values;
    }


    /**
     * Fills the User passed in and returns it. The cursor must be on a row and its projection must
     * hold all sixteen columns read here, since getColumnIndex returns -1 for a missing name.
     */
    public static User cursorToUser(Cursor cursor, User user) {
        user.id = cursor.getString(cursor.getColumnIndex(Columns.USER_ID));
        user.username = cursor.getString(cursor.getColumnIndex(Columns.USER_NAME));
        user.firstname = cursor.getString(cursor.getColumnIndex(Columns.FIRST_NAME));
        user.lastname = cursor.getString(cursor.getColumnIndex(Columns.LAST_NAME));
        user.email = cursor.getString(cursor.getColumnIndex(Columns.USER_EMAIL));
        user.phone = cursor.getString(cursor.getColumnIndex(Columns.PHONE_NUMBER));

        user.localeId = cursor.getString(cursor.getColumnIndex(Columns.LOCALE_ID));
        user.localeName = cursor.getString(cursor.getColumnIndex(Columns.LOCALE_NAME));
        user.timezoneId = cursor.getString(cursor.getColumnIndex(Columns.TIMEZONE_ID));
        user.timezoneName = cursor.getString(cursor.getColumnIndex(Columns.TIMEZONE_NAME));

        user.countryId = cursor.getString(cursor.getColumnIndex(Columns.COUNTRY_ID));
        user.countryName = cursor.getString(cursor.getColumnIndex(Columns.COUNTRY_NAME));

        user.regionId = cursor.getString(cursor.getColumnIndex(Columns.REGION_ID));
        user.regionName = cursor.getString(cursor.getColumnIndex(Columns.REGION_NAME));

        user.cityId = cursor.getString(cursor.getColumnIndex(Columns.CITY_ID));
        user.cityName = cursor.getString(cursor.getColumnIndex(Columns.CITY_NAME));
        return user;
    }
}
