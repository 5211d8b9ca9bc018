/*
 * Defines the split_msgs table, which keeps one row per key holding a thread id, a body and two
 * text columns of message ids and timestamps, with onCreate and onUpgrade around its CREATE
 * statement. onUpgrade drops and recreates the table, so earlier rows are lost. The column names
 * match the ones UriDeclarationsApp.TMSplitMsg publishes.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsgs
{
	
	public static final String TABLE_SPLIT_MSGS = "split_msgs";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	/**
	 * Timestamps and ids are stored as text, not integers, so their format is decided by whatever
	 * code writes them.
	 */
	public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";
	public static final String COLUMN_MESSAGES_IDS = "msgs_ids";

	
public static final String[] TABLE_SPLIT_MESSAGES_ALL_COLUMNS =
{
	COLUMN_ID, COLUMN_THREAD_ID, COLUMN_BODY, COLUMN_MESSAGES_IDS, COLUMN_MESSAGES_TS
};



/**
 * A plain CREATE TABLE throws if split_msgs already exists, so onCreate is only safe on a fresh
 * database or right after the drop in onUpgrade.
 */
private static final String DATABASE_CREATE = "create table " + TABLE_SPLIT_MSGS + "( "
	+ COLUMN_ID + " integer primary key, "
	+ COLUMN_THREAD_ID + " integer, "
	+ COLUMN_BODY + " text, "
	+ COLUMN_MESSAGES_IDS + " text, "
	+ COLUMN_MESSAGES_TS + " text"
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
