/*
 * Defines the tm_contacts table, in which each contact row records a type code, name, mobile and
 * email fields, two local ids and a capability flag. It also holds the integer codes stored in
 * contact_type. onCreate runs a plain CREATE TABLE. onUpgrade drops the table and recreates it, so
 * cached contacts are cleared on a version change.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableTMContacts
{
	/**
	 * The four type codes, 1 to 4, are the values meant for the contact_type column. The table
	 * itself does not restrict that column to these values.
	 */
	public static final int TM_CONTACT_TYPE_SERVER = 1;
	public static final int TM_CONTACT_TYPE_LOCAL_DB = 2;
	public static final int TM_CONTACT_TYPE_GROUP_CONTACT = 3;
	public static final int TM_CONTACT_TYPE_ENA = 4;
	public static final String TABLE_TM_CONTACTS = "tm_contacts";
	public static final String TM_CONTACT_ID = "_id";
	public static final String TM_CONTACT_FIRST_NAME = "first_name";
	public static final String TM_CONTACT_LAST_NAME = "last_name";
	public static final String TM_CONTACT_MOBILE = "mobile";
	public static final String TM_CONTACT_EMAIL = "email";
	public static final String TM_CONTACT_DISPLAY_NAME = "display_name";
	public static final String TM_CONTACT_TYPE = "contact_type";
	/**
	 * The column name is spelled "tm_noraml_mobile_number", and queries must use that exact
	 * string.
	 */
	public static final String TM_NORMAL_MOBILE_NUMBER = "tm_noraml_mobile_number";
	/**
	 * Constant names and column names do not line up here: TM_LOCAL_RAWDB_ID resolves to
	 * "local_data_id" and TM_LOCAL_DATADB_ID to "local_raw_id".
	 */
	public static final String TM_LOCAL_RAWDB_ID = "local_data_id";
	public static final String TM_LOCAL_DATADB_ID = "local_raw_id";
	public static final String TM_HAS_IP_CAPABILITIES = "contact_has_application";
	public static final String[] TABLE_TM_CONTACTS_ALL_COLUMNS =
	{
		TM_CONTACT_ID, TM_CONTACT_FIRST_NAME, TM_CONTACT_LAST_NAME, TM_CONTACT_MOBILE, TM_CONTACT_EMAIL, TM_CONTACT_DISPLAY_NAME, TM_CONTACT_TYPE,
		TM_LOCAL_RAWDB_ID, TM_LOCAL_DATADB_ID, TM_HAS_IP_CAPABILITIES, TM_NORMAL_MOBILE_NUMBER
	};
	/**
	 * Both local id columns default to -1 and contact_has_application defaults to 1, so a contact
	 * inserted without them has no local ids and is flagged as having the application.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_TM_CONTACTS + "("
		+ TM_CONTACT_ID + " integer primary key, "
		+ TM_CONTACT_FIRST_NAME + " text, "
		+ TM_CONTACT_LAST_NAME + " text, "
		+ TM_CONTACT_MOBILE + " text, "
		+ TM_CONTACT_EMAIL + " text, "
		+ TM_CONTACT_DISPLAY_NAME + " text, "
		+ TM_CONTACT_TYPE + " integer, "
		+ TM_LOCAL_RAWDB_ID + " integer default -1, "
		+ TM_LOCAL_DATADB_ID + " integer default -1, "
		+ TM_HAS_IP_CAPABILITIES + " integer default 1,"
		+ TM_NORMAL_MOBILE_NUMBER + " text);";
	/**
	 * TM_UNIQUE is another name for TM_LOCAL_DATADB_ID, so it refers to the column "local_raw_id".
	 * The schema itself puts no UNIQUE constraint on that column.
	 */
	public static final String TM_UNIQUE = TM_LOCAL_DATADB_ID;

public TableTMContacts()
{
	}

public static void onCreate(SQLiteDatabase database)
{
	database.execSQL(DATABASE_CREATE);
	}

public static void onUpgrade(SQLiteDatabase database , int oldVersion , int newVersion)
{
	Log.w(TableAddr.class.getName() , "Upgrading database from version " + oldVersion
		+ " to " + newVersion + ", which will destroy all old data");
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_TM_CONTACTS);
	onCreate(database);
	}
}
