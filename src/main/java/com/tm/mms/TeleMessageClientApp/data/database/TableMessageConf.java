/*
 * Defines message_conf, which keeps one row per message id with received date, ttl, ttd date,
 * thread id and an expired flag, plus create and rebuild hooks.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableMessageConf {
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_RECEIVED_DATE = "received_date";
    public static final String COLUMN_TTL = "ttl";
    public static final String COLUMN_TTD_DATE = "ttd_date";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_IS_EXPIRED = "is_expired";
    public static final String TABLE_MESSAGE_CONF = "message_conf";
    public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS  = new String[] {COLUMN_MESSAGE_ID, COLUMN_RECEIVED_DATE, COLUMN_TTL, COLUMN_TTD_DATE, COLUMN_THREAD_ID, COLUMN_IS_EXPIRED};

    /**
     * ttl is declared real, so it keeps fractional values; the other numeric columns are integers.
     * received_date, ttl, ttd_date and thread_id default to 0 when an insert omits them.
     * is_expired has no default and stays null.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_MESSAGE_CONF
            + "("
            + COLUMN_MESSAGE_ID + " integer primary key, "
            + COLUMN_RECEIVED_DATE + " integer default 0, "
            + COLUMN_TTL + " real default 0, "
            + COLUMN_TTD_DATE + " integer default 0, "
            + COLUMN_THREAD_ID + " integer default 0,"
            + COLUMN_IS_EXPIRED + " integer"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Logs under TableSettings' name, then drops the table and recreates it empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableSettings.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_CONF );
        onCreate(database);
    }
}
