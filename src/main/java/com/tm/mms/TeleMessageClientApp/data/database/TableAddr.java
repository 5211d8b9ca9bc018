/*
 * Defines the addr table's name, column names and schema, and lets a database helper create the
 * table or rebuild it. Rebuilding drops the table, so every stored row is lost.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableAddr {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "msg_id";
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CHARSET = "charset";
    public static final String TABLE_ADDR = "addr";
    /**
     * Lists all six columns in schema order, for use as a query projection.
     */
    public static final String[] TABLE_PDU_ALL_COLUMNS =
            { COLUMN_ID, COLUMN_MESSAGE_ID, COLUMN_CONTACT_ID,COLUMN_ADDRESS, COLUMN_TYPE, COLUMN_CHARSET};
    /**
     * Because of "if not exists", onCreate does nothing when the table is already there.
     */
    private static final String DATABASE_CREATE =
            "create table if not exists " + TABLE_ADDR +
            "(" + COLUMN_ID + " integer primary key, " + COLUMN_MESSAGE_ID + " integer, " + COLUMN_CONTACT_ID + " integer, "
                    + COLUMN_ADDRESS + " text, " + COLUMN_TYPE + " integer, " + COLUMN_CHARSET + " integer" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version numbers are used only in the log line, so any call empties the table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDR);
        onCreate(database);
    }
}
