/*
 * Defines the part table, whose rows each carry a message id, a sequence number and content
 * fields, and creates or recreates it on a SQLCipher database. onCreate adds the table only if it
 * is absent, while onUpgrade drops it first, so every stored row is lost on upgrade.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePart {
	public static final String TABLE_PART = "part";

	/**
	 * Declared integer primary key without autoincrement, so _id aliases the rowid, and SQLite may
	 * reuse the id of a deleted highest row.
	 */
	public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "mid";
    public static final String COLUMN_SEQ = "seq";
    public static final String COLUMN_CT = "ct";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CHEST = "chset";
    public static final String COLUMN_CD = "cd";
    public static final String COLUMN_FN = "fn";
    public static final String COLUMN_CID = "cid";
    public static final String COLUMN_CL = "cl";
    public static final String COLUMN_CTT_S = "ctt_s";
    public static final String COLUMN_CTT_T = "ctt_t";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_TEXT = "text";
    
	/**
	 * Lists all fourteen columns in the same order as the create statement.
	 */
	public static final String[] TABLE_PDU_ALL_COLUMNS = { COLUMN_ID, COLUMN_MESSAGE_ID,
		COLUMN_SEQ, COLUMN_CT, COLUMN_NAME, COLUMN_CHEST,
		COLUMN_CD, COLUMN_FN, COLUMN_CID, COLUMN_CL,
		COLUMN_CTT_S, COLUMN_CTT_T, COLUMN_DATA, COLUMN_TEXT };

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_PART
			+ "(" 
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MESSAGE_ID + " integer, "
			+ COLUMN_SEQ + " integer default 0, "
			+ COLUMN_CT + " text, "
			+ COLUMN_NAME + " text, "
			+ COLUMN_CHEST + " integer, "
			+ COLUMN_CD + " text, "
			+ COLUMN_FN + " text, "
			+ COLUMN_CID + " text, "
			+ COLUMN_CL + " text, "
			+ COLUMN_CTT_S + " integer, "
			+ COLUMN_CTT_T + " text, "
			+ COLUMN_DATA + " text, "
			+ COLUMN_TEXT + " text);";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(TablePart.class.getName(), "Upgrading database from version "
	            + oldVersion + " to " + newVersion
	            + ", which will destroy all old data");
	    // The drop has to come first: the create is if-not-exists, so without it onCreate would
	    // keep the old table unchanged.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PART);
	    onCreate(db);
	  }
}
