/*
 * Exposes the app's SQLCipher tables, plus a few computed contact cursors, through Android's
 * ContentProvider interface. The static UriMatcher turns each request URI into an integer code,
 * and query, insert, update, delete and getType each switch on that code. For plain table URIs the
 * path segment is used directly as the table name. query first validates the projection with
 * checkColumns, then either runs a SQLiteQueryBuilder query on the database from TMDatabaseHelper
 * or returns a cursor built by MergeContactManager or an EmptyCursor. Writes go straight to the
 * database and then notify the content resolver, so cursors that query registered on the same URIs
 * can reload.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableCMAS;
import com.tm.mms.TeleMessageClientApp.data.database.TableCallback;
import com.tm.mms.TeleMessageClientApp.data.database.TableContactsInGroups;
import com.tm.mms.TeleMessageClientApp.data.database.TableDistributionData;
import com.tm.mms.TeleMessageClientApp.data.database.TableDistributionMembers;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.data.database.TableHasIpCapability;
import com.tm.mms.TeleMessageClientApp.data.database.TableMergeContacts;
import com.tm.mms.TeleMessageClientApp.data.database.TableMsgStatus;
import com.tm.mms.TeleMessageClientApp.data.database.TablePhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.database.TablePriority;
import com.tm.mms.TeleMessageClientApp.data.database.TableSplitMsgs;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreadInfo;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.apache.commons.lang3.ArrayUtils;

/**
 * ContentProvider whose content URIs are all single-segment paths under one authority. A code a
 * method does not handle ends in that method's default branch, which throws
 * IllegalArgumentException.
 */
public class TMAppContentProvider extends ContentProvider {
    private static String TAG = "TMAppContentProvider";
    /**
     * These path strings double as SQL table names: query passes them to setTables, and insert,
     * delete and update pass them to the database. Renaming a path therefore renames the table
     * being addressed unless the switch cases are changed too.
     */
    private static final String CALLBACK_BASE_PATH = "callback";
    private static final String PRIORITY_BASE_PATH = "priority";
    private static final String THREAD_INFO_BASE_PATH = "thread_info";
    private static final String CMAS_BASE_PATH = "cmas";
    private static final String SPLIT_MSGS_BASE_PATH = "split_msgs";
    private static final String TM_CONTACTS_BASE_PATH = "tm_contacts";
    private static final String TM_GROUPS_BASE_PATH = "groups";
    private static final String TM_GROUP_CONTACTS_BASE_PATH = "table_group_members";
    private static final String TM_MERGE_BASE_PATH = "mergeContacts";
    private static final String TM_DISTRIBUTION_MEMBERS_PATH = "distribution_members";
    private static final String TM_DISTRIBUTION_DATA_PATH = "distribution_data";
    /**
     * Only query handles this path; it builds a LEFT JOIN of distribution_data and
     * distribution_members. insert, update and delete throw for it.
     */
    public static final String TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH = "join_distribution_data_distribution_memebers_tables";
    /**
     * The four message-status constants hold the same string, so their four URIs are equal and map
     * to one matcher entry. Every switch below sends each of the four codes to the same table, so
     * whichever code the matcher yields, the result is the same.
     */
    public static final String TM_MESSAGE_STATUS_SENT_PATH = "table_msg_status";
    public static final String TM_MESSAGE_STATUS_READ_PATH = "table_msg_status";
    public static final String TM_MESSAGE_STATUS_DELIVERED_PATH = "table_msg_status";
    public static final String TM_MESSAGE_STATUS_ALL_PATH = "table_msg_status";
    public static final String TM_HAS_IP_CAPABILITY_PATH = "table_has_ip_capability";
    private static final String TM_PHONE_ID_PATH = "phone_cache_id";
    private static final String MERGE_CONTACTS_BASE_PATH = "merge_contacts";
    private static final String MERGE_TEMP_BASE_PATH = "merge_contacts_temp";
    private static final String TM_MERGE_DETAILS_BASE_PATH = "allContactsFragment";
    private static final String TM_EMPTY_BASE_PATH = "allContactsFragment_empty";
    private static final String MERGE_CONTACTS_UNIK_PATH = "unik_name";

