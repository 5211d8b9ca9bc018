/*
 * Defines distribution_members, a link table that pairs a distribution id with a server contact
 * id, plus hooks to create and rebuild it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableDistributionMembers {
    public static final String COLUMN_DISTRIBUTION_ID = "distribution_id";
    public static final String COLUMN_SERVER_CONTACT_ID = "server_contact_id";
    public static final String TABLE_DISTRIBUTION_MEMBERS = "distribution_members";
    public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS  = new String[] {COLUMN_DISTRIBUTION_ID, COLUMN_SERVER_CONTACT_ID};

    /**
     * There is no primary key or unique constraint, so the same pair can be inserted twice.
     * Callers must avoid duplicates themselves.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
        + TABLE_DISTRIBUTION_MEMBERS
        + "("
        + COLUMN_DISTRIBUTION_ID + " integer, "
        + COLUMN_SERVER_CONTACT_ID + " integer"
        + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops and recreates the table, so every membership is lost. The log line uses TableSettings'
     * name.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableSettings.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRIBUTION_MEMBERS);
        onCreate(database);
    }
}
