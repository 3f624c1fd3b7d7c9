package com.tv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Stores the tv and radio channels.
 */

public class TvDatabase {
    /**
     * The logTag
     */
    private final String logTag = "..." + TvDatabase.class.getSimpleName();

    /**
     * The database name
     */
    private final String databaseName = "TVDatabase";

    /**
     * the version of the database
     */
    private final int version = 2;

    private final TvOpenHelper helper;
    /**
     * Null until open() succeeds; every query method below needs open() called first.
     */
    public SQLiteDatabase database;


    /**
     * @param context
     */
    public TvDatabase(Context context) {
        this.helper = new TvOpenHelper(context);
    }

    /**
     * @return int - if the opening of the database is successful or not
     */
    public int open() {
        try {
            // The first open may create the file or run onUpgrade, which drops every stored
            // channel.
            this.database = this.helper.getWritableDatabase();
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
            // Returns 1 on failure and 0 on success; callers must check it before querying.
            return 1;
        }

        return 0;
    }

    /**
     * @param channel_type (tv/radio)
     * @return Cursor - the first channel of the given type
     */
    public Cursor findChannelByType(String channel_type) {
        // Callers read columns by index, so this order is part of the contract.
        String[] columns = new String[]{"row_id", "id", "name", "url", "streamType", "logoUrl", "whiteLogoUrl", "locked", "lockedMessage", "timeshiftBeforeEvent", "timeshiftAfterEvent", "drm", "availability", "tv_group", "audio", "dvbMrl", "multicastSource", "slogan", "channel_type"};

        // The limit is appended to orderBy, so this yields at most one row: the lowest row_id of
        // that type. The cursor is not moved to its first row, and the caller closes it.
        Cursor cursor = database.query(
                "tv_table",
                columns,
                "channel_type=?",
                new String[]{String.valueOf(channel_type)},
                null,
                null,
                "row_id LIMIT 1"
        );

        return cursor;
    }

    /**
     * Inserts the channel, or updates it if a channel with the same id already exists.
     */

    public void saveChannel(
            String id,
            String name,
            String url,
            String streamType,
            String logoUrl,
            String whiteLogoUrl,
            String locked,
            String lockedMessage,
            String timeshiftBeforeEvent,
            String timeshiftAfterEvent,
            String drm,
            String availability,
            String tv_group,
            String audio,
            String dvbMrl,
            String multicastSource,
            String slogan,
            String channel_type
    ) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("name", name);
        values.put("url", url);
        values.put("streamType", streamType);
        values.put("logoUrl", logoUrl);
        values.put("whiteLogoUrl", whiteLogoUrl);
        values.put("locked", locked);
        values.put("lockedMessage", lockedMessage);
        values.put("timeshiftBeforeEvent", timeshiftBeforeEvent);
        values.put("timeshiftAfterEvent", timeshiftAfterEvent);
        values.put("drm", drm);
        values.put("availability", availability);
        values.put("tv_group", tv_group);
        values.put("audio", audio);
        values.put("dvbMrl", dvbMrl);
        values.put("multicastSource", multicastSource);
        values.put("slogan", slogan);
        values.put("channel_type", channel_type);


