/*
 * Implements a content provider over a SQLCipher database that keeps messages in the shape of the
 * platform SMS and MMS providers. query, insert, update and delete each start by matching the URI
 * against MATCHER. They then build their WHERE clause with Where, from the caller's selection plus
 * filters taken from the path and query parameters, and run SQL on the database from db(). Message
 * writes first collect the affected thread ids with threadsOf, and afterwards recompute each
 * thread's summary with updateThread. Lookups by recipients go through getOrCreateThread and
 * recipientIds, which add canonical addresses and threads as needed. Every successful write ends
 * in notifyChange on all three authorities.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableAddr;
import com.tm.mms.TeleMessageClientApp.data.database.TableCanonicalAddresses;
import com.tm.mms.TeleMessageClientApp.data.database.TablePart;
import com.tm.mms.TeleMessageClientApp.data.database.TablePdu;
import com.tm.mms.TeleMessageClientApp.data.database.TablePendingMsgs;
import com.tm.mms.TeleMessageClientApp.data.database.TableSms;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreads;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * The app's message store: SMS, MMS (with parts and addresses), threads, canonical addresses and
 * pending messages in TMMsgDatabaseHelper, served under three authorities that mirror the system
 * ones ("sms", "mms", "mms-sms"). Ids are kept raw in the database, and selections match raw ids
 * (callers revert with CommonUtils.revertOffsetID); the ids the app's code gets from the message
 * and thread tables (the _id and thread_id of rows read, the id of an inserted SMS or MMS) are in
 * the offset form of CommonUtils, the form that marks an IP (app store) id. Offset ids are
 * accepted in URI paths, id query parameters and thread_id values. Parts, addresses and pending
 * rows keep raw ids.
 */
public class TMMessageStoreProvider extends ContentProvider {
    private static final String TAG = "TMMessageStoreProvider";

    /**
     * Prefix of the three authorities. Each authority ends in the name of the matching system
     * authority, and toStoreUri relies on that.
     */
    private static final String AUTHORITY_PREFIX = "com.tm.mms.TeleMessageClientApp.clalit.data.contentprovider.";
    public static final String SMS_AUTHORITY = AUTHORITY_PREFIX + "sms";
    public static final String MMS_AUTHORITY = AUTHORITY_PREFIX + "mms";
    public static final String MMS_SMS_AUTHORITY = AUTHORITY_PREFIX + "mms-sms";

    /**
     * Column of the queryMessages union whose value, 'sms' or 'mms', tells which table a row came
     * from.
     */
    public static final String TYPE_DISCRIMINATOR_COLUMN = "transport_type";
    /** threadID queries: one per recipient address. */
    public static final String PARAM_RECIPIENT = "recipient";
    public static final String PARAM_GROUP_ID = "group_id";
    public static final String PARAM_BROADCAST_ID = "broadcast_id";
    /** Deleting a conversation with this parameter keeps its (emptied) thread row. */
    public static final String PARAM_SAVE_THREAD = "save_thread";
    /**
     * Names a thread in either id form. It overrides the path id in conversationThreadId and
     * narrows the list in queryThreads.
     */
    private static final String PARAM_LOCAL_THREAD_ID = "local_thread_id";
    /** Threads queried without a projection also give their local thread id (their own id). */
    public static final String LOCAL_ID_COLUMN = "local_id";
    /**
     * These parameters add filters in messageWhere: one message id, a comma-separated list of
     * thread ids, or a tm_msg_type value.
     */
    private static final String PARAM_MSG_ID = "msg_id";
    private static final String PARAM_THREAD_ID = "thread_id";
    private static final String PARAM_TM_MSG_TYPE = "tm_msg_type";

    /**
     * The SMS codes are 1 to 6 and the MMS message codes 10 to 13, because isSms and isPdu test
     * these ranges. New codes must keep each range contiguous.
     */
    private static final int SMS_ALL = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_FOLDER = 3;
    private static final int SMS_FOLDER_ID = 4;
    private static final int SMS_CONVERSATIONS = 5;
    private static final int SMS_CONVERSATION_ID = 6;
    private static final int MMS_ALL = 10;
    private static final int MMS_ID = 11;
    private static final int MMS_FOLDER = 12;
    private static final int MMS_FOLDER_ID = 13;
    /**
     * Parts and addresses (14 to 17) fall outside the isPdu range, so every operation handles them
     * case by case.
     */
    private static final int MMS_MSG_PART = 14;
    private static final int MMS_PART = 15;
    private static final int MMS_PART_ID = 16;
    private static final int MMS_MSG_ADDR = 17;
    private static final int CONVERSATIONS = 20;
    private static final int CONVERSATION_ID = 21;
    private static final int THREADS = 22;
    private static final int THREAD_ID = 23;
    private static final int CANONICAL_ADDRESSES = 24;
    private static final int CANONICAL_ADDRESS = 25;
    private static final int PENDING = 26;

