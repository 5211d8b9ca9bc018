/*
 * Holds the attachments table's name, columns and schema, with hooks that let a database helper
 * create the table or drop and recreate it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableAttachments {
    public static final String COLUMN_SMS_ID = "sms_id";
    public static final String COLUMN_CONTENT_URL = "content_url";
    public static final String COLUMN_OFFSET = "offset";
    public static final String TABLE_ATTACHMENTS = "attachments";
    public static final String[] TABLE_ATTACHMENTS_ALL_COLUMNS =
            { COLUMN_SMS_ID, COLUMN_CONTENT_URL, COLUMN_OFFSET};
    /**
     * No primary key is declared, so SQLite keys rows by its implicit rowid and the same sms_id
     * can appear on many rows, one per content_url and offset.
     */
    private static final String DATABASE_CREATE =
            "create table if not exists " + TABLE_ATTACHMENTS +
                    "(" + COLUMN_SMS_ID + " integer, " + COLUMN_CONTENT_URL + " text, " + COLUMN_OFFSET + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops the table before recreating it, so all attachment rows are discarded whatever the
     * versions are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAttachments.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENTS);
        onCreate(database);
    }
}
