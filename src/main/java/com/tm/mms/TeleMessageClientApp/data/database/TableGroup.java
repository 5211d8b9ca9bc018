/*
 * Holds the groups table schema and three kinds of operation. The first creates or rebuilds the
 * table on a raw SQLCipher database. The second adds three later columns to an existing table. The
 * third deletes group rows through the app's content provider, matched either by group id or by
 * thread id. The create path already includes all thirteen columns, so running upgradeColumn on a
 * table built by onCreate would fail because those columns already exist.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import net.sqlcipher.database.SQLiteDatabase;

public class TableGroup {
    public static final String COLUMN_GROUP_ID = "group_id";
    public static final String COLUMN_IS_ADMIN = "is_admin";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_PHONE_NUMBERS = "phone_numbers";
    public static final String COLUMN_ADMIN_NAME = "admin_name";
    public static final String COLUMN_GROUP_NAME = "group_name";
    public static final String COLUMN_GROUP_PICTURE = "group_picture";
    public static final String COLUMN_GROUP_PICTURE_ID = "group_picture_id";
    public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";
    public static final String COLUMN_CREATION_TIME = "create_time";
    public static final String COLUMN_INFO_TIME = "create_time_info";
    public static final String COLUMN_OWNER = "owner";
    public static final String COLUMN_OWNER_INFO = "owner_info";
    public static final String TABLE_GROUPS = "groups";
    public static final String[] TABLE_GROUP_ALL_COLUMNS =
            { COLUMN_GROUP_ID, COLUMN_IS_ADMIN, COLUMN_THREAD_ID, COLUMN_PHONE_NUMBERS, COLUMN_ADMIN_NAME, COLUMN_GROUP_NAME, COLUMN_GROUP_PICTURE, COLUMN_GROUP_PICTURE_ID, COLUMN_LAST_UPDATE_TIME ,COLUMN_CREATION_TIME ,COLUMN_INFO_TIME ,COLUMN_OWNER ,COLUMN_OWNER_INFO };
    /**
     * group_id is the primary key, so each group has at most one row. group_picture holds raw
     * bytes as a BLOB, and group_picture_id defaults to 0.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_GROUPS +
                    "(" + COLUMN_GROUP_ID + " integer primary key, "
                    + COLUMN_IS_ADMIN + " integer, "
                    + COLUMN_THREAD_ID + " integer, "
                    + COLUMN_PHONE_NUMBERS + " text, "
                    + COLUMN_ADMIN_NAME + " text, "
                    + COLUMN_GROUP_NAME + " text, "
                    + COLUMN_GROUP_PICTURE + " BLOB, "
                    + COLUMN_GROUP_PICTURE_ID + " integer default 0,"
                    + COLUMN_LAST_UPDATE_TIME + " integer,"
                    + COLUMN_CREATION_TIME + " integer,"
                    + COLUMN_INFO_TIME + " integer,"
                    + COLUMN_OWNER + " text,"
                    + COLUMN_OWNER_INFO + " text"
                    + ");";

    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS );
        onCreate(database);
    }

    /**
     * Deletes through the content resolver and TM_GROUPS_CONTENT_URI, so it needs only a Context,
     * not an open database. The id is bound to the ? placeholder as a string; for example, 42
     * becomes "42".
     */
    public static void deleteThreadFromGroupsTable(long groupId, Context context) {
        SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, COLUMN_GROUP_ID + " = ?", new String[] {Long.toString(groupId)});
    }

    /**
     * thread_id is not unique, so this removes every group row that carries the given thread id.
     */
    public static void deleteThreadFromGroupsTableByThreadId(long threadId, Context context) {
        SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, COLUMN_THREAD_ID + " = ?", new String[] {Long.toString(threadId)});

    }

    /**
     * Must run only on a table that lacks all three columns, because ADD COLUMN throws for a name
     * that already exists. Existing rows get null in each new column, since none of them declares
     * a default.
     */
    public static void upgradeColumn(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + COLUMN_INFO_TIME + " integer ");
        database.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + COLUMN_OWNER + " text ");
        database.execSQL("ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + COLUMN_OWNER_INFO + " text ");
    }

}
