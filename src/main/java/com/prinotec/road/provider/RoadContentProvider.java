/*
 * Exposes an SQLite database, opened through DbHelper, as a content provider over six tables:
 * user, positions, order_table, map_directions, map_addresses and notifications. Each operation
 * matches the incoming URI against a static UriMatcher. The match code picks the table and says
 * whether the URI addresses the whole table or one row by a trailing numeric id. Row forms add an
 * id condition ahead of any caller selection: on _id for most tables and on n_id for
 * notifications. Queried cursors register for change notifications on their URI, and writes send
 * them; deletes send them only when a row was removed. Notification inserts go through
 * insertWithoutDuplicates, which updates an existing row with the same n_id instead of adding a
 * second one.
 */
package com.prinotec.road.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.prinotec.road.database.DbHelper;
import com.prinotec.road.database.TableMapAddress;
import com.prinotec.road.database.TableMapDirection;
import com.prinotec.road.database.TableNotification;
import com.prinotec.road.database.TableOrder;
import com.prinotec.road.database.TablePosition;
import com.prinotec.road.database.TableUser;

public class RoadContentProvider extends ContentProvider {
    /**
     * SQL fragments with their surrounding spaces, so that "_id" + EQUAL + "12" yields "_id = 12"
     * and AND can join that id condition to a caller's selection.
     */
    public static final String EQUAL = " = ";
    public static final String AND = " and ";
    /**
     * Every URI_MATCHER pattern is registered under this authority, so a URI with any other
     * authority matches nothing and each operation throws IllegalArgumentException for it.
     */
    public static final String AUTHORITY = "com.prinotec.road.provider.RoadContentProvider";

    /**
     * Match codes come in pairs per table: the tens value stands for the whole-table path and tens
     * plus one for the same path with a row id. The switch statements in query, insert, update and
     * delete dispatch on these codes.
     */
    private static final int USERS = 10;
    private static final int USERS_ENTRY = 11;

    private static final int POSITION = 20;
    private static final int POSITION_ENTRY = 21;

    private static final int ORDER = 30;
    private static final int ORDER_ENTRY = 31;

    private static final int MAP_DIRECTION = 40;
    private static final int MAP_DIRECTION_ENTRY = 41;

    private static final int MAP_ADDRESS = 50;
    private static final int MAP_ADDRESS_ENTRY = 51;

    private static final int NOTIFICATION = 90;
    private static final int NOTIFICATION_ENTRY = 91;

    /**
     * Set in onCreate; each query, insert, update and delete asks it for a writable database
     * before touching a table.
     */
    private DbHelper mDatabaseHelper;

