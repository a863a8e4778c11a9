/*
 * Persists launcher state in SQLite through a HomeSQLiteOpenHelper: page-view items go in
 * application_table, folder contents in folders_table, launch counts in statistics_table, badge
 * text in badge_table and genre click counts in popular_genres_table. Each public method fetches
 * the writable database through getDatabase. Each write runs inside a transaction, so a failure
 * before setTransactionSuccessful rolls the whole batch back when the transaction ends. Items in
 * memory are tied to rows by their storage id: inserts copy the new row id into the item, and
 * deletes of page-view rows overwrite it with a sentinel. Every public method except isNewDatabase
 * is synchronized on the instance, and most catch only SQLiteFullException, log it and return the
 * result they hold at that point.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.statistics.StatisticsItem;
import com.midevo.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link com.midevo.home.storage.Storage storage} that uses a SQLite
 * database to store data. It stores one item of data per row in the database and each row has a
 * unique identifier. This identifier is used to map item in the database to item in memory.
 */
public class HomeDatabaseWrapper implements Storage {

    private static final String TAG = "HomeDatabaseWrapper";

    /**
     * Columns read for the "apptray" page view; it has no intent, span, image or resource-name
     * columns, so the cursor handed to ItemSerializerFactory.createItem for apptray rows holds
     * only these values.
     */
    private static final String[] APP_TRAY_PROJECTION = new String[]{
        "_id",
        "page_view",
        "page_index",
        "page_position",
        "item_type",
        "name",
        "package_name",
        "cellx",
        "celly",
        "arbitrary_data",
        "user_serial_number",
    };

    /**
     * Columns read for the desktop, desktop_automatic and search_suggestions views; the widest
     * projection over application_table, adding spans, intent, image and icon resource names.
     */
    private static final String[] DESKTOP_PROJECTION = new String[]{
        "_id",
        "item_type",
        "page_index",
        "page_position",
        "name",
        "package_name",
        "intent",
        "page_view",
        "cellx",
        "celly",
        "spanx",
        "spany",
        "item_id",
        "arbitrary_data",
        "image",
        "package_resource_name",
        "icon_resource_name",
        "user_serial_number",
    };

    /**
     * Columns read from folders_table by getFolderItems; folder_id holds the storage id of the
     * owning folder, and item_type lets createItemFromCursor choose how to rebuild each child.
     */
    private static final String[] FOLDERS_PROJECTION = new String[]{
            "_id",
            "folder_id",
            "item_type",
            "page_index",
            "page_position",
            "name",
            "package_name",
            "intent",
            "page_view",
            "cellx",
            "celly",
            "spanx",
            "spany",
            "item_id",
            "image",
            "package_resource_name",
            "icon_resource_name",
            "user_serial_number",

    };

    /**
     * Every column here is read by name in createStatisticsItemFromCursor, so each must stay
     * listed or its getColumnIndex lookup fails.
     */
    private static final String[] STATISTICS_PROJECTION = new String[]{
        "package_name",
        "name",
        "user_serial_number",
        "start_count",
    };

    /**
     * Columns read by getBadges; no user column is part of a badge row.
     */
    private static final String[] BADGE_PROJECTION = new String[]{
        "package_name",
        "name",
        "badge",
    };

    /**
     * Columns read for the stage and stage_dynamic views; like apptray it has no span columns, but
     * it carries item_id, intent and image data.
     */
    private static final String[] STAGE_PROJECTION = new String[]{
            "_id",
            "page_view",
            "page_index",
            "page_position",
            "item_type",
            "item_id",
            "name",
            "package_name",
            "cellx",
            "celly",
            "intent",
            "arbitrary_data",
            "image",
            "package_resource_name",
            "icon_resource_name",
            "user_serial_number",
        };

    /**
     * Only genre is returned when listing popular genres; clicks is used just for ordering.
     */
    private static final String[] POPULAR_APP_GENRE_PROJECTION = new String[] { "genre" };

    /**
     * Supplies the SQLiteDatabase for every call; opening the file and creating the schema belong
     * to the helper.
     */
    private final HomeSQLiteOpenHelper mHomeSQLiteOpenHelper;
    /**
     * Converts a UserHandle to the serial number stored in statistics rows, and a stored serial
     * back to a UserHandle.
     */
    private final UserManager mUserManager;

