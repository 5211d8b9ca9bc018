/*
 * Wraps the four ContentResolver calls so that a low-storage SQLite error never reaches the
 * caller. Each Fixed method logs the error with its URI and hands it to checkSQLiteException,
 * which shows a toast or rethrows, and then returns a failure value. The plain methods only route
 * the URI through UriChooser.getUri and delegate, so all error handling lives in the Fixed
 * methods. Callers must treat null (query, insert) and -1 (update, delete) as a handled failure,
 * distinct from an empty cursor or a count of zero.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.widget.Toast;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;

/**
 * ContentResolver calls that survive a full or unreadable database: the error is shown as a
 * toast and the call returns null (query, insert) or -1 (update, delete); other SQLite errors are
 * thrown on. query/insert/update/delete send telephony URIs to the store UriChooser picks; the
 * ...Fixed variants use the URI exactly as given.
 */
public final class SqliteWrapper {
    private static final String TAG = "SqliteWrapper";

    private SqliteWrapper() {
    }

    /** Toasts a low-storage error; any other SQLite error is rethrown. */
    public static void checkSQLiteException(Context context, SQLiteException e) {
        // The toast needs a calling thread with a Looper.
        if (isLowMemory(e)) {
            Toast.makeText(context, R.string.low_memory, Toast.LENGTH_SHORT).show();
        } else {
            // Rethrowing keeps errors that are not about storage space, for example a bad
            // selection, visible to the caller instead of turning them into null or -1.
            throw e;
        }
    }

    private static boolean isLowMemory(SQLiteException e) {
        // Low storage is recognised by exception type, or by this exact message text when SQLite
        // cannot open the file; any other wording, or a null message, does not match.
        return e instanceof SQLiteFullException || e instanceof SQLiteDiskIOException
                || "unable to open database file".equals(e.getMessage());
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        // UriChooser.getUri may swap a telephony URI for the app's store URI; a null URI passes
        // through unchanged.
        return queryFixed(context, resolver, UriChooser.getUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor queryFixed(Context context, ContentResolver resolver, Uri uri, String[] projection,
                                    String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "query failed: " + uri, e);
            // A null reached through this branch means a low-storage failure that the user was
            // shown; a null returned by resolver.query itself still comes back through the try
            // branch.
            checkSQLiteException(context, e);
            return null;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        return insertFixed(context, resolver, UriChooser.getUri(uri), values);
    }

    public static Uri insertFixed(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "insert failed: " + uri, e);
            checkSQLiteException(context, e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                             String where, String[] selectionArgs) {
        return updateFixed(context, resolver, UriChooser.getUri(uri), values, where, selectionArgs);
    }

    public static int updateFixed(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                                  String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "update failed: " + uri, e);
            checkSQLiteException(context, e);
            // -1 cannot be a row count, so callers can tell a handled storage failure from 0 rows
            // updated.
            return -1;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
                             String[] selectionArgs) {
        return deleteFixed(context, resolver, UriChooser.getUri(uri), where, selectionArgs);
    }

    public static int deleteFixed(Context context, ContentResolver resolver, Uri uri, String where,
                                  String[] selectionArgs) {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "delete failed: " + uri, e);
            checkSQLiteException(context, e);
            return -1;
        }
    }
}
