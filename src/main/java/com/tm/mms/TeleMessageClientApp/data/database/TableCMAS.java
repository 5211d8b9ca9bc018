/*
 * Describes the cmas table: its name, fourteen column names and create statement, plus hooks that
 * create it or drop and rebuild it. The create statement has no "if not exists", so onCreate
 * throws an SQL exception when the table already exists. Callers must run it only on a fresh
 * database or after the table has been dropped.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableCMAS {
    public static final String COLUMN_MSG_ID = "msg_id";
    public static final String COLUMN_CLASS_NAME = "class_name";
    public static final String COLUMN_CLASS_TYPE = "class_type";
    public static final String COLUMN_ARRIVAL_DATE = "arrival_date";
    public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
    public static final String COLUMN_EXPIRATION_TS = "expiration_ts";
    public static final String COLUMN_SERVICE_CATEGORY = "service_category";
    public static final String COLUMN_RESPONSE_TYPE = "response_type";
    public static final String COLUMN_SEVERITY = "severity";
    public static final String COLUMN_URGENCY = "urgency";
    public static final String COLUMN_CERTINTY = "certinty";
    public static final String COLUMN_ALERT_TEXT = "alert_text";
    public static final String COLUMN_CMAS_MSG_ID = "cmas_msg_id";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String TABLE_CMAS = "cmas";
    public static final String[] TABLE_CMAS_ALL_COLUMNS =
            { COLUMN_MSG_ID, COLUMN_CLASS_NAME, COLUMN_CLASS_TYPE, COLUMN_ARRIVAL_DATE, COLUMN_EXPIRATION_DATE, COLUMN_EXPIRATION_TS, COLUMN_SERVICE_CATEGORY, COLUMN_RESPONSE_TYPE, COLUMN_SEVERITY, COLUMN_URGENCY, COLUMN_CERTINTY, COLUMN_ALERT_TEXT, COLUMN_CMAS_MSG_ID, COLUMN_THREAD_ID};
    /**
     * msg_id is the primary key, so a second row with the same msg_id is rejected unless the
     * insert names a conflict rule. arrival_date defaults to -1 when an insert leaves it out. The
     * expiration is stored twice: as text in expiration_date and as an integer in expiration_ts.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_CMAS +
                    "(" + COLUMN_MSG_ID + " integer primary key, "
                    + COLUMN_CLASS_NAME + " text, "
                    + COLUMN_CLASS_TYPE + " integer, "
                    + COLUMN_ARRIVAL_DATE + " integer default -1, "
                    + COLUMN_EXPIRATION_DATE + " text, "
                    + COLUMN_EXPIRATION_TS + " integer, "
                    + COLUMN_SERVICE_CATEGORY + " text, "
                    + COLUMN_RESPONSE_TYPE + " text, "
                    + COLUMN_SEVERITY + " text, "
                    + COLUMN_URGENCY + " text, "
                    + COLUMN_CERTINTY + " text, "
                    + COLUMN_ALERT_TEXT + " text, "
                    + COLUMN_CMAS_MSG_ID + " integer, "
                    + COLUMN_THREAD_ID + " integer" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The log tag comes from TableAddr, so these warnings appear under that class name. The table
     * is then dropped and recreated empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CMAS);
        onCreate(database);
    }
}
