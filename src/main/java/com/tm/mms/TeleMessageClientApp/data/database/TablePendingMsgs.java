/*
 * Defines the pending_msgs table, where each row ties a message id and type to an error type and
 * code plus retry bookkeeping, and creates or recreates it on a SQLCipher database. onUpgrade
 * drops the table before onCreate runs, so all pending rows are lost on upgrade.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePendingMsgs {
	public static final String TABLE_PENDING_MSGS = "pending_msgs";

	public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROTO_TYPE = "proto_type";
    public static final String COLUMN_MSG_ID = "msg_id";
    public static final String COLUMN_MSG_TYPE = "msg_type";
    public static final String COLUMN_ERR_TYPE = "err_type";
    public static final String COLUMN_ERR_CODE = "err_code";
    /**
     * Starts at 0 when an insert omits it, while due_time and last_try have no default and stay
     * null until set.
     */
    public static final String COLUMN_RETRY_INDEX = "retry_index";
    public static final String COLUMN_DUE_TIME = "due_time";
    public static final String COLUMN_LAST_TRY = "last_try";
    
	/**
	 * Lists all nine columns in the create statement's order.
	 */
	public static final String[] TABLE_PENDING_MSGS_ALL_COLUMNS = { COLUMN_ID, 
		COLUMN_PROTO_TYPE, COLUMN_MSG_ID, COLUMN_MSG_TYPE, COLUMN_ERR_TYPE,
		COLUMN_ERR_CODE, COLUMN_RETRY_INDEX, COLUMN_DUE_TIME, COLUMN_LAST_TRY };

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_PENDING_MSGS
			+ "(" 
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_PROTO_TYPE + " integer, "
			+ COLUMN_MSG_ID + " integer, "
			+ COLUMN_MSG_TYPE + " integer, "
			+ COLUMN_ERR_TYPE + " integer, "
			+ COLUMN_ERR_CODE + " integer, "
			+ COLUMN_RETRY_INDEX + " integer default 0, "
			+ COLUMN_DUE_TIME + " integer, "
			+ COLUMN_LAST_TRY + " integer);";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(TablePendingMsgs.class.getName(), "Upgrading database from version "
	            + oldVersion + " to " + newVersion
	            + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_MSGS);
	    onCreate(db);
	  }
}
