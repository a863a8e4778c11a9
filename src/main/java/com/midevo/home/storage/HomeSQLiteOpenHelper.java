/*
 * Creates, migrates and rebuilds the SQLite schema that holds home screen items, folder contents,
 * launch statistics, badges and genre clicks. The platform helper calls onCreate for a new file,
 * onUpgrade when the stored version is below 7 and onDowngrade when it is above. onCreate and both
 * wipe paths build tables through setUpAll, with dropAll run first on the wipes, while onUpgrade
 * otherwise alters tables in place. onUpgrade walks a local version counter through one block per
 * old version, so an old file passes through every later step in order. The only state kept across
 * calls is the flag recording that onCreate ran.
 */
package com.midevo.home.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.UserManager;
import android.util.Log;

public class HomeSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG_DB = "database";

    /**
     * Kept only so onUpgrade can reach the UserManager system service during the version 3 step.
     */
    private final Context mContext;

    /**
     * Set only by onCreate and never cleared, so it reads true only for the helper instance that
     * created the file; a wipe in onUpgrade or onDowngrade leaves it false. Volatile so a thread
     * other than the one that opened the database sees the write.
     */
    private volatile boolean mNewDatabase;

    /**
     * Uses the fixed file name home_database.db in the app's database directory.
     */
    public HomeSQLiteOpenHelper(Context context) {
        this("home_database.db", context);
    }

    public HomeSQLiteOpenHelper(String databaseName, Context context) {
        // The platform compares schema version 7 against the file's stored version to choose
        // onCreate, onUpgrade or onDowngrade; the null factory gives default cursors. A higher
        // version number needs a matching block in onUpgrade, or upgraded files keep the old
        // tables.
        super(context, databaseName, null, 7);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mNewDatabase = true; // Marks the database as freshly created
        setUpAll(db);
    }

    /**
     * Reads false until the database has actually been opened, because onCreate only runs on the
     * first getWritableDatabase or getReadableDatabase call.
     */
    public boolean isNewDatabase() {
        return mNewDatabase;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG_DB, "Database upgrade from " + oldVersion + " to " + newVersion);
        // Any SQLiteException from any step lands in the catch below, which discards all data and
        // rebuilds the current schema rather than leaving a half-migrated file.
        try {
            // Each block handles one old version and then increments the counter, so a file at
            // version 3 runs the 3, 4, 5, 6 and 7 blocks in turn.
            int version = oldVersion;
            // Version 1 is not migrated: every table is rebuilt at the current schema. The counter
            // becomes 2, which the else-if skips and no later block matches, so nothing else runs.
            if (version == 1) {
                dropAll(db);
                setUpAll(db);
                version++;

            } else if (version == 2) {
                // Add the shortcut data columns to application_table.
                db.execSQL("ALTER TABLE application_table ADD COLUMN image BLOB");
                db.execSQL("ALTER TABLE application_table ADD COLUMN package_resource_name TEXT");
                db.execSQL("ALTER TABLE application_table ADD COLUMN icon_resource_name TEXT");

                // Copy the shortcut data from shortcut_table into the matching rows.
                db.execSQL("UPDATE application_table "
                        + "SET image = (SELECT shortcut_table.bitmap_blob "
                        + "FROM shortcut_table " + "WHERE application_table.item_id"
                        + "=shortcut_table._id AND application_table.item_type"
                        + "='ShortcutItem') "
                        + "WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id"
                        + "=shortcut_table._id AND application_table.item_type"
                        + "='ShortcutItem')");
                // Like the image copy above, this takes the value from the shortcut_table row
                // whose _id equals item_id. The WHERE EXISTS clause leaves rows without a match
                // untouched; the subquery alone would write NULL into every other row, apps and
                // widgets included.
                db.execSQL("UPDATE application_table "
                        + "SET package_resource_name = (SELECT shortcut_table.package_resource_name"
                        + " FROM shortcut_table " + "WHERE application_table.item_id"
                        + "=shortcut_table._id AND application_table.item_type" + "='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id"
                        + "=shortcut_table._id AND application_table.item_type"
                        + "='ShortcutItem');");
                db.execSQL("UPDATE application_table "
                        + "SET icon_resource_name = (SELECT shortcut_table.icon_resource_name"
                        + " FROM shortcut_table " + "WHERE application_table.item_id"
                        + "=shortcut_table._id AND application_table.item_type" + "='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id"
                        + "=shortcut_table._id AND application_table.item_type"
                        + "='ShortcutItem');");
                // Shortcut rows no longer reference shortcut_table
                db.execSQL("UPDATE application_table " + "SET item_id = -1 WHERE"
                        + " application_table.item_type" + "='ShortcutItem';");

                // Add the shortcut data columns to folders_table.
                db.execSQL("ALTER TABLE " + "folders_table" + " ADD COLUMN image BLOB;");
                // The item_id reset just above must come after the three copies, because each copy
                // finds its shortcut_table row through item_id; folders_table keeps the same
                // order.
                db.execSQL("ALTER TABLE " + "folders_table" + " ADD COLUMN package_resource_name"
                        + " TEXT;");
                db.execSQL("ALTER TABLE " + "folders_table" + " ADD COLUMN icon_resource_name"
                        + " TEXT;");

                // Copy the shortcut data from shortcut_table into the matching rows.
                db.execSQL("UPDATE " + "folders_table"
                        + " SET image = (SELECT shortcut_table.bitmap_blob" + " FROM shortcut_table"
                        + " WHERE " + "folders_table" + ".item_id"
                        + "=shortcut_table._id AND " + "folders_table" + ".item_type"
                        + "='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE " + "folders_table"
                        + ".item_id" + "=shortcut_table._id AND " + "folders_table" + ".item_type"
                        + "='ShortcutItem');");
                db.execSQL("UPDATE " + "folders_table"
                        + " SET package_resource_name = (SELECT shortcut_table.package_resource_name"
                        + " FROM shortcut_table WHERE " + "folders_table" + ".item_id"
                        + "=shortcut_table._id AND " + "folders_table" + ".item_type"
                        + "='ShortcutItem')" + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE "
                        + "folders_table" + ".item_id" + "=shortcut_table._id AND "
                        + "folders_table" + ".item_type" + "='ShortcutItem');");
                db.execSQL("UPDATE " + "folders_table"
                        + " SET icon_resource_name = (SELECT shortcut_table.icon_resource_name"
                        + " FROM shortcut_table WHERE " + "folders_table" + ".item_id"
                        + "=shortcut_table._id AND " + "folders_table" + ".item_type"
                        + "='ShortcutItem')" + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE "
                        + "folders_table" + ".item_id" + "=shortcut_table._id AND "
                        + "folders_table" + ".item_type" + "='ShortcutItem');");

                // Shortcut rows no longer reference shortcut_table
                db.execSQL("UPDATE " + "folders_table" + " SET item_id = -1 WHERE " + "folders_table"
                        + ".item_type" + "='ShortcutItem';");

                // Remove shortcut triggers and table.
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_folder_item_trigger");
                // Both triggers go before shortcut_table itself, and IF EXISTS lets each drop
                // succeed even when that trigger was never created.
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_application_item_trigger");
                db.execSQL("DROP TABLE IF EXISTS shortcut_table");
                version++;
            }

            if (version == 3) {
                // Every row already stored is assigned to the user running this process,
                // identified by that user's serial number; for example, a serial of 0 writes 0
                // into each row.
                UserManager userManager = (UserManager) mContext
                        .getSystemService(Context.USER_SERVICE);

                // insert default serial number.
                long myUserSerialNumber = userManager
                        .getSerialNumberForUser(android.os.Process.myUserHandle());

                // DEFAULT -1 applies only to rows inserted later without a value; the UPDATE that
                // follows overwrites every existing row.
                db.execSQL("ALTER TABLE application_table ADD COLUMN user_serial_number INTEGER DEFAULT -1;");
                db.execSQL("UPDATE application_table SET user_serial_number = " + myUserSerialNumber
                        + ";");

                db.execSQL("ALTER TABLE folders_table ADD COLUMN user_serial_number INTEGER DEFAULT -1;");
                db.execSQL("UPDATE folders_table SET user_serial_number = " + myUserSerialNumber
                        + ";");

                // statistics_table is rebuilt rather than altered because its UNIQUE constraint
                // must now include user_serial_number, and SQLite ALTER TABLE cannot change
                // constraints.
                String newTable = "new_statistics_table";
                String oldTable = "statistics_table";
                // The copy below omits this column, so copied rows first take the default -1 and
                // are then set to the current user's serial.
                String column = "user_serial_number";

                // new table
                db.execSQL("CREATE TABLE " + newTable + " ("
                        + "_id INTEGER PRIMARY KEY UNIQUE, name TEXT, package_name TEXT, " +
                        column + " INTEGER DEFAULT -1, " +
                        "start_count INTEGER, " +
                        "UNIQUE (name, package_name, " +
                        column
                        + ") ON CONFLICT REPLACE" + ");");

                // copy old table to new table
                db.execSQL("INSERT INTO " +
                        newTable
                        + " (_id, name, package_name, start_count) "
                        + "SELECT " +
                        "_id, name, package_name, start_count "
                        + "FROM " + oldTable);

                // set the user_serial_number to correct one
                db.execSQL("UPDATE " + newTable + " SET " + column
                        + " = "
                        + myUserSerialNumber
                        + ";");

                // The old table is dropped before the rename because the rename fails while that
                // name is still taken.
                db.execSQL("DROP TABLE " + oldTable);
                db.execSQL("ALTER TABLE " + newTable + " RENAME TO " + oldTable);

                version++;
            }

            if (version == 4) {
                // Nothing to migrate for this version.
                version++;
            }

            if (version == 5) {
                // The badge table is replaced, not migrated, so badges saved earlier are lost.
                // With no IF EXISTS, a missing table raises an exception and the catch rebuilds
                // every table.
                db.execSQL("DROP TABLE badge_table");
                db.execSQL("CREATE TABLE " + "badge_table" + " (" +
                        "_id INTEGER PRIMARY KEY UNIQUE, name TEXT, package_name TEXT, badge TEXT, "
                        +
                        "UNIQUE (name, package_name) ON CONFLICT REPLACE" + ");");
                version++;
            }

            if (version == 6) {
                db.execSQL("CREATE TABLE " + "popular_genres_table" + " ("
                        + "_id INTEGER PRIMARY KEY, genre TEXT NOT NULL UNIQUE, clicks INTEGER DEFAULT 0"
                        + ")");
                version++;
            }

            // Reached only after the version 6 step, since the platform calls onUpgrade only with
            // an old version below 7; it just advances the counter.
            if (version == 7) {
                // Nothing to migrate for this version.
                version++;
            }
        } catch (SQLiteException e) {
            // A failed migration therefore loses all stored data, but the file still ends with the
            // full current schema.
            Log.e(TAG_DB, "onUpgrade: SQLiteException, upgrading db. " + e);
            try {
                dropAll(db);
                setUpAll(db);
            } catch (SQLiteException e1) {
                // A second failure is only logged and not rethrown, so the open still completes
                // with whatever tables exist.
                Log.e(TAG_DB, "onUpgrade: SQLiteException, failed to create db. ", e1);
            }
        }
    }

    /**
     * Opening a file from a newer schema discards all data, where the platform default would
     * throw.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG_DB, "Database downgrade from: " + oldVersion + " to " + newVersion + ". Wiping"
                + " database.");
        dropAll(db);
        setUpAll(db);
    }

    /**
     * Builds every current table plus the folder trigger. folders_table rows point at their
     * folder's application_table row through folder_id, and the trigger deletes them after that
     * row goes: deleting the application row with _id 12 removes every folder row with folder_id
     * 12. The statistics and badge tables use ON CONFLICT REPLACE, so inserting an existing name
     * and package pair (plus user serial for statistics) replaces the old row. CREATE TABLE has no
     * IF NOT EXISTS, so this runs only on a file without these tables.
     */
    private void setUpAll(SQLiteDatabase db) {
        // Items table
        db.execSQL("CREATE TABLE " + "application_table" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "page_index INTEGER, "
                + "page_position INTEGER, "
                + "name TEXT, "
                + "package_name TEXT, "
                + "intent TEXT, "
                + "page_view TEXT, "
                + "cellx INTEGER, "
                + "celly INTEGER, "
                + "spanx INTEGER, "
                + "spany INTEGER, "
                + "item_type TEXT, "
                + "item_id TEXT DEFAULT -1, "
                + "arbitrary_data TEXT DEFAULT NULL, "
                + "image BLOB DEFAULT NULL, "
                + "package_resource_name TEXT DEFAULT NULL, "
                + "icon_resource_name TEXT DEFAULT NULL, " +
                "user_serial_number INTEGER" + ");");

        // Folder table
        db.execSQL("CREATE TABLE " + "folders_table" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "folder_id INTEGER, "
                + "page_index INTEGER, "
                + "page_position INTEGER, "
                + "name TEXT, "
                + "package_name TEXT, "
                + "intent TEXT, "
                + "page_view TEXT, "
                + "cellx INTEGER, "
                + "celly INTEGER, "
                + "spanx INTEGER, "
                + "spany INTEGER, "
                + "item_type TEXT, "
                + "item_id TEXT DEFAULT -1, "
                + "image BLOB DEFAULT NULL, "
                + "package_resource_name TEXT DEFAULT NULL, "
                + "icon_resource_name TEXT DEFAULT NULL, " +
                "user_serial_number INTEGER DEFAULT -1" +
                ");");

        // Statistics table
        db.execSQL("CREATE TABLE " + "statistics_table" + " ("
                + "_id INTEGER PRIMARY KEY UNIQUE, name TEXT, package_name TEXT, user_serial_number INTEGER DEFAULT -1, "
                + "start_count INTEGER, " +
                "UNIQUE (name, package_name, user_serial_number) ON CONFLICT REPLACE" + ");");

        // Badge Table
        db.execSQL("CREATE TABLE " + "badge_table" + " ("
                + "_id INTEGER PRIMARY KEY UNIQUE, name TEXT, package_name TEXT, badge TEXT, "
                + "UNIQUE (name, package_name) ON CONFLICT REPLACE" + ");");

        // Popular Genres Table
        db.execSQL("CREATE TABLE " + "popular_genres_table" + " ("
                + "_id INTEGER PRIMARY KEY, " + "genre TEXT NOT NULL UNIQUE, clicks INTEGER DEFAULT 0"
                + ")");

        // Item removal triggers
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_id_folder_trigger AFTER DELETE ON "
                + "application_table"
                + " BEGIN "
                + " DELETE FROM folders_table WHERE folder_id = old._id; END;");
    }

    /**
     * Covers triggers and tables from every schema version, including shortcut_table,
     * settings_table and item_removed_trigger, which setUpAll never creates. IF EXISTS lets each
     * statement succeed whatever subset is present, so it can run on any old file before setUpAll.
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS delete_id_folder_trigger");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_folder_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_application_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS item_removed_trigger");

        db.execSQL("DROP TABLE IF EXISTS application_table");
        db.execSQL("DROP TABLE IF EXISTS folders_table");
        db.execSQL("DROP TABLE IF EXISTS statistics_table");
        db.execSQL("DROP TABLE IF EXISTS badge_table");
        db.execSQL("DROP TABLE IF EXISTS shortcut_table");
        db.execSQL("DROP TABLE IF EXISTS settings_table");
        db.execSQL("DROP TABLE IF EXISTS popular_genres_table");
    }
}
