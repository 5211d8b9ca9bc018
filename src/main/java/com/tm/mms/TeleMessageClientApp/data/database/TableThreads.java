/*
 * Defines the local threads table, which holds one conversation per row: date, message count,
 * recipient id text, snippet, read, type and error flags, and broadcast and group fields. onCreate
 * builds the table if it is missing, and onUpgrade drops and rebuilds it empty.
 * upgardeToAutoincrement instead moves the rows into a new temp_threads table with an
 * autoincrement key. It copies them, drops threads and renames temp_threads to threads, in that
 * order, keeping existing conversations.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableThreads
{
	
	public static final String TABLE_THREADS ="threads";
	public static final String TEMP_TABLE_THREADS ="temp_threads";
	public static final String COLUMN_ID = android.provider.BaseColumns._ID;
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_MESSAGE_COUNT = "message_count";
	/**
	 * Recipient and group id lists are kept in text columns, so their format is set by the code
	 * that writes them.
	 */
	public static final String COLUMN_RECIPIENT_IDS = "recipient_ids";
	public static final String COLUMN_TM_RECIPIENTS_ID = "tm_recipientsIds";
	public static final String COLUMN_SNIPPET = "snippet";
	public static final String COLUMN_TM_GLOBAL_GROUP_IDS = "global_groups_ids";
	public static final String COLUMN_SNIPPET_CS = "snippet_cs";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ERROR = "error";
	public static final String COLUMN_HAS_ATTACHMENT = "has_attachment";
	public static final String COLUMN_BROADCAST_NAME = "broadcast_name";
	public static final String COLUMN_BROADCAST_ID = "broadcast_id";
	public static final String COLUMN_GROUP_ID = "group_id";
	

	
/**
 * The projection does not include group_id, so a cursor queried with it has no group_id column.
 */
public static final String[] TABLE_THREADS_ALL_COLUMNS =
{
	COLUMN_ID, COLUMN_DATE, COLUMN_MESSAGE_COUNT, COLUMN_RECIPIENT_IDS, COLUMN_SNIPPET, COLUMN_SNIPPET_CS, COLUMN_READ, COLUMN_TYPE, COLUMN_ERROR,
	COLUMN_HAS_ATTACHMENT, COLUMN_BROADCAST_NAME, COLUMN_BROADCAST_ID, COLUMN_TM_RECIPIENTS_ID, COLUMN_TM_GLOBAL_GROUP_IDS
};



/**
 * read defaults to 1, so a thread inserted without that value counts as read. date, message_count
 * and the flag columns default to 0.
 */
private static final String DATABASE_CREATE = "create table if not exists " + TABLE_THREADS + "("
	+ COLUMN_ID + " integer primary key autoincrement, "
	+ COLUMN_DATE + " integer default 0, "
	+ COLUMN_MESSAGE_COUNT + " integer default 0, "
	+ COLUMN_RECIPIENT_IDS + " text, "
	+ COLUMN_SNIPPET + " text, "
	+ COLUMN_SNIPPET_CS + " integer default 0, "
	+ COLUMN_READ + " integer default 1, "
	+ COLUMN_TYPE + " integer default 0, "
	+ COLUMN_ERROR + " integer default 0, "
	+ COLUMN_GROUP_ID + " integer default 0, "
	+ COLUMN_BROADCAST_NAME + " text, "
	+ COLUMN_BROADCAST_ID + " integer default 0, "
	+ COLUMN_HAS_ATTACHMENT + " integer default 0,"
	+ COLUMN_TM_RECIPIENTS_ID + " text,"
	+ COLUMN_TM_GLOBAL_GROUP_IDS + " text"
	+ ");";

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableThreads.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_THREADS);
	onCreate(database);
	}

/**
 * The only rebuild path in this class that keeps existing rows. Call it instead of onUpgrade when
 * the data must survive.
 */
public static void upgardeToAutoincrement(SQLiteDatabase database)
{
	// This local variable hides the class's DATABASE_CREATE field within the method, so the
	// statement built here is the temp_threads schema.
	final String DATABASE_CREATE = "create table if not exists " + TEMP_TABLE_THREADS + "("
		+ COLUMN_ID + " integer primary key autoincrement, "
		+ COLUMN_DATE + " integer default 0, "
		+ COLUMN_MESSAGE_COUNT + " integer default 0, "
		+ COLUMN_RECIPIENT_IDS + " text, "
		+ COLUMN_SNIPPET + " text, "
		+ COLUMN_SNIPPET_CS + " integer default 0, "
		+ COLUMN_READ + " integer default 1, "
		+ COLUMN_TYPE + " integer default 0, "
		+ COLUMN_ERROR + " integer default 0, "
		+ COLUMN_GROUP_ID + " integer default 0, "
		+ COLUMN_BROADCAST_NAME + " text, "
		+ COLUMN_BROADCAST_ID + " integer default 0, "
		+ COLUMN_HAS_ATTACHMENT + " integer default 0,"
		+ COLUMN_TM_GLOBAL_GROUP_IDS + " text"
		+ ");";
	database.execSQL(DATABASE_CREATE);
	// SELECT * copies columns by position, so temp_threads must have the same column count and
	// order as the current threads table for the insert to succeed and keep values in their
	// columns.
	database.execSQL("INSERT INTO " + TEMP_TABLE_THREADS + " SELECT * FROM " + TABLE_THREADS + ";");
	// Drop first and then rename, because temp_threads cannot take the name threads while the old
	// table still holds it.
	database.execSQL("DROP TABLE " + TABLE_THREADS + " ;");
	database.execSQL("ALTER TABLE " + TEMP_TABLE_THREADS + " RENAME TO " + TABLE_THREADS + " ;");
	}
}
