/*
 * Defines the prepared_split_sms_msg_intel table, whose rows carry a part index, thread id, body
 * and timestamps value, and creates or recreates it on a SQLCipher database.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePreparedForSplit {
	public static final String TABLE_PREPARED_SPLIT = "prepared_split_sms_msg_intel";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PART_INDEX = "part_index";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";
	
	/**
	 * Holds the same five columns as the table, but puts part_index fourth, while the create
	 * statement puts it second.
	 */
	public static final String[] TABLE_PREPARED_SPLIT_MESSAGES_ALL_COLUMNS = {
		COLUMN_ID, COLUMN_THREAD_ID, COLUMN_BODY, 
				COLUMN_PART_INDEX, COLUMN_MESSAGES_TS};

	// Database creation SQL statement
		private static final String DATABASE_CREATE = "create table " + TABLE_PREPARED_SPLIT
				+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY  "
				+ ", " + COLUMN_PART_INDEX + " integer "
				+ ", " + COLUMN_THREAD_ID + " integer" 
				+ ", " + COLUMN_BODY + " string"
				+ ", " + COLUMN_MESSAGES_TS + " integer"
				+ ");";
				
		/**
		 * Uses a plain create table, which fails if the table exists; onUpgrade drops the table
		 * first and so loses every stored row.
		 */
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w(TableAddr.class.getName(), "Upgrading database from version "
		            + oldVersion + " to " + newVersion
		            + ", which will destroy all old data");
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREPARED_SPLIT);
		    onCreate(db);
		  }
}
