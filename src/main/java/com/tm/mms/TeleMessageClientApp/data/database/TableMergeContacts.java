/*
 * Manages two tables with identical columns, merge_contacts and merge_contacts_temp. onCreate
 * creates both. copyTableAndClear replaces merge_contacts with a snapshot of the temp table and
 * then empties the temp table, all inside one transaction. Because the replacement is built with
 * CREATE TABLE AS SELECT, the new merge_contacts keeps the column names and values, including the
 * copied _id values. It does not keep the primary key or the column defaults of the original
 * definition.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableMergeContacts {
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String DATA = "data";
    public static final String AVATAR = "avatar";
    public static final String CONTACT_TYPE = "contact_type";
    public static final String EXSII_DUPLICATE = "exist_duplicate";
    public static final String TABLE_MERGE_CONTACTS = "merge_contacts";
    public static final String SERVER_ID ="server_id";
    public static final String GROUP_ID ="group_id";
    public static final String DEVICE_TYPE ="device_type";
    /**
     * The constant LOCAL_DATADB_ID holds the column name local_raw_id, and LOCAL_RAWDB_ID on the
     * next line holds local_data_id. Go by the string values when writing raw SQL against these
     * columns.
     */
    public static final String LOCAL_DATADB_ID ="local_raw_id";
    public static final String LOCAL_RAWDB_ID ="local_data_id";
    public static final String IP_CAPABILTY ="ip_capabilty";
    public static final String TM_NORMAL_MOBILE_NUMBER ="format_mobile_number";
    public static final String ID ="_id";

    public static final String TABLE_MERGE_CONTACTS_TEMP = "merge_contacts_temp";

    /**
     * Thirteen columns that leave out _id, so a query using this projection returns no row id.
     */
    public static final String[] TABLE_MERGE_CONTACTS_ALL_COLUMNS =
            {
                    FIRST_NAME,
                    LAST_NAME,
                    DATA,
                    AVATAR,
                    CONTACT_TYPE,
                    LOCAL_RAWDB_ID,
                    LOCAL_DATADB_ID,
                    SERVER_ID,
                    GROUP_ID,
                    DEVICE_TYPE,
                    EXSII_DUPLICATE,
                    IP_CAPABILTY,
                    TM_NORMAL_MOBILE_NUMBER };

    private static final String DATABASE_CREATE =
            "create table " + TABLE_MERGE_CONTACTS +
                    "("+ ID+ " integer primary key , "
                    + FIRST_NAME + " text, "
                    + LAST_NAME + " text, "
                    + DATA+ " text, "
                    + AVATAR + " text, "
                    + CONTACT_TYPE + " integer, "
                    + EXSII_DUPLICATE + " integer, "
                    + SERVER_ID + " integer default 0,"
                    + GROUP_ID + " integer default 0,"
                    + DEVICE_TYPE + " integer,"
                    + LOCAL_RAWDB_ID + " integer default 0, "
                    + LOCAL_DATADB_ID + " integer default 0, "
                    + IP_CAPABILTY + " integer default 0, "
                    + TM_NORMAL_MOBILE_NUMBER + " text"+ ");";

    /**
     * Because _id is autoincrement, the temp table never reuses an id, even after
     * copyTableAndClear deletes its rows. For example, if rows 1 to 3 are copied and cleared, the
     * next insert gets id 4.
     */
    private static final String DATABASE_CREATE_TEMP =
            "create table " + TABLE_MERGE_CONTACTS_TEMP +
                    "(" + ID + " integer primary key autoincrement, "
                    + FIRST_NAME + " text, "
                    + LAST_NAME + " text, "
                    + DATA + " text, "
                    + AVATAR + " text, "
                    + CONTACT_TYPE + " integer, "
                    + EXSII_DUPLICATE + " integer, "
                    + SERVER_ID+ " integer default 0,"
                    + GROUP_ID+ " integer default 0,"
                    + DEVICE_TYPE + " integer,"
                    + LOCAL_RAWDB_ID+ " integer default 0, "
                    + LOCAL_DATADB_ID + " integer default 0, "
                    + IP_CAPABILTY + " integer default 0, "
                    + TM_NORMAL_MOBILE_NUMBER + " text"
                    + ");";

    // Recreates merge_contacts from the contents of the temp table
    private static final String COPY_DB ="create table merge_contacts as select "
            + ID+ ","
            + FIRST_NAME+ ","
            + LAST_NAME+ ","
            + DATA+ ","
            + AVATAR+ ","
            + CONTACT_TYPE+ ","
            + EXSII_DUPLICATE+ ","
            + SERVER_ID+ ","
            + GROUP_ID+ ","
            + DEVICE_TYPE+ ","
            + LOCAL_RAWDB_ID+ ","
            + LOCAL_DATADB_ID+ ","
            + IP_CAPABILTY+ ","
            +  TM_NORMAL_MOBILE_NUMBER+ "  from merge_contacts_temp ;";

    /**
     * Neither create has "if not exists", so this must run only on a database where neither table
     * exists yet.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE_TEMP);
    }

    /**
     * Order matters: the old table is dropped before COPY_DB recreates it under the same name, and
     * the temp table is cleared only after its rows have been copied.
     */
    public static void copyTableAndClear(SQLiteDatabase db){
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS merge_contacts");
            db.execSQL(COPY_DB);
            db.execSQL("delete from merge_contacts_temp");
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Log.e(TABLE_MERGE_CONTACTS, e.getMessage(), e);

        } finally {
            db.endTransaction();
        }
    }
}
