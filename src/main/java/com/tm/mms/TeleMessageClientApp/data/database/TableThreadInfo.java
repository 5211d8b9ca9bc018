/*
 * Defines thread_info, which holds settings for each thread: the local and native thread ids,
 * mute, sound, hide, lock, block and notification flags, a number and a last-muted date. onCreate
 * builds the table and onUpgrade drops and recreates it empty. Callers match rows by thread_id,
 * while _id is an autoincrement row key.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableThreadInfo
{
	public static final String TABLE_THREADS_INFO = "thread_info";
	public static final String COLUMN_ID = android.provider.BaseColumns._ID;
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_NATIVE_THREAD_ID = "native_thread_id";
	public static final String COLUMN_MUTE = "thread_mute";
	public static final String COLUMN_SOUND = "thread_sound";
	public static final String COLUMN_HIDE = "thread_hide";
	public static final String COLUMN_THREAD_LOCKED = "thread_locked";
	public static final String COLUMN_NUMBER = "thread_number";
	public static final String COLUMN_BLOCK_NUMBER = "block_number";
	public static final String COLUMN_LAST_MUTED_DATE = "last_muted_date";
	public static final String COLUMN_SHOW_NOTIFICATION = "show_notification";
	/**
	 * The projection begins at thread_id and leaves out _id, so a cursor queried with it has no
	 * _id column.
	 */
	public static final String[] TABLE_THREAD_INFO_ALL_COLUMNS =
	{
		COLUMN_THREAD_ID, COLUMN_NATIVE_THREAD_ID, COLUMN_SOUND, COLUMN_MUTE, COLUMN_NUMBER, COLUMN_HIDE, COLUMN_THREAD_LOCKED, COLUMN_BLOCK_NUMBER,
		COLUMN_LAST_MUTED_DATE, COLUMN_SHOW_NOTIFICATION
	};
	/**
	 * Defaults matter for new rows. A thread is locked (1) and shows notifications (1), and it is
	 * not muted, hidden or blocked (0). thread_id carries no unique constraint, so nothing in the
	 * schema stops two rows for one thread. last_muted_date is stored as TEXT, not as an integer
	 * time.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_THREADS_INFO + "(" + COLUMN_ID
		+ " integer primary key autoincrement , "
		+ COLUMN_THREAD_ID + " integer , "
		+ COLUMN_NATIVE_THREAD_ID + " integer default 0, "
		+ COLUMN_THREAD_LOCKED + " integer default 1, "
		+ COLUMN_SOUND + " TEXT, "
		+ COLUMN_MUTE + " integer default 0,  "
		+ COLUMN_HIDE + " integer default 0,  "
		+ COLUMN_BLOCK_NUMBER + " integer default 0,  "
		+ COLUMN_NUMBER + " TEXT, "
		+ COLUMN_LAST_MUTED_DATE + " TEXT , "
		+ COLUMN_SHOW_NOTIFICATION + " integer default 1"
		+ ");";

/**
 * Without IF NOT EXISTS, this throws if thread_info already exists.
 */
public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableAddr.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_THREADS_INFO);
	onCreate(database);
	}
}
