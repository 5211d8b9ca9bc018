/*
 * Searches contacts in two places: the device contacts provider and this app's own contacts
 * provider at TM_CONTACTS_CONTENT_URI. Each search method first decides whether the typed text is
 * a phone-number search by using CommonUtils.isPhoneNumberSearch and preparedNumberForSearch. A
 * number search becomes an id list or a LIKE on a stored number, while a name search becomes LIKE
 * prefix and word-prefix patterns built straight into the selection text. The QueryDetails
 * builders return the selection, arguments, projection and limit without running a query, and the
 * cursor methods run them. joinCursors then merges a local cursor and a server cursor into one
 * sorted cursor.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.PhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CompanyCursorWrapper;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactCursorWrapper;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsFragmentBase;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsNameCursorWrapper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchContactsUtils {

    public static final String SORT_ORDER_PERSONAL_CONTACTS = "display_name COLLATE NOCASE,data1";
    public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    public static final Uri TM_CONTACTS_CONTENT_URI = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
    public static final Uri TM_MERGE_DETAILS_CONTACTS_CONTENT_URI = TMAppContentProvider.TM_MERGE_DETAILS_CONTACTS_CONTENT_URI;
    public static final Uri TM_EMPTY_CONTENT_URI = TMAppContentProvider.TM_EMPTY_CONTACTS_CONTENT_URI;

    /**
     * Returns null when READ_CONTACTS is not granted. Otherwise it queries contact rows (not data
     * rows) sorted by name. The result is wrapped in ContactsNameCursorWrapper with 103 when
     * onlyIpMessaing is set and 100 otherwise.
     */
    public static Cursor getLocalContactsCursor(Context context, String query) {
        if (!CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        String selection = "display_name<>''";
        boolean onlyIp = CommonUtils.getInstance(context).onlyIpMessaing();
        boolean isPhoneNumber = false;
        Uri localContentUri;

        // An empty query also takes this branch and lists every contact. A non-empty name goes
        // through the provider's filter URI, and Uri.encode keeps spaces and slashes in the query
        // from breaking the path.
        if (TextUtils.isEmpty(query) || !CommonUtils.isPhoneNumberSearch(query)) { // Name search
            localContentUri = (TextUtils.isEmpty(query))
                    ? ContactsFragmentBase.ContactsQuery.CONTENT_URI
                    : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query));
        } else {
            localContentUri = ContactsFragmentBase.ContactsQuery.CONTENT_URI;
            String number = CommonUtils.preparedNumberForSearch(query);
            // If the prepared number is empty, the selection stays "display_name<>''", so the
            // search returns every named contact with no number filter.
            isPhoneNumber = !TextUtils.isEmpty(number);
            if (isPhoneNumber) {
                // The first element of getRawIds is joined into an IN list; for example, ids
                // "12,34" give "display_name<>'' AND _id in (12,34) ".
                String ids = CommonUtils.toCSV((List) PhoneIDCache.getInstance().getRawIds(context, number).get(0));
                selection = "display_name<>'' AND _id in (" + ids + ") ";
            }
        }
        Cursor cursor = context.getContentResolver().query(localContentUri,
                null, selection, null, "display_name COLLATE NOCASE");
        if (onlyIp) {
            cursor = new ContactsNameCursorWrapper(cursor, context, 103);
        } else {
            cursor = new ContactsNameCursorWrapper(cursor, context, 100);
        }
        return cursor;
    }

    /**
     * Searches data rows (phone rows, and email rows when getLocalQueryDetails allows them) rather
     * than contact rows, using the selection, arguments, projection and limit built by
     * getLocalQueryDetails.
     */
    public static Cursor getLocalContactsCursor(Context context, String query, int flowState, String whereColumn, boolean useIndicator) {
        if (!CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        Cursor localCursor;
        boolean withTelephony = CommonUtils.hasEnterpriseNumber(context) || CommonUtils.getVoiceCallFlag(context);
        boolean onlyIp = CommonUtils.getInstance(context).onlyIpMessaing();
        // onlyIp is forced true for flowState 2 or 3, and is also true when onlyIpMessaing is set
        // and neither an enterprise number nor the voice-call flag is present.
        onlyIp = isGroupState(flowState) || (onlyIp && !withTelephony);
        QueryDetails localQueryDetails = getLocalQueryDetails(context, query, whereColumn, onlyIp);
        // This query overload has no limit parameter, so the limit text is appended to the sort
        // order, as in "display_name COLLATE NOCASE,data1 limit 100".
        localCursor = context.getContentResolver().query(
                CONTENT_URI, localQueryDetails.getProjection(),
                localQueryDetails.getSelection(), localQueryDetails.getSelectionArgs(),
                SORT_ORDER_PERSONAL_CONTACTS + localQueryDetails.getLimit());
        if (useIndicator && onlyIp) {
            localCursor = new ContactCursorWrapper(localCursor, context, 101);
        }
        return localCursor;
    }

    /**
     * Builds the selection for phone and email data rows. It is a mimetype clause with "?"
     * placeholders, then account exclusions, then the query filter, then the caller's whereColumn.
     */
    public static QueryDetails getLocalQueryDetails(Context context, String query, String whereColumn, boolean onlyIp) {
        String selection;
        String limit = "";
        String[] selectionArgs;
        // Starts with " AND" because it is appended after the mimetype clause, which ends in ")".
        // It drops rows from the listed accounts, from the app's own account name resource, and
        // from any account name containing "account" or "Telegram".
        String addAccount = " AND account_name NOT IN ('WhatsApp', 'Linkedin','facebook','";
        addAccount += context.getString(R.string.account_name);
        addAccount += "') AND account_name NOT Like '%account%' ";
        addAccount += " AND account_name NOT Like '%Telegram%'  ";

        // email rows are queried only with an enterprise number and a name search
        boolean withEmail = CommonUtils.hasEnterpriseNumber(context);

        String select = addAccount;
        if (!TextUtils.isEmpty(query)) {
            boolean isPhoneNum = false;
            String phoneNum = "";
            if (CommonUtils.isPhoneNumberSearch(query)) {
                phoneNum = CommonUtils.preparedNumberForSearch(query);
                isPhoneNum = !TextUtils.isEmpty(phoneNum);
            }

            // With onlyIp the ids come from TmContacts.search; otherwise they come from the first
            // element of the PhoneIDCache result. Email rows are switched off because only phone
            // ids are matched.
            if (isPhoneNum) {
                String ids = onlyIp
                        ? CommonUtils.toCSV(TmContacts.getInstance(context).search(phoneNum))
                        : CommonUtils.toCSV((List) PhoneIDCache.getInstance().getRawIds(context, phoneNum).get(0));
                select = select + " AND (_id in (" + ids + ") )";
                withEmail = false;
            } else {
                // quotes in the typed text are doubled so they stay inside the SQL literals
                String safeQuery = query.replace("'", "''");
                // Matches a display name starting with the text, or a word inside the name
                // starting with it, or data1 or data3 starting with it. getEmailContacts is
                // spliced into the open data3 literal: for "an" with a false second argument the
                // result ends "data3 LIKE 'an%' OR data1 LIKE 'an%' OR data4 LIKE 'an%')".
                select = select + " AND (display_name LIKE '" + safeQuery + "%' OR display_name"
                        + " LIKE '% " + safeQuery + "%'" + " OR data1 LIKE '" + safeQuery + "%'"
                        + " OR data3 LIKE '" + safeQuery
                        + getEmailContacts(safeQuery, withEmail && !WebRtcHelper.isDialerQuery())
                        + "%')";
                // One-character searches run without a limit; longer name searches are capped at
                // 100 rows.
                if (query.length() > 1)
                    limit = " limit 100";
            }
        } else {
            // An empty query never selects email rows, so only the phone mimetype is used.
            withEmail = false;
        }

        // whereColumn is appended verbatim, so the caller must supply its own leading " AND ".
        if (!TextUtils.isEmpty(whereColumn)) {
            select += whereColumn;
        }

        // The number of "?" placeholders must equal the number of arguments. Both come from
        // withEmail: one phone mimetype when it is false, and phone plus email when it is true.
        selectionArgs = getSelectionArgs(!withEmail);
        if (withEmail)
            selection = getEmailMimeType(false) + select;
        else
            selection = getEmailMimeType(true) + select;
        String[] projection = {"lookup", "data1", "display_name", "_id", "photo_thumb_uri", "contact_id", "raw_contact_id"};
        return new QueryDetails(selection, selectionArgs, projection, limit);
    }

    /**
     * Queries company rows (contact_type=1) in the app provider. A name search is capped at 100
     * rows. When onlyIp is true, rows with a non-empty mobile are required and rows with
     * contact_has_application sort first; otherwise the cursor is wrapped in CompanyCursorWrapper.
     */
    public static Cursor getCompanyContactsCursorUnique(Context context, String query, int flowState, String whereColumn) {
        boolean onlyIp = shouldShowOnlyIp(context, flowState);
        String selection;
        String limit = "";
        if (!TextUtils.isEmpty(query)) {
            // quotes in the typed text are doubled so they stay inside the SQL literals
            String safeQuery = query.replace("'", "''");
            StringBuilder sb = new StringBuilder();
            sb.append("contact_type=1");
            boolean isPhoneNum = false;
            String phoneNum = "";
            if (CommonUtils.isPhoneNumberSearch(query)) {
                phoneNum = CommonUtils.preparedNumberForSearch(query);
                isPhoneNum = !TextUtils.isEmpty(phoneNum);
            }

            if (isPhoneNum) {
                // The "AND (" opened here is closed by one of the two branches below. For example,
                // number "0501" with onlyIp gives "contact_type=1 AND (tm_noraml_mobile_number
                // LIKE '%0501%'  ) AND (mobile IS NOT NULL AND mobile <> '' )".
                sb.append(" AND (tm_noraml_mobile_number LIKE '%" + phoneNum.replace("'", "''") + "%' ");
            } else {
                sb.append(" AND (display_name LIKE '" + safeQuery + "%' OR display_name"
                        + " LIKE '% " + safeQuery + "%'" + " OR mobile LIKE '" + safeQuery + "%'" + " OR mobile LIKE '%" + safeQuery + "%' ");
                limit = " limit 100";
            }

            if (onlyIp) {
                // The builder always holds at least "contact_type=1", so both length checks always
                // pass.
                if (sb.toString().length() > 0) {
                    sb.append(" ) AND (");
                }
                sb.append("mobile IS NOT NULL AND mobile <> '' ");
                if (sb.toString().length() > 0) {
                    sb.append(")");
                }
            } else {
                // The email clauses use the typed text even for number searches. "%@" matches the
                // text at the start of an email domain.
                sb.append(" OR email LIKE '" + safeQuery + "%' OR email LIKE '%@" + safeQuery + "%')");
            }

            selection = sb.toString();

        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("contact_type=1");
            // With no query, only rows that have a positive local_raw_id are listed.
            sb.append(" AND local_raw_id > 0 ");
            if (onlyIp)
                sb.append(" AND mobile IS NOT NULL AND mobile <> '' ");
            selection = sb.toString();
        }

        if (!TextUtils.isEmpty(whereColumn)) {
            selection = selection + whereColumn;
        }

        String order = "";
        if (onlyIp)
            order = "contact_has_application DESC " + "," + "display_name COLLATE NOCASE ASC";
        else
            order = "display_name COLLATE NOCASE ASC";
        String sortOrder = order + limit;
        Cursor cursor = context.getContentResolver()
                .query(TM_CONTACTS_CONTENT_URI, null, selection, null, sortOrder);
        if (!onlyIp) {
            cursor = new CompanyCursorWrapper(cursor);
        }
        return cursor;

    }

    /**
     * Runs the selection from getCompanyQueryDetails with no arguments and no projection. It sorts
     * by name and then by local_raw_id, and applies no wrapper.
     */
    public static Cursor getCompanyContactsCursor(Context context, String query, int flowState, String whereColumn) {
        boolean onlyIp = shouldShowOnlyIp(context, flowState);
        QueryDetails queryDetails = SearchContactsUtils.getCompanyQueryDetails(context, query, whereColumn, onlyIp);
        String sortOrder = "display_name COLLATE NOCASE ASC" +
                " , local_raw_id ASC " + queryDetails.getLimit();
        return context.getContentResolver().query(TM_CONTACTS_CONTENT_URI, null,
                queryDetails.getSelection()
                , null, sortOrder);
    }

    /**
     * Same shape as getCompanyContactsCursorUnique, but with onlyIp it can also require
     * contact_has_application = 1. With no query it needs a non-empty mobile or email rather than
     * a positive local_raw_id. The two-argument QueryDetails leaves the arguments and projection
     * null.
     */
    public static QueryDetails getCompanyQueryDetails(Context context, String query, String whereColumn, boolean onlyIp) {
        String selection;
        String limit = "";
        if (!TextUtils.isEmpty(query)) {
            // quotes in the typed text are doubled so they stay inside the SQL literals
            String safeQuery = query.replace("'", "''");
            StringBuilder sb = new StringBuilder();
            sb.append("contact_type=1");
            boolean isPhoneNum = false;
            String phoneNum = "";
            if (CommonUtils.isPhoneNumberSearch(query)) {
                phoneNum = CommonUtils.preparedNumberForSearch(query);
                isPhoneNum = !TextUtils.isEmpty(phoneNum);
            }

            if (isPhoneNum) {
                sb.append(" AND (tm_noraml_mobile_number LIKE '%" + phoneNum.replace("'", "''") + "%' ");
            } else {
                sb.append(" AND (display_name LIKE '" + safeQuery + "%' OR display_name"
                        + " LIKE '% " + safeQuery + "%'" + " OR mobile LIKE '" + safeQuery + "%'" + " OR mobile LIKE '%" + safeQuery + "%' ");
                limit = " limit 100";
            }

            if (onlyIp) {
                if (sb.toString().length() > 0) {
                    sb.append(" ) AND (");
                }
                sb.append("mobile IS NOT NULL AND mobile <> ''");
                if (sb.toString().length() > 0) {
                    sb.append(")");
                }
                // This reduces to dialer query, or no voice-call flag, or no enterprise number.
                // When onlyIp comes from shouldShowOnlyIp, the only case that skips the app filter
                // is flowState 2 or 3 outside the dialer with both flags set.
                if (WebRtcHelper.isDialerQuery()
                        || (!WebRtcHelper.isDialerQuery() && !CommonUtils.getVoiceCallFlag(context))
                        || (!WebRtcHelper.isDialerQuery() && !CommonUtils.hasEnterpriseNumber(context))) {
                    sb.append(" AND contact_has_application = 1");
                }
            } else {
                sb.append(" OR email LIKE '" + safeQuery + "%' OR email LIKE '%@" + safeQuery + "%')");
            }

            selection = sb.toString();

        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("contact_type=1");

            // For example, not onlyIp, not the dialer and with an enterprise number gives
            // "contact_type=1 AND ( (mobile IS NOT NULL AND mobile <> '' ) OR (email IS NOT NULL
            // AND email <> '' ))". Any other case puts " AND contact_has_application = 1" inside
            // the parentheses instead.
            sb.append(" AND ( (mobile IS NOT NULL AND mobile <> '' )");
            if (!onlyIp && !WebRtcHelper.isDialerQuery() && CommonUtils.hasEnterpriseNumber(context)) {
                sb.append(" OR (email IS NOT NULL AND email <> '' )");
            } else {
                sb.append(" AND contact_has_application = 1");
            }
            sb.append(")");
            selection = sb.toString();
        }

        if (!TextUtils.isEmpty(whereColumn)) {
            selection = selection + whereColumn;
        }

        return new QueryDetails(selection, limit);
    }

    /**
     * Returns false only when flowState is neither 2 nor 3, the query is not a dialer query, and
     * both the voice-call flag and the enterprise number are present.
     */
    public static boolean shouldShowOnlyIp(Context context, int flowState) {
        return (isGroupState(flowState) || WebRtcHelper.isDialerQuery()
                        || (!WebRtcHelper.isDialerQuery() && !CommonUtils.getVoiceCallFlag(context))
                        || (!WebRtcHelper.isDialerQuery() && !CommonUtils.hasEnterpriseNumber(context)));
    }

    /**
     * The returned text is inserted inside an open LIKE literal, so it must start by closing "%'"
     * and must leave its last literal unterminated. A true second argument adds nothing.
     */
    private static String getEmailContacts(String query, boolean onlyIp) {
        if (onlyIp) {
            return "";
        } else {
            return "%' OR data1 LIKE '" + query + "%' OR data4 LIKE '" + query;
        }
    }

    /**
     * true gives "( mimetype=?)" and false gives "( mimetype=? OR mimetype=?)", matching the
     * argument counts from getSelectionArgs.
     */
    private static String getEmailMimeType(boolean onlyIp) {
        StringBuilder sb = new StringBuilder();
        sb.append("( ");
        if (!onlyIp) {
            sb.append("mimetype");
            sb.append("=? OR ");
        }
        sb.append("mimetype");
        sb.append("=?)");
        return sb.toString();
    }

    /**
     * Phone comes first and email second, in the same order as the placeholders.
     */
    private static String[] getSelectionArgs(boolean onlyIp) {
        String[] localArgs;
        if (onlyIp) {
            localArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        } else {
            localArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        }
        return localArgs;
    }

    /**
     * A null local cursor with a server cursor returns the server cursor unchanged. Without
     * READ_CONTACTS the server cursor is returned as it is, even if it is null.
     */
    public static Cursor joinCursors(Cursor cursorLocal, Cursor cursorServer, boolean isEnabledMerge, Context context) {
        if (cursorLocal == null && cursorServer != null) {
            return cursorServer;
        }
        if (!CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            return cursorServer;
        }
        boolean onlyIp = CommonUtils.getInstance(context).onlyIpMessaing();
        // TMAllContactsMergsCursor casts the local cursor to ContactsNameCursorWrapper, so this
        // path needs a local cursor like the one from the two-argument getLocalContactsCursor.
        if (isEnabledMerge && onlyIp) {
            return TMAllContactsMergsCursor.getTMAllContactsMergsCursor(cursorLocal, cursorServer,
                    "display_name", false);
        }
        return TMContactsMergsCursor.getTMContactsMergsCursor(cursorLocal, cursorServer, "display_name", false);
    }

    /**
     * Treats the row as local when a local_raw_id column exists and is positive; a missing column
     * counts as 0, so the row is treated as a server row.
     */
    public static String getPhoneNumber(Cursor cursor) {
        int localId = cursor.getColumnIndex("local_raw_id");
        long localRawIdColumn = (localId > -1) ? cursor.getLong(localId) : 0;
        boolean isLocalContact = (localRawIdColumn > 0) ? true : false;
        long serverIdColumn = cursor.getLong(cursor.getColumnIndex("_id"));
        String phoneNumber = null;
        String fallback = null;
        String name;
        if (!isLocalContact) {
            name = cursor.getString(cursor.getColumnIndex("first_name"));
            int normal = cursor.getColumnIndex("data");
            if (normal != -1) {
                phoneNumber = cursor.getString(normal);
            } else {
                Log.d("getPhoneNumber", "getPhoneNumber : server name: " + name);
            }
        } else {
            name = cursor.getString(cursor.getColumnIndex("first_name"));
            phoneNumber = cursor.getString(cursor.getColumnIndex("data"));
            // Local rows fall back to "", while server rows with an empty number fall back to
            // null.
            fallback = "";
        }
        return TextUtils.isEmpty(phoneNumber) ? fallback : phoneNumber;
    }

    /**
     * The trimmed query is used directly as the selection, with one argument "0", and " limit 100"
     * is passed as the sort order. Returns null when the cursor is null or has no rows.
     */
    public static ContactList searchMeargContacts(Context context, String query) {
        String selection = query.trim();
        Cursor cursor = null;
        cursor = context.getContentResolver().query(TM_MERGE_DETAILS_CONTACTS_CONTENT_URI
                , null,
                selection,
                new String[]{String.valueOf(0)},
                " limit 100");
        ContactList contactList = null;
        if (cursor != null && cursor.getCount() > 0) {
            List<String> phones = new ArrayList<>();
            while (cursor.moveToNext()) {
                String phone = getPhoneNumber(cursor);
                // Server rows without a "data" column add null to the list.
                phones.add(phone);
            }
            cursor.close();
            // The ContactList lookup runs between stopSendContactEvent(false) and
            // stopSendContactEvent(true).
            CommonUtils.stopSendContactEvent(false, context);
            contactList = ContactList.getByNumbers(phones, false);
            CommonUtils.stopSendContactEvent(true, context);
            Log.d("SearchContactsUtils", "contacts size = " + contactList.size());
        }
        return contactList;
    }

    /**
     * Only the values 2 and 3 count.
     */
    public static boolean isGroupState(int flowState) {
        return (flowState == 2) || (flowState == 3);
    }

    /**
     * Holds the output of the query builders. Its limit text either is empty or begins with a
     * space so it can be appended to a sort order.
     */
    public static class QueryDetails {
        private String mSelection;
        private String[] mSelectionArgs;
        private String[] mProjection;
        private String mLimit;

        QueryDetails(String selection, String[] selectionArgs, String[] projection, String limit) {
            this.mSelection = selection;
            this.mSelectionArgs = selectionArgs;
            this.mProjection = projection;
            this.mLimit = limit;
        }

        /**
         * Used by getCompanyQueryDetails; the arguments and projection stay null, which a content
         * query treats as no arguments and all columns.
         */
        QueryDetails(String selection, String limit) {
            this.mSelection = selection;
            this.mLimit = limit;
        }

        public String getSelection() {
            return mSelection;
        }

        public String[] getSelectionArgs() {
            return mSelectionArgs;
        }

        public String[] getProjection() {
            return mProjection;
        }

        public String getLimit() {
            return mLimit;
        }
    }
}
