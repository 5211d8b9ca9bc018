/*
 * Defines split_msg, a three-column integer table of an indicator held in _id, a message id and a
 * timestamp, with SQL to create it and to drop and recreate it on upgrade. The rebuild empties the
 * table.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsg
{
	
	public static final String TABLE_SPLIT_MSG = "split_msg";
	public static final String COLUMN_MESSAGE_INDICATOR = "_id";
	public static final String COLUMN_MESSAGE_ID = "msg_id";
	public static final String COLUMN_MESSAGE_TS = "msg_timestamp";

	
public static final String[] TABLE_CALLBACK_ALL_COLUMNS =
{
	COLUMN_MESSAGE_INDICATOR, COLUMN_MESSAGE_ID, COLUMN_MESSAGE_TS
};



/**
 * No column is a key or unique, so many rows may share one _id value, for example one row for each
 * message linked to the same indicator.
 */
private static final String DATABASE_CREATE = "create table " + TABLE_SPLIT_MSG + "("
	+ COLUMN_MESSAGE_INDICATOR + " integer, "
	+ COLUMN_MESSAGE_ID + " integer, "
	+ COLUMN_MESSAGE_TS + " integer"
	+ ");";

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableAddr.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSG);
	onCreate(database);
	}
}