    /**
     * Match codes returned by URIMatcher. They must stay distinct from each other and from
     * UriMatcher.NO_MATCH (-1), which falls through to the default branches. The numbering is not
     * sequential, since 23 sits among the low codes and 21 and 22 are swapped, so compare by name,
     * not by order.
     */
    private static final int CALLBACK_DIR = 1;
    private static final int PRIORITY_DIR = 2;
    private static final int THREAD_INFO_DIR = 3;
    private static final int CMAS_DIR = 4;
    private static final int SPLIT_MSGS_DIR = 5;
    private static final int TM_CONTACTS_DIR = 6;
    private static final int TM_GROUP_DIR = 7;
    private static final int TM_GROUP_CONTACTS_DIR = 8;
    private static final int TM_MERGE_CONTACTS_CURSOR = 9;
    private static final int TM_MERGE_CONTACTS_DETAILS_CURSOR = 10;
    private static final int TM_EMPTY_DETAILS_CURSOR = 23;
    private static final int TM_DISTRIBUTION_MEMBERS = 11;
    private static final int TM_DISTRIBUTION_DATA = 12;
    private static final int TM_DIST_DATA_JOIN_DIST_MEMBERS = 13;
    private static final int TM_MESSAGE_STATUS_READ = 14;
    private static final int TM_MESSAGE_STATUS_DELIVERED = 15;
    private static final int TM_MESSAGE_STATUS_SENT = 16;
    private static final int TM_MESSAGE_STATUS_ALL = 17;
    private static final int TM_HAS_IP_CAPABILITY_DIR = 18;
    private static final int TM_PHONE_CACHE = 19;
    private static final int MERGE_CONTACTS_DIR = 20;
    private static final int MERGE_CONTACTS_DIR_UNIK = 22;
    private static final int MERGE_TEMP_DIR = 21;

    /**
     * Every URI constant and every matcher entry below is built from this authority. A URI with
     * any other authority gets no match and is rejected by each method.
     */
    private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.clalit.data.contentprovider.app";

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/');

