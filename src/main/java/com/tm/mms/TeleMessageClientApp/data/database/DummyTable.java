/*
 * Static helpers create and rebuild a table named dummy in a SQLCipher database. onCreate runs the
 * CREATE statement, and onUpgrade logs a warning, drops the table and recreates it, so every
 * stored row is lost whatever the versions.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stores a dummy table
 */
public class DummyTable {
	public static final String TABLE_DUMMY = "dummy";
	// Database fields
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_SUMMARY = "summary";
	public static final String COLUMN_DESCRIPTION = "description";
	/**
	 * Same columns and order as the CREATE statement; SQLite assigns _id when an insert omits it.
	 */
	public static final String[] TABLE_DUMMY_ALL_COLUMNS = { COLUMN_ID,
			COLUMN_CATEGORY, COLUMN_SUMMARY, COLUMN_DESCRIPTION };

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DUMMY + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_CATEGORY
			+ " text not null, " + COLUMN_SUMMARY + " text not null,"
			+ COLUMN_DESCRIPTION + " text not null);";

	public DummyTable() {

	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(DummyTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DUMMY);
		onCreate(database);
	}

	/**
	 * Returns a fresh array on each call, so callers may change it without touching the shared
	 * constant.
	 */
	public static String[] getAllColumns() {
		return new String[] { COLUMN_ID, COLUMN_CATEGORY, COLUMN_SUMMARY,
				COLUMN_DESCRIPTION };
	}
}
