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
 * Stores the downloaded programs.
 */

public class DownloadsDatabase {
    /**
     * The logTag
     */
    private final String logTag = DownloadsDatabase.class.getSimpleName();

    /**
     * The database name
     */
    private final String databaseName = "DownloadsDatabase";

    /**
     * the version of the database
     */
    private final int version = 6;

    private final DownloadsOpenHelper helper;
    /**
     * Null until open() succeeds.
     */
    public SQLiteDatabase database;


    /**
     * @param context
     */
    public DownloadsDatabase(Context context) {
        this.helper = new DownloadsOpenHelper(context);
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
     * Inserts the download, or updates it if one with the same program id already exists.
     *
     * @return the row id of the inserted download, or -1 if an existing one was updated
     */

    public int saveDownload(String date, String url, String program, Boolean is_download_complete, String program_id, String channel_id) {
        ContentValues values = new ContentValues();

        values.put("date", date);
        values.put("url", url);
        values.put("program", program);
        // Stored as the text "true" or "false", which getIncompleteDownloads matches literally. A
        // null Boolean is stored as "null" and matches neither.
        values.put("is_download_complete", String.valueOf(is_download_complete));
        values.put("program_id", program_id);
        values.put("channel_id", channel_id);


        // A duplicate program_id makes the insert return -1, and the existing row is then updated.
        // An insert ignored for a null url or channel_id also returns -1.
        int rowId = (int) database.insertWithOnConflict("downloads_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (rowId == -1) {
            database.update("downloads_table", values, "program_id=?", new String[]{program_id});
        }

        // A return of -1 covers both an update of an existing download and an ignored insert.
        return rowId;
    }


    /**
     * close
     */
    public void close() {
        this.helper.close();
    }

    /**
     * @return Cursor - the downloads that are not complete yet. If the query fails, then the cursor is null
     */
    public Cursor getIncompleteDownloads() {
        // Returns null when the query throws, so callers must check for null.
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "downloads_table",
                    new String[]{"row_id", "date", "url", "program", "is_download_complete", "program_id", "channel_id"},
                    "is_download_complete=?",
                    new String[]{"false"},
                    null,
                    null,
                    null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * helper class to create database
     */
    private class DownloadsOpenHelper extends SQLiteOpenHelper {

        /**
         * @param context
         */
        DownloadsOpenHelper(Context context) {
            // Raising version drops every stored download on the next open.
            super(context, databaseName, null, version);
        }

        /**
         * create the downloads table
         *
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("create table downloads_table (" +
                        "row_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "date VARCHAR," +
                        "url VARCHAR NOT NULL," +
                        "program VARCHAR," +
                        "is_download_complete VARCHAR DEFAULT 'false'," +
                        "program_id VARCHAR NOT NULL UNIQUE," +
                        "channel_id VARCHAR NOT NULL);");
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
            Log.w("..." + logTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            //THIS STATEMENT WILL DELETE ALL THE DATA
            db.execSQL("DROP TABLE IF EXISTS downloads_table");
            onCreate(db);
        }
    }

    /**
     * Marks the downloads with the given url as complete.
     *
     * @return the number of affected rows
     */
    public long markDownloadComplete(String url) {
        ContentValues values = new ContentValues();
        values.put("is_download_complete", "true");
        return database.update("downloads_table", values, "url=?", new String[]{url});
    }
}
