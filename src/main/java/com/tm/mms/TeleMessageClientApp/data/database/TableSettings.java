/*
 * Defines the settings table, a store of name/value text pairs, and its create and rebuild steps.
 * onUpgrade logs, drops the table and then recreates it through onCreate, so all stored settings
 * are lost.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSettings
{
	
	public static final String TABLE_SETTINGS = "settings";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_VALUE = "value";

	
public static final String[] TABLE_SETTINGS_ALL_COLUMNS =
{
COLUMN_NAME, COLUMN_VALUE
};



/**
 * Because name is the primary key, SQLite rejects a second row with an existing name unless the
 * insert uses a conflict clause such as replace.
 */
private static final String DATABASE_CREATE = "create table if not exists " + TABLE_SETTINGS + "("
	+ COLUMN_NAME + " text primary key, "
	+ COLUMN_VALUE + " text);";

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableSettings.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
	onCreate(database);
	}
}
