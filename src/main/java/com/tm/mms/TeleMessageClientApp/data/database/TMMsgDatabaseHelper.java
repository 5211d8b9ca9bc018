/*
 * Singleton open helper of the encrypted message database. onCreate and onUpgrade pass each
 * table's schema work to its Table class in a fixed order, and the shared base class supplies the
 * password to every open.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton helper of the encrypted message store (tm_emg_enc.db): SMS, MMS with parts and
 * addresses, threads, canonical addresses, pending messages, rate, attachments, settings and
 * message configuration.
 */
public class TMMsgDatabaseHelper extends CipherDatabaseHelper {

    public static final String DATABASE_NAME = "tm_emg_enc.db";
    /**
     * Version 1, so no onUpgrade call happens until this number is raised; each table then handles
     * its own migration.
     */
    private static final int DATABASE_VERSION = 1;
    private static TMMsgDatabaseHelper mInstance = null;

    private TMMsgDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    public static synchronized TMMsgDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            // Loads SQLCipher's native libraries once, before the helper is built, and keeps the
            // application context when there is one so that no Activity is held.
            SQLiteDatabase.loadLibs(context);
            mInstance = new TMMsgDatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The SMS table comes first, then the MMS tables (pdu, part, addr); onUpgrade calls the
        // same classes in the same order.
        TableSms.onCreate(db);
        TablePdu.onCreate(db);
        TablePart.onCreate(db);
        TableAddr.onCreate(db);
        TableThreads.onCreate(db);
        TableCanonicalAddresses.onCreate(db);
        TablePendingMsgs.onCreate(db);
        TableRate.onCreate(db);
        TableAttachments.onCreate(db);
        TableSettings.onCreate(db);
        TableMessageConf.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TableSms.onUpgrade(db, oldVersion, newVersion);
        TablePdu.onUpgrade(db, oldVersion, newVersion);
        TablePart.onUpgrade(db, oldVersion, newVersion);
        TableAddr.onUpgrade(db, oldVersion, newVersion);
        TableThreads.onUpgrade(db, oldVersion, newVersion);
        TableCanonicalAddresses.onUpgrade(db, oldVersion, newVersion);
        TablePendingMsgs.onUpgrade(db, oldVersion, newVersion);
        TableRate.onUpgrade(db, oldVersion, newVersion);
        TableAttachments.onUpgrade(db, oldVersion, newVersion);
        TableSettings.onUpgrade(db, oldVersion, newVersion);
        TableMessageConf.onUpgrade(db, oldVersion, newVersion);
    }
}
