package com.tv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Stores the app settings as key/value pairs.
 */

public class SettingsDatabase {

    /**
     * The logTag
     */
    private final String logTag = "..." + SettingsDatabase.class.getSimpleName();

    /**
     * The database name
     */
    private final String databaseName = "SettingsDatabase";

    /**
     * the settings table name
     */

    private final String tableName = "settings_table";

    /**
     * the table column names
     */
    private final String idColumn = "_id";
    private final String keyColumn = "setting";
    private final String valueColumn = "value";

    /**
     * the version of the database
     */
    private final int version = 1;

    private final SettingsOpenHelper helper;
    /**
     * Null until open() succeeds.
     */
    private SQLiteDatabase database;


    /**
     * @param context
     */
    public SettingsDatabase(Context context) {
        this.helper = new SettingsOpenHelper(context);
    }

    /**
     * Strips one pair of surrounding quotes, so "\"volume\"" becomes "volume". The length check
     * stops a lone quote character from reaching substring(1, 0). Lookups and updateSetting both
     * strip them, so a key is stored as it is looked up.
     */
    private static String unquote(String key) {
        if (key.startsWith("\"") && key.endsWith("\"") && key.length() > 1) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    /**
     * @param key
     * @return Cursor of the setting
     */
    private Cursor queryByKey(String key) {
        // a key may be passed already wrapped in quotes
        key = unquote(key);
        // The setting column is not UNIQUE, and DISTINCT includes _id, so duplicate keys return
        // several rows; only the first is read.
        Cursor cursor = this.database.query(
                true,
                tableName,
                new String[]{idColumn, keyColumn, valueColumn},
                keyColumn + "=?",
                new String[]{key},
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            // Positioned on the first row so getSetting can read the value straight away.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * @param key
     * @param value
     * @return id (row ID) of newly inserted rows OR -1 if an error occurred
     */
    private long insertSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(keyColumn, key);
        values.put(valueColumn, value);

        // insert returns -1 on error rather than throwing.
        long result = this.database.insert(tableName, null, values);

        if (result < 0) {
            Log.e(this.logTag, "Cannot insert setting: " + key);
        } else {
            Log.d(this.logTag, "Row of inserted setting: " + String.valueOf(result));
        }
        return result;
    }

    /**
     * Updates the setting, or inserts it if it does not exist yet.
     *
     * @param key
     * @param value
     */
    private void updateSetting(String key, String value) {
        key = unquote(key);
        ContentValues values = new ContentValues();
        values.put(valueColumn, value);

        String whereClause = keyColumn + "=?";

        // Updates every row with this key; no match means the setting is new, so it is inserted.
        int updated = this.database.update(tableName, values, whereClause, new String[]{key});
        if (updated <= 0) {
            Log.w(this.logTag, "No affected rows when updating: " + key);
            Log.w(this.logTag, "Setting it up as a new setting");

            long result = insertSetting(key, value);
            Log.d(this.logTag, "Inserted a new setting with rowID: " + String.valueOf(result));
        } else {
            Log.w(this.logTag, "Successfully updated setting with key: " + key);
        }
    }

    /**
     * @return int - if the opening of the database is successful or not
     */
    public int open() {
        try {
            this.database = this.helper.getWritableDatabase();
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * @param key
     * @param defaultValue
     * @return the stored value, or the default value if the setting did not exist yet
     */
    public String getSetting(String key, String defaultValue) {
        String result = defaultValue;

        Cursor cursor = queryByKey(key);

        // A missing setting is stored with the default, so later reads return that default even if
        // the caller passes a different one.
        if (cursor.getCount() <= 0) {
            Log.e(this.logTag, "setting does not yet exist in database, setting it up with the given default value");
            updateSetting(key, defaultValue);
        } else {
            // Index 2 is the value column, following the projection order in queryByKey.
            result = cursor.getString(2);
        }

        cursor.close();
        return result;
    }

    /**
     * @param key
     * @param value
     */
    public void setSetting(Context context, String key, String value) {
        updateSetting(key, value);
    }

    /**
     * close
     */
    public void close() {
        try {
            // Any exception from closing is logged and swallowed, so close() never throws.
            this.database.close();
            this.helper.close();
        } catch (Exception e) {
            Log.e(this.logTag, "Error in closing database");
            e.printStackTrace();
        }
    }

    /**
     * helper class to create database
     */
    private class SettingsOpenHelper extends SQLiteOpenHelper {

        /**
         * @param context
         */
        SettingsOpenHelper(Context context) {
            // onUpgrade runs only when this version number is raised.
            super(context, databaseName, null, version);
        }

        /**
         * create the settings table
         *
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("create table " + tableName + " (" +
                        idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        keyColumn + " VARCHAR DEFAULT ''," +
                        valueColumn + " VARCHAR DEFAULT '' );");
            } catch (android.database.SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * remove older database
         *
         * @param db
         * @param oldVersion
         * @param newVersion
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            //THIS STATEMENT WILL DELETE ALL THE DATA
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }
}
