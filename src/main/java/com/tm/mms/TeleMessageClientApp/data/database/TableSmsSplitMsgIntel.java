/*
 * Defines the split_sms_msg_intel table and its create and rebuild steps. Each row holds a thread
 * id, a body, message ids and timestamps stored as text, an integer date column and an unread
 * count. onUpgrade drops the table, logging under another table class's name, and then recreates
 * it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSmsSplitMsgIntel
{
	
	public static final String TABLE_SPLIT_MSGS = "split_sms_msg_intel";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";
	public static final String COLUMN_MESSAGES_IDS = "msgs_ids";
	/**
	 * The Java name differs from the stored column: this constant resolves to the column "date",
	 * an integer.
	 */
	public static final String COLUMN_FIRST_MESSAGES_TS = "date";
	public static final String COLUMN_UNREAD_COUNT = "unread_count";

	
public static final String[] TABLE_SPLIT_MESSAGES_ALL_COLUMNS =
{
	COLUMN_ID, COLUMN_THREAD_ID, COLUMN_BODY, COLUMN_MESSAGES_IDS, COLUMN_MESSAGES_TS, COLUMN_UNREAD_COUNT,
};



/**
 * There is no IF NOT EXISTS, so onCreate raises an SQL error if the table already exists.
 * onUpgrade avoids that by dropping the table first.
 */
private static final String DATABASE_CREATE = "create table " + TABLE_SPLIT_MSGS + "( "
	+ COLUMN_ID + " integer primary key, "
	+ COLUMN_THREAD_ID + " integer, "
	+ COLUMN_BODY + " text, "
	+ COLUMN_MESSAGES_IDS + " text, "
	+ COLUMN_MESSAGES_TS + " text,"
	+ COLUMN_FIRST_MESSAGES_TS + " integer, "
	+ COLUMN_UNREAD_COUNT + " integer "
	+ ");";

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableAddr.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSGS);
	onCreate(database);
	}
}
