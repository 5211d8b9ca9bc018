/*
 * Provides one shared helper for the SQLCipher database tm_app_info.db at version 1. It creates
 * the tables through two table classes, and on a version upgrade it drops a fixed list of tables
 * before creating them again. The native SQLCipher libraries are loaded inside getInstance before
 * the helper is built, so callers must obtain the helper through getInstance.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class TMNonSecureDatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "tm_app_info.db";
    private static final int DATABASE_VERSION = 1;
    private static TMNonSecureDatabaseHelper mInstance = null;
    private static final String TAG = "TMNonSecureDatabaseHelper";

    private TMNonSecureDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. Once the instance exists,
     * the context passed on later calls is ignored.
     */
    public static synchronized TMNonSecureDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            SQLiteDatabase.loadLibs(context);
            mInstance = new TMNonSecureDatabaseHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TableSmsSplitMsgIntel.onCreate(db);
        TablePreparedForSplit.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop runs before onCreate, so every row in the dropped tables is lost on upgrade,
        // whatever the old and new versions are.
        dropAll(db);
        onCreate(db);
        }

    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS callback");
        db.execSQL("DROP TABLE IF EXISTS cmas");
        db.execSQL("DROP TABLE IF EXISTS priority");
        db.execSQL("DROP TABLE IF EXISTS thread_info");
        db.execSQL("DROP TABLE IF EXISTS split_msgs");
        db.execSQL("DROP TABLE IF EXISTS split_sms_msg_intel");
        db.execSQL("DROP TABLE IF EXISTS prepared_split_sms_msg_intel");
        db.execSQL("DROP TABLE IF EXISTS table_has_ip_capability");
    }


    // This database is not encrypted, so it is opened with an empty password
    public SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase("");
    }

    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase("");
    }
}
