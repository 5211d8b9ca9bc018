/*
 * Defines the canonical_addresses table, which pairs an id with an address, along with its column
 * list and its create and rebuild hooks.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableCanonicalAddresses {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String TABLE_CANONICAL_ADDRESSES = "canonical_addresses";
    public static final String[] TABLE_CANONICAL_ADDRESSES_ALL_COLUMNS =
            {COLUMN_ID ,COLUMN_ADDRESS };
    /**
     * _id is an integer primary key, so SQLite assigns the next rowid when an insert omits it. The
     * "if not exists" clause lets onCreate run safely on a database that already has the table.
     */
    private static final String DATABASE_CREATE =
            "create table if not exists " +TABLE_CANONICAL_ADDRESSES +
                    "(" + COLUMN_ID + " integer primary key, " + COLUMN_ADDRESS + " text" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Any call discards all stored addresses.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TableCanonicalAddresses.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CANONICAL_ADDRESSES);
        onCreate(database);
    }

}
