/*
 * Stores map directions in map_directions and their points in map_addresses, all through the
 * content provider URIs. Points are tied to a direction by direction_id. addDirectionToDb inserts
 * the direction first so that its new id can be written into each point. Reads go through
 * toModelFull, which loads a direction's points, sorts them by position and attaches them as an
 * array. The tracked flag is kept on by calling setDirectionNewTrackedToDb, which clears every
 * currently tracked row before inserting the new direction as tracked.
 */
package com.prinotec.road.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;

import com.s2b.roadsdk.model.Address;
import com.prinotec.road.L;
import com.prinotec.road.model.MapDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TableMapDirection {

    public final static String TABLE_NAME = "map_directions";

    public final static String CONTENT = "content://";
    public final static Uri CONTENT_URI = Uri.parse(CONTENT + "com.prinotec.road.provider.RoadContentProvider" + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/mapdirections";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mapdirection";

    public static class Columns implements BaseColumns {

        public static final String NAME = "name";
        public static final String DATE_CREATED = "date_created";
        public static final String ORDER_ID = "order_id";
        public static final String ORDER_NAME = "order_name";
        public static final String IS_TRACKED = "is_tracked";
    }

    /**
     * _ID is the key that map_addresses rows refer to through their direction_id column.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Columns.NAME + " TEXT," +
            Columns.DATE_CREATED + " LONG," +
            Columns.ORDER_ID + " LONG," +
            Columns.ORDER_NAME + " TEXT," +
            Columns.IS_TRACKED + " INTEGER" +
            ");";

    public static void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id is not written, so the provider assigns _ID on insert. isTracked is stored as 1 or 0.
     */
    public static ContentValues toValues(ContentValues values, MapDirection model) {
        values.put(Columns.NAME, model.name);
        values.put(Columns.DATE_CREATED, model.dateCreated);
        values.put(Columns.IS_TRACKED, model.isTracked ? 1 : 0);
        values.put(Columns.ORDER_ID, model.orderId);
        values.put(Columns.ORDER_NAME, model.orderName);

        return values;
    }

    /**
     * The cursor must already sit on a row. Only the value 1 reads back as tracked.
     */
    public static MapDirection toModel(Cursor c, MapDirection model) {
        model.id = c.getLong(c.getColumnIndex(Columns._ID));
        model.name = c.getString(c.getColumnIndex(Columns.NAME));
        model.dateCreated = c.getLong(c.getColumnIndex(Columns.DATE_CREATED));
        model.isTracked = c.getInt(c.getColumnIndex(Columns.IS_TRACKED)) == 1;
        model.orderId = c.getLong(c.getColumnIndex(Columns.ORDER_ID));
        model.orderName = c.getString(c.getColumnIndex(Columns.ORDER_NAME));

        return model;
    }

    /**
     *
     * @param directionCursor, cursor that points to a direction row
     * @param direction, empty direction model
     * @param contentResolver, used to query the direction's points
     *
     * @return direction model with its points
     * */
    public static MapDirection toModelFull(Cursor directionCursor, MapDirection direction, ContentResolver contentResolver) {
        // Only the passed-in model is filled. The cursor is not moved or closed here.
        direction = toModel(directionCursor, direction);

        ArrayList<Address> addresses = new ArrayList<>();
        try {
            String selection = TableMapAddress.Columns.DIRECTION_ID + " = ?";
            String[] selectionArgs = {String.valueOf(direction.id)};

            // With a null projection, every column is returned, which toAddress needs. Any
            // exception while querying or reading is logged, and the points read before it are
            // kept.
            Cursor transitPointsCursor = contentResolver.query(TableMapAddress.CONTENT_URI, null, selection, selectionArgs, null);
            if (transitPointsCursor != null) {
                while (transitPointsCursor.moveToNext()) {
                    Address m = new Address();
                    m = TableMapAddress.toAddress(transitPointsCursor, m);
                    addresses.add(m);
                }

                transitPointsCursor.close();
            }
        } catch (Exception ex) {
            L.ex(ex);
        }

        // When no points are found, direction.points is not assigned and keeps whatever the passed
        // model held. Example: stored positions 2, 0, 1 come out in array order 0, 1, 2.
        if (addresses.size() > 0) {

            Collections.sort(addresses, new SortByPositionComparator());

            direction.points = new Address[addresses.size()];
            for (int i = 0; i < addresses.size(); i++) {
                direction.points[i] = addresses.get(i);
            }
        }

        return direction;
    }

    /**
     * Inserts the direction and its points. Each point on the passed model gets the new direction
     * id and its own stored id; the direction model's own id is left as it was.
     * */
    public static MapDirection addDirectionToDb(FragmentActivity activity, MapDirection direction) {

        ContentValues values;
        Uri uri;

        values = toValues(new ContentValues(), direction);
        ContentResolver contentResolver = activity.getContentResolver();

        uri = contentResolver.insert(CONTENT_URI, values);

        if(uri == null)
            return direction;

        // parseId takes the last path segment of the returned URI, so ".../map_directions/7"
        // yields 7, and every point below then gets directionId 7.
        long directionId = ContentUris.parseId(uri);

        L.d("TableMapDirection addDirectionToDb() insert() direction id: " + directionId);

        // direction.points must be non-null. Each point on the passed model gets the new
        // direction id and its own stored id.
        for (int i = 0; i < direction.points.length; i++) {
            direction.points[i].directionId = directionId;
            ContentValues trAddrValues = TableMapAddress.toValues(new ContentValues(), direction.points[i]);
            uri = contentResolver.insert(TableMapAddress.CONTENT_URI, trAddrValues);
            // If a point insert returns no uri, the direction and the points stored so far are removed.
            if (uri == null) {
                removeDirectionFromDb(activity, directionId);
                return direction;
            }
            direction.points[i].id = ContentUris.parseId(uri);

            L.d("TableMapDirection addDirectionToDb() insert() direction transit id: " + ContentUris.parseId(uri));
        }

        return direction;
    }

    /**
     * Returns the result of addDirectionToDb, so a failed insert leaves the earlier tracked
     * directions already cleared.
     */
    public static MapDirection setDirectionNewTrackedToDb(FragmentActivity activity, MapDirection direction) {
        /**Change previous tracked directions*/
        ContentResolver contentResolver = activity.getContentResolver();
        String selection = Columns.IS_TRACKED + " = ?";
        String[] selectionArgs = {String.valueOf(1)};
        // Finds every currently tracked direction, so that any number of stale tracked rows are
        // cleared, not just the first one.
        Cursor oldTrackedCursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, null);
        if(oldTrackedCursor != null) {
            selection = Columns._ID + " = ?";
            ContentValues oldTrackedValues = new ContentValues();
            oldTrackedValues.put(Columns.IS_TRACKED, 0);
            while (oldTrackedCursor.moveToNext()) {
                MapDirection currDirect = TableMapDirection.toModel(oldTrackedCursor, new MapDirection());
                selectionArgs = new String[] {String.valueOf(currDirect.id)};
                // Clears the rows one by one by _ID, reusing the same ContentValues holding
                // IS_TRACKED = 0.
                contentResolver.update(CONTENT_URI, oldTrackedValues, selection, selectionArgs);
            }
        }
        if(oldTrackedCursor != null)
            oldTrackedCursor.close();

        direction.isTracked = true;
        /**We add new direction after old tracked have become not tracked*/
        return addDirectionToDb(activity, direction);
    }

    /**
     * Clears the same rows as setDirectionNewTrackedToDb but inserts nothing, so afterwards no
     * direction is tracked. The rows and their points stay in the database.
     */
    public static void disableDirectionTrackedFromDb(FragmentActivity activity) {
        /**Disable previous tracked directions*/
        ContentResolver contentResolver = activity.getContentResolver();
        String selection = Columns.IS_TRACKED + " = ?";
        String[] selectionArgs = {String.valueOf(1)};
        Cursor oldTrackedCursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, null);
        if(oldTrackedCursor != null) {
            selection = Columns._ID + " = ?";
            ContentValues oldTrackedValues = new ContentValues();
            oldTrackedValues.put(Columns.IS_TRACKED, 0);
            while (oldTrackedCursor.moveToNext()) {
                MapDirection currDirect = TableMapDirection.toModel(oldTrackedCursor, new MapDirection());
                selectionArgs = new String[] {String.valueOf(currDirect.id)};
                contentResolver.update(CONTENT_URI, oldTrackedValues, selection, selectionArgs);
            }
        }
        if(oldTrackedCursor != null)
            oldTrackedCursor.close();
    }

    /**
     * Returns null when no row is tracked.
     */
    public static MapDirection getDirectionTrackedFromDb(FragmentActivity activity) {
        MapDirection direction = null;

        ContentResolver contentResolver = activity.getContentResolver();

        String selection = Columns.IS_TRACKED + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor directionsCursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, null);
        // If several rows are tracked, only the first row returned by the cursor is loaded.
        if(directionsCursor != null && directionsCursor.moveToFirst()) {
            direction = TableMapDirection.toModelFull(directionsCursor, new MapDirection(), contentResolver);
        }

        if(directionsCursor != null)
            directionsCursor.close();

        return direction;
    }

    /**
     * Deletes every tracked direction and its points, unlike disableDirectionTrackedFromDb, which
     * only clears the flag.
     */
    public static void removeDirectionTrackedFromDb(FragmentActivity activity) {
        ContentResolver contentResolver = activity.getContentResolver();

        String selection = Columns.IS_TRACKED + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor directionsCursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, null);
        if(directionsCursor != null) {
            while(directionsCursor.moveToNext()) {
                MapDirection direction = TableMapDirection.toModel(directionsCursor, new MapDirection());
                // toModel is enough here because only the id is needed for the delete.
                removeDirectionFromDb(activity, direction.id);
            }
        }

        if(directionsCursor != null)
            directionsCursor.close();
    }

    /**
     * Returns null, not an empty list, when the query returns no rows or a null cursor. Each
     * direction is loaded with its points, so one points query runs per direction row.
     */
    public static ArrayList<MapDirection> getDirectionsFromDb(FragmentActivity activity) {
        ArrayList<MapDirection> directions = null;

        ContentResolver contentResolver = activity.getContentResolver();
        Cursor directionsCursor = contentResolver.query(CONTENT_URI, null, null, null, null);

        if(directionsCursor != null)
            L.d("TableMapDirection getDirectionsFromDb() cursor.getCount(): " + directionsCursor.getCount());

        // moveToFirst followed by do/while reads the first row before advancing, so no row is
        // skipped.
        if(directionsCursor != null && directionsCursor.moveToFirst()) {
            directions = new ArrayList<>();
            do {
                MapDirection direction = TableMapDirection.toModelFull(directionsCursor, new MapDirection(), contentResolver);
                directions.add(direction);
            } while (directionsCursor.moveToNext());
        }

        if(directionsCursor != null)
            directionsCursor.close();

        return directions;
    }

    /**
     * Returns null when no direction has the given id.
     */
    public static MapDirection getDirectionFromDb(FragmentActivity activity, long directionId) {
        MapDirection direction = null;

        ContentResolver contentResolver = activity.getContentResolver();

        String selection = Columns._ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(directionId)};
        Cursor directionCursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, null);
        if(directionCursor != null && directionCursor.moveToFirst()) {

            direction = TableMapDirection.toModelFull(directionCursor, new MapDirection(), contentResolver);
        }

        if(directionCursor != null)
            directionCursor.close();

        return direction;
    }

    /**
     * The same selectionArgs array, holding the id, serves both deletes. The direction row is
     * removed first, then every point whose direction_id matches.
     */
    public static void removeDirectionFromDb(FragmentActivity activity, long id) {
        ContentResolver contentResolver = activity.getContentResolver();

        String selection = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};
        contentResolver.delete(CONTENT_URI, selection, selectionArgs);

        selection = TableMapAddress.Columns.DIRECTION_ID + " = ?";
        // Also cleans up points left behind by an insert in addDirectionToDb that failed partway.
        contentResolver.delete(TableMapAddress.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * A null selection deletes every row, so this empties both tables.
     */
    public static void removeDirectionsFromDb(FragmentActivity activity) {
        ContentResolver contentResolver = activity.getContentResolver();

        contentResolver.delete(CONTENT_URI, null, null);
        contentResolver.delete(TableMapAddress.CONTENT_URI, null, null);
    }

    /**
     * Orders points by ascending directionPosition and returns 0 on a tie. Collections.sort is
     * stable, so tied points keep the order the query returned them in.
     */
    public static class SortByPositionComparator implements Comparator<Address> {

        @Override
        public int compare(Address lhs, Address rhs) {
            int result = 0;
            try {
                // The int positions are widened to long and compared rather than subtracted, so
                // the sign of the result is correct even for extreme values.
                long tt1 = lhs.directionPosition;
                long tt2 = rhs.directionPosition;
                if(tt1 > tt2)
                    result = 1;
                else if(tt1 < tt2)
                    result = -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }
    }
}
