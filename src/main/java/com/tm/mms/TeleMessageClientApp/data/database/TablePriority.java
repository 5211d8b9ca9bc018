/*
 * Defines the priority table, which gives one priority value per message id along with its thread
 * id, and creates or recreates it on a SQLCipher database.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePriority {
	public static final String TABLE_PRIORITY = "priority";

	/**
	 * msg_id is the integer primary key, so it aliases the rowid, and a second row with the same
	 * message id is rejected as a conflict.
	 */
	public static final String COLUMN_MESSAGE_ID = "msg_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_PRIORITY_NUMBER = "priority_num";
	
	public static final String[] TABLE_PRIORITY_ALL_COLUMNS = {
		COLUMN_MESSAGE_ID, COLUMN_THREAD_ID, COLUMN_PRIORITY_NUMBER };

	// Database creation SQL statement
		private static final String DATABASE_CREATE = "create table " + TABLE_PRIORITY
				+ "(" + COLUMN_MESSAGE_ID + " integer primary key, " 
				+ COLUMN_THREAD_ID + " integer, " 
				+ COLUMN_PRIORITY_NUMBER + " text);";

		/**
		 * A plain create table fails if the table exists, which is why onUpgrade drops it before
		 * calling this.
		 */
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w(TableAddr.class.getName(), "Upgrading database from version "
		            + oldVersion + " to " + newVersion
		            + ", which will destroy all old data");
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIORITY);
		    onCreate(db);
		  }
}
