/*
 * Defines the rate table, which has one integer sent_time column, and the SQL that builds it.
 * onUpgrade drops the table and then calls onCreate, so the table comes back empty after any
 * version change.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableRate
{
	
	public static final String TABLE_RATE = "rate";
	public static final String COLUMN_SENT_TIME = "sent_time";

	
public static final String[] TABLE_RATE_ALL_COLUMNS =
{
	COLUMN_SENT_TIME
};



/**
 * IF NOT EXISTS means onCreate does nothing, and raises no error, when the table is already there.
 */
private static final String DATABASE_CREATE = "create table if not exists " + TABLE_RATE + "("
	+ COLUMN_SENT_TIME + " integer);";

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableRate.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_RATE);
	onCreate(database);
	}
}
