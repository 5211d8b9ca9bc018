/*
 * Base class of the app's SQLCipher open helpers: it holds the database password and hands it to
 * every open. The password is set by getSQLinfo or, on the first open, fetched lazily from
 * TMCredentialsStore. replaceDataBasePassword rekeys the file and swaps the held value only after
 * the rekey succeeds. The file operations close the helper before touching the file, and the
 * password and file methods synchronize on the helper.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Shared password handling of the two encrypted app databases (TMDatabaseHelper and
 * TMMsgDatabaseHelper): the password set by getSQLinfo, rekeying, file rename and delete.
 */
abstract class CipherDatabaseHelper extends SQLiteOpenHelper {
    private final String TAG;
    protected final Context mContext;
    private final String mName;
    /**
     * Null until set, and null means "not set yet", which triggers the store lookup; an empty
     * string is a value in its own right.
     */
    private String mPassword;

    CipherDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
        mName = name;
        TAG = getClass().getSimpleName();
    }

    /**
     * Sets the password the database is opened with. An empty one means the password kept by
     * TMCredentialsStore (the key-store flavour keeps it there).
     */
    public synchronized void getSQLinfo(String password) {
        if (TextUtils.isEmpty(password)) {
            try {
                // Reached for both null and empty input; a failure is rethrown as
                // IllegalStateException, so an open without a stored password fails instead of
                // using a wrong key.
                password = TMCredentialsStore.getInstance().password(mContext);
            } catch (Exception e) {
                Log.e(TAG, "getSQLinfo: no stored password", e);
                throw new IllegalStateException("getSQLinfo: no stored password", e);
            }
        }
        // A null from the store becomes an empty password, so mPassword is never null after this
        // call.
        mPassword = password == null ? "" : password;
    }

    private synchronized String password() {
        if (mPassword == null) {
            getSQLinfo("");
        }
        return mPassword;
    }

    /**
     * Overrides the no-argument open of the base class and supplies the held password, so callers
     * never pass it.
     */
    public SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(password());
    }

    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(password());
    }

    /**
     * True when the database opens and reads with the current password.
     */
    public synchronized boolean isNewPasswordOk() {
        Cursor cursor = null;
        try {
            // Opens writable, so a missing file is created with the current password; count(*)
            // always yields one row, and with a wrong key SQLCipher fails on the read, which lands
            // in the catch.
            cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM sqlite_master", null);
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "isNewPasswordOk: database does not open with the current password", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rekeys the database from the current password to newPassword. PRAGMA takes no bound
     * arguments, so the key is passed as an escaped SQL string literal.
     */
    public synchronized void replaceDataBasePassword(String newPassword) {
        if (newPassword == null) {
            return;
        }
        try {
            // sqlEscapeString wraps the key in single quotes and doubles any quote inside, e.g.
            // ab'c becomes 'ab''c'.
            getWritableDatabase().rawExecSQL("PRAGMA rekey = " + DatabaseUtils.sqlEscapeString(newPassword) + ";");
            // Set only after the rekey returns, so after a failure the helper keeps opening with
            // the old password.
            mPassword = newPassword;
        } catch (Exception e) {
            Log.e(TAG, "replaceDataBasePassword failed", e);
        }
    }

    public void changeDataBasePassword(String newPassword) {
        replaceDataBasePassword(newPassword);
    }

    /**
     * Drops the database file and creates an empty one keyed with password.
     */
    public synchronized void createNewDataBase(String password) {
        // Deleting before the password is set and the file is opened means onCreate runs on a
        // fresh file keyed with the new password.
        delete();
        mPassword = password == null ? "" : password;
        getWritableDatabase();
    }

    public synchronized void delete() {
        // Closed first so no connection of this helper stays on the file being deleted; a false
        // result only means there was no file.
        close();
        if (!mContext.deleteDatabase(mName)) {
            Log.d(TAG, "delete: no database file " + mName);
        }
    }

    /**
     * Puts the file oldName (a backup kept across a re-login of user userName) in place of newName.
     */
    public synchronized void reNameOldDB(String oldName, String newName, String userName) {
        File oldFile = mContext.getDatabasePath(oldName);
        if (!oldFile.exists()) {
            Log.d(TAG, "reNameOldDB: no backup " + oldName + " for " + userName);
            return;
        }
        // Closed before any file work because newName may be the file this helper has open; if an
        // existing newFile cannot be deleted, the method stops and the backup stays where it is.
        close();
        File newFile = mContext.getDatabasePath(newName);
        if (newFile.exists() && !newFile.delete()) {
            Log.e(TAG, "reNameOldDB: cannot replace " + newName);
            return;
        }
        if (!oldFile.renameTo(newFile)) {
            Log.e(TAG, "reNameOldDB: rename of " + oldName + " failed");
        }
    }

    /**
     * Upgrades a database written by an older SQLCipher version to the current file format.
     */
    public synchronized void insertCipherMigrateToDatabase() {
        File file = mContext.getDatabasePath(mName);
        if (!file.exists()) {
            return;
        }
        close();
        SQLiteDatabase db = null;
        try {
            // Opens a separate connection with the held password after close(); the exists check
            // above keeps this call from creating an empty file.
            db = SQLiteDatabase.openOrCreateDatabase(file, password(), null);
            db.rawExecSQL("PRAGMA cipher_migrate;");
        } catch (Exception e) {
            Log.e(TAG, "insertCipherMigrateToDatabase failed", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
