/*
 * Defines the schema of the local sms table: the column names callers use in queries, a projection
 * array and the CREATE statement. onCreate builds the table if it is missing. onUpgrade drops it
 * and rebuilds it empty. upgardeToAutoincrement rebuilds the table in place, keeping its rows: it
 * creates temp_sms, copies every row into it, drops sms and renames temp_sms to sms, so the steps
 * must run in that order.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSms
{
	
	public static final String TABLE_SMS = "sms";
	public static final String TEMP_TABLE_THREADS = "temp_sms";
	/**
	 * BaseColumns._ID is "_id", the key column name that Android cursor adapters expect.
	 */
	public static final String COLUMN_ID = android.provider.BaseColumns._ID;
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_SERVER_MSG_ID = "server_msg_id";
	public static final String COLUMN_TM_SMS_UNIQ_KEY = "tm_sms_uniq_key";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_PERSON = "person";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_DATE_SENT = "date_sent";
	public static final String COLUMN_PROTOCOL = "protocol";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_REPLY_PATH_PRESENT = "reply_path_present";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_SERVICE_CENTER = "service_center";
	public static final String COLUMN_LOCKED = "locked";

	public static final String COLUMN_TM_MSG_TYPE = "tm_msg_type";

	public static final String COLUMN_TM_MSG_TYPE_OF_SENT_MSG = "tm_msg_type_of_sent_msg";
	public static final String COLUMN_TM_IP_MSG_STATUS = "tm_ip_msg_status";

	public static final String COLUMN_REPLY_TO_SERVER_MSG_ID = "reply_to_server_msg_id";
	
public static final String COLUMN_TM_PENDING_STATUS = "tm_pending_status";

	
	
/**
 * Column order here is the order of columns in a cursor queried with this projection, so
 * index-based reads depend on it.
 */
public static final String[] TABLE_SMS_ALL_COLUMNS =
{
	COLUMN_ID, COLUMN_THREAD_ID, COLUMN_SERVER_MSG_ID, COLUMN_ADDRESS, COLUMN_PERSON, COLUMN_DATE, COLUMN_DATE_SENT, COLUMN_PROTOCOL, COLUMN_READ,
	COLUMN_STATUS, COLUMN_TYPE, COLUMN_REPLY_PATH_PRESENT, COLUMN_SUBJECT, COLUMN_BODY, COLUMN_SERVICE_CENTER, COLUMN_LOCKED, COLUMN_TM_MSG_TYPE,
	COLUMN_TM_MSG_TYPE_OF_SENT_MSG, COLUMN_TM_IP_MSG_STATUS, COLUMN_TM_PENDING_STATUS, COLUMN_REPLY_TO_SERVER_MSG_ID, COLUMN_TM_SMS_UNIQ_KEY
};



/**
 * Several columns have defaults so that inserts may omit them. For example, a row inserted without
 * status gets -1, and one inserted without read gets 0. AUTOINCREMENT keeps SQLite from reusing
 * the id of a deleted row.
 */
private static final String DATABASE_CREATE = "create table if not exists " + TABLE_SMS + "("
	+ COLUMN_ID + " integer primary key autoincrement, "
	+ COLUMN_THREAD_ID + " integer, "
	+ COLUMN_SERVER_MSG_ID + " integer default 0, "
	+ COLUMN_ADDRESS + " text, "
	+ COLUMN_PERSON + " integer, "
	+ COLUMN_DATE + " integer, "
	+ COLUMN_DATE_SENT + " integer default 0, "
	+ COLUMN_PROTOCOL + " integer, "
	+ COLUMN_READ + " integer default 0, "
	+ COLUMN_STATUS + " integer default -1, "
	+ COLUMN_TYPE + " integer, "
	+ COLUMN_REPLY_PATH_PRESENT + " integer, "
	+ COLUMN_SUBJECT + " text, "
	+ COLUMN_BODY + " text, "
	+ COLUMN_SERVICE_CENTER + " text, "
	+ COLUMN_LOCKED + " integer default 0, "
	+ COLUMN_TM_MSG_TYPE + " integer default 0,"
	+ COLUMN_TM_MSG_TYPE_OF_SENT_MSG + " integer default 0,"
	+ COLUMN_TM_IP_MSG_STATUS + " integer default 0,"
	+ COLUMN_REPLY_TO_SERVER_MSG_ID + " integer default 0,"
	+ COLUMN_TM_PENDING_STATUS + " integer default 0,"
	+ COLUMN_TM_SMS_UNIQ_KEY + " text "
	+ ");";

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

/**
 * The drop uses IF EXISTS, so this works both on a database that lacks the table and on one that
 * has it.
 */
public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableSms.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS);
	onCreate(database);
	}

/**
 * Rebuilds sms under an autoincrement key while keeping its data. This is the only rebuild path
 * here that does not discard rows.
 */
public static void upgardeToAutoincrement(SQLiteDatabase database)
{
	// Uses the same columns as the main schema, apart from the table name, so the copied rows keep
	// their values.
	final String Temp_DATABASE_CREATE = "create table if not exists " + TEMP_TABLE_THREADS + "("
		+ COLUMN_ID + " integer primary key autoincrement, "
		+ COLUMN_THREAD_ID + " integer, "
		+ COLUMN_SERVER_MSG_ID + " integer default 0, "
		+ COLUMN_ADDRESS + " text, "
		+ COLUMN_PERSON + " integer, "
		+ COLUMN_DATE + " integer, "
		+ COLUMN_DATE_SENT + " integer default 0, "
		+ COLUMN_PROTOCOL + " integer, "
		+ COLUMN_READ + " integer default 0, "
		+ COLUMN_STATUS + " integer default -1, "
		+ COLUMN_TYPE + " integer, "
		+ COLUMN_REPLY_PATH_PRESENT + " integer, "
		+ COLUMN_SUBJECT + " text, "
		+ COLUMN_BODY + " text, "
		+ COLUMN_SERVICE_CENTER + " text, "
		+ COLUMN_LOCKED + " integer default 0, "
		+ COLUMN_TM_MSG_TYPE + " integer default 0,"
		+ COLUMN_TM_MSG_TYPE_OF_SENT_MSG + " integer default 0,"
		+ COLUMN_TM_IP_MSG_STATUS + " integer default 0,"
		+ COLUMN_TM_PENDING_STATUS + " integer default 0,"
		+ COLUMN_TM_SMS_UNIQ_KEY + " text "
		+ ");";
	database.execSQL(Temp_DATABASE_CREATE);
	// INSERT ... SELECT * matches columns by position, not by name. The temp table must therefore
	// list the same number of columns, in the same order, as the existing sms table, or the insert
	// fails or puts values into the wrong columns.
	database.execSQL("INSERT INTO " + TEMP_TABLE_THREADS + " SELECT * FROM " + TABLE_SMS + ";");
	// The original is dropped only after the copy, so its rows already exist in temp_sms when it
	// goes.
	database.execSQL("DROP TABLE " + TABLE_SMS + " ;");
	// The rename comes last because the name sms is taken until the old table has been dropped.
	database.execSQL("ALTER TABLE " + TEMP_TABLE_THREADS + " RENAME TO " + TABLE_SMS + " ;");
	}
}