    public static final Uri CALLBACK_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + CALLBACK_BASE_PATH);
    /**
     * The *_ITEM_TYPE strings are MIME-style type names; getType below returns only
     * CALLBACK_ITEM_TYPE from this group.
     */
    public static final String CALLBACK_ITEM_TYPE =
            "vnd.android.cursor.item/callback";

    public static final Uri PRIORITY_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + PRIORITY_BASE_PATH);
    public static final String PRIORITY_ITEM_TYPE =
            "vnd.android.cursor.item/priority";

    public static final Uri THREAD_INFO_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + THREAD_INFO_BASE_PATH);
    public static final String THREAD_INFO_ITEM_TYPE =
            "vnd.android.cursor.item/thread_info";

    public static final Uri CMAS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + CMAS_BASE_PATH);
    public static final String CMAS_ITEM_TYPE =
            "vnd.android.cursor.item/cmas";

    public static final Uri SPLIT_MSGS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + SPLIT_MSGS_BASE_PATH);
    public static final String SPLIT_MSGS_ITEM_TYPE =
            "vnd.android.cursor.item/split_msgs";

    public static final Uri TM_CONTACTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_CONTACTS_BASE_PATH);
    public static final String TM_CONTACTS_ITEM_TYPE =
            "vnd.android.cursor.item/tm_contacts";

    public static final Uri MERGE_CONTACTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + MERGE_CONTACTS_BASE_PATH);
    public static final String MERGE_CONTACTS_ITEM_TYPE =
            "vnd.android.cursor.item/merge_contacts";

    /**
     * Points at the merge_contacts table through the path that query groups by group_id. It is
     * also handed to MergeContactManager.mergeQuery by the TM_MERGE_CONTACTS_CURSOR branch.
     */
    public static final Uri MERGE_CONTACTS_UNIK_URI =
            Uri.parse("content://" + AUTHORITY + '/' + MERGE_CONTACTS_UNIK_PATH);
    public static final String MERGE_CONTACTS_UNIK_TYPE =
            "vnd.android.cursor.item/unik_name";


    /**
     * Temporary merge table, handled like merge_contacts but stored under its own table name.
     */
    public static final Uri MERGE_TEMP_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + MERGE_TEMP_BASE_PATH);
    public static final String MERGE_TEMP_ITEM_TYPE =
            "vnd.android.cursor.item/merge_contacts_temp";

    public static final Uri TM_PHONE_ID_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_PHONE_ID_PATH);
    public static final String TM_PHONE_ID_TYPE =
            "vnd.android.cursor.item/phone_cache_id";

    public static final Uri TM_GROUPS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_GROUPS_BASE_PATH);
    public static final String TM_GROUPS_ITEM_TYPE =
            "vnd.android.cursor.item/groups";

    public static final Uri TM_GROUP_CONTACTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_GROUP_CONTACTS_BASE_PATH);
    public static final String TM_GROUP_CONTACTS_ITEM_TYPE =
            "vnd.android.cursor.item/table_group_members";

    /**
     * Has no table of its own: query answers it with a cursor from MergeContactManager, and the
     * write methods throw for it.
     */
    public static final Uri TM_MERGE_CONTACTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_MERGE_BASE_PATH);

    /**
     * Served like TM_MERGE_CONTACTS_CONTENT_URI, but with the ENA filter chosen from the app's
     * configuration and no grouped URI passed on.
     */
    public static final Uri TM_MERGE_DETAILS_CONTACTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_MERGE_DETAILS_BASE_PATH);

    /**
     * query answers this URI with an EmptyCursor and never touches the database.
     */
    public static final Uri TM_EMPTY_CONTACTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_EMPTY_BASE_PATH);


    public static final Uri TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_DISTRIBUTION_MEMBERS_PATH);
    public static final String TM_DISTRIBUTION_ITEM_TYPE =
            "vnd.android.cursor.item/distribution_members";

    public static final Uri TM_DISTRIBUTION_DATA_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_DISTRIBUTION_DATA_PATH);
    public static final String TM_DISTRIBUTION_DATA_ITEM_TYPE =
            "vnd.android.cursor.item/distribution_data";

    /**
     * Read-only join URI; checkColumns accepts any column name from either joined table's column
     * list.
     */
    public static final Uri TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH);

    public static final Uri TM_MESSAGE_STATUS_READ_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_MESSAGE_STATUS_READ_PATH);
    public static final Uri TM_MESSAGE_STATUS_DELIVERED_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_MESSAGE_STATUS_DELIVERED_PATH);
    public static final Uri TM_MESSAGE_STATUS_SENT_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_MESSAGE_STATUS_SENT_PATH);
    public static final Uri TM_MESSAGE_STATUS_PATH_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_MESSAGE_STATUS_ALL_PATH);

    public static final Uri TM_HAS_IP_CAPABILITY_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + '/' + TM_HAS_IP_CAPABILITY_PATH);


    /**
     * Starts with NO_MATCH, so a URI that was never registered yields -1 and reaches the default
     * branches.
     */
    private static final UriMatcher URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIMatcher.addURI(AUTHORITY, CALLBACK_BASE_PATH, CALLBACK_DIR);
        URIMatcher.addURI(AUTHORITY, PRIORITY_BASE_PATH, PRIORITY_DIR);
        URIMatcher.addURI(AUTHORITY, THREAD_INFO_BASE_PATH, THREAD_INFO_DIR);
        URIMatcher.addURI(AUTHORITY, CMAS_BASE_PATH, CMAS_DIR);
        URIMatcher.addURI(AUTHORITY, SPLIT_MSGS_BASE_PATH, SPLIT_MSGS_DIR);
        URIMatcher.addURI(AUTHORITY, TM_CONTACTS_BASE_PATH, TM_CONTACTS_DIR);
        URIMatcher.addURI(AUTHORITY, TM_GROUPS_BASE_PATH, TM_GROUP_DIR);
        URIMatcher.addURI(AUTHORITY, TM_GROUP_CONTACTS_BASE_PATH, TM_GROUP_CONTACTS_DIR);
        URIMatcher.addURI(AUTHORITY, TM_MERGE_BASE_PATH, TM_MERGE_CONTACTS_CURSOR);
        URIMatcher.addURI(AUTHORITY, TM_MERGE_DETAILS_BASE_PATH, TM_MERGE_CONTACTS_DETAILS_CURSOR);
        URIMatcher.addURI(AUTHORITY, TM_DISTRIBUTION_MEMBERS_PATH, TM_DISTRIBUTION_MEMBERS);
        URIMatcher.addURI(AUTHORITY, TM_DISTRIBUTION_DATA_PATH, TM_DISTRIBUTION_DATA);
        URIMatcher.addURI(AUTHORITY, TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH, TM_DIST_DATA_JOIN_DIST_MEMBERS);
        // These four calls register the same path string, so they share one matcher node and do
        // not add four separate routes.
        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_READ_PATH, TM_MESSAGE_STATUS_READ);
        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_DELIVERED_PATH, TM_MESSAGE_STATUS_DELIVERED);
        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_SENT_PATH, TM_MESSAGE_STATUS_SENT);
        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_ALL_PATH, TM_MESSAGE_STATUS_ALL);
        URIMatcher.addURI(AUTHORITY, TM_HAS_IP_CAPABILITY_PATH, TM_HAS_IP_CAPABILITY_DIR);
        URIMatcher.addURI(AUTHORITY, TM_PHONE_ID_PATH, TM_PHONE_CACHE);
        URIMatcher.addURI(AUTHORITY, MERGE_CONTACTS_BASE_PATH, MERGE_CONTACTS_DIR);
        URIMatcher.addURI(AUTHORITY, MERGE_TEMP_BASE_PATH, MERGE_TEMP_DIR);
        URIMatcher.addURI(AUTHORITY, MERGE_CONTACTS_UNIK_PATH, MERGE_CONTACTS_DIR_UNIK);
        URIMatcher.addURI(AUTHORITY, TM_EMPTY_BASE_PATH, TM_EMPTY_DETAILS_CURSOR);
    }

    /**
     * Runs before any other provider call, so the logger is created with the provider's context
     * before query or the write methods log through it.
     */
    @Override
    public boolean onCreate() {
        Log.createInstance(getContext());
        return false;
    }

    /**
     * Resolves the URI to a code, checks the projection against the allowed columns, then picks a
     * source. For the merge and empty URIs the cursor is built directly; for every other URI a
     * table or join is set on the query builder. The database query runs only when queryDatabase
     * is still true.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Runs before the switch, so an unknown URI is already rejected here with
        // IllegalArgumentException and a projection column outside the table's list fails before
        // any database access.
        checkColumns(uri, projection);
        // Set the table
        boolean queryDatabase = true;
        String groupBy = null;
        String searchValue = null;
        String addressToExclude = null;
        // Same matcher code drives checkColumns above and the switch below, so both must handle
        // the same set of codes.
        int uriType = URIMatcher.match(uri);
        Cursor cursor = null;
        switch (uriType) {
        // selectionArgs are read by position here, not bound into SQL: [0] is an integer flag, [1]
        // the search text, [2] an address to exclude. For example, {"1", "an"} gives the flag 1,
        // the search value "an" and a null address.
        case TM_MERGE_CONTACTS_CURSOR:
            queryDatabase = false;
            int shouldShowOnlyEnaUsers = 0;
            if (selectionArgs != null && selectionArgs.length > 0) {
                // Integer.valueOf throws NumberFormatException for a non-numeric first argument,
                // so callers must pass a number there.
                shouldShowOnlyEnaUsers = Integer.valueOf(selectionArgs[0]);
                if (selectionArgs.length > 1) {
                    searchValue = selectionArgs[1];
                }
                if (selectionArgs.length > 2) {
                    addressToExclude = selectionArgs[2];
                }
            }
            // The parsed flag is handed to SearchContactsUtils before mergeQuery runs. The flag
            // defaults to 0 when no arguments are given.
            SearchContactsUtils.shouldShowOnlyIp(getContext(), shouldShowOnlyEnaUsers);
            // Only selection and the parsed arguments reach mergeQuery; projection and sortOrder
            // are not forwarded for this URI.
            cursor = MergeContactManager.getInstance().mergeQuery(getContext(), MERGE_CONTACTS_UNIK_URI, selection, false, false, searchValue, addressToExclude, true);
            break;
        case TM_MERGE_CONTACTS_DETAILS_CURSOR:
            queryDatabase = false;
            // When the app is the default SMS app, showOnlyENA is false. Otherwise it is true
            // unless CommonUtils reports ENA with a short code, so false means no ENA filtering is
            // requested.
            boolean showOnlyENA = FlavorConfig.instance().isDefaultSms(getContext())? false:!CommonUtils.hasENAwithShortCode(getContext());
            if (selectionArgs != null && selectionArgs.length > 0) {
                Integer.valueOf(selectionArgs[0]);
                if (selectionArgs.length > 1) {
                    // Arguments [1] and [2] are read exactly as in the previous case: search text
                    // and an address to exclude, each null when missing.
                    searchValue = selectionArgs[1];
                }
                if (selectionArgs.length > 2) {
                    addressToExclude = selectionArgs[2];
                }
            }

            // No grouped URI is passed here, unlike the TM_MERGE_CONTACTS_CURSOR case, and
            // showOnlyENA comes from configuration rather than from the arguments.
            cursor = MergeContactManager.getInstance().mergeQuery(getContext(), null, selection, showOnlyENA, false, searchValue, addressToExclude, false);
            break;
        case TM_EMPTY_DETAILS_CURSOR:
            queryDatabase = false;
            cursor = new EmptyCursor();
            break;
        case MERGE_CONTACTS_DIR:
            queryBuilder.setTables(MERGE_CONTACTS_BASE_PATH);
            break;
        // Same table as MERGE_CONTACTS_DIR, but the groupBy set here makes SQLite return one row
        // per group_id value.
        case MERGE_CONTACTS_DIR_UNIK:
            queryBuilder.setTables(MERGE_CONTACTS_BASE_PATH);
            groupBy = "group_id";
            break;
        case MERGE_TEMP_DIR:
            queryBuilder.setTables(MERGE_TEMP_BASE_PATH);
            break;
        case CALLBACK_DIR:
            queryBuilder.setTables(CALLBACK_BASE_PATH);
            break;
        case PRIORITY_DIR:
            queryBuilder.setTables(PRIORITY_BASE_PATH);
            break;
        case THREAD_INFO_DIR:
            queryBuilder.setTables(THREAD_INFO_BASE_PATH);
            break;
        case CMAS_DIR:
            queryBuilder.setTables(CMAS_BASE_PATH);
            break;
        case SPLIT_MSGS_DIR:
            queryBuilder.setTables(SPLIT_MSGS_BASE_PATH);
            break;
        case TM_CONTACTS_DIR:
            queryBuilder.setTables(TM_CONTACTS_BASE_PATH);
            break;
        case TM_GROUP_DIR:
            queryBuilder.setTables(TM_GROUPS_BASE_PATH);
            break;
        case TM_GROUP_CONTACTS_DIR:
            queryBuilder.setTables(TM_GROUP_CONTACTS_BASE_PATH);
            break;
        case TM_DISTRIBUTION_MEMBERS:
            queryBuilder.setTables(TM_DISTRIBUTION_MEMBERS_PATH);
            break;
        case TM_DISTRIBUTION_DATA:
            queryBuilder.setTables(TM_DISTRIBUTION_DATA_PATH);
            break;
        case TM_HAS_IP_CAPABILITY_DIR:
            queryBuilder.setTables(TM_HAS_IP_CAPABILITY_PATH);
            break;
        case TM_PHONE_CACHE:
            queryBuilder.setTables(TM_PHONE_ID_PATH);
            break;
        case TM_MESSAGE_STATUS_READ:
            queryBuilder.setTables(TM_MESSAGE_STATUS_READ_PATH);
            break;
        case TM_MESSAGE_STATUS_DELIVERED:
            queryBuilder.setTables(TM_MESSAGE_STATUS_DELIVERED_PATH);
            break;
        case TM_MESSAGE_STATUS_SENT:
            queryBuilder.setTables(TM_MESSAGE_STATUS_SENT_PATH);
            break;
        case TM_MESSAGE_STATUS_ALL:
            queryBuilder.setTables(TM_MESSAGE_STATUS_ALL_PATH);
            break;
        // LEFT JOIN keeps every distribution_data row. A list with three members yields three
        // rows, and a list with no members yields one row whose member columns are NULL.
        case TM_DIST_DATA_JOIN_DIST_MEMBERS:
            queryBuilder.setTables(TM_DISTRIBUTION_DATA_PATH +
                    " LEFT JOIN " + TM_DISTRIBUTION_MEMBERS_PATH +
                    " ON " + TM_DISTRIBUTION_DATA_PATH + "._id"
                    + " = " + TM_DISTRIBUTION_MEMBERS_PATH + ".distribution_id");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Table and join cases read through the same writable database handle that insert, update
        // and delete use.
        if (queryDatabase) {
            SQLiteDatabase db = TMDatabaseHelper.getInstance(getContext()).getWritableDatabase();
            // groupBy stays null for every table case except MERGE_CONTACTS_DIR_UNIK, and a null
            // groupBy produces a query with no GROUP BY clause.
            if (groupBy == null) {
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, groupBy, null, sortOrder);
            } else {
                String[] columns = new String[TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS.length + 1];
                for (int i = 0; i < TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS.length; ++i) {
                    columns[i] = TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS[i];
                }
                columns[columns.length - 1] = "MIN(_id)";
                // Grouped query on merge_contacts with the caller's projection, selection and sort
                // order, grouped by group_id.
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, groupBy, null, sortOrder);
            }
        }

        // Registers the cursor on the request URI, so a later notifyChange from insert, update or
        // delete on this URI lets loaders refresh it. The null check covers a merge cursor that
        // comes back null.
        if(cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Returns a fixed string for each of the thirteen codes listed. The distribution,
     * message-status, join, merge-cursor and empty URIs are not listed and throw
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        int uriType = URIMatcher.match(uri);
        switch (uriType) {
            case CALLBACK_DIR:
                return CALLBACK_ITEM_TYPE;
            case PRIORITY_DIR:
                return PRIORITY_BASE_PATH;
            case THREAD_INFO_DIR:
                return THREAD_INFO_BASE_PATH;
            case CMAS_DIR:
                return CMAS_BASE_PATH;
            case SPLIT_MSGS_DIR:
                return SPLIT_MSGS_BASE_PATH;
            case TM_CONTACTS_DIR:
                return TM_CONTACTS_BASE_PATH;
            case TM_GROUP_DIR:
                return TM_GROUPS_BASE_PATH;
            case TM_GROUP_CONTACTS_DIR:
                return TM_GROUP_CONTACTS_BASE_PATH;
            case TM_HAS_IP_CAPABILITY_DIR:
                return TM_HAS_IP_CAPABILITY_PATH;
            case TM_PHONE_CACHE:
                return TM_PHONE_ID_PATH;
            case MERGE_CONTACTS_DIR:
                return MERGE_CONTACTS_BASE_PATH;
            case MERGE_CONTACTS_DIR_UNIK:
                return MERGE_CONTACTS_UNIK_PATH;
            case MERGE_TEMP_DIR:
                return MERGE_TEMP_BASE_PATH;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private String concatenateSelection(String selection1, String selection2) {
        if (TextUtils.isEmpty(selection1) && TextUtils.isEmpty(selection2)) {
            return "";
        }
        if (TextUtils.isEmpty(selection1)) {
            return selection2;
        }
        if (TextUtils.isEmpty(selection2)) {
            return selection1;
        }
        return "((" + selection1 + ") AND (" + selection2 + "))";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        SQLiteDatabase db = TMDatabaseHelper.getInstance(getContext()).getWritableDatabase();

        int uriType = URIMatcher.match(uri);
        String table = "";
        long row = -1;
        switch (uriType) {
            case CALLBACK_DIR:
                table = CALLBACK_BASE_PATH;
                break;
            case PRIORITY_DIR:
                table = PRIORITY_BASE_PATH;
                break;
            case THREAD_INFO_DIR:
                table = THREAD_INFO_BASE_PATH;
                break;
            case CMAS_DIR:
                table = CMAS_BASE_PATH;
                break;
            case SPLIT_MSGS_DIR:
                table = SPLIT_MSGS_BASE_PATH;
                break;
            case TM_CONTACTS_DIR:
                table = TM_CONTACTS_BASE_PATH;
                break;
            case TM_GROUP_DIR:
                table = TM_GROUPS_BASE_PATH;
                break;
            case TM_GROUP_CONTACTS_DIR:
                table = TM_GROUP_CONTACTS_BASE_PATH;
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                table = TM_HAS_IP_CAPABILITY_PATH;
                break;
            case TM_PHONE_CACHE:
                table = TM_PHONE_ID_PATH;
                break;
            // The four status codes share one table, whichever of them the matcher returned.
            case TM_MESSAGE_STATUS_READ:
            case TM_MESSAGE_STATUS_DELIVERED:
            case TM_MESSAGE_STATUS_SENT:
            case TM_MESSAGE_STATUS_ALL:
                table = TM_MESSAGE_STATUS_ALL_PATH;
                break;
            case MERGE_CONTACTS_DIR:
                table = MERGE_CONTACTS_BASE_PATH;
                break;
            case MERGE_TEMP_DIR:
                table = MERGE_TEMP_BASE_PATH;
                break;
            case TM_DISTRIBUTION_MEMBERS:
                table = TM_DISTRIBUTION_MEMBERS_PATH;
                break;
            case TM_DISTRIBUTION_DATA:
                table = TM_DISTRIBUTION_DATA_PATH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // db.insert reports failure as -1, in which case the method returns null and sends no
        // notification.
        row = db.insert(table, null, values);
        if (row > 0) {
            StringBuilder builder = new StringBuilder(uri.toString());
            builder.append('/');
            builder.append(row);
            result = Uri.parse(builder.toString());
            if (Log.isLoggable(TAG, 2))
                Log.d(TAG, "insert " + uri + " succeeded");

            // The notification goes to the new row's URI, a descendant of the table URI on which
            // query cursors register.
            getContext().getContentResolver().notifyChange(result,
                    null);
        }
        else {
            // The failure path logs the whole ContentValues, so every column value being inserted
            // ends up in the log.
            Log.e(TAG, "insert: failed! " + values.toString());
        }

        return result;
    }

    /**
     * Deletes rows of the matched table that satisfy selection and returns the count. With a null
     * selection, every row of the table is removed. The join, merge-cursor and empty URIs throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Decides whether observers of the URI are notified after the delete; only the tm_contacts
        // case turns it off.
        boolean shouldSync = true;
        SQLiteDatabase db = TMDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();

        int rowsDeleted;
        int uriType = URIMatcher.match(uri);
        switch (uriType) {
            case CALLBACK_DIR:
                rowsDeleted = db.delete(CALLBACK_BASE_PATH, selection,
                        selectionArgs);
                break;
            case PRIORITY_DIR:
                rowsDeleted = db.delete(PRIORITY_BASE_PATH, selection,
                        selectionArgs);
                break;
            case THREAD_INFO_DIR:
                rowsDeleted = db.delete(THREAD_INFO_BASE_PATH, selection,
                        selectionArgs);
                break;
            case CMAS_DIR:
                rowsDeleted = db.delete(CMAS_BASE_PATH, selection,
                        selectionArgs);
                break;
            case SPLIT_MSGS_DIR:
                rowsDeleted = db.delete(SPLIT_MSGS_BASE_PATH, selection,
                        selectionArgs);
                break;
            case TM_CONTACTS_DIR:
                // Deletes from tm_contacts send no change notification, so cursors registered on
                // TM_CONTACTS_CONTENT_URI are not told to reload after this call.
                shouldSync = false;
                rowsDeleted = db.delete(TM_CONTACTS_BASE_PATH, selection,
                        selectionArgs);
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                rowsDeleted = db.delete(TM_HAS_IP_CAPABILITY_PATH, selection,
                        selectionArgs);
                break;
            case TM_PHONE_CACHE:
                rowsDeleted = db.delete(TM_PHONE_ID_PATH, selection,
                        selectionArgs);
                break;
            case TM_GROUP_DIR:
                rowsDeleted = db.delete(TM_GROUPS_BASE_PATH, selection,
                        selectionArgs);
                break;
            case TM_GROUP_CONTACTS_DIR:
                rowsDeleted = db.delete(TM_GROUP_CONTACTS_BASE_PATH, selection,
                        selectionArgs);
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
            case TM_MESSAGE_STATUS_READ:
            case TM_MESSAGE_STATUS_SENT:
            case TM_MESSAGE_STATUS_ALL:
                rowsDeleted = db.delete(TM_MESSAGE_STATUS_ALL_PATH, selection,
                        selectionArgs);
                break;
            case MERGE_CONTACTS_DIR:
                rowsDeleted = db.delete(MERGE_CONTACTS_BASE_PATH, selection,
                        selectionArgs);
                break;
            case MERGE_TEMP_DIR:
                rowsDeleted = db.delete(MERGE_TEMP_BASE_PATH, selection,
                        selectionArgs);
                break;
            case TM_DISTRIBUTION_MEMBERS:
                rowsDeleted = db.delete(TM_DISTRIBUTION_MEMBERS_PATH, selection,
                        selectionArgs);
                break;
            case TM_DISTRIBUTION_DATA:
                rowsDeleted = db.delete(TM_DISTRIBUTION_DATA_PATH, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The notification is sent even when rowsDeleted is 0, for every table except tm_contacts.
        if (shouldSync) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * Applies values to the rows of the matched table that satisfy selection and returns the
     * number changed. Unlike insert and delete, the two distribution tables are not handled here
     * and throw IllegalArgumentException, as do the join, merge-cursor and empty URIs.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = TMDatabaseHelper.getInstance(getContext())
                .getWritableDatabase();

        int rowsUpdated;
        int uriType = URIMatcher.match(uri);
        switch (uriType) {
            case CALLBACK_DIR:
                rowsUpdated = db.update(CALLBACK_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case PRIORITY_DIR:
                rowsUpdated = db.update(PRIORITY_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case THREAD_INFO_DIR:
                rowsUpdated = db.update(THREAD_INFO_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case CMAS_DIR:
                rowsUpdated = db.update(CMAS_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case SPLIT_MSGS_DIR:
                rowsUpdated = db.update(SPLIT_MSGS_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case TM_CONTACTS_DIR:
                rowsUpdated = db.update(TM_CONTACTS_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                rowsUpdated = db.update(TM_HAS_IP_CAPABILITY_PATH, values, selection,
                        selectionArgs);
                break;
            case TM_PHONE_CACHE:
                rowsUpdated = db.update(TM_PHONE_ID_PATH, values, selection,
                        selectionArgs);
                break;
            case TM_GROUP_DIR:
                rowsUpdated = db.update(TM_GROUPS_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case TM_GROUP_CONTACTS_DIR:
                rowsUpdated = db.update(TM_GROUP_CONTACTS_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
            case TM_MESSAGE_STATUS_READ:
            case TM_MESSAGE_STATUS_SENT:
            case TM_MESSAGE_STATUS_ALL:
                rowsUpdated = db.update(TM_MESSAGE_STATUS_ALL_PATH, values, selection,
                        selectionArgs);
                break;
            case MERGE_CONTACTS_DIR:
                rowsUpdated = db.update(MERGE_CONTACTS_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            case MERGE_TEMP_DIR:
                rowsUpdated = db.update(MERGE_TEMP_BASE_PATH, values, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent for every handled URI, including when no row matched and rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }
	    
    /**
     * Chooses the allowed column list for the URI's table and checks the projection against it.
     * The two merge-cursor URIs and the empty URI skip the check because their cursors do not come
     * from a table. Any other unmatched code throws, which is what rejects unknown URIs at the
     * start of query.
     */
    private void checkColumns(Uri uri, String[] projection) {
        int uriType = URIMatcher.match(uri);
        switch (uriType) {
        case CALLBACK_DIR:
            checkColumns(TableCallback.TABLE_CALLBACK_ALL_COLUMNS, projection);
            break;
        case PRIORITY_DIR:
            checkColumns(TablePriority.TABLE_PRIORITY_ALL_COLUMNS, projection);
            break;
        case THREAD_INFO_DIR:
            checkColumns(TableThreadInfo.TABLE_THREAD_INFO_ALL_COLUMNS, projection);
            break;
        case CMAS_DIR:
            checkColumns(TableCMAS.TABLE_CMAS_ALL_COLUMNS, projection);
            break;
        case SPLIT_MSGS_DIR:
            checkColumns(TableSplitMsgs.TABLE_SPLIT_MESSAGES_ALL_COLUMNS, projection);
            break;
        case TM_CONTACTS_DIR:
            checkColumns(TableTMContacts.TABLE_TM_CONTACTS_ALL_COLUMNS, projection);
            break;
        case TM_PHONE_CACHE:
            checkColumns(TablePhoneIDCache.TABLE_PHONE_CAHCE_COLUMNS, projection);
            break;
        case TM_GROUP_DIR:
            checkColumns(TableGroup.TABLE_GROUP_ALL_COLUMNS, projection);
            break;
        case TM_GROUP_CONTACTS_DIR:
            checkColumns(TableContactsInGroups.TABLE_TM_GROUP_CONTACTS_ALL_COLUMNS, projection);
            break;
        case TM_HAS_IP_CAPABILITY_DIR:
            checkColumns(TableHasIpCapability.TABLE_HAS_IP_CAPABILITY_ALL_COLUMNS, projection);
            break;
        case TM_DISTRIBUTION_MEMBERS:
            checkColumns(TableDistributionMembers.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
            break;
        case TM_DISTRIBUTION_DATA:
            checkColumns(TableDistributionData.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
            break;
        case TM_DIST_DATA_JOIN_DIST_MEMBERS:
            // The join accepts any name from either table's column list. Names are compared
            // exactly as given, so a table-qualified name such as a dotted "table.column" passes
            // only if it appears in that form in one of the lists.
            checkColumns((String[]) ArrayUtils.addAll(TableDistributionData.TABLE_MESSAGE_CONF_ALL_COLUMNS, TableDistributionMembers.TABLE_MESSAGE_CONF_ALL_COLUMNS), projection);
            break;
        case TM_MESSAGE_STATUS_DELIVERED:
        case TM_MESSAGE_STATUS_READ:
        case TM_MESSAGE_STATUS_SENT:
        case TM_MESSAGE_STATUS_ALL:
            checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
            break;
        case MERGE_CONTACTS_DIR:
        case MERGE_TEMP_DIR:
        case MERGE_CONTACTS_DIR_UNIK:
            checkColumns(TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS, projection);
            break;
        case TM_MERGE_CONTACTS_CURSOR:
        case TM_MERGE_CONTACTS_DETAILS_CURSOR:
        case TM_EMPTY_DETAILS_CURSOR:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

    }

    /**
     * A null projection means all columns and is always accepted. Otherwise each requested name
     * must appear exactly, with matching case, in available. For example, with available {_id,
     * name}, the request {name, name} passes because duplicates collapse in the set, while {name,
     * age} throws. Expressions such as "MIN(_id)" are rejected unless a list contains that exact
     * text.
     */
    private void checkColumns(String[] available, String[] request) {
        if (request == null)
            return;

        HashSet<String> allSet = null;
        allSet = new HashSet<String>(Arrays.asList(request));

        HashSet<String> availableSet = new HashSet<String>(
                Arrays.asList(available));
        if (!availableSet.containsAll(allSet))
            throw new IllegalArgumentException("Unknown columns in projection");
    }

}
