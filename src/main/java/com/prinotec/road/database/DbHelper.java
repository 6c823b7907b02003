/*
 * Opens the app's SQLite database and creates its six tables through each table class. On any
 * version change, every table is dropped and recreated empty.
 */
package com.prinotec.road.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "s2b_road_app.db";
    /**
     * Any change to this number from the installed value runs onUpgrade, which erases all stored
     * rows.
     */
    public static final int DB_VERSION = 22;
    public static final String DROP_TB_IF_EXISTS = "DROP TABLE IF EXISTS ";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each Table*.onCreate catches and prints its own SQLException, so one failing table does
        // not stop the others from being created.
        TableUser.onCreate(db);
        TablePosition.onCreate(db);
        TableNotification.onCreate(db);
        TableOrder.onCreate(db);
        TableMapDirection.onCreate(db);
        TableMapAddress.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The literal names must match each table's own name, as "map_directions" and
        // "map_addresses" match the TABLE_NAME constants. These execSQL calls are not wrapped, so
        // a failure propagates out of onUpgrade.
        db.execSQL(DROP_TB_IF_EXISTS + "user");
        db.execSQL(TableUser.CREATE_TABLE);

        db.execSQL(DROP_TB_IF_EXISTS + "positions");
        db.execSQL(TablePosition.CREATE_TABLE);

        db.execSQL(DROP_TB_IF_EXISTS + "notifications");
        db.execSQL(TableNotification.CREATE_TABLE);

        db.execSQL(DROP_TB_IF_EXISTS + "order_table");
        db.execSQL(TableOrder.CREATE_TABLE);

        db.execSQL(DROP_TB_IF_EXISTS + "map_directions");
        db.execSQL(TableMapDirection.CREATE_TABLE);

        db.execSQL(DROP_TB_IF_EXISTS + "map_addresses");
        db.execSQL(TableMapAddress.CREATE_TABLE);
    }
}