    /**
     * Any URI that fits no registered pattern yields NO_MATCH, which reaches the default branch of
     * every switch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "user", USERS);
        // The "/#" pattern matches one numeric path segment, so "user/7" gives USERS_ENTRY and
        // "user/abc" matches nothing. The entry branches therefore read a number from
        // getLastPathSegment.
        URI_MATCHER.addURI(AUTHORITY, "user" + "/#", USERS_ENTRY);

        URI_MATCHER.addURI(AUTHORITY, "positions", POSITION);
        URI_MATCHER.addURI(AUTHORITY, "positions" + "/#", POSITION_ENTRY);

        URI_MATCHER.addURI(AUTHORITY, "order_table", ORDER);
        URI_MATCHER.addURI(AUTHORITY, "order_table" + "/#", ORDER_ENTRY);

        URI_MATCHER.addURI(AUTHORITY, "map_directions", MAP_DIRECTION);
        URI_MATCHER.addURI(AUTHORITY, "map_directions" + "/#", MAP_DIRECTION_ENTRY);

        URI_MATCHER.addURI(AUTHORITY, "map_addresses", MAP_ADDRESS);
        URI_MATCHER.addURI(AUTHORITY, "map_addresses" + "/#", MAP_ADDRESS_ENTRY);

        // Notifications follow the same table and row pair, but their row form is keyed on n_id in
        // query, update and delete.
        URI_MATCHER.addURI(AUTHORITY, "notifications", NOTIFICATION);
        URI_MATCHER.addURI(AUTHORITY, "notifications" + "/#", NOTIFICATION_ENTRY);
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is requested at the start of each
        // operation.
        mDatabaseHelper = new DbHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A writable database is requested even though this path only reads.
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // The builder carries the table name and, for row URIs, an id restriction that it combines
        // with the caller's selection.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case USERS:
                queryBuilder.setTables("user");
                break;
            case USERS_ENTRY:
                queryBuilder.setTables("user");
                // The id condition set by appendWhere is joined by the builder to the caller's
                // selection. For example, order_table/12 with selection "status = ?" queries WHERE
                // (_id = 12) AND (status = ?).
                queryBuilder.appendWhere("_id" + EQUAL + uri.getLastPathSegment());
                break;
            case POSITION:
                queryBuilder.setTables("positions");
                break;
            case POSITION_ENTRY:
                queryBuilder.setTables("positions");
                queryBuilder.appendWhere("_id" + EQUAL + uri.getLastPathSegment());
                break;
            case ORDER:
                queryBuilder.setTables("order_table");
                break;
            case ORDER_ENTRY:
                queryBuilder.setTables("order_table");
                queryBuilder.appendWhere("_id" + EQUAL + uri.getLastPathSegment());
                break;
            case MAP_DIRECTION:
                queryBuilder.setTables("map_directions");
                break;
            case MAP_DIRECTION_ENTRY:
                queryBuilder.setTables("map_directions");
                queryBuilder.appendWhere("_id" + EQUAL + uri.getLastPathSegment());
                break;
            case MAP_ADDRESS:
                queryBuilder.setTables("map_addresses");
                break;
            case MAP_ADDRESS_ENTRY:
                queryBuilder.setTables("map_addresses");
                queryBuilder.appendWhere("_id" + EQUAL + uri.getLastPathSegment());
                break;
            case NOTIFICATION:
                queryBuilder.setTables("notifications");
                break;
            case NOTIFICATION_ENTRY:
                queryBuilder.setTables("notifications");
                // Notification rows are addressed by n_id rather than _id, the same column
                // insertWithoutDuplicates uses to detect an existing row.
                queryBuilder.appendWhere("n_id" + EQUAL + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI(uriType " + uriType + "): " + uri);
        }

        // No grouping or having clause; projection, selection, arguments and sort order pass
        // through as the caller gave them.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for changes on this URI and its descendants, so a cursor over a
        // whole table also hears notifyChange calls made for its row URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValue) {
        // Only whole-table URIs are handled; a row URI such as "positions/3" falls to the default
        // branch and throws.
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        long id;
        Uri returnValue;
        switch (uriType) {
            case USERS:
                id = database.insert("user", null, contentValue);
                // The returned URI is built from the table's CONTENT_URI constant, not from the
                // incoming URI. SQLiteDatabase.insert yields -1 when the row is not inserted, and
                // that value is appended as it stands.
                returnValue = ContentUris.withAppendedId(TableUser.CONTENT_URI, id);
                break;
            case POSITION:
                id = database.insert("positions", null, contentValue);
                returnValue = ContentUris.withAppendedId(TablePosition.CONTENT_URI, id);
                break;
            case ORDER:
                id = database.insert("order_table", null, contentValue);
                returnValue = ContentUris.withAppendedId(TableOrder.CONTENT_URI, id);
                break;
            case MAP_DIRECTION:
                id = database.insert("map_directions", null, contentValue);
                returnValue = ContentUris.withAppendedId(TableMapDirection.CONTENT_URI, id);
                break;
            case MAP_ADDRESS:
                id = database.insert("map_addresses", null, contentValue);
                returnValue = ContentUris.withAppendedId(TableMapAddress.CONTENT_URI, id);
                break;
            case NOTIFICATION:
                // The appended id is the n_id of an existing row that was updated, the rowid of a
                // newly inserted row, or 0 when the helper caught an exception.
                id = insertWithoutDuplicates(database, "notifications",
                        "n_id", contentValue);
                returnValue = ContentUris.withAppendedId(TableNotification.CONTENT_URI, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the URI are notified whatever the insert returned.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnValue;
    }

    @Override
    public int update(Uri uri, ContentValues contentValue, String selection,
                      String[] selectionArgs) {
        // Table URIs pass the caller's selection and arguments straight to SQLite. Row URIs
        // prepend the id condition to that selection.
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        int rowsUpdated;
        switch (uriType) {
            case USERS:
                rowsUpdated = database.update("user", contentValue, selection, selectionArgs);
                break;
            case USERS_ENTRY:
                String userId = uri.getLastPathSegment();
                // TextUtils.isEmpty is true for both null and "". In that case only the id
                // condition is used and the arguments are passed as null, so any selectionArgs the
                // caller supplied are dropped.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            database.update("user", contentValue, "_id" + EQUAL + userId, null);
                } else {
                    // The id condition and the caller's selection are joined with " and ". For
                    // example, user/5 with "name = ?" updates WHERE _id = 5 and name = ?, binding
                    // selectionArgs to that selection's placeholders.
                    rowsUpdated = database.update("user", contentValue,
                            "_id" + EQUAL + userId + AND + selection, selectionArgs);
                }
                break;
            case POSITION:
                rowsUpdated = database.update("positions", contentValue, selection, selectionArgs);
                break;
            case POSITION_ENTRY:
                String positionId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("positions", contentValue,
                            "_id" + EQUAL + positionId, null);
                } else {
                    rowsUpdated = database.update("positions", contentValue,
                            "_id" + EQUAL + positionId + AND + selection, selectionArgs);
                }
                break;
            case ORDER:
                rowsUpdated = database.update("order_table", contentValue, selection, selectionArgs);
                break;
            case ORDER_ENTRY:
                String orderId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("order_table", contentValue,
                            "_id" + EQUAL + orderId, null);
                } else {
                    rowsUpdated = database.update("order_table", contentValue,
                            "_id" + EQUAL + orderId + AND + selection, selectionArgs);
                }
                break;
            case MAP_DIRECTION:
                rowsUpdated = database.update("map_directions", contentValue, selection, selectionArgs);
                break;
            case MAP_DIRECTION_ENTRY:
                String mapDirectionId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("map_directions", contentValue,
                            "_id" + EQUAL + mapDirectionId, null);
                } else {
                    rowsUpdated = database.update("map_directions", contentValue,
                            "_id" + EQUAL + mapDirectionId + AND + selection, selectionArgs);
                }
                break;
            case MAP_ADDRESS:
                rowsUpdated = database.update("map_addresses", contentValue, selection, selectionArgs);
                break;
            case MAP_ADDRESS_ENTRY:
                String mapAddressId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("map_addresses", contentValue,
                            "_id" + EQUAL + mapAddressId, null);
                } else {
                    rowsUpdated = database.update("map_addresses", contentValue,
                            "_id" + EQUAL + mapAddressId + AND + selection, selectionArgs);
                }
                break;
            case NOTIFICATION:
                rowsUpdated = database.update("notifications", contentValue, selection, selectionArgs);
                break;
            case NOTIFICATION_ENTRY:
                String nId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("notifications",
                            contentValue, "n_id" + EQUAL + nId, null);
                } else {
                    // The same joining as the other row forms, but keyed on n_id. For example,
                    // notifications/42 with "read = ?" gives "n_id = 42 and read = ?".
                    rowsUpdated = database.update("notifications", contentValue,
                            "n_id" + EQUAL + nId + AND + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI(uriType " + uriType + "): " + uri);
        }
        // Unlike delete, this notifies even when no row was updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        String tableName;

        // Collects the where clause for whichever branch matches, so a single delete call at the
        // end serves every table.
        StringBuilder whereClauseBuilder = new StringBuilder();
        switch (uriType) {
            case USERS:
                tableName = "user";
                // A whole-table URI with an empty selection leaves the builder empty. The clause
                // then becomes null, and the delete removes every row of the table.
                whereClauseBuilder.append(TextUtils.isEmpty(selection) ? "" : selection);
                break;
            case USERS_ENTRY:
                String userId = uri.getLastPathSegment();
                tableName = "user";
                whereClauseBuilder
                        .append("_id").append(EQUAL).append(userId);
                // The caller's selection is appended after the id condition with " and ", as in
                // update. For example, map_addresses/8 with "kind = ?" gives "_id = 8 and kind =
                // ?".
                if (!TextUtils.isEmpty(selection)) {
                    whereClauseBuilder.append(AND).append(selection);
                }
                break;
            case POSITION:
                tableName = "positions";
                whereClauseBuilder.append(TextUtils.isEmpty(selection) ? "" : selection);
                break;
            case POSITION_ENTRY:
                String positionId = uri.getLastPathSegment();
                tableName = "positions";
                whereClauseBuilder
                        .append("_id").append(EQUAL).append(positionId);
                if (!TextUtils.isEmpty(selection)) {
                    whereClauseBuilder.append(AND).append(selection);
                }
                break;
            case ORDER:
                tableName = "order_table";
                whereClauseBuilder.append(TextUtils.isEmpty(selection) ? "" : selection);
                break;
            case ORDER_ENTRY:
                String orderId = uri.getLastPathSegment();
                tableName = "order_table";
                whereClauseBuilder
                        .append("_id").append(EQUAL).append(orderId);
                if (!TextUtils.isEmpty(selection)) {
                    whereClauseBuilder.append(AND).append(selection);
                }
                break;
            case MAP_DIRECTION:
                tableName = "map_directions";
                whereClauseBuilder.append(TextUtils.isEmpty(selection) ? "" : selection);
                break;
            case MAP_DIRECTION_ENTRY:
                String mapDirectionId = uri.getLastPathSegment();
                tableName = "map_directions";
                whereClauseBuilder
                        .append("_id").append(EQUAL).append(mapDirectionId);
                if (!TextUtils.isEmpty(selection)) {
                    whereClauseBuilder.append(AND).append(selection);
                }
                break;
            case MAP_ADDRESS:
                tableName = "map_addresses";
                whereClauseBuilder.append(TextUtils.isEmpty(selection) ? "" : selection);
                break;
            case MAP_ADDRESS_ENTRY:
                String mapAddressId = uri.getLastPathSegment();
                tableName = "map_addresses";
                whereClauseBuilder
                        .append("_id").append(EQUAL).append(mapAddressId);
                if (!TextUtils.isEmpty(selection)) {
                    whereClauseBuilder.append(AND).append(selection);
                }
                break;
            case NOTIFICATION:
                tableName = "notifications";
                whereClauseBuilder.append(TextUtils.isEmpty(selection) ? "" : selection);
                break;
            case NOTIFICATION_ENTRY:
                String nId = uri.getLastPathSegment();
                tableName = "notifications";
                whereClauseBuilder
                        .append("n_id").append(EQUAL).append(nId);
                if (!TextUtils.isEmpty(selection)) {
                    whereClauseBuilder.append(AND).append(selection);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String whereClause = whereClauseBuilder.toString();
        // An empty clause is turned into null before it reaches SQLiteDatabase.delete.
        whereClause = TextUtils.isEmpty(whereClause) ? null : whereClause;

        // selectionArgs are passed for both URI forms. The id condition has no placeholders, so
        // each "?" in the caller's selection binds in order.
        int affected = database.delete(tableName, whereClause, selectionArgs);
        // Observers are told only when at least one row was removed.
        if (affected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return affected;
    }

    /**
     * Insert a new row on a table without duplicates. The duplicate verification is made through the unique column
     * passed by parameter. When the row already exists it is updated and the value of its unique column is returned,
     * otherwise the id of the inserted row is returned.
     * @param database The database of the record.
     * @param table The table of the record.
     * @param uniqueColumn The column that is unique on the table.
     * @param contentValues The row to insert.
     * @param duplicateColumnsToRemove The columns that you want to remove from contentValues when it already exists
     *                                 on the table.
     * @return The id of the row inserted or the unique column value of the existing row, otherwise 0.
     */
    public long insertWithoutDuplicates(SQLiteDatabase database, String table, String uniqueColumn,
                                        ContentValues contentValues, String[] duplicateColumnsToRemove) {
        // Stays 0 when any step below throws, because the catch block discards the exception and
        // execution falls through to the return.
        long returnId = 0;
        String[] projection = new String[]{uniqueColumn};
        // The unique value is read as an Integer and written straight into the clause. For
        // example, n_id 42 gives "n_id = 42". If contentValues lacks the column, the clause
        // becomes "n_id = null", which matches no row and leads to the insert path.
        String selection = uniqueColumn + EQUAL + contentValues.getAsInteger(uniqueColumn);
        try {
            Cursor cursor = database.query(table, projection, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // On a match, the result is the existing row's unique column value, not its rowid.
                returnId = cursor.getInt(cursor.getColumnIndex(uniqueColumn));
                cursor.close();
                // The listed columns are removed before the update so the stored row keeps its
                // values for them. This changes the caller's ContentValues object itself.
                if (duplicateColumnsToRemove != null) {
                    for (String colToRemove : duplicateColumnsToRemove) {
                        contentValues.remove(colToRemove);
                    }
                }
                // The update reuses the lookup selection, so every row holding that unique value
                // receives the remaining values.
                database.update(table, contentValues, selection, null);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // No existing row, so the result is the new rowid, or -1 if SQLiteDatabase.insert
                // could not add the row.
                returnId = database.insert(table, null, contentValues);
            }
        } catch (Exception ignore) {
        }
        return returnId;
    }

    /**
     * Insert a new row on a table without duplicates. The duplicate verification is made through the unique column
     * passed by parameter. When the row already exists it is updated and the value of its unique column is returned,
     * otherwise the id of the inserted row is returned.
     * @param database The database of the record.
     * @param table The table of the record.
     * @param uniqueColumn The column that is unique on the table.
     * @param contentValues The row to insert.
     * @return The id of the row inserted or the unique column value of the existing row, otherwise 0.
     */
    public long insertWithoutDuplicates(SQLiteDatabase database, String table, String uniqueColumn,
                                        ContentValues contentValues) {
        // Removes no columns, so every value in contentValues, including the unique column, is
        // written over an existing row.
        return insertWithoutDuplicates(database, table, uniqueColumn, contentValues, null);
    }
}
