/*
 * Singleton open helper of the app-info database. It creates every table through each Table
 * class's onCreate and routes upgrades to their onUpgrade, except merge_contacts, which is
 * recreated. The base class supplies the password to every open. moveFileInformationIntoDB carries
 * the CMAS alerts of the older file storage over and then moves those files away.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton helper of the encrypted app-info database (tm_msg_info.db): the tables that
 * TMAppContentProvider serves (callbacks, priorities, thread info, CMAS, split messages, company
 * contacts, groups, distribution lists, message status, IP capability, phone ids, merged contacts).
 */
public class TMDatabaseHelper extends CipherDatabaseHelper {

    private static final String TAG = "TMDatabaseHelper";
    public static final String DATABASE_NAME = "tm_msg_info.db";
    /**
     * Version 1, so onUpgrade runs only once this number is raised.
     */
    private static final int DATABASE_VERSION = 1;
    private static TMDatabaseHelper mInstance = null;

    private TMDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    public static synchronized TMDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            // SQLCipher's native libraries are loaded once, before the first helper is built,
            // since no database can be opened without them.
            SQLiteDatabase.loadLibs(context);
            // The application context is kept when there is one, so the singleton does not hold on
            // to an Activity.
            mInstance = new TMDatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TableCallback.onCreate(db);
        TablePriority.onCreate(db);
        TableThreadInfo.onCreate(db);
        TableCMAS.onCreate(db);
        TableSplitMsgs.onCreate(db);
        TableTMContacts.onCreate(db);
        TableGroup.onCreate(db);
        TableContactsInGroups.onCreate(db);
        TableDistributionMembers.onCreate(db);
        TableDistributionData.onCreate(db);
        TableMsgStatus.onCreate(db);
        TableHasIpCapability.onCreate(db);
        TablePhoneIDCache.onCreate(db);
        TableMergeContacts.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TableCallback.onUpgrade(db, oldVersion, newVersion);
        TablePriority.onUpgrade(db, oldVersion, newVersion);
        TableThreadInfo.onUpgrade(db, oldVersion, newVersion);
        TableCMAS.onUpgrade(db, oldVersion, newVersion);
        TableSplitMsgs.onUpgrade(db, oldVersion, newVersion);
        TableTMContacts.onUpgrade(db, oldVersion, newVersion);
        TableGroup.onUpgrade(db, oldVersion, newVersion);
        TableContactsInGroups.onUpgrade(db, oldVersion, newVersion);
        TableDistributionMembers.onUpgrade(db, oldVersion, newVersion);
        TableDistributionData.onUpgrade(db, oldVersion, newVersion);
        TableMsgStatus.onUpgrade(db, oldVersion, newVersion);
        TableHasIpCapability.onUpgrade(db, oldVersion, newVersion);
        TablePhoneIDCache.onUpgrade(db, oldVersion, newVersion);
        // Unlike the other tables, merge_contacts and its temp table are dropped and recreated, so
        // their rows do not survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TableMergeContacts.TABLE_MERGE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TableMergeContacts.TABLE_MERGE_CONTACTS_TEMP);
        TableMergeContacts.onCreate(db);
    }

    /**
     * Replaces merge_contacts with the rows collected in merge_contacts_temp.
     */
    public void copyMeargeContacts() {
        // Runs on the writable database, which is created with the held password if the file does
        // not exist yet.
        TableMergeContacts.copyTableAndClear(getWritableDatabase());
    }

    /**
     * One-time move of the file storage of older versions into the database: the CMAS alerts are
     * inserted into the cmas table, then the old storage files are set aside in files/Basic.
     */
    public void moveFileInformationIntoDB(Context context) {
        try {
            CMASDataStorage cmasStorage = CMASDataStorage.getInstance();
            HashMap<Long, CMASObject> fromFile = cmasStorage.getFromFileDataStorage(context);
            // The alerts are copied into a list of their own before clear() runs, so clearing the
            // storage cannot empty the list that is added back.
            ArrayList<CMASObject> alerts = new ArrayList<CMASObject>(fromFile.values());
            cmasStorage.clear();
            // An empty file storage adds nothing, but the storage files are still moved.
            if (!alerts.isEmpty()) {
                cmasStorage.addCmasMsgsToDataStorage(alerts, context);
            }
            new TMFileManager().moveStorgeFiles(context);
        } catch (Exception e) {
            // Any failure is logged and not rethrown, and steps already done, such as the clear,
            // stay done.
            Log.e(TAG, "moveFileInformationIntoDB failed", e);
        }
    }
}