    /**
     * The order matters: a folder's index plus one is its type or msg_box value. For example,
     * "sent" is SMS type 2 and "drafts" is MMS box 3; the union and the thread summary treat 3 as
     * a draft, and updateThread treats SMS type 5 ("failed") as an error.
     */
    private static final String[] SMS_FOLDERS = {"inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_FOLDERS = {"inbox", "sent", "drafts", "outbox"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A null path matches the bare authority, and "#" matches digits only.
        MATCHER.addURI(SMS_AUTHORITY, null, SMS_ALL);
        MATCHER.addURI(SMS_AUTHORITY, "#", SMS_ID);
        for (String folder : SMS_FOLDERS) {
            MATCHER.addURI(SMS_AUTHORITY, folder, SMS_FOLDER);
            MATCHER.addURI(SMS_AUTHORITY, folder + "/#", SMS_FOLDER_ID);
        }
        MATCHER.addURI(SMS_AUTHORITY, "conversations", SMS_CONVERSATIONS);
        MATCHER.addURI(SMS_AUTHORITY, "conversations/#", SMS_CONVERSATION_ID);

        MATCHER.addURI(MMS_AUTHORITY, null, MMS_ALL);
        MATCHER.addURI(MMS_AUTHORITY, "#", MMS_ID);
        for (String folder : MMS_FOLDERS) {
            MATCHER.addURI(MMS_AUTHORITY, folder, MMS_FOLDER);
            MATCHER.addURI(MMS_AUTHORITY, folder + "/#", MMS_FOLDER_ID);
        }
        // In "#/part" and "#/addr" the message id is segment 0, while in "part/#" the part id is
        // segment 1. The pathId calls use these indexes.
        MATCHER.addURI(MMS_AUTHORITY, "#/part", MMS_MSG_PART);
        MATCHER.addURI(MMS_AUTHORITY, "part", MMS_PART);
        MATCHER.addURI(MMS_AUTHORITY, "part/#", MMS_PART_ID);
        MATCHER.addURI(MMS_AUTHORITY, "#/addr", MMS_MSG_ADDR);

        MATCHER.addURI(MMS_SMS_AUTHORITY, "conversations", CONVERSATIONS);
        MATCHER.addURI(MMS_SMS_AUTHORITY, "conversations/#", CONVERSATION_ID);
        MATCHER.addURI(MMS_SMS_AUTHORITY, "threads", THREADS);
        MATCHER.addURI(MMS_SMS_AUTHORITY, "threadID", THREAD_ID);
        MATCHER.addURI(MMS_SMS_AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI(MMS_SMS_AUTHORITY, "canonical-address/#", CANONICAL_ADDRESS);
        MATCHER.addURI(MMS_SMS_AUTHORITY, "pending", PENDING);
    }

    /** Columns of the SMS/MMS union, SMS side (drafts excluded). */
    private static final String SMS_UNION_COLUMNS = "'sms' AS " + TYPE_DISCRIMINATOR_COLUMN
            + ", _id, thread_id, address, body, date, date_sent, read, type, status, locked, 0 AS error_code,"
            + " NULL AS sub, 0 AS sub_cs, 0 AS m_type, 0 AS msg_box, 0 AS d_rpt, 0 AS rr, 0 AS err_type, NULL AS st,"
            + " 0 AS text_only, server_msg_id, tm_msg_type, tm_msg_type_of_sent_msg, tm_ip_msg_status,"
            + " tm_pending_status, reply_to_server_msg_id, tm_sms_uniq_key AS tm_uniq_key, NULL AS ct_t, 1 AS seen,"
            + " date AS normalized_date FROM sms WHERE type<>3";
    /** MMS side of the union; MMS dates are seconds, normalized_date is milliseconds. */
    private static final String MMS_UNION_COLUMNS = "'mms' AS " + TYPE_DISCRIMINATOR_COLUMN
            + ", _id, thread_id, NULL AS address, NULL AS body, date, 0 AS date_sent, read, NULL AS type, NULL AS status,"
            + " locked, 0 AS error_code, sub, sub_cs, m_type, msg_box, d_rpt, rr, 0 AS err_type, st, 0 AS text_only,"
            + " server_msg_id, tm_msg_type, tm_msg_type_of_sent_msg, tm_ip_msg_status, tm_pending_status,"
            + " tm_reply_to_server_id AS reply_to_server_msg_id, tm_mms_uniq_key AS tm_uniq_key, ct_t, seen,"
            + " date * 1000 AS normalized_date FROM pdu WHERE msg_box<>3";

    @Override
    public boolean onCreate() {
        // Nothing is opened here. Each operation gets the database through db() when it runs.
        return true;
    }

    private SQLiteDatabase db() {
        // Fetched on every operation from the helper's shared instance, which holds the
        // connection.
        return TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    /**
     * Maps a URI of the system providers ("sms", "mms", "mms-sms") to the same path on this store.
     * Other URIs are returned unchanged.
     */
    public static Uri toStoreUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String authority = uri.getAuthority();
        if ("sms".equals(authority) || "mms".equals(authority) || "mms-sms".equals(authority)) {
            return uri.buildUpon().authority(AUTHORITY_PREFIX + authority).build();
        }
        return uri;
    }

    /** The offset form (CommonUtils) of a raw thread id of this store. */
    public static long toLocalThreadId(long rawId) {
        // Zero, negative ids and ids already in offset form pass through unchanged, so applying
        // this twice gives the same id.
        if (rawId <= 0 || CommonUtils.isOffsetID(rawId)) {
            return rawId;
        }
        return CommonUtils.changeToOffsetID(rawId);
    }

    /** The raw id of this store for an id that may be in offset form. */
    public static long toRawId(long id) {
        // The inverse of toLocalThreadId. Raw and non-positive ids pass through, so callers may
        // give either form.
        if (id > 0 && CommonUtils.isOffsetID(id)) {
            return CommonUtils.revertOffsetID(id);
        }
        return id;
    }

    private static long pathId(Uri uri, int segment) {
        List<String> segments = uri.getPathSegments();
        // Parses the segment as a long in either id form. The "#" patterns in MATCHER already
        // limit matched segments to digits.
        return toRawId(Long.parseLong(segments.get(segment)));
    }

    /** WHERE clause with its own arguments, joined with AND. */
    private static final class Where {
        /**
         * Each clause is wrapped in parentheses, so an OR in the caller's selection cannot bind
         * across the added AND filters. args stays in the order the ? marks were added.
         */
        final StringBuilder sql = new StringBuilder();
        final ArrayList<String> args = new ArrayList<String>();

        Where(String selection, String[] selectionArgs) {
            // Arguments are kept only when there is selection text, so they cannot shift the
            // placeholders added later.
            if (!TextUtils.isEmpty(selection)) {
                sql.append('(').append(selection).append(')');
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
        }

        Where and(String clause, Object... values) {
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            sql.append('(').append(clause).append(')');
            for (Object value : values) {
                // Every value is bound as its string form, for example a long id 42 becomes "42".
                args.add(String.valueOf(value));
            }
            return this;
        }

        /**
         * Builds one ? per value, so three ids give "column IN (?,?,?)". An empty list would give
         * "IN ()", and the callers here only pass non-empty lists.
         */
        Where in(String column, List<String> values) {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            return and(column + " IN (" + marks + ")", values.toArray());
        }

        String sql() {
            // Returns null instead of an empty string, so an empty Where means no WHERE clause at
            // all.
            return sql.length() == 0 ? null : sql.toString();
        }

        String[] args() {
            // Returns null when empty, in the form the query methods take for "no arguments".
            return args.isEmpty() ? null : args.toArray(new String[0]);
        }
    }

    private static int smsFolderType(String folder) {
        // Only folder names listed in SMS_FOLDERS reach here through MATCHER. An unknown name
        // would give -1 + 1 = 0.
        return Arrays.asList(SMS_FOLDERS).indexOf(folder) + 1;
    }

    private static int mmsFolderBox(String folder) {
        return Arrays.asList(MMS_FOLDERS).indexOf(folder) + 1;
    }

    /** Filters of the message tables from the URI path and its query parameters. */
    private static Where messageWhere(int match, Uri uri, String selection, String[] selectionArgs) {
        Where where = new Where(selection, selectionArgs);
        List<String> segments = uri.getPathSegments();
        switch (match) {
            // Item URIs such as sms/5 take the id from segment 0, and folder items such as
            // sms/inbox/5 take it from segment 1.
            case SMS_ID:
            case MMS_ID:
                where.and("_id=?", pathId(uri, 0));
                break;
            // A folder URI filters by the folder's type value, or by its msg_box value for MMS.
            case SMS_FOLDER:
                where.and("type=?", smsFolderType(segments.get(0)));
                break;
            case MMS_FOLDER:
                where.and("msg_box=?", mmsFolderBox(segments.get(0)));
                break;
            case SMS_FOLDER_ID:
            case MMS_FOLDER_ID:
                where.and("_id=?", pathId(uri, 1));
                break;
            // sms/conversations/# filters by thread. The plain sms/conversations URI adds no
            // filter and reads all SMS.
            case SMS_CONVERSATION_ID:
                where.and("thread_id=?", pathId(uri, 1));
                break;
            default:
                break;
        }
        // Query-parameter filters are added on top of any path filter, all joined with AND. For
        // example, ?thread_id=7,9 adds thread_id IN (?,?) with both ids turned to raw form. A
        // value that does not parse throws NumberFormatException.
        String msgId = uri.getQueryParameter(PARAM_MSG_ID);
        if (!TextUtils.isEmpty(msgId)) {
            where.and("_id=?", toRawId(Long.parseLong(msgId.trim())));
        }
        String threadIds = uri.getQueryParameter(PARAM_THREAD_ID);
        if (!TextUtils.isEmpty(threadIds)) {
            ArrayList<String> ids = new ArrayList<String>();
            for (String id : threadIds.split(",")) {
                ids.add(String.valueOf(toRawId(Long.parseLong(id.trim()))));
            }
            where.in("thread_id", ids);
        }
        String tmMsgType = uri.getQueryParameter(PARAM_TM_MSG_TYPE);
        // tm_msg_type is bound as given, with no id conversion.
        if (!TextUtils.isEmpty(tmMsgType)) {
            where.and("tm_msg_type=?", tmMsgType);
        }
        return where;
    }

    private static boolean isSms(int match) {
        // Relies on the contiguous code ranges kept by the match constants.
        return match >= SMS_ALL && match <= SMS_CONVERSATION_ID;
    }

    private static boolean isPdu(int match) {
        return match >= MMS_ALL && match <= MMS_FOLDER_ID;
    }

    private static long conversationThreadId(Uri uri) {
        // local_thread_id takes precedence over the path id, and both accept offset ids.
        String local = uri.getQueryParameter(PARAM_LOCAL_THREAD_ID);
        if (!TextUtils.isEmpty(local)) {
            return toRawId(Long.parseLong(local));
        }
        return pathId(uri, 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = db();
        Cursor cursor;
        if (isSms(match)) {
            Where where = messageWhere(match, uri, selection, selectionArgs);
            // SMS and MMS reads default to newest first.
            cursor = select(db, TableSms.TABLE_SMS, projection, where.sql(), where.args(),
                    sortOrder == null ? "date DESC" : sortOrder);
        } else if (isPdu(match)) {
            Where where = messageWhere(match, uri, selection, selectionArgs);
            cursor = select(db, TablePdu.TABLE_PDU, projection, where.sql(), where.args(),
                    sortOrder == null ? "date DESC" : sortOrder);
        } else {
            switch (match) {
                // Part and address reads use raw ids, and their cursors are not wrapped in
                // OffsetIdCursor below.
                case MMS_MSG_PART: {
                    Where where = new Where(selection, selectionArgs).and("mid=?", pathId(uri, 0));
                    cursor = select(db, TablePart.TABLE_PART, projection, where.sql(), where.args(), sortOrder);
                    break;
                }
                case MMS_PART:
                    cursor = select(db, TablePart.TABLE_PART, projection, selection, selectionArgs, sortOrder);
                    break;
                case MMS_PART_ID: {
                    Where where = new Where(selection, selectionArgs).and("_id=?", pathId(uri, 1));
                    cursor = select(db, TablePart.TABLE_PART, projection, where.sql(), where.args(), sortOrder);
                    break;
                }
                case MMS_MSG_ADDR: {
                    Where where = new Where(selection, selectionArgs).and("msg_id=?", pathId(uri, 0));
                    cursor = select(db, TableAddr.TABLE_ADDR, projection, where.sql(), where.args(), sortOrder);
                    break;
                }
                case CONVERSATIONS:
                    // With simple=true the conversations URI lists thread rows. Otherwise it lists
                    // every message of every thread through the union.
                    if ("true".equals(uri.getQueryParameter("simple"))) {
                        cursor = queryThreads(db, uri, projection, selection, selectionArgs, sortOrder);
                    } else {
                        cursor = queryMessages(db, null, projection, selection, selectionArgs, sortOrder);
                    }
                    break;
                case CONVERSATION_ID:
                    cursor = queryMessages(db, conversationThreadId(uri), projection, selection, selectionArgs, sortOrder);
                    break;
                case THREADS:
                    cursor = queryThreads(db, uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case THREAD_ID: {
                    // threadID finds or creates the thread and returns its raw id in a one-row
                    // cursor. It returns early, so the result gets neither the offset wrapping nor
                    // a notification URI.
                    long threadId = getOrCreateThread(db, uri);
                    MatrixCursor result = new MatrixCursor(new String[]{TableThreads.COLUMN_ID}, 1);
                    result.addRow(new Object[]{threadId});
                    return result;
                }
                case CANONICAL_ADDRESSES:
                    cursor = select(db, TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, projection, selection,
                            selectionArgs, sortOrder);
                    break;
                case CANONICAL_ADDRESS: {
                    Where where = new Where(selection, selectionArgs).and("_id=?", pathId(uri, 1));
                    cursor = select(db, TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, projection, where.sql(),
                            where.args(), sortOrder);
                    break;
                }
                case PENDING:
                    cursor = select(db, TablePendingMsgs.TABLE_PENDING_MSGS, projection, selection, selectionArgs, sortOrder);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        if (cursor != null) {
            // Only message and thread results get offset ids. Part, address, canonical address and
            // pending rows keep raw ids.
            if (isSms(match) || isPdu(match) || match == CONVERSATIONS || match == CONVERSATION_ID
                    || match == THREADS) {
                cursor = new OffsetIdCursor(cursor);
            }
            // Ties the cursor to the query URI, so changes reported for that URI mark the cursor
            // as changed.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /** Reads the _id, thread_id and local_id columns of the store's rows in offset form. */
    private static final class OffsetIdCursor extends CursorWrapper {
        /**
         * Column indexes are fixed at construction and are -1 when the result lacks the column.
         * The column >= 0 test in isId keeps -1 from matching.
         */
        private final int idColumn;
        private final int threadColumn;
        private final int localColumn;

        OffsetIdCursor(Cursor cursor) {
            super(cursor);
            idColumn = cursor.getColumnIndex(TableSms.COLUMN_ID);
            threadColumn = cursor.getColumnIndex(TableSms.COLUMN_THREAD_ID);
            localColumn = cursor.getColumnIndex(LOCAL_ID_COLUMN);
        }

        private boolean isId(int column) {
            return column >= 0 && (column == idColumn || column == threadColumn || column == localColumn);
        }

        @Override
        public long getLong(int column) {
            long value = super.getLong(column);
            // All three columns go through toLocalThreadId: raw ids get the offset form, while 0
            // (no thread) and ids already in offset form are unchanged.
            return isId(column) ? toLocalThreadId(value) : value;
        }

        @Override
        public int getInt(int column) {
            // Ids read as int also get the offset form, cast down from the long.
            return isId(column) ? (int) getLong(column) : super.getInt(column);
        }

        @Override
        public String getString(int column) {
            // A null id stays null instead of becoming "0", which is what getLong would give for
            // it.
            return isId(column) && !isNull(column) ? String.valueOf(getLong(column)) : super.getString(column);
        }
    }

    private Cursor queryThreads(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        if (projection == null || projection.length == 0) {
            // Every thread of this store is a local (IP) thread: its local thread id is its own id.
            projection = new String[]{"*", TableThreads.COLUMN_ID + " AS " + LOCAL_ID_COLUMN};
        }
        // The caller's selection and the local_thread_id filter are joined with AND.
        Where where = new Where(selection, selectionArgs);
        String local = uri.getQueryParameter(PARAM_LOCAL_THREAD_ID);
        if (!TextUtils.isEmpty(local)) {
            where.and("_id=?", toRawId(Long.parseLong(local)));
        }
        // Newest thread first by default.
        return select(db, TableThreads.TABLE_THREADS, projection, where.sql(), where.args(),
                sortOrder == null ? "date DESC" : sortOrder);
    }

    /**
     * The SMS and MMS rows of one thread (or of all threads when threadId is null) as one list,
     * MMS dates in seconds as stored; "date" in the sort order sorts by the normalized date.
     */
    private Cursor queryMessages(SQLiteDatabase db, Long threadId, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        // Arguments are collected in the order their ? marks appear: the two thread ids inside the
        // union first, then the caller's args for the outer WHERE.
        ArrayList<String> args = new ArrayList<String>();
        String smsPart = "SELECT " + SMS_UNION_COLUMNS;
        String mmsPart = "SELECT " + MMS_UNION_COLUMNS;
        if (threadId != null) {
            // Appended with AND because each side's WHERE clause already starts with the drafts
            // filter.
            smsPart += " AND thread_id=?";
            mmsPart += " AND thread_id=?";
            args.add(String.valueOf(threadId));
            args.add(String.valueOf(threadId));
        }
        // The caller's projection and selection name the union's columns, such as tm_uniq_key or
        // normalized_date, not the sms or pdu columns.
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM (").append(smsPart).append(" UNION ALL ").append(mmsPart).append(')');
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        // A whole-word "date" in the sort order becomes normalized_date, so SMS milliseconds and
        // MMS seconds sort together. "date DESC" becomes "normalized_date DESC", while date_sent
        // is left alone because \b does not fall between "date" and "_". The default order is
        // oldest first.
        String order = TextUtils.isEmpty(sortOrder) ? "normalized_date ASC"
                : sortOrder.replaceAll("\\bdate\\b", "normalized_date");
        sql.append(" ORDER BY ").append(order);
        return db.rawQuery(sql.toString(), args.toArray(new String[0]));
    }

    /** SELECT with bound arguments; projection and sort order are column lists as in any provider. */
    private static Cursor select(SQLiteDatabase db, String table, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        // The SQL text is built by hand: only selectionArgs are bound, while the table,
        // projection, selection and sort order go into the text as given.
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM ").append(table);
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        return db.rawQuery(sql.toString(), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Only item and thread URIs have a type; every other URI returns null.
        switch (MATCHER.match(uri)) {
            case SMS_ID:
            case SMS_FOLDER_ID:
                return "vnd.android.cursor.item/sms";
            case MMS_ID:
            case MMS_FOLDER_ID:
                return "vnd.android.cursor.item/mms";
            case MMS_PART_ID:
                return "vnd.android.cursor.item/part";
            case THREAD_ID:
            case CONVERSATIONS:
            case THREADS:
                return "vnd.android-dir/mms-sms";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = db();
        // The values are copied, so filling in the thread, type or date never changes the caller's
        // ContentValues.
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        Uri result;
        switch (match) {
            case SMS_ALL:
            case SMS_FOLDER: {
                // An sms/<folder> insert sets the type from the folder unless the caller gave one,
                // so sms/sent gives type 2.
                if (match == SMS_FOLDER && !values.containsKey(TableSms.COLUMN_TYPE)) {
                    values.put(TableSms.COLUMN_TYPE, smsFolderType(uri.getPathSegments().get(0)));
                }
                if (!values.containsKey(TableSms.COLUMN_DATE)) {
                    // SMS dates are kept in milliseconds.
                    values.put(TableSms.COLUMN_DATE, System.currentTimeMillis());
                }
                // The thread is resolved before the insert, so the row is written with a raw
                // thread_id. Without one, a single-recipient thread is found or created from the
                // address.
                long threadId = resolveThread(db, values, values.getAsString(TableSms.COLUMN_ADDRESS));
                long id = db.insert(TableSms.TABLE_SMS, null, values);
                if (id <= 0) {
                    Log.e(TAG, "insert sms failed: " + values);
                    return null;
                }
                // The summary is recomputed after the row exists, so its date, count and snippet
                // include the new message.
                updateThread(db, threadId);
                // The returned URI carries the offset form of the new id, which pathId turns back
                // into the raw id when the URI comes back.
                result = ContentUris.withAppendedId(Uri.parse("content://" + SMS_AUTHORITY), CommonUtils.changeToOffsetID(id));
                break;
            }
            case MMS_ALL:
            case MMS_FOLDER: {
                if (match == MMS_FOLDER && !values.containsKey(TablePdu.COLUMN_MESSAGE_BOX)) {
                    values.put(TablePdu.COLUMN_MESSAGE_BOX, mmsFolderBox(uri.getPathSegments().get(0)));
                }
                if (!values.containsKey(TablePdu.COLUMN_DATE)) {
                    // MMS dates are kept in seconds, unlike SMS dates.
                    values.put(TablePdu.COLUMN_DATE, System.currentTimeMillis() / 1000L);
                }
                // MMS inserts never create a thread from an address. Without a thread_id the row
                // gets 0, and updateThread skips it.
                long threadId = resolveThread(db, values, null);
                long id = db.insert(TablePdu.TABLE_PDU, null, values);
                if (id <= 0) {
                    Log.e(TAG, "insert pdu failed: " + values);
                    return null;
                }
                updateThread(db, threadId);
                result = ContentUris.withAppendedId(Uri.parse("content://" + MMS_AUTHORITY), CommonUtils.changeToOffsetID(id));
                break;
            }
            case MMS_MSG_PART: {
                // The message id from the path overrides any mid in values.
                values.put(TablePart.COLUMN_MESSAGE_ID, pathId(uri, 0));
                String contentType = values.getAsString(TablePart.COLUMN_CT);
                // Text and SMIL parts keep their content in the row. A part with no content type
                // but a text value also counts as text.
                boolean isText = "text/plain".equals(contentType) || "application/smil".equals(contentType)
                        || (contentType == null && values.containsKey(TablePart.COLUMN_TEXT));
                // Any other part without a data path gets a new empty file under files/parts, and
                // that path goes into the row.
                if (!isText && !values.containsKey(TablePart.COLUMN_DATA)) {
                    File file = newPartFile();
                    if (file == null) {
                        // If no file can be made, the insert returns null and no row is written.
                        return null;
                    }
                    values.put(TablePart.COLUMN_DATA, file.getAbsolutePath());
                }
                long id = db.insert(TablePart.TABLE_PART, null, values);
                if (id <= 0) {
                    Log.e(TAG, "insert part failed: " + values);
                    return null;
                }
                // Part URIs carry the raw id, unlike message URIs. The result matches "part/#",
                // the pattern openFile serves.
                result = ContentUris.withAppendedId(Uri.parse("content://" + MMS_AUTHORITY + "/part"), id);
                break;
            }
            case MMS_MSG_ADDR: {
                long msgId = pathId(uri, 0);
                // The message id from the path overrides any msg_id in values.
                values.put(TableAddr.COLUMN_MESSAGE_ID, msgId);
                long id = db.insert(TableAddr.TABLE_ADDR, null, values);
                if (id <= 0) {
                    return null;
                }
                // The result has the form mms/<msgId>/addr/<id>, which MATCHER has no pattern for.
                // It only reports the new id.
                result = Uri.parse("content://" + MMS_AUTHORITY + "/" + msgId + "/addr/" + id);
                break;
            }
            case PENDING: {
                long id = db.insert(TablePendingMsgs.TABLE_PENDING_MSGS, null, values);
                if (id <= 0) {
                    return null;
                }
                // Query parameters are dropped from the returned URI and the raw id is appended.
                result = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
                break;
            }
            case CANONICAL_ADDRESSES: {
                long id = db.insert(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, null, values);
                if (id <= 0) {
                    return null;
                }
                result = Uri.parse("content://" + MMS_SMS_AUTHORITY + "/canonical-address/" + id);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Every successful insert notifies once; the failure paths return before this.
        notifyChange();
        return result;
    }

    /**
     * Puts the raw thread id in values: an offset id is reverted, a missing one is taken from the
     * address (a new one-to-one thread when needed).
     */
    private long resolveThread(SQLiteDatabase db, ContentValues values, String address) {
        Long threadId = values.getAsLong(TableSms.COLUMN_THREAD_ID);
        // A zero or negative thread_id counts as absent. For example, thread_id 0 with address "x"
        // finds or creates the thread whose only recipient is x.
        if (threadId != null && threadId > 0) {
            threadId = toRawId(threadId);
        } else if (!TextUtils.isEmpty(address)) {
            Set<String> recipients = new HashSet<String>();
            recipients.add(address);
            threadId = getOrCreateThread(db, recipients, null, 0);
        } else {
            // Without a thread or an address the message goes to thread 0, which updateThread
            // ignores.
            threadId = 0L;
        }
        values.put(TableSms.COLUMN_THREAD_ID, threadId);
        return threadId;
    }

    private File newPartFile() {
        // Part files live in the app's private files directory, in a "parts" folder that is
        // created on first use.
        File dir = new File(getContext().getFilesDir(), "parts");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return null;
        }
        try {
            // createTempFile gives a new, empty, uniquely named file starting with "PART_".
            File file = File.createTempFile("PART_", "", dir);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "cannot create a part file", e);
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = db();
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        // A thread_id in values is turned into its raw form, and a null thread_id becomes 0.
        if (values.containsKey(TableSms.COLUMN_THREAD_ID)) {
            Long threadId = values.getAsLong(TableSms.COLUMN_THREAD_ID);
            values.put(TableSms.COLUMN_THREAD_ID, threadId == null ? 0L : toRawId(threadId));
        }
        int count;
        if (isSms(match) || isPdu(match)) {
            String table = isSms(match) ? TableSms.TABLE_SMS : TablePdu.TABLE_PDU;
            Where where = messageWhere(match, uri, selection, selectionArgs);
            // Threads are collected before the update, because it may move rows out of them. The
            // target thread is added afterwards, so both the old and the new threads are
            // recomputed.
            Set<Long> threads = threadsOf(db, table, where);
            count = db.update(table, values, where.sql(), where.args());
            if (values.containsKey(TableSms.COLUMN_THREAD_ID)) {
                threads.add(values.getAsLong(TableSms.COLUMN_THREAD_ID));
            }
            updateThreads(db, threads);
        } else {
            switch (match) {
                case CONVERSATIONS:
                case CONVERSATION_ID: {
                    // The caller's selection is used on both tables, so it must name columns that
                    // both tables have.
                    Where smsWhere = new Where(selection, selectionArgs);
                    Where pduWhere = new Where(selection, selectionArgs);
                    if (match == CONVERSATION_ID) {
                        long threadId = conversationThreadId(uri);
                        smsWhere.and("thread_id=?", threadId);
                        pduWhere.and("thread_id=?", threadId);
                    }
                    Set<Long> threads = threadsOf(db, TableSms.TABLE_SMS, smsWhere);
                    threads.addAll(threadsOf(db, TablePdu.TABLE_PDU, pduWhere));
                    count = 0;
                    // Each table gets only the keys listed among its own columns. A key known to
                    // neither table is dropped.
                    ContentValues smsValues = only(values, TableSms.TABLE_SMS_ALL_COLUMNS);
                    // An update with no values left for a table is not run.
                    if (smsValues.size() > 0) {
                        count += db.update(TableSms.TABLE_SMS, smsValues, smsWhere.sql(), smsWhere.args());
                    }
                    ContentValues pduValues = only(values, TablePdu.TABLE_PDU_ALL_COLUMNS);
                    if (pduValues.size() > 0) {
                        count += db.update(TablePdu.TABLE_PDU, pduValues, pduWhere.sql(), pduWhere.args());
                    }
                    updateThreads(db, threads);
                    break;
                }
                case THREADS:
                    // Thread rows are updated as given, with no summary recompute.
                    count = db.update(TableThreads.TABLE_THREADS, values, selection, selectionArgs);
                    break;
                case MMS_MSG_PART: {
                    Where where = new Where(selection, selectionArgs).and("mid=?", pathId(uri, 0));
                    count = db.update(TablePart.TABLE_PART, values, where.sql(), where.args());
                    break;
                }
                case MMS_PART:
                    count = db.update(TablePart.TABLE_PART, values, selection, selectionArgs);
                    break;
                case MMS_PART_ID: {
                    Where where = new Where(selection, selectionArgs).and("_id=?", pathId(uri, 1));
                    count = db.update(TablePart.TABLE_PART, values, where.sql(), where.args());
                    break;
                }
                case CANONICAL_ADDRESSES:
                    count = db.update(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, values, selection, selectionArgs);
                    break;
                case CANONICAL_ADDRESS: {
                    Where where = new Where(selection, selectionArgs).and("_id=?", pathId(uri, 1));
                    count = db.update(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, values, where.sql(), where.args());
                    break;
                }
                case PENDING:
                    count = db.update(TablePendingMsgs.TABLE_PENDING_MSGS, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        // Notifies only when at least one row changed.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * Copies the allowed keys, turning each value into its string form and keeping null as null.
     */
    private static ContentValues only(ContentValues values, String[] columns) {
        ContentValues result = new ContentValues();
        List<String> allowed = Arrays.asList(columns);
        for (String key : values.keySet()) {
            if (allowed.contains(key)) {
                Object value = values.get(key);
                result.put(key, value == null ? null : value.toString());
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = db();
        int count;
        if (isSms(match)) {
            Where where = messageWhere(match, uri, selection, selectionArgs);
            // Threads are read before the delete, while the rows still point to them, and are
            // recomputed afterwards. Threads left empty stay, with a count of 0 and their old
            // date.
            Set<Long> threads = threadsOf(db, TableSms.TABLE_SMS, where);
            count = db.delete(TableSms.TABLE_SMS, where.sql(), where.args());
            updateThreads(db, threads);
        } else if (isPdu(match)) {
            Where where = messageWhere(match, uri, selection, selectionArgs);
            Set<Long> threads = threadsOf(db, TablePdu.TABLE_PDU, where);
            // deletePdus also removes the messages' parts, part files and addresses.
            count = deletePdus(db, where);
            updateThreads(db, threads);
        } else {
            switch (match) {
                case CONVERSATIONS:
                case CONVERSATION_ID: {
                    Where smsWhere = new Where(selection, selectionArgs);
                    Where pduWhere = new Where(selection, selectionArgs);
                    Long threadId = null;
                    if (match == CONVERSATION_ID) {
                        threadId = conversationThreadId(uri);
                        smsWhere.and("thread_id=?", threadId);
                        pduWhere.and("thread_id=?", threadId);
                    }
                    Set<Long> threads = threadsOf(db, TableSms.TABLE_SMS, smsWhere);
                    threads.addAll(threadsOf(db, TablePdu.TABLE_PDU, pduWhere));
                    // The target thread is added even when it holds no messages, so an already
                    // empty thread row is also removed.
                    if (threadId != null) {
                        threads.add(threadId);
                    }
                    count = db.delete(TableSms.TABLE_SMS, smsWhere.sql(), smsWhere.args());
                    count += deletePdus(db, pduWhere);
                    // save_thread counts as set whenever it is present, even with an empty value.
                    boolean keepThreads = uri.getQueryParameter(PARAM_SAVE_THREAD) != null;
                    // Deleting all conversations with no selection also clears the whole thread
                    // table in one statement, and count includes those thread rows.
                    if (match == CONVERSATIONS && TextUtils.isEmpty(selection) && !keepThreads) {
                        count += db.delete(TableThreads.TABLE_THREADS, null, null);
                    } else {
                        for (Long thread : threads) {
                            // Otherwise each affected thread is removed once empty. It is
                            // recomputed instead when messages remain or save_thread is set.
                            if (!keepThreads && messageCount(db, thread) == 0) {
                                db.delete(TableThreads.TABLE_THREADS, "_id=?", new String[]{String.valueOf(thread)});
                                // A conversation delete that removed only an empty thread still
                                // reports 1, so callers see a change.
                                if (threadId != null && count == 0) {
                                    count = 1;
                                }
                            } else {
                                updateThread(db, thread);
                            }
                        }
                    }
                    break;
                }
                case THREADS:
                    // Thread rows are deleted directly, and their messages are not touched.
                    count = db.delete(TableThreads.TABLE_THREADS, selection, selectionArgs);
                    break;
                case MMS_MSG_PART:
                    // Deleting through mms/<id>/part also removes each part's file, through
                    // deleteParts.
                    count = deleteParts(db, new Where(selection, selectionArgs).and("mid=?", pathId(uri, 0)));
                    break;
                case MMS_PART:
                    count = deleteParts(db, new Where(selection, selectionArgs));
                    break;
                case MMS_PART_ID:
                    count = deleteParts(db, new Where(selection, selectionArgs).and("_id=?", pathId(uri, 1)));
                    break;
                case MMS_MSG_ADDR: {
                    Where where = new Where(selection, selectionArgs).and("msg_id=?", pathId(uri, 0));
                    count = db.delete(TableAddr.TABLE_ADDR, where.sql(), where.args());
                    break;
                }
                case CANONICAL_ADDRESSES:
                    // Canonical addresses are deleted as given, even if threads still list their
                    // ids in recipient_ids.
                    count = db.delete(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, selection, selectionArgs);
                    break;
                case CANONICAL_ADDRESS: {
                    Where where = new Where(selection, selectionArgs).and("_id=?", pathId(uri, 1));
                    count = db.delete(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, where.sql(), where.args());
                    break;
                }
                case PENDING:
                    count = db.delete(TablePendingMsgs.TABLE_PENDING_MSGS, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /** Deletes MMS rows with their parts (and part files) and addresses. */
    private int deletePdus(SQLiteDatabase db, Where where) {
        ArrayList<String> ids = new ArrayList<String>();
        // Ids are collected first, as raw strings, because parts and addresses are deleted by
        // message id with IN lists.
        Cursor cursor = select(db, TablePdu.TABLE_PDU, new String[]{TablePdu.COLUMN_ID}, where.sql(), where.args(), null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            // With no matching MMS there is nothing to delete, and an empty IN list is avoided.
            return 0;
        }
        // Parts and addresses are deleted before the pdu rows, so none is left pointing at a
        // deleted message.
        deleteParts(db, new Where(null, null).in(TablePart.COLUMN_MESSAGE_ID, ids));
        Where byId = new Where(null, null).in(TableAddr.COLUMN_MESSAGE_ID, ids);
        db.delete(TableAddr.TABLE_ADDR, byId.sql(), byId.args());
        Where pduIds = new Where(null, null).in(TablePdu.COLUMN_ID, ids);
        return db.delete(TablePdu.TABLE_PDU, pduIds.sql(), pduIds.args());
    }

    private int deleteParts(SQLiteDatabase db, Where where) {
        // Files are deleted before their rows, while the paths can still be read. A file that
        // fails to delete is logged, and its row is removed anyway.
        Cursor cursor = select(db, TablePart.TABLE_PART, new String[]{TablePart.COLUMN_DATA}, where.sql(), where.args(), null);
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && !new File(path).delete()) {
                    Log.w(TAG, "part file not deleted: " + path);
                }
            }
        } finally {
            cursor.close();
        }
        return db.delete(TablePart.TABLE_PART, where.sql(), where.args());
    }

    private static Set<Long> threadsOf(SQLiteDatabase db, String table, Where where) {
        // The TreeSet holds each thread once, in ascending order. It includes 0 for rows without a
        // thread, which updateThread skips.
        Set<Long> threads = new TreeSet<Long>();
        String sql = "SELECT DISTINCT thread_id FROM " + table + (where.sql() == null ? "" : " WHERE " + where.sql());
        Cursor cursor = db.rawQuery(sql, where.args());
        try {
            while (cursor.moveToNext()) {
                threads.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return threads;
    }

    private static int messageCount(SQLiteDatabase db, long threadId) {
        // ?1 is bound once and used by both subqueries. Drafts count here, unlike in the summary
        // that updateThread computes.
        Cursor cursor = db.rawQuery("SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=?1)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id=?1)", new String[]{String.valueOf(threadId)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static void updateThreads(SQLiteDatabase db, Set<Long> threads) {
        for (Long thread : threads) {
            updateThread(db, thread);
        }
    }

    /**
     * Recomputes a thread's summary from its messages (drafts not counted): date of the newest
     * message in milliseconds, count, snippet, read flag, attachment and error flags.
     */
    private static void updateThread(SQLiteDatabase db, Long threadId) {
        // Null and 0 mean "no thread" and are skipped.
        if (threadId == null || threadId <= 0) {
            return;
        }
        // MMS dates are scaled to milliseconds, so the newest message of either kind wins. An MMS
        // date of 100 s becomes 100000 and is compared with SMS millis.
        String messages = "SELECT date AS d, body AS snip FROM sms WHERE thread_id=?1 AND type<>3"
                + " UNION ALL SELECT date * 1000 AS d, sub AS snip FROM pdu WHERE thread_id=?1 AND msg_box<>3";
        // COALESCE keeps the old date when no messages remain. The snippet is the SMS body or MMS
        // subject of the newest non-draft message, or null when there is none. read is 0 when any
        // SMS or MMS of the thread, drafts included, is unread. has_attachment is set by any
        // non-draft MMS, and error by any SMS of type 5.
        SQLiteStatement statement = db.compileStatement("UPDATE threads SET"
                + " date = COALESCE((SELECT MAX(d) FROM (" + messages + ")), date),"
                + " message_count = (SELECT COUNT(*) FROM (" + messages + ")),"
                + " snippet = (SELECT snip FROM (" + messages + ") ORDER BY d DESC LIMIT 1),"
                + " read = CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id=?1 AND read=0)"
                + " OR EXISTS (SELECT 1 FROM pdu WHERE thread_id=?1 AND read=0) THEN 0 ELSE 1 END,"
                + " has_attachment = EXISTS (SELECT 1 FROM pdu WHERE thread_id=?1 AND msg_box<>3),"
                + " error = EXISTS (SELECT 1 FROM sms WHERE thread_id=?1 AND type=5)"
                + " WHERE _id=?1");
        try {
            // One binding serves every ?1 in the statement.
            statement.bindLong(1, threadId);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /** threadID URI: recipients from "recipient" parameters, kind from group_id/broadcast_id. */
    private long getOrCreateThread(SQLiteDatabase db, Uri uri) {
        // Repeated recipient parameters become a set, so duplicates collapse. group_id is checked
        // before broadcast_id, and a value that does not parse throws NumberFormatException.
        Set<String> recipients = new HashSet<String>(uri.getQueryParameters(PARAM_RECIPIENT));
        String groupId = uri.getQueryParameter(PARAM_GROUP_ID);
        if (groupId != null) {
            return getOrCreateThread(db, recipients, TableThreads.COLUMN_GROUP_ID, Long.parseLong(groupId));
        }
        String broadcastId = uri.getQueryParameter(PARAM_BROADCAST_ID);
        if (broadcastId != null) {
            return getOrCreateThread(db, recipients, TableThreads.COLUMN_BROADCAST_ID, Long.parseLong(broadcastId));
        }
        return getOrCreateThread(db, recipients, null, 0);
    }

    /**
     * The raw id of the thread of a group or broadcast (kindColumn with kindId > 0), or of the plain
     * conversation with exactly these recipients; created when missing.
     */
    private long getOrCreateThread(SQLiteDatabase db, Set<String> recipients, String kindColumn, long kindId) {
        // Recipient ids are computed, and unknown addresses added, even for group and broadcast
        // threads, where they are only stored on a new row.
        String recipientIds = recipientIds(db, recipients);
        String where;
        String[] args;
        // A kind id of 0 or less falls back to matching by recipients.
        if (kindColumn != null && kindId > 0) {
            where = kindColumn + "=?";
            args = new String[]{String.valueOf(kindId)};
        } else {
            where = "recipient_ids=? AND group_id=0 AND broadcast_id=0";
            args = new String[]{recipientIds};
        }
        // If several threads match, the one with the lowest id wins.
        Cursor cursor = select(db, TableThreads.TABLE_THREADS, new String[]{TableThreads.COLUMN_ID}, where, args, "_id ASC");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(TableThreads.COLUMN_DATE, System.currentTimeMillis());
        values.put(TableThreads.COLUMN_RECIPIENT_IDS, recipientIds);
        // Type 1 marks more than one recipient, and type 0 one recipient or none.
        values.put(TableThreads.COLUMN_TYPE, recipients.size() > 1 ? 1 : 0);
        if (kindColumn != null && kindId > 0) {
            values.put(kindColumn, kindId);
        }
        long id = db.insert(TableThreads.TABLE_THREADS, null, values);
        Log.d(TAG, "created thread " + id + " for " + recipientIds);
        // Notifies at once, also when called from a threadID query, because the new thread row is
        // already visible.
        notifyChange();
        return id;
    }

    /** Space-separated canonical address ids, sorted, adding addresses not yet known. */
    private static String recipientIds(SQLiteDatabase db, Set<String> recipients) {
        // The TreeSet sorts ids numerically and drops duplicates, so the same recipients in any
        // order give the same string.
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : recipients) {
            // Empty addresses are skipped. With none left, the result is the empty string.
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            // Addresses match as exact stored text, so "+15550100" and "15550100" get different
            // ids.
            Cursor cursor = select(db, TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES,
                    new String[]{TableCanonicalAddresses.COLUMN_ID}, "address=?", new String[]{address}, null);
            try {
                if (cursor.moveToFirst()) {
                    ids.add(cursor.getLong(0));
                    continue;
                }
            } finally {
                cursor.close();
            }
            ContentValues values = new ContentValues(1);
            values.put(TableCanonicalAddresses.COLUMN_ADDRESS, address);
            // A new address is inserted, and its new row id is used.
            ids.add(db.insert(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, null, values));
        }
        return TextUtils.join(" ", ids);
    }

    /** Part data files, for the parts that have one. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only part/<id> URIs serve files, and the id may be in either form.
        if (MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        Cursor cursor = select(db(), TablePart.TABLE_PART, new String[]{TablePart.COLUMN_DATA}, "_id=?",
                new String[]{String.valueOf(pathId(uri, 1))}, null);
        String path = null;
        try {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        // Parts without a data path, such as text parts, have no file.
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        // The mode string, such as "r" or "rw", is turned into open flags by parseMode.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange() {
        // getContext is null until the provider is attached; then there is no resolver to notify.
        if (getContext() == null) {
            return;
        }
        // Changes are reported on the three authority roots rather than on the URI written,
        // whatever table changed.
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + MMS_SMS_AUTHORITY), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + SMS_AUTHORITY), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + MMS_AUTHORITY), null);
    }
}
