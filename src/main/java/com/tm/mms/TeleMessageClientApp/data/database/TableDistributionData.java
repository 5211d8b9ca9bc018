/*
 * Defines distribution_data, which maps an integer id to a distribution name, with create and
 * rebuild hooks.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableDistributionData {
    public static final String COLUMN_DISTRIBUTION_ID = "_id";
    public static final String COLUMN_DISTRIBUTION_NAME = "distribution_name";
    public static final String TABLE_DISTRIBUTION_DATA = "distribution_data";
    /**
     * Although the array is named like message_conf's projection, it holds this table's two
     * columns, with the id first.
     */
    public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS  = new String[] {COLUMN_DISTRIBUTION_ID, COLUMN_DISTRIBUTION_NAME};

    /**
     * No foreign key links distribution_members.distribution_id to this _id, so deleting a row
     * here leaves the matching member rows in place.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_DISTRIBUTION_DATA
            + "("
            + COLUMN_DISTRIBUTION_ID + " integer primary key, "
            + COLUMN_DISTRIBUTION_NAME + " text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Logs under TableSettings' name. All distribution names are lost.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableSettings.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRIBUTION_DATA);
        onCreate(database);
    }
}
