/*
 * Defines the pdu message table, its column names and its create statement, and builds it on a
 * SQLCipher database in one of three ways. onCreate adds it if absent, onUpgrade drops and
 * recreates it, and upgardeToAutoincrement moves existing rows into the current schema without
 * losing them. The current schema makes _id autoincrement, so SQLite never hands out an id again
 * once its row is deleted. The migration builds temp_pdu from the same create statement, copies
 * every row, drops pdu and renames temp_pdu into its place.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePdu {
	public static final String TABLE_PDU = "pdu";
	/**
	 * Used only as the staging name inside upgardeToAutoincrement; once that method finishes, no
	 * table by this name remains.
	 */
	public static final String TEMP_TABLE_PDU = "temp_pdu";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_MESSAGE_BOX = "msg_box";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_MESSAGE_ID = "m_id";
	public static final String COLUMN_SUBJECT = "sub";
	public static final String COLUMN_SUBJECT_CHARSET = "sub_cs";
	public static final String COLUMN_CONTENT_TYPE = "ct_t";
	public static final String COLUMN_CONTENT_LOCATION = "ct_l";
	public static final String COLUMN_EXPIRY = "exp";
	public static final String COLUMN_MESSAGE_CLASS = "m_cls";
	public static final String COLUMN_MESSAGE_TYPE = "m_type";
	public static final String COLUMN_MMS_VERSION = "v";
	public static final String COLUMN_MESSAGE_SIZE = "m_size";
	public static final String COLUMN_PRIORITY = "pri";
	public static final String COLUMN_READ_REPORT = "rr";
	public static final String COLUMN_REPORT_ALLOWED = "rpt_a";
	public static final String COLUMN_RESPONSE_STATUS = "resp_st";
	public static final String COLUMN_STATUS = "st";
	public static final String COLUMN_TRANSACTION_ID = "tr_id";
	public static final String COLUMN_RETRIEVE_STATUS = "retr_st";
	public static final String COLUMN_RETRIEVE_TEXT = "retr_txt";
	public static final String COLUMN_RETRIEVE_TEXT_CHARSET = "retr_txt_cs";
	public static final String COLUMN_READ_STATUS = "read_status";
	public static final String COLUMN_CONTENT_CLASS = "ct_cls";
	public static final String COLUMN_RESPONSE_TEXT = "resp_txt";
	public static final String COLUMN_D_TM = "d_tm";
	public static final String COLUMN_DELIVERY_REPORT = "d_rpt";
	public static final String COLUMN_LOCKED = "locked";
	public static final String COLUMN_SEEN = "seen";
	
	//TMMMS
	public static final String COLUMN_TM_MSG_TYPE = "tm_msg_type";
	/**
	 * This column and the other tm_ columns default to 0 in the schema, except tm_mms_uniq_key, so
	 * rows inserted without them read back 0 rather than null.
	 */
	public static final String COLUMN_TM_MSG_TYPE_OF_SENT_MSG = "tm_msg_type_of_sent_msg";
	public static final String COLUMN_SERVER_MSG_ID = "server_msg_id";
	public static final String COLUMN_TM_IP_MSG_STATUS = "tm_ip_msg_status";
	public static final String COLUMN_TM_PENDING_STATUS = "tm_pending_status";
	public static final String COLUMN_TM_REPLY_TO_SERVER_ID = "tm_reply_to_server_id";
	public static final String COLUMN_TM_MMS_UNIQ_KEY = "tm_mms_uniq_key";
	
	/**
	 * Holds every schema column, but its tail runs tm_pending_status, tm_reply_to_server_id,
	 * tm_mms_uniq_key. The create statement instead ends with tm_reply_to_server_id,
	 * tm_mms_uniq_key, tm_pending_status, so positions here do not match table column positions.
	 */
	public static final String[] TABLE_PDU_ALL_COLUMNS = {
		COLUMN_ID, COLUMN_THREAD_ID, COLUMN_DATE, COLUMN_MESSAGE_BOX,
		COLUMN_READ, COLUMN_MESSAGE_ID, COLUMN_SUBJECT, COLUMN_SUBJECT_CHARSET, COLUMN_CONTENT_TYPE,
		COLUMN_CONTENT_LOCATION, COLUMN_EXPIRY, COLUMN_MESSAGE_CLASS, COLUMN_MESSAGE_TYPE,
		COLUMN_MMS_VERSION, COLUMN_MESSAGE_SIZE, COLUMN_PRIORITY, COLUMN_READ_REPORT, 
		COLUMN_REPORT_ALLOWED, COLUMN_RESPONSE_STATUS, COLUMN_STATUS, COLUMN_TRANSACTION_ID,
		COLUMN_RETRIEVE_STATUS, COLUMN_RETRIEVE_TEXT, COLUMN_RETRIEVE_TEXT_CHARSET,
		COLUMN_READ_STATUS, COLUMN_CONTENT_CLASS, COLUMN_RESPONSE_TEXT, COLUMN_D_TM,
		COLUMN_DELIVERY_REPORT, COLUMN_LOCKED, COLUMN_SEEN, COLUMN_TM_MSG_TYPE, COLUMN_TM_MSG_TYPE_OF_SENT_MSG,
		COLUMN_SERVER_MSG_ID, COLUMN_TM_IP_MSG_STATUS, COLUMN_TM_PENDING_STATUS, COLUMN_TM_REPLY_TO_SERVER_ID,
		COLUMN_TM_MMS_UNIQ_KEY };

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_PDU
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_THREAD_ID
			+ " integer, " + COLUMN_DATE + " integer, " + COLUMN_MESSAGE_BOX + " integer, "
			+ COLUMN_READ + " integer default 0, " + COLUMN_MESSAGE_ID + " text, " 
			+ COLUMN_SUBJECT + " text, " + COLUMN_SUBJECT_CHARSET + " integer, " 
			+ COLUMN_CONTENT_TYPE + " text, " + COLUMN_CONTENT_LOCATION + " text, "
			+ COLUMN_EXPIRY + " integer, " + COLUMN_MESSAGE_CLASS + " text, " 
			+ COLUMN_MESSAGE_TYPE + " integer, " + COLUMN_MMS_VERSION + " integer, " 
			+ COLUMN_MESSAGE_SIZE + " integer, " + COLUMN_PRIORITY + " integer, " 
			+ COLUMN_READ_REPORT + " integer, " + COLUMN_REPORT_ALLOWED + " integer, "
			+ COLUMN_RESPONSE_STATUS + " integer, " + COLUMN_STATUS + " integer, "
			+ COLUMN_TRANSACTION_ID + " text, " + COLUMN_RETRIEVE_STATUS + " integer, "
			+ COLUMN_RETRIEVE_TEXT + " text, " + COLUMN_RETRIEVE_TEXT_CHARSET + " integer, "
			+ COLUMN_READ_STATUS + " integer, " + COLUMN_CONTENT_CLASS + " integer, "
			+ COLUMN_RESPONSE_TEXT + " text, " + COLUMN_D_TM + " integer, " 
			+ COLUMN_DELIVERY_REPORT + " integer, " + COLUMN_LOCKED + " integer default 0, "
			+ COLUMN_SEEN + " integer default 0, "
			+ COLUMN_TM_MSG_TYPE + " integer default 0, " 
			+ COLUMN_TM_MSG_TYPE_OF_SENT_MSG + " integer default 0,"
			+ COLUMN_SERVER_MSG_ID + " integer default 0, "
			+ COLUMN_TM_IP_MSG_STATUS + " integer default 0,"
			+ COLUMN_TM_REPLY_TO_SERVER_ID + " integer default 0,"
			+ COLUMN_TM_MMS_UNIQ_KEY + " text,"
			+ COLUMN_TM_PENDING_STATUS + " integer default 0);";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(TablePdu.class.getName(), "Upgrading database from version "
	            + oldVersion + " to " + newVersion
	            + ", which will destroy all old data");
	    // The drop has to come first: the create is if-not-exists, so without it onCreate would
	    // leave the old layout in place.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PDU);
	    onCreate(db);
	  }
	
	/**
	 * Opens no transaction of its own and needs pdu to exist. The staging create comes from
	 * replacing "exists pdu(" in DATABASE_CREATE. If that spacing changes, the replace leaves the
	 * string unchanged, the create becomes a no-op on pdu, and the insert into temp_pdu fails. A
	 * leftover temp_pdu would also be kept by the if-not-exists create.
	 */
	public static void upgardeToAutoincrement(SQLiteDatabase db) {
		
		// create the new autoincrement schema under the temporary name
		db.execSQL(DATABASE_CREATE.replace("exists " + TABLE_PDU + "(", "exists " + TEMP_TABLE_PDU + "("));
		
		// SELECT * copies by position, so the old pdu must have as many columns, in the same
		// order, as DATABASE_CREATE. Otherwise the insert fails or puts values in the wrong
		// columns. Existing _id values are copied as they are, so rows keep their ids.
		String insertStatement = "INSERT INTO " + TEMP_TABLE_PDU + " SELECT * FROM " + TABLE_PDU + ";";
		db.execSQL(insertStatement);
		
		String dropTable = "DROP TABLE " + TABLE_PDU + " ;";
		// Reached only after the copy succeeds, because execSQL throws on failure and stops the
		// method before the old table is dropped.
		db.execSQL(dropTable);
		
		// The rename gives the new table the old name, so statements that use TABLE_PDU find it.
		String alterTableName = "ALTER TABLE " + TEMP_TABLE_PDU + " RENAME TO " + TABLE_PDU + " ;";
		db.execSQL(alterTableName);
		
	}
}
