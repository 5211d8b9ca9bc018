/*
 * Defines the phone_cache_id table, which maps a phone number's text to a raw id and a local
 * contact id, and creates or recreates it on a SQLCipher database.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.logger.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TablePhoneIDCache {


	public static final String TABLE_PHONE_CAHCE = "phone_cache_id";
    public static final String NORAML_PHONE_NUMBER = "number";
    public static final String RAW_CONTACR_ID = "raw";
    public static final String LOCAL_CONTACT_ID = "l_id";
    
	public static final String[] TABLE_PHONE_CAHCE_COLUMNS = {
		NORAML_PHONE_NUMBER, RAW_CONTACR_ID, LOCAL_CONTACT_ID };

	
	// Database creation SQL statement
		private static final String DATABASE_CREATE = "create table " + TABLE_PHONE_CAHCE
				+ "(" 
				+ NORAML_PHONE_NUMBER + " text, "
				+ RAW_CONTACR_ID + " integer, "
				+ LOCAL_CONTACT_ID + " integer );";
		
		/**
		 * The create has no IF NOT EXISTS and fails if the table is present, so onUpgrade drops
		 * the table before calling this. No column is a key, so one number can have several rows.
		 */
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w(TableAddr.class.getName(), "Upgrading database from version "
		            + oldVersion + " to " + newVersion
		            + ", which will destroy all old data");
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_CAHCE);
		    onCreate(db);
		  }
}
