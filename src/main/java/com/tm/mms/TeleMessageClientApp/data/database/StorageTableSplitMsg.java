/*
 * Defines the split_msg table in a SQLCipher database, with rows holding a message indicator, a
 * message id and a thread id. onCreate creates it; onUpgrade logs a warning, drops it and
 * recreates it, discarding all rows regardless of the version numbers.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class StorageTableSplitMsg {
    // Database table
    public static final String TABLE_SPLITMSG = "split_msg";
    // Database fields
    public static final String COLUMN_MESSAGE_INDICATOR = "msg_indicator";
    public static final String COLUMN_MESSAGE_ID = "msg_id";
    public static final String COLUMN_THREAD_ID = "thread_id";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SPLITMSG + "("
            + COLUMN_MESSAGE_INDICATOR + " integer primary key, "
            + COLUMN_MESSAGE_ID + " integer, "
            + COLUMN_THREAD_ID + " integer"
            + ");";

    /**
     * Lists all three columns in creation order; msg_indicator is declared integer primary key, so
     * SQLite treats it as the rowid and keeps its values unique.
     */
    public static final String[] TABLE_PRIORITY_ALL_COLUMNS = {
            StorageTableSplitMsg.COLUMN_MESSAGE_INDICATOR,
            StorageTableSplitMsg.COLUMN_MESSAGE_ID,
            StorageTableSplitMsg.COLUMN_THREAD_ID
    };


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLITMSG);
        onCreate(database);
    }

}
