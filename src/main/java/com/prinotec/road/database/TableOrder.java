/*
 * Defines the SQLite order table and maps an Order to and from its rows. toValues writes the
 * summary fields, an is-current flag and, optionally, the full order as JSON text. There are two
 * ways back: toModel copies only the four summary columns, and toModelFromJsonData rebuilds a
 * whole Order from the stored JSON through Order.parse.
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

import com.s2b.roadsdk.model.Order;
import com.prinotec.road.L;

import org.json.JSONObject;

public class TableOrder {
    public static final String CONTENT = "content://";
    public static final String TABLE_NAME = "order_table";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT
            + "com.prinotec.road.provider.RoadContentProvider" + "/" + TableOrder.TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/orders";

    public static class Columns implements BaseColumns {
        public static final String ORDER_ID = "order_id";
        public static final String ORDER_NAME = "order_name";
        public static final String ORDER_STATUS_ID = "order_status_id";
        public static final String ORDER_STATUS_NAME = "order_status_name";
        public static final String IS_CURRENT = "is_current";
        public static final String JSON_DATA = "json_data";
    }

    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " ("
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.ORDER_ID + " TEXT,"
                    + Columns.ORDER_NAME + " TEXT,"
                    + Columns.ORDER_STATUS_ID + " TEXT,"
                    + Columns.ORDER_STATUS_NAME + " TEXT,"
                    + Columns.IS_CURRENT + " INTEGER,"
                    + Columns.JSON_DATA + " TEXT"
                    + ");";

    /**
     * Example: id 5 gives the table URI followed by "/5", using the same authority as CONTENT_URI.
     */
    public static Uri CONTENT_URI_ENTRY(int id) {
        return Uri.parse(CONTENT + "com.prinotec.road.provider.RoadContentProvider"
                + "/" + TableOrder.TABLE_NAME + "/" + id);
    }

    public static void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the caller's ContentValues and returns it, so the caller can add further keys.
     * JSON is put only when it is non-null, so an update without it keeps the stored JSON.
     */
    public static ContentValues toValues(ContentValues values, Order order, JSONObject orderJson, boolean isCurrent) {
        values.put(Columns.ORDER_ID, order.id);
        values.put(Columns.ORDER_NAME, order.name);
        values.put(Columns.ORDER_STATUS_ID, order.statusId);
        values.put(Columns.ORDER_STATUS_NAME, order.statusName);
        values.put(Columns.IS_CURRENT, isCurrent ? 1 : 0);
        if (orderJson != null) values.put(Columns.JSON_DATA, orderJson.toString());
        return values;
    }

    /**
     * Reads only the four summary columns. IS_CURRENT and JSON_DATA are not touched.
     */
    public static Order toModel(Cursor cursor, Order order) {
        order.id = cursor.getString(cursor.getColumnIndex(Columns.ORDER_ID));
        order.name = cursor.getString(cursor.getColumnIndex(Columns.ORDER_NAME));
        order.statusId = cursor.getString(cursor.getColumnIndex(Columns.ORDER_STATUS_ID));
        order.statusName = cursor.getString(cursor.getColumnIndex(Columns.ORDER_STATUS_NAME));
        return order;
    }

    /**
     * Returns null when JSON_DATA is NULL or empty, and also when any exception occurs in the
     * column lookup, the JSON parse or Order.parse. Callers must handle null.
     */
    public static Order toModelFromJsonData(Cursor cursor) {
        Order order = null;
        try {
            String jStr = cursor.getString(cursor.getColumnIndex(Columns.JSON_DATA));
            if (!TextUtils.isEmpty(jStr)) {
                L.d(" Order.toModelFromJsonData(): " + jStr);
                JSONObject jOrder = new JSONObject(jStr);
                order = Order.parse(jOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return order;
    }

    /**
     * This is an instance method, so it needs a TableOrder object. Any nonzero value counts as
     * current, and toValues stores 1 or 0.
     */
    public boolean isCurrentOrder(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(TableOrder.Columns.IS_CURRENT)) != 0;
    }
}
