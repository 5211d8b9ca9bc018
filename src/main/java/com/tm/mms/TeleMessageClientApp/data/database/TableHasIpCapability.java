/*
 * Defines table_has_ip_capability, which records for a phone number whether it has IP capability
 * and when that was last updated, with create and rebuild hooks.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.provider.BaseColumns;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHasIpCapability {

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_HAS_IP_CAPABILITY = "has_ip_capability";
    public static final String COLUMN_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";


    public static final String TABLE_HAS_IP_CAPABILITY = "table_has_ip_capability";
    public static final String[] TABLE_HAS_IP_CAPABILITY_ALL_COLUMNS = {COLUMN_ID, COLUMN_HAS_IP_CAPABILITY, COLUMN_PHONE_NUMBER, COLUMN_LAST_UPDATE_TIME};

    /**
     * No primary key is declared, so rows are identified by SQLite's implicit rowid and one phone
     * number can have several rows.
     */
    private static final String DATABASE_CREATE =  " create table if not exists " + TABLE_HAS_IP_CAPABILITY + "("
            + COLUMN_HAS_IP_CAPABILITY + " integer, "
            + COLUMN_PHONE_NUMBER + " text, "
            + COLUMN_LAST_UPDATE_TIME + " integer"
            + ");";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }


    /**
     * Drops and recreates the table, so all capability records are lost.
     * TMNonSecureDatabaseHelper's dropAll also drops this table on upgrade.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableSettings.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_HAS_IP_CAPABILITY);
        onCreate(database);
    }

}
