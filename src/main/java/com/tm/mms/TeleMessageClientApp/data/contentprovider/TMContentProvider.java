/*
 * Serves query, insert, update and delete for four tables: settings, message_conf,
 * split_sms_msg_intel and prepared_split_sms_msg_intel. Each is reached by a URI whose single path
 * segment is the table name. Every operation matches the URI through URIMatcher, throws
 * IllegalArgumentException for anything else, and gets its SQLCipher database from database(),
 * which sends the two split tables to the non-secure helper and the rest to the message helper.
 * The four data methods are synchronized on the provider, so they run one at a time. Writes notify
 * the content resolver, and query registers its cursor on the request URI, checks the projection
 * against the table's known columns, and can restrict message_conf rows by a thread_id URI
 * parameter.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableMessageConf;
import com.tm.mms.TeleMessageClientApp.data.database.TablePreparedForSplit;
import com.tm.mms.TeleMessageClientApp.data.database.TableSettings;
import com.tm.mms.TeleMessageClientApp.data.database.TableSmsSplitMsgIntel;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class TMContentProvider extends ContentProvider {
    private static String TAG = "TMContentProvider";

    /**
     * Must match the authority the provider is registered under, since every URI constant and
     * matcher entry is built from it.
     */
    public static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.clalit.data.contentprovider";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    private static final String SETTINGS_BASE_PATH = "settings";
    public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY +
            "/" + SETTINGS_BASE_PATH);
    public static final String SETTINGS_ITEM_TYPE = "vnd.android.cursor.item/settings";
    /**
     * Match code returned by URIMatcher for the settings path; the other DIR codes play the same
     * role for their tables.
     */
    private static final int SETTINGS_DIR = 30;

    private static final String MESSAGE_CONF_BASE_PATH = "message_conf";
    public static final Uri MESSAGE_CONF_CONTENT_URI = Uri.parse("content://" + AUTHORITY +
            "/" + MESSAGE_CONF_BASE_PATH);
    public static final String MESSAGE_CONF_ITEM_TYPE = "vnd.android.cursor.item/message_conf";
    private static final int MESSAGE_CONF_DIR = 40;

    private static final String SMS_SPLIT_MSGS_INTEL_BASE_PATH = "split_sms_msg_intel";
    public static final Uri SMS_INTEL_SPLIT_MSGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY +
            "/" + SMS_SPLIT_MSGS_INTEL_BASE_PATH);
    public static final String SMS_INTEL_SPLIT_MSGS_ITEM_TYPE = "vnd.android.cursor.item/split_sms_msg_intel";
    private static final int SPLIT_SMS_MSGS_INTEL_DIR = 50;

    private static final String SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH = "prepared_split_sms_msg_intel";
    public static final Uri SMS_PREPARED_INTEL_SPLIT_MSGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY +
            "/" + SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH);
    public static final String SMS_PREPARED_INTEL_SPLIT_MSGS_ITEM_TYPE = "vnd.android.cursor.item/prepared_split_sms_msg_intel";
    private static final int PREPARED_SPLIT_SMS_MSGS_INTEL_DIR = 60;

    private static final UriMatcher URIMatcher;

    static
    {
        // Only the bare table paths are registered, so a URI with an extra segment, such as the
        // row URI insert returns, matches nothing and is rejected by every operation.
        URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        URIMatcher.addURI(AUTHORITY, SETTINGS_BASE_PATH, SETTINGS_DIR);
        URIMatcher.addURI(AUTHORITY, MESSAGE_CONF_BASE_PATH, MESSAGE_CONF_DIR);
        URIMatcher.addURI(AUTHORITY, SMS_SPLIT_MSGS_INTEL_BASE_PATH, SPLIT_SMS_MSGS_INTEL_DIR);
        URIMatcher.addURI(AUTHORITY, SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH, PREPARED_SPLIT_SMS_MSGS_INTEL_DIR);
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; each call fetches its database through database().
        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        // Uisng SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Runs before the switch and throws on an unknown URI or on a projection column the table
        // does not list.
        checkColumns(uri, projection);

        int uriType = URIMatcher.match(uri);

        switch (uriType) {
            case SETTINGS_DIR:
                queryBuilder.setTables(SETTINGS_BASE_PATH);
                break;
            case MESSAGE_CONF_DIR:
                queryBuilder.setTables(MESSAGE_CONF_BASE_PATH);
                // Restrict the query to the requested thread ids
                String threadID = uri.getQueryParameter("thread_id");
                if (!TextUtils.isEmpty(threadID)) {
                    // bind each thread id as an argument instead of inlining it into the SQL
                    String[] threadIds = threadID.split(",");
                    StringBuilder placeholders = new StringBuilder();
                    // Example: thread_id " 5,7" with selection "read=?" and args {"1"} yields
                    // placeholders "?,?", trimmed ids "5" and "7", selection ((read=?) AND
                    // (thread_id in (?,?))) and args {"1","5","7"}.
                    for (int i = 0; i < threadIds.length; i++) {
                        placeholders.append(i == 0 ? "?" : ",?");
                        threadIds[i] = threadIds[i].trim();
                    }
                    selection = concatenateSelection(selection, "thread_id in (" + placeholders + ")");
                    String[] args = selectionArgs == null ? new String[0] : selectionArgs;
                    // The caller's arguments keep their leading places because their placeholders
                    // come first in the combined selection; a null selectionArgs counts as empty.
                    String[] mergedArgs = Arrays.copyOf(args, args.length + threadIds.length);
                    System.arraycopy(threadIds, 0, mergedArgs, args.length, threadIds.length);
                    selectionArgs = mergedArgs;
                }

                break;
            case SPLIT_SMS_MSGS_INTEL_DIR:
                queryBuilder.setTables(SMS_SPLIT_MSGS_INTEL_BASE_PATH);

                break;
            case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
                queryBuilder.setTables(SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No GROUP BY or HAVING is applied; sort is passed through as the ORDER BY.
        Cursor cursor = queryBuilder.query(database(uriType), projection, selection,
                selectionArgs, null, null, sort);

        // Lets the cursor observe the notifyChange calls that delete and update make on the same
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = "";
        // Uses the same match codes as the other operations and throws on an unknown URI rather
        // than returning a value.
        int uriType = URIMatcher.match(uri);

        switch (uriType) {
            case SETTINGS_DIR:
                type = SETTINGS_ITEM_TYPE;
                break;
            case MESSAGE_CONF_DIR:
                type = MESSAGE_CONF_ITEM_TYPE;
                break;
            case SPLIT_SMS_MSGS_INTEL_DIR:
                type = SMS_SPLIT_MSGS_INTEL_BASE_PATH;
                break;
            case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
                type = SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return type;
    }

    private String concatenateSelection(
            String selection1,
            String selection2) {

        // Empty means null or zero-length, per TextUtils.isEmpty; when only one side is given it
        // is returned unchanged.
        if (TextUtils.isEmpty(selection1) && TextUtils.isEmpty(selection2)) {
            return "";
        }

        if (TextUtils.isEmpty(selection1)) {
            return selection2;
        }

        if (TextUtils.isEmpty(selection2)) {
            return selection1;
        }

        // Both parts are parenthesized so an OR inside either one cannot escape the AND; "a=1 OR
        // b=2" and "c=3" give ((a=1 OR b=2) AND (c=3)).
        return "((" + selection1 + ") AND (" + selection2 + "))";
    }

    private SQLiteDatabase database(int uriType) {
        // Split-message tables live in the non-secure database and the others in the message
        // database; both are opened writable even for reads.
        if (uriType == SPLIT_SMS_MSGS_INTEL_DIR ||
                uriType == PREPARED_SPLIT_SMS_MSGS_INTEL_DIR)
            return TMNonSecureDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        else
            return TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        long id = 0;
        int uriType = URIMatcher.match(uri);
        // The database is fetched before the switch, so an unknown URI still opens the message
        // database before the exception is thrown.
        SQLiteDatabase db = database(uriType);
        String tableName = "";

        switch (uriType) {
            case SETTINGS_DIR:
                tableName = SETTINGS_BASE_PATH;
                break;
            case MESSAGE_CONF_DIR:
                tableName = MESSAGE_CONF_BASE_PATH;
                break;
            case SPLIT_SMS_MSGS_INTEL_DIR:
                tableName = SMS_SPLIT_MSGS_INTEL_BASE_PATH;
                break;
            case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
                tableName = SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // db.insert returns the new row id, or -1 when the insert fails, which the id > 0 test
        // treats as failure.
        id = db.insert(tableName, null, values);

        if (id > 0) {
            // The row URI is the table URI plus the new id, such as .../settings/7; only this row
            // URI is notified.
            insertUri = Uri.parse(uri.toString() + "/" + id);
            // 2 is the verbose log level
            if (Log.isLoggable(TAG, 2)) {
                Log.d(TAG, "insert " + uri + " succeeded");
            }
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        } else {
            // On failure the values are logged and null is returned without any notification.
            Log.e(TAG, "insert: failed! " + values.toString());
        }

        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {

        int delCount = 0;
        int uriType = URIMatcher.match(uri);
        SQLiteDatabase db = database(uriType);

        switch (uriType) {
            case SETTINGS_DIR:
                delCount = db.delete(SETTINGS_BASE_PATH, selection, selectionArgs);
                break;
            case MESSAGE_CONF_DIR:
                delCount = db.delete(MESSAGE_CONF_BASE_PATH, selection, selectionArgs);
                break;
            case SPLIT_SMS_MSGS_INTEL_DIR:
                delCount = db.delete(SMS_SPLIT_MSGS_INTEL_BASE_PATH, selection, selectionArgs);
                break;
            case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
                delCount = db.delete(SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return delCount;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affected = 0;
        int uriType = URIMatcher.match(uri);
        SQLiteDatabase db = database(uriType);

        switch (uriType) {
            case SETTINGS_DIR:
                affected = db.update(SETTINGS_BASE_PATH, values, selection, selectionArgs);
                break;
            case MESSAGE_CONF_DIR:
                affected = db.update(MESSAGE_CONF_BASE_PATH, values, selection, selectionArgs);
                break;
            case SPLIT_SMS_MSGS_INTEL_DIR:
                affected = db.update(SMS_SPLIT_MSGS_INTEL_BASE_PATH, values, selection, selectionArgs);
                break;
            case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
                affected = db.update(SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, notification happens whatever the affected count.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    private void checkColumns(Uri uri,String[] projection) {
        // Picks the column list for the matched table so the projection can be checked against it.
        int uriType = URIMatcher.match(uri);

        switch (uriType) {
            case SETTINGS_DIR:
                checkColumns(TableSettings.TABLE_SETTINGS_ALL_COLUMNS, projection);
                break;
            case MESSAGE_CONF_DIR:
                checkColumns(TableMessageConf.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
                break;
            case SPLIT_SMS_MSGS_INTEL_DIR:
                checkColumns(TableSmsSplitMsgIntel.TABLE_SPLIT_MESSAGES_ALL_COLUMNS, projection);
                break;
            case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
                checkColumns(TablePreparedForSplit.TABLE_PREPARED_SPLIT_MESSAGES_ALL_COLUMNS, projection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private void checkColumns(String[] tableColumns, String[] projection) {
        // A null projection asks for all columns and skips the check; duplicate names collapse in
        // the sets, and any name outside the table's list throws.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(
                    Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(
                    Arrays.asList(tableColumns));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException(
                        "Unknown columns in projection");
            }
        }
    }
}
