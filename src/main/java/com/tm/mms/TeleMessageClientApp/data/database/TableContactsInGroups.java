/*
 * Declares the schema of table_group_members. Each row is one contact with first and last name,
 * mobile number, display name and a counter. Rows are keyed by the standard BaseColumns id column
 * name.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.provider.BaseColumns;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableContactsInGroups {

    public static final String TABLE_TM_GROUP_MEMBERS = "table_group_members";
    /**
     * BaseColumns._ID is the column name _id, which is the name Android cursor adapters expect for
     * row ids.
     */
    public static final String TM_GROUP_CONTACT_ID = BaseColumns._ID;
    public static final String TM_GROUP_CONTACT_FIRST_NAME = "first_name";
    public static final String TM_GROUP_CONTACT_LAST_NAME = "last_name";
    public static final String TM_GROUP_CONTACT_MOBILE = "mobile";
    public static final String TM_CONTACT_DISPLAY_NAME = "display_name";
    public static final String TM_CONTACT_COUNTER = "counter";

    public static final String[] TABLE_TM_GROUP_CONTACTS_ALL_COLUMNS =
            { TM_GROUP_CONTACT_ID
                    , TM_GROUP_CONTACT_FIRST_NAME
                    , TM_GROUP_CONTACT_LAST_NAME
                    , TM_GROUP_CONTACT_MOBILE
                    , TM_CONTACT_DISPLAY_NAME
                    , TM_CONTACT_COUNTER };

    /**
     * A plain create with no "if not exists", so onCreate throws if the table is present. counter
     * has no default, so it stays null until a value is written.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_TM_GROUP_MEMBERS + "(" + TM_GROUP_CONTACT_ID + " integer primary key, "
            + TM_GROUP_CONTACT_FIRST_NAME + " text, "
            + TM_GROUP_CONTACT_LAST_NAME + " text, "
            + TM_GROUP_CONTACT_MOBILE + " text, "
            + TM_CONTACT_DISPLAY_NAME + " text,"
            + TM_CONTACT_COUNTER + " integer"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Logs under TableAddr's name, then drops and recreates the table, losing every member row.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TM_GROUP_MEMBERS);
        onCreate(database);
    }
}