        // CONFLICT_IGNORE returns -1 instead of throwing when the UNIQUE id already exists. The
        // update then changes the row in place, keeping its row_id and so its place in
        // next/previous order. All columns are NOT NULL, so every argument must be non-null.
        int rowId = (int) database.insertWithOnConflict("tv_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (rowId == -1) {
            database.update("tv_table", values, "id=?", new String[]{id});
        }
    }


    /**
     * This method checks if there are some saved configurations.
     *
     * @param context
     * @return boolean - true if there is at least one channel in the database
     */
    public boolean hasSavedConfig(Context context) {
        Cursor cursor = database.query(
                "tv_table",
                new String[]{"row_id"},
                null,
                null,
                null,
                null,
                "row_id LIMIT 1");

        // With LIMIT 1 the count is always 0 or 1.
        if (cursor.getCount() >= 1) {
            Log.d(logTag, "there are some saved cofigurations ( " + cursor.getCount() + " )");
            //since we dont need the cursor anymore then close it
            cursor.close();
            return true;
        } else {
            //since we dont need the cursor anymore then close it
            cursor.close();
            Log.i(logTag, "there is no single time in the database");
            return false;
        }
    }

    /**
     * This method checks if there are channels in the database for the given channel type
     *
     * @param channel_type either radio or tv
     * @return Cursor - the row id of the first channel of that type, empty if there is none
     */
    public Cursor hasChannelOfType(String channel_type) {
        // The caller checks getCount() on the result and must close the cursor.
        return database.query(
                "tv_table",
                new String[]{"row_id"},
                "channel_type=?",
                new String[]{String.valueOf(channel_type)},
                null,
                null,
                "row_id LIMIT 1");

    }

    /**
     * close
     */
    public void close() {
        this.helper.close();
    }

    /**
     * @return Cursor - all radio channels. If the query fails, then the cursor is null
     */
    public Cursor getRadioChannels() {
        Cursor cursor = null;
        try {
            // No orderBy, so row order is unspecified. Returns null when the query throws, so
            // callers must check for null.
            cursor = database.query(
                    "tv_table",
                    new String[]{"row_id", "id", "name", "url", "streamType", "logoUrl", "whiteLogoUrl", "locked", "lockedMessage", "timeshiftBeforeEvent", "timeshiftAfterEvent", "drm", "availability", "tv_group", "audio", "dvbMrl", "multicastSource", "slogan", "channel_type"},
                    "channel_type= \"radio\"",
                    null,
                    null,
                    null,
                    null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * @param channel_type either radio or tv
     * @return the last channel of that type to be inserted in the database
     */
    public Cursor getLastChannelOfType(String channel_type) {
        // Highest row_id means the channel first inserted last; updates through saveChannel do not
        // move it.
        return database.query(
                "tv_table",
                new String[]{"row_id", "id", "name", "url", "streamType", "logoUrl", "whiteLogoUrl", "locked", "lockedMessage", "timeshiftBeforeEvent", "timeshiftAfterEvent", "drm", "availability", "tv_group", "audio", "dvbMrl", "multicastSource", "slogan", "channel_type"},
                "channel_type=?",
                new String[]{String.valueOf(channel_type)},
                null,
                null,
                "row_id DESC LIMIT 1");

    }

    /**
     * @param row_id
     * @return the radio channel following the given row id
     */
    public Cursor getNextRadioChannel(String row_id) {
        return database.query(
                "tv_table",
                new String[]{"row_id", "id", "name", "url", "streamType", "logoUrl", "whiteLogoUrl", "locked", "lockedMessage", "timeshiftBeforeEvent", "timeshiftAfterEvent", "drm", "availability", "tv_group", "audio", "dvbMrl", "multicastSource", "slogan", "channel_type"},
                "channel_type= \"radio\" AND row_id > " + Integer.parseInt(row_id),
                null,
                null,
                null,
                "row_id LIMIT 1");
    }

    /**
     * @param row_id
     * @return the radio channel preceding the given row id
     */
    public Cursor getPreviousRadioChannel(String row_id) {
        // Mirror of getNextRadioChannel: from the first radio row the cursor is empty.
        return database.query(
                "tv_table",
                new String[]{"row_id", "id", "name", "url", "streamType", "logoUrl", "whiteLogoUrl", "locked", "lockedMessage", "timeshiftBeforeEvent", "timeshiftAfterEvent", "drm", "availability", "tv_group", "audio", "dvbMrl", "multicastSource", "slogan", "channel_type"},
                "channel_type= \"radio\" AND row_id < " + Integer.parseInt(row_id),
                null,
                null,
                null,
                "row_id DESC LIMIT 1");
    }


    /**
     * @param channel_id
     * @return Cursor - positioned on the channel with the given id
     */
    public Cursor findChannelById(String channel_id) {
        // id is UNIQUE, so at most one row comes back. On an empty cursor moveToFirst fails, so
        // callers must check getCount() before reading.
        Cursor cursor = database.query(
                true,
                "tv_table",
                new String[]{"row_id", "id", "name", "url", "streamType", "logoUrl", "whiteLogoUrl", "locked", "lockedMessage", "timeshiftBeforeEvent", "timeshiftAfterEvent", "drm", "availability", "tv_group", "audio", "dvbMrl", "multicastSource", "slogan", "channel_type"},
                "id=?",
                new String[]{String.valueOf(channel_id)},
                null,
                null,
                null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * @param channel_id
     * @return Cursor - positioned on the row id of the channel with the given id
     */
    public Cursor findChannelRowIdById(String channel_id) {
        Cursor cursor = database.query(
                true,
                "tv_table",
                new String[]{"row_id"},
                "id=?",
                new String[]{String.valueOf(channel_id)},
                null,
                null,
                null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * helper class to create database
     */
    private class TvOpenHelper extends SQLiteOpenHelper {

        /**
         * @param context
         */
        TvOpenHelper(Context context) {
            // Raising version triggers onUpgrade, which deletes all channels.
            super(context, databaseName, null, version);
        }

        /**
         * create the channels table
         *
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // AUTOINCREMENT never reuses row_ids, so row_id order is insertion order, which
                // next/previous navigation depends on. The UNIQUE id is what makes the insert in
                // saveChannel fall back to an update.
                db.execSQL("create table tv_table (" +
                        "row_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "id VARCHAR NOT NULL UNIQUE," +
                        "name VARCHAR NOT NULL," +
                        "url VARCHAR NOT NULL," +
                        "streamType VARCHAR NOT NULL," +
                        "logoUrl VARCHAR NOT NULL," +
                        "whiteLogoUrl VARCHAR NOT NULL, " +
                        "locked VARCHAR NOT NULL, " +
                        "lockedMessage VARCHAR NOT NULL, " +
                        "timeshiftAfterEvent VARCHAR NOT NULL, " +
                        "timeshiftBeforeEvent VARCHAR NOT NULL, " +
                        "drm VARCHAR NOT NULL, " +
                        "availability VARCHAR NOT NULL, " +
                        "tv_group VARCHAR NOT NULL, " +
                        "audio VARCHAR NOT NULL, " +
                        "dvbMrl VARCHAR NOT NULL, " +
                        "multicastSource VARCHAR NOT NULL, " +
                        "slogan VARCHAR NOT NULL," +
                        "channel_type VARCHAR NOT NULL);");
            } catch (android.database.SQLException e) {
                // A failed create is only logged; later queries on tv_table will then fail.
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
            db.execSQL("DROP TABLE IF EXISTS tv_table");
            // Recreates an empty table; channels have to be saved again afterwards.
            onCreate(db);
        }
    }
}
