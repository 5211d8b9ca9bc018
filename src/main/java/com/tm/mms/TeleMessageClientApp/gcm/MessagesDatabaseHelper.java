/*
 * Keeps received messages in a single SQLite table: addMessageToDB inserts one row per message,
 * fetchAllMessages returns every row newest-first by the date column, and a version change in
 * either direction drops the table and recreates it empty. The messageID column is unique, so the
 * same message cannot be stored twice.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessagesDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, and both of them
     * discard all stored messages.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String MESSAGE_TABLE = "messages";
    
    // Insert table stuff
    public static final String DATE_KEY = "date";
    public static final String SUBJECT_KEY = "subject";
    public static final String BODY_KEY = "body";
    public static final String ID_KEY = "messageID";
    public static final String DATABASE_NAME = "commments.db";

    
    
    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " 
        + MESSAGE_TABLE
        + " ("
        + "_id integer primary key autoincrement, "
        + SUBJECT_KEY + " text not null, "
        + BODY_KEY + " text not null, "
        + DATE_KEY + " text not null, "
        + ID_KEY + " text not null unique"
        + "); ";
    
    public MessagesDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(MessagesDatabaseHelper.class.getName(), "Upgrading database from version "
            + oldVersion + " to " + newVersion + ", which will destroy all old data"); 

        db.execSQL( "DROP TABLE IF EXISTS " +  MESSAGE_TABLE + ";");
        onCreate(db);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(MessagesDatabaseHelper.class.getName(), "Downgrading database from version " + 
            oldVersion + " to " + newVersion + ", which will destroy all old data"); 
        
        db.execSQL( "DROP TABLE IF EXISTS " +  MESSAGE_TABLE + ";");
        onCreate(db);
    }

    
    public boolean addMessageToDB(String subj, String body, String timestamp, String messageID)
    {
        ContentValues values = new ContentValues();
        
        values.put(SUBJECT_KEY, subj);
        values.put(BODY_KEY, body);
        values.put(DATE_KEY, timestamp);
        values.put(ID_KEY, messageID);
        
        boolean insertSucceeded = false;
        
        try
        {
            // insert returns the new row id, or -1 when the row is rejected, for example when
            // messageID already exists under the unique constraint; only a positive id counts as
            // success.
            if (getWritableDatabase().insert(MESSAGE_TABLE, null, values) > 0)
            {
                insertSucceeded = true;
            }

        	// The database is closed after each insert; getWritableDatabase opens it again on the
        	// next call.
        	this.close();
        }
        catch(Exception obj)
        {
      
        }

        
        return insertSucceeded;
    }
    
    public Cursor fetchAllMessages()
    {
    	Cursor mCursor = null;
    	try
    	{
    		// The date column is text, so ordering is lexical: with stored values "9" and "10",
    		// DESC puts "9" first, so timestamps need a fixed-width format to sort by time.
    		mCursor = getWritableDatabase().query(MESSAGE_TABLE, null, null, null, null, null, DATE_KEY+" DESC");
    	} 
    	catch(Exception ignore)
    	{
    	}
    	
        mCursor.moveToFirst();
        if (mCursor.getCount() == 0)
        {
            android.util.Log.d("TMT1", "messages === 0");
            return mCursor;
        } 
        else
        {
            // The logging loop walks every row and leaves the cursor past the last one, so callers
            // must move it back, for example with moveToFirst, before reading.
            do
            {
                android.util.Log.d("TMT1", "subj");
                android.util.Log.d("TMT1", "subject=" + mCursor.getString(mCursor.getColumnIndex(SUBJECT_KEY)));
            } while (mCursor.moveToNext());
        }

        return mCursor;
    }
}
