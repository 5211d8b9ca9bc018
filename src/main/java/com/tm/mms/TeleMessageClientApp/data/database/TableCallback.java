/*
 * Defines the callback table, which keeps one row per message id with its thread id, timestamp and
 * callback number, and the hooks that create the table or rebuild it from scratch.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableCallback {
    public static final String COLUMN_MESSAGE_ID = "msg_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_MESSAGE_TS = "timestamp";
    public static final String COLUMN_CALLBACK_NUMBER = "callback_number";
    public static final String TABLE_CALLBACK = "callback";
    public static final String[] TABLE_CALLBACK_ALL_COLUMNS =
            { COLUMN_MESSAGE_ID, COLUMN_THREAD_ID, COLUMN_MESSAGE_TS, COLUMN_CALLBACK_NUMBER};
    /**
     * Without "if not exists", this statement throws when the table already exists, so onCreate
     * must only follow a drop or run on a new database.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_CALLBACK +
                    "(" + COLUMN_MESSAGE_ID + " integer primary key, " + COLUMN_THREAD_ID + " integer, " + COLUMN_MESSAGE_TS + " integer, " + COLUMN_CALLBACK_NUMBER + " text" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The drop runs first so that the plain create in onCreate cannot collide with the old table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLBACK);
        onCreate(database);
    }
}