    /**
     * Constructor.
     * @param context Application context.
     * @param homeSQLiteOpenHelper The database open SQlite database helper.
     */
    public HomeDatabaseWrapper(final Context context, final HomeSQLiteOpenHelper homeSQLiteOpenHelper) {
        mHomeSQLiteOpenHelper = homeSQLiteOpenHelper;
        // Looked up once here and used by the statistics methods for user conversions.
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public synchronized int updateItem(final Item item) {
        // Stays 0 when no row has the item's storage id or when the database is full.
        int result = 0;
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                final ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
                // Rows are matched by _id, the item's storage id; the update count is returned,
                // normally 0 or 1.
                result = database.update("application_table",
                        value,
                        "_id = ?",
                        new String[]{String.valueOf(item.getStorageId())});
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }

        return result;
    }

    @Override
    public synchronized List<Item> getPageViewItems(final String pageViewName) {
        // Stays null for every view except apptray, so SQLite returns those rows in no guaranteed
        // order.
        String orderByParam = null;
        final List<Item> result = new ArrayList<>();
        try {
            final SQLiteDatabase database = getDatabase();
            // For a view name getProjectionForPageView doesn't know this is null, and a null
            // projection makes query return every column.
            final String[] PROJECTION = getProjectionForPageView(pageViewName);

            if ("apptray".equals(pageViewName)) {
                // The order of items is relevant for apptray
                orderByParam = "page_index,page_position";
            }

            final Cursor cursor = database.query("application_table",
                    PROJECTION,
                    "page_view = ?",
                    new String[]{pageViewName},
                    null, null, orderByParam);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Null results are skipped, so the returned list can be shorter than the
                        // number of matching rows.
                        final Item item = createItemFromCursor(cursor);

                        if (item != null) {
                            result.add(item);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return result;
    }

    @Override
    public synchronized void insertPageViewItems(final String pageViewName, final List<Item> items) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // pageViewName plays no part in the write; each item is updated if stored or
                // inserted if not, and the whole list commits or rolls back together.
                doInsertOrUpdateItems(database, items);
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void syncPageViewItems(final String pageViewName,
            final List<Item> itemsToAdd, final List<Item> itemsToDelete) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Deletes run before inserts in one transaction, so an exception while inserting
                // also rolls back the deletes. Items with isStored false are skipped. Example:
                // deleting an item stored as row 7 and adding a new item removes row 7, sets the
                // sentinel id on the deleted item, then inserts the new one and gives it its fresh
                // row id.
                for (Item itemToDelete : itemsToDelete) {
                    if (itemToDelete.isStored()) {
                        final int count = database.delete("application_table",
                                "_id = ?",
                                new String[] { String.valueOf(itemToDelete.getStorageId()) });
                        if (count > 0) {
                            // Set the id to invalid value since it was just deleted
                            itemToDelete.setStorageId(-2147483648L);
                        }
                    }
                }
                // Same insert-or-update path as insertPageViewItems, run inside this method's
                // transaction.
                doInsertOrUpdateItems(database, itemsToAdd);
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized long insertStatisticsItem(final StatisticsItem item) {
        // -1 marks failure, matching what insertWithOnConflict returns on error, and is kept when
        // the database is full.
        long retVal = -1;
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Delegates to the private overload, which builds the row; this method only adds
                // the transaction around it.
                retVal = insertStatisticsItem(database, item);
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return retVal;
    }

    @Override
    public synchronized void deleteStatisticsItem(final StatisticsItem item) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Rows are matched by package and activity name only, so the entries for that
                // activity under every user serial are removed together.
                database.delete("statistics_table",
                        "package_name=? AND name =?",
                        new String[]{ item.getPackageName(), item.getName() });
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void deleteStatistics(final String packageName, final UserHandle user) {
        try {
            // The user is turned into its serial before the database is opened; this removes every
            // activity of the package, but only for that one user.
            final long userSerial = mUserManager.getSerialNumberForUser(user);
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                database.delete("statistics_table",
                        "package_name=? AND user_serial_number=?",
                        new String[] {packageName, Long.toString(userSerial)});
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized List<StatisticsItem> getApplicationStatistics() {
        final List<StatisticsItem> items = new ArrayList<>();
        try {
            final SQLiteDatabase database = getDatabase();
            // No selection, order or limit: every statistics row is returned, in no guaranteed
            // order.
            final Cursor cursor = database.query("statistics_table",
                    STATISTICS_PROJECTION,
                    null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        items.add(createStatisticsItemFromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return items;
    }

    @Override
    public synchronized List<Item> getFolderItems(final FolderItem folderItem) {
        final List<Item> result = new ArrayList<>();
        try {
            final SQLiteDatabase database = getDatabase();
            Cursor cursor = null;

            try {
                // A folder's children are the folders_table rows whose folder_id equals the
                // folder's storage id, sorted by page_position so the in-folder order is kept.
                cursor = database.query("folders_table",
                            FOLDERS_PROJECTION,
                            "folder_id = ?",
                            new String[]{String.valueOf(folderItem.getStorageId())},
                            null, null, "page_position");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final Item item = createItemFromCursor(cursor);

                        if (item != null) {
                            result.add(item);
                        }
                    }
                }
            } finally {
                // The cursor is declared outside the try so this finally can close it even if the
                // query or a row conversion throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }

        return result;
    }

    @Override
    public synchronized void insertFolderItems(final FolderItem folderItem, final List<Item> items) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                for (Item item : items) {
                    final ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
                    if (value == null) {
                        // The exception ends the loop before setTransactionSuccessful, so rows
                        // inserted earlier in this batch are rolled back.
                        throw new NullPointerException("ContentValues is null");
                    }
                    // Links the child row to its folder; getFolderItems reads children back by
                    // this value.
                    value.put("folder_id", folderItem.getStorageId());
                    // With CONFLICT_REPLACE a constraint conflict deletes the existing row and
                    // inserts this one instead of failing the insert.
                    final long row_id = database.insertWithOnConflict("folders_table",
                            null, value, SQLiteDatabase.CONFLICT_REPLACE);
                    // The returned row id becomes the item's storage id, which updateFolderItems
                    // and deleteFolderItem use to find the row later.
                    item.setStorageId(row_id);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized int updateFolderItems(final List<Item> items) {
        // Sum of rows changed over all items; three items of which one has no row give 2.
        int result = 0;
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                for (Item item : items) {
                    final ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
                    result += database.update("folders_table", value,
                            "_id = ?",
                            new String[]{ String.valueOf(item.getStorageId())});
                }
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }

        return result;
    }

    @Override
    public synchronized void deleteFolderItem(final Item item) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Only the row is removed; unlike deletePageViewItem, the item's storage id is
                // left unchanged.
                database.delete("folders_table",
                        "_id = ?",
                        new String[]{String.valueOf(item.getStorageId())});
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void insertBadge(final String badgeMessage, final String packageName, final String activityName, final UserHandle user) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                final ContentValues values = new ContentValues();
                values.put("package_name", packageName);
                values.put("name", activityName);
                values.put("badge", badgeMessage);
                // Plain insert with no conflict mode; the returned row id, or -1 on failure, is
                // not checked, and the user argument is not written.
                database.insert("badge_table", null, values);
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized void insertBadges(final List<BadgeData> badges) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Same columns as insertBadge; badge_table keeps no user.
                for (BadgeData badge : badges) {
                    final ContentValues values = new ContentValues();
                    values.put("package_name", badge.getPackageName());
                    values.put("name", badge.getActivityName());
                    values.put("badge", badge.getBadge());
                    database.insert("badge_table", null, values);
                }
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    @Override
    public synchronized int deleteBadge(final String packageName, final String activityName, final UserHandle user) {
        int count = 0;
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Matches on package and activity name only; returns the number of rows removed, 0
                // if none matched or the database was full.
                count = database.delete("badge_table",
                        "package_name =? AND "
                                + "name =?",
                        new String[] { packageName, activityName });
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return count;
    }

    @Override
    public synchronized Map<Item, String> getBadges() {
        final Map<Item, String> badgeMap = new HashMap<>();
        try {
            Cursor cursor = null;
            final SQLiteDatabase database = getDatabase();
            try {
                cursor = database.query("badge_table",
                        BADGE_PROJECTION,
                        null,
                        null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final int indexPackageName = cursor.getColumnIndex("package_name");
                        final String packageName = cursor.getString(indexPackageName);
                        final int indexName = cursor.getColumnIndex("name");
                        final String name = cursor.getString(indexName);
                        // Each badge is attributed to the calling process's user, since the rows
                        // hold no user.
                        final UserHandle user = android.os.Process.myUserHandle();
                        final int indexBadge = cursor.getColumnIndex("badge");
                        final String badgeMessage = cursor.getString(indexBadge);
                        // HashMap semantics: a key equal to one already in the map replaces its
                        // message with the later row's.
                        badgeMap.put(new ActivityItem(packageName, name, user), badgeMessage);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return badgeMap;
    }

    @Override
    public synchronized int deletePageViewItem(final Item item) {
        int count = 0;
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Matches by the item's storage id; the count, normally 0 or 1, decides whether
                // the sentinel id is set below.
                count = database.delete("application_table",
                        "_id = ?",
                        new String[] { String.valueOf(item.getStorageId()) });
                if (count > 0) {
                    // Set the id to invalid value since it was just deleted
                    item.setStorageId(-2147483648L);
                }
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
        return count;
    }

    @Override
    public synchronized void clear(final String pageViewName) {
        try {
            final SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // Removes every row of the named view in one statement; a view with no rows leaves
                // the table unchanged.
                database.delete("application_table",
                        "page_view = ?",
                        new String[]{pageViewName});
                database.setTransactionSuccessful();
            } finally {
                endTransactionSafely(database);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        }
    }

    private SQLiteDatabase getDatabase() {
        // Fetched at the start of each operation rather than kept in a field, so a database closed
        // by endTransactionSafely is requested again from the helper on the next call.
        return mHomeSQLiteOpenHelper.getWritableDatabase();
    }

    /**
     * Runs inside the caller's transaction and neither begins nor ends one. For each item, a
     * stored item updates the row with its storage id, and an unstored item is inserted and takes
     * the new row id.
     */
    private void doInsertOrUpdateItems(final SQLiteDatabase database, final List<Item> items) {
        for (Item item : items) {
            final ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
            if (item.isStored()) {
                final int count = database.update("application_table", value,
                        "_id = ?",
                        new String[]{String.valueOf(item.getStorageId())});
                // A stored item whose row is gone updates 0 rows; it is only logged, not inserted
                // again.
                if (count != 1) {
                    Log.w(TAG, "Updating of item data for " + item.toString() + " failed");
                }
            } else {
                final long row_id = database.insert("application_table", null, value);
                // -1 means the insert failed; the item's storage id is left as it was and only a
                // warning is logged.
                if (row_id != -1) {
                    item.setStorageId(row_id);
                } else {
                    Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                }
            }
        }
    }

    /**
     * desktop_automatic and search_suggestions share the desktop columns, and stage_dynamic shares
     * the stage columns; any other name returns null.
     */
    private String[] getProjectionForPageView(final String pageViewName) {
        final String[] PROJECTION;
        switch (pageViewName) {
            case "apptray":
                PROJECTION = APP_TRAY_PROJECTION;
                break;
            case "desktop":
            case "desktop_automatic":
            case "search_suggestions":
                PROJECTION = DESKTOP_PROJECTION;
                break;
            case "stage":
            case "stage_dynamic":
                PROJECTION = STAGE_PROJECTION;
                break;
            default:
                PROJECTION = null;
        }
        return PROJECTION;
    }

    private Item createItemFromCursor(final Cursor cursor) {
        // item_type is in each named projection used with this method, and its string value tells
        // ItemSerializerFactory how to rebuild the item from the rest of the row.
        final int index = cursor.getColumnIndex("item_type");
        final String type = cursor.getString(index);
        return ItemSerializerFactory.createItem(type, cursor);
    }

    private StatisticsItem createStatisticsItemFromCursor(final Cursor cursor) {
        final String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final int startCount = cursor.getInt(cursor.getColumnIndex("start_count"));
        final long userSerial = cursor.getLong(cursor.getColumnIndex("user_serial_number"));
        UserHandle user = null;
        // A stored serial of -1 gives a null user without asking UserManager.
        if (userSerial != -1) {
            user = mUserManager.getUserForSerialNumber(userSerial);
        }
        return new StatisticsItem(packageName, name, user, startCount);
    }

    private long insertStatisticsItem(final SQLiteDatabase database, final StatisticsItem item) {
        long retVal;
        final ContentValues values = new ContentValues();
        values.put("package_name", item.getPackageName());
        values.put("name", item.getName());
        // Users are stored by serial number, which createStatisticsItemFromCursor turns back into
        // a UserHandle when rows are read.
        values.put("user_serial_number", mUserManager.getSerialNumberForUser(item.getUser()));
        values.put("start_count", item.getStartCount());
        // On a constraint conflict the old row is replaced, so the stored start count becomes the
        // item's value rather than being added to the old one.
        retVal = database.insertWithOnConflict("statistics_table",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (retVal == -1) {
            Log.w(TAG, "Inserting of statistics data for " + item.getPackageName() + " failed");
        }
        return retVal;
    }

    @Override
    public boolean isNewDatabase() {
        // Not synchronized; delegates straight to the helper.
        return mHomeSQLiteOpenHelper.isNewDatabase();
    }

    @Override
    public synchronized void updateGenre(final String genre) {
        // No SQLiteFullException handler here, so database errors reach the caller after the
        // transaction has been ended.
        final SQLiteDatabase database = getDatabase();
        try {
            database.beginTransaction();
            // Update runs before insert. For a new genre the update touches no row and the insert
            // writes clicks 1; for a genre at clicks 4 the update makes it 5, and the
            // CONFLICT_IGNORE insert writes nothing when it conflicts with the existing row. In
            // the reverse order a first click would be counted as 2.
            updatePopularGenre(genre, database);
            insertPopularGenre(genre, database);
            database.setTransactionSuccessful();
        }
        finally {
            endTransactionSafely(database);
        }
    }

    private void updatePopularGenre(final String genre, final SQLiteDatabase database) {
        final String[] arguments = { genre };
        // OR IGNORE makes a constraint violation skip the row instead of failing the statement;
        // the genre is bound as an argument, not pasted into the SQL.
        database.execSQL(
                "UPDATE OR IGNORE "
                        + "popular_genres_table" + " "
                        + "SET " + "clicks" + " = "
                        + "clicks" + " + 1 "
                        + "WHERE " + "genre" + "=?",
                arguments);
    }

    private void insertPopularGenre(final String genre, final SQLiteDatabase database) {
        final ContentValues insertValues = new ContentValues();
        insertValues.put("genre", genre);
        insertValues.put("clicks", 1);
        // CONFLICT_IGNORE makes a conflicting insert return -1 without writing, which is what
        // leaves an already-counted genre untouched.
        database.insertWithOnConflict(
                "popular_genres_table",
                null,
                insertValues,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public synchronized List<String> getPopularGenres() {
        final SQLiteDatabase database = getDatabase();
        // At most three genres are returned, highest click count first.
        final String limit = String.valueOf(3);
        final List<String> genres = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws; genres with equal clicks
        // come back in no defined order.
        try (final Cursor cursor = getLoadGenresCursor(database, POPULAR_APP_GENRE_PROJECTION, "clicks" + " DESC", limit)) {
            final int genreIndex = cursor.getColumnIndex("genre");
            while (cursor.moveToNext()) {
                final String genre = cursor.getString(genreIndex);
                genres.add(genre);
            }
        }
        return genres;
    }

    private Cursor getLoadGenresCursor(final SQLiteDatabase database, String[] projection, String sortOrder, String limit) {
        return database.query(
                "popular_genres_table",
                projection,
                null,
                null,
                null,
                null,
                sortOrder,
                limit);
    }

    /**
     * Ends the transaction on the database and handles any {@link SQLiteException} that is thrown as a result of the operation.<p/>
     * If the transaction cannot be ended, the exception is tracked and the database is closed.
     *
     * @param database the database whose transaction is terminated.
     */
    private static void endTransactionSafely(final SQLiteDatabase database) {
        try {
            // Commits if the transaction was marked successful, otherwise rolls it back.
            database.endTransaction();
        }
        catch (SQLiteException endTransactionException) {
            Log.e(TAG, "Could not end transaction, closing database. ", endTransactionException);
            // The failure is reported to tracking before the close is attempted, so it is recorded
            // even if closing also fails.
            TrackingUtil.trackException(Thread.currentThread(), endTransactionException);
            try {
                // Both failures stop here, so callers never see either exception; a failure to
                // close is only logged.
                database.close();
            }
            catch (SQLiteException closeDatabaseException) {
                Log.w(TAG, "Could not close database. ", closeDatabaseException);
            }
        }
    }
}
