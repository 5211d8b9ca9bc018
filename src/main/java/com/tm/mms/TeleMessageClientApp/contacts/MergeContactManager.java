/*
 * Merges device phone contacts with company directory rows into one temporary table, then serves
 * queries over the merged table. fillContact reads local numbers and buckets them by a short
 * numeric suffix. It matches each server number only against its bucket using libphonenumber,
 * marks matches as duplicates, assigns group ids and hands the rows to bulkInsert, which replaces
 * the temporary table in one transaction before the database helper copies it over. A static
 * counter hands out per-run ids, a static flag keeps runs from overlapping, and each run schedules
 * the next through WorkManager. mergeQuery, localQuery and searchById build SQL selections over
 * the merged contacts URI and decode rows with readContact.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.math.NumberUtils;
import org.greenrobot.eventbus.EventBus;

public class MergeContactManager {

    /**
     * Codes stored in contact_type and used by the selections built in the query methods;
     * readContact reads them back unchanged.
     */
    private static final int LOCAL_CONTACT = 1;
    private static final int SERVER_CONTACT = 2;
    private static final String TAG = "MergeContactManager";
    /**
     * Per-run id source for getContact, getServerContact and getEmailServerContact; these ids key
     * offsetContacts and the bucket entries, so the counter is reset to zero at the start and end
     * of each fillContact run.
     */
    private static long nextContactId;
    private static MergeContactManager instance;
    /**
     * Suffix length used to bucket numbers, so full number comparison is done only within a
     * bucket.
     */
    private final int LENGTH_SUB = 5;
    /**
     * Static, so the guard holds across the whole process; it is set and cleared only in
     * fillContact.
     */
    private static boolean inWork = false;
    /**
     * Counter for group ids; it is reset before each grouping pass so groups are numbered from
     * zero.
     */
    private int groupIdIndex = 0;

    private MergeContactManager() {

    }

    /**
     * Lazily creates the shared instance; bulkInsert also synchronizes on this instance.
     */
    public static MergeContactManager getInstance() {
        if (instance == null) {
            instance = new MergeContactManager();
        }

        return instance;
    }

    /**
     * Rebuilds the merged contact table from scratch. Local contacts are read only when
     * READ_CONTACTS is granted and the contacts flag is off; server rows are always read. Update
     * events are posted and the copy is made only if at least one row was written.
     */
    public void fillContact(Context context) {
        Log.d(TAG, "fillContact start ");
        // A call made while a merge is running returns at once. The flag is cleared when a run
        // ends, whether it completes or stops on an exception.
        if (!inWork) {
            inWork = true;
        } else {
            return;
        }
        try {
        MergeContactObject contact;
        // bigData maps a suffix key to (number, run id) pairs; offsetContacts maps a run id to the
        // row to insert; groupBy maps a raw or server id to the rows that share a group.
        HashMap<Integer, ArrayList<Pair<String, Long>>> bigData = new HashMap<>();
        HashMap<Long, MergeContactObject> offsetContacts = new HashMap<>();
        HashMap<Long, ArrayList<MergeContactObject>> groupBy = new HashMap<>();
        ArrayList<Pair<String, Long>> list;

        nextContactId = 0;
        if (CommonUtils.checkPermission(context, android.Manifest.permission.READ_CONTACTS) && !CommonUtils.getContactsFlag(context)) {
            Log.d(TAG, "fillContact start local");
            Cursor cursor = SearchContactsUtils.getLocalContactsCursor(context, null, 0, null, false);

            while (cursor.moveToNext()) {
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Rows whose number reads as an email address are skipped and never inserted.
                if (UriDeclarationsMsg.TMMms.isEmailAddress(phone)) {
                    continue;
                }
                String preparedNumber = CommonUtils.formatNumber(phone);
                if (preparedNumber.length() <= LENGTH_SUB) {
                    continue;
                }

                // numbers are bucketed by their last digits without leading zeros
                String lastDigits = preparedNumber.substring(preparedNumber.length() - LENGTH_SUB);
                while (lastDigits.startsWith("0")) {
                    lastDigits = lastDigits.substring(1);
                }

                // Example: "0123400056" gives the suffix "00056", which is stripped to "56" for
                // key 56. An all-zero suffix such as "00000" strips to empty, so it is restored
                // and parses to key 0.
                if (TextUtils.isEmpty(lastDigits)) {
                    lastDigits = preparedNumber.substring(preparedNumber.length() - LENGTH_SUB);
                }

                if (org.apache.commons.lang3.math.NumberUtils.isNumber(lastDigits) && phone.length() > LENGTH_SUB) {
                    try {
                        int key = Integer.valueOf(lastDigits);
                        if (bigData.containsKey(key)) {
                            list = bigData.get(key);
                        } else {
                            list = new ArrayList<>();
                            bigData.put(key, list);
                        }
                        cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        contact = getContact(cursor);
                        list.add(new Pair<>(phone, contact.id));
                        TmContacts tm = TmContacts.getInstance(context);
                        boolean has_ip = tm.contains(phone);
                        // When TmContacts contains the number, it is registered there with its raw
                        // and contact ids, but only if the two ids differ and at least one of them
                        // is not yet recorded.
                        boolean isValid = contact.localId != contact.rawId && (!tm.isContactsIdContains(contact.localId) || !tm.isRawIdContains(contact.rawId));
                        if (has_ip && isValid) {
                            tm.addInfo(contact.rawId, contact.localId, phone);
                        }
                        contact.has_ip = has_ip;
                        // Every accepted local number becomes its own row; the numbers of one raw
                        // contact share a group keyed by rawId.
                        offsetContacts.put(contact.id, contact);
                        if (groupBy.containsKey(contact.rawId)) {
                            List<MergeContactObject> data = groupBy.get(contact.rawId);
                            data.add(contact);
                        } else {
                            ArrayList<MergeContactObject> data = new ArrayList<>();
                            data.add(contact);
                            groupBy.put(contact.rawId, data);
                        }
                    } catch (NumberFormatException exc) {
                        Log.d(TAG, "failed to cast to number ; phone =" + phone, exc);
                    }
                }

            }

            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "fillContact finish local ");
        Log.d(TAG, "fillContact start GAB");
        Cursor cursor = SearchContactsUtils.getCompanyContactsCursor(context, null, 0, null);

        // Each server row either joins a matching bucket entry, becomes a new phone row, or
        // becomes an email row.
        while (cursor.moveToNext()) {
            long id = -1;
            String phone = cursor.getString(cursor.getColumnIndex("mobile"));
            String preparedNumber = CommonUtils.formatNumber(phone);
            // Server rows whose mobile is five characters or shorter, whose formatted number is
            // shorter than five characters, or whose suffix is not numeric, are stored as email
            // contacts.
            if (phone.length() <= LENGTH_SUB || preparedNumber.length() < LENGTH_SUB) {
                emailServerContact(cursor, offsetContacts, groupBy);
                continue;
            }

            String lastDigits = preparedNumber.substring(preparedNumber.length() - LENGTH_SUB);
            while (lastDigits.startsWith("0")) {
                lastDigits = lastDigits.substring(1);
            }

            if (TextUtils.isEmpty(lastDigits)) {
                lastDigits = preparedNumber.substring(preparedNumber.length() - LENGTH_SUB);
            }

            if (NumberUtils.isCreatable(lastDigits)) {
                if (phone.length() > LENGTH_SUB) {
                    try {
                        boolean isAdded = false;
                        // The local_raw_id column of a server row is what becomes serverId on
                        // matched and new rows.
                        id = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
                        int key = Integer.valueOf(lastDigits);
                        if (bigData.containsKey(key)) {

                            list = bigData.get(key);
                            // Every entry in the bucket is compared, so one server number can mark
                            // several rows. Entries may be local numbers or earlier unmatched
                            // server numbers, so a later server row with a matching number is
                            // folded into the earlier row rather than inserted. Only NSN or exact
                            // matches count; weaker matches produce a separate row.
                            for (Pair<String, Long> arg : list) {
                                String keyFromGroup = arg.first;
                                PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(keyFromGroup, phone);
                                if ((match == PhoneNumberUtil.MatchType.NSN_MATCH || match == PhoneNumberUtil.MatchType.EXACT_MATCH) && offsetContacts.containsKey(arg.second)) {
                                    contact = offsetContacts.get(arg.second);
                                    // has_ip stays true once it is set; otherwise the server's
                                    // application flag is taken.
                                    if (!contact.has_ip) {
                                        contact.has_ip = cursor.getLong(cursor.getColumnIndex("contact_has_application")) == 1;
                                    }
                                    contact.serverId = id;
                                    // The matched row keeps its local data but carries the server
                                    // id and is stored with exist_duplicate = 1.
                                    contact.duplicate = true;
                                    isAdded = true;
                                }
                            }
                        } else {
                            list = new ArrayList<>();
                            bigData.put(key, list);
                        }
                        // Only unmatched server numbers get their own row, keyed in offsetContacts
                        // by the per-run id.
                        if (!isAdded) {
                            contact = getServerContact(cursor);
                            // The bucket gets the formatted number here, while local entries hold
                            // the raw number; libphonenumber parses either form when comparing.
                            list.add(new Pair<>(preparedNumber, contact.id));
                            offsetContacts.put(contact.id, contact);
                            if (groupBy.containsKey(contact.serverId)) {
                                List<MergeContactObject> data = groupBy.get(contact.serverId);
                                data.add(contact);
                            } else {
                                ArrayList<MergeContactObject> data = new ArrayList<>();
                                data.add(contact);
                                groupBy.put(contact.serverId, data);
                            }
                        }

                    } catch (NumberFormatException exc) {
                        Log.d(TAG, "failed to cast to number ; phone =" + phone, exc);
                    }
                }
            } else {
                emailServerContact(cursor, offsetContacts, groupBy);
                continue;
            }
        }


        if (cursor != null) {
            cursor.close();
        }

        // Group ids follow HashMap iteration order, so they are distinct per group but carry no
        // ordering meaning; three keys get ids 0, 1 and 2 in whatever order the map yields them.
        groupIdIndex = 0;
        for (Map.Entry<Long, ArrayList<MergeContactObject>> item : groupBy.entrySet()) {
            Long key = item.getKey();
            List<MergeContactObject> data = item.getValue();
            for (MergeContactObject cont : data) {
                cont.groupId = groupIdIndex;
            }
            groupIdIndex++;
        }

        // A count of 0, from empty input or a rolled-back insert, skips the events and the copy.
        int counts = bulkInsert(context, new ArrayList<>(offsetContacts.values()));
        if (counts > 0) {
            // The copy is bracketed by start and end events posted on the default EventBus.
            EventBus.getDefault().post(new StartUpdateEvent());
            TMDatabaseHelper.getInstance(context).copyMeargeContacts();
            EventBus.getDefault().post(new EndUpdateEvent());
        }
        } finally {
        // Runs whether the merge completed or threw: the counter is reset, the next merge is
        // queued through MergeWorker after 28,800,000 ms (eight hours), and the guard is cleared
        // last. A call rejected by the guard returns before this block and schedules nothing.
        nextContactId = 0L;
        Log.d(TAG, "fillContact finish ");
        OneTimeWorkRequest updateRequest = new OneTimeWorkRequest
                .Builder(MergeWorker.class)
                .setInitialDelay(28800000L, TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance().enqueue(updateRequest);
        inWork = false;
        }

    }

    /**
     * Stores a server row as an email contact, with the "email_email" marker in place of a number.
     * Its group key is the absolute serverId, so -42 and 42 share group 42. Email rows never enter
     * a bucket, so they are never marked duplicate.
     */
    private void emailServerContact(Cursor cursor, HashMap<Long, MergeContactObject> offsetContacts, HashMap<Long, ArrayList<MergeContactObject>> groupBy) {
        MergeContactObject contact = getEmailServerContact(cursor);
        offsetContacts.put(contact.id, contact);
        long group = contact.serverId > 0 ? contact.serverId : (-1 * contact.serverId);
        if (groupBy.containsKey(group)) {
            List<MergeContactObject> data = groupBy.get(group);
            data.add(contact);
        } else {
            ArrayList<MergeContactObject> data = new ArrayList<>();
            data.add(contact);
            groupBy.put(group, data);
        }
    }

    /**
     * Builds a local row from a phone data cursor row. The number is kept raw in data and
     * formatted in formatPhone, an empty thumbnail URI becomes null, and the next run id is taken.
     */
    public MergeContactObject getContact(Cursor cursor) {
        MergeContactObject contactObject = new MergeContactObject();
        contactObject.first = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        contactObject.data = new ArrayList<>();
        contactObject.data.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        contactObject.contactType = LOCAL_CONTACT;
        String path = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
        if (TextUtils.isEmpty(path)) {
            path = null;
        }
        contactObject.avatar = path;
        contactObject.rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
        contactObject.localId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        contactObject.formatPhone = CommonUtils.formatNumber(contactObject.data.get(0));
        contactObject.id = nextContactId;
        nextContactId++;
        return contactObject;
    }

    /**
     * Decodes a row of the merged table. The column reads mirror the bindings in bulkInsert,
     * including the crossed names: local_data_id holds rawId and local_raw_id holds localId. id
     * and last are not read, so they keep their defaults.
     */
    public MergeContactObject readContact(Cursor cursor) {
        MergeContactObject contactObject = new MergeContactObject();
        contactObject.first = cursor.getString(cursor.getColumnIndex("first_name"));
        contactObject.data = new ArrayList<>();
        contactObject.data.add(cursor.getString(cursor.getColumnIndex("data")));
        contactObject.contactType = (int) cursor.getLong(cursor.getColumnIndex("contact_type"));
        contactObject.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        contactObject.rawId = cursor.getLong(cursor.getColumnIndex("local_data_id"));
        contactObject.localId = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
        contactObject.formatPhone = cursor.getString(cursor.getColumnIndex("format_mobile_number"));
        contactObject.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
        contactObject.groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
        long isDuplicate = cursor.getLong(cursor.getColumnIndex("exist_duplicate"));
        contactObject.duplicate = isDuplicate == 1;
        contactObject.has_ip = cursor.getLong(cursor.getColumnIndex("ip_capabilty")) == 1;
        return contactObject;
    }

    /**
     * Builds a phone row for a server contact that matched no bucket entry; rawId and localId stay
     * 0.
     */
    private MergeContactObject getServerContact(Cursor cursor) {
        MergeContactObject contact = new MergeContactObject();
        contact.first = cursor.getString(cursor.getColumnIndex("display_name"));
        contact.data = new ArrayList<>();
        contact.data.add(cursor.getString(cursor.getColumnIndex("mobile")));
        contact.contactType = SERVER_CONTACT;
        contact.serverId = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
        contact.has_ip = cursor.getLong(cursor.getColumnIndex("contact_has_application")) == 1;
        contact.formatPhone = CommonUtils.formatNumber(contact.data.get(0));
        contact.id = nextContactId;
        nextContactId++;
        return contact;
    }

    /**
     * Like getServerContact, but data holds the email column and formatPhone holds the
     * "email_email" marker that the query methods use to exclude email rows.
     */
    private MergeContactObject getEmailServerContact(Cursor cursor) {
        MergeContactObject contact = new MergeContactObject();
        contact.first = cursor.getString(cursor.getColumnIndex("display_name"));
        contact.data = new ArrayList<>();
        contact.data.add(cursor.getString(cursor.getColumnIndex("email")));
        contact.contactType = SERVER_CONTACT;
        contact.serverId = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
        contact.has_ip = cursor.getLong(cursor.getColumnIndex("contact_has_application")) == 1;
        contact.formatPhone = "email_email";
        contact.id = nextContactId;
        nextContactId++;
        return contact;
    }

    /**
     * Empties merge_contacts_temp through the content provider, even for an empty list, then
     * writes all rows in one transaction while holding the lock on the shared instance. Any
     * exception leaves the transaction unmarked, so endTransaction rolls back every insert and the
     * method returns 0; otherwise it returns the number of rows written.
     */
    private int bulkInsert(Context context, List<MergeContactObject> contacts) {
        final int delete = context.getContentResolver().delete(TMAppContentProvider.MERGE_TEMP_CONTENT_URI, null, null);
        int count = 0;
        Log.d(TAG, "delete " + delete + " lines");
        Log.d(TAG, "start bulkInsert");
        SQLiteDatabase sqLiteDatabase;
        if (contacts.size() > 0) {
            synchronized (instance) {
                sqLiteDatabase = TMDatabaseHelper.getInstance(context).getWritableDatabase();
                try {
                    sqLiteDatabase.beginTransaction();

                    // One compiled statement is rebound and executed per row; the placeholder
                    // order matches the bindings below.
                    SQLiteStatement insert = sqLiteDatabase.compileStatement("INSERT INTO merge_contacts_temp (" +
                            "first_name, data, avatar, contact_type, " +
                            "exist_duplicate, server_id, group_id, local_data_id, ip_capabilty, format_mobile_number, local_raw_id) " +
                            "   VALUES (?, ?, ?,?, ?, ?,?, ?, ? ,?,?)");

                    for (int i = 0; i < contacts.size(); i++) {
                        MergeContactObject s = contacts.get(i);
                        insert.bindString(1, s.first);
                        insert.bindString(2, s.data.get(0));
                        // Empty or null avatars are stored as empty strings.
                        insert.bindString(3, TextUtils.isEmpty(s.avatar) ? "" : s.avatar);
                        insert.bindLong(4, s.contactType);
                        insert.bindLong(5, s.duplicate ? 1 : 0);
                        insert.bindLong(6, s.serverId);
                        insert.bindLong(7, s.groupId);
                        insert.bindLong(8, s.rawId);
                        insert.bindLong(9, s.has_ip ? 1 : 0);
                        insert.bindString(10, s.formatPhone);
                        insert.bindLong(11, s.localId);
                        insert.execute();
                        count++;
                    }
                    insert.close();
                    // Reached only after every row has executed; without it, endTransaction
                    // discards the whole batch.
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    count = 0;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
        }
        Log.d(TAG, "end bulkInsert " + count + " contacts");
        return count;
    }


    /**
     * Returns a cursor over merged contacts, filtered by search text, the company-only and chat
     * flags, and raw SQL fragments from the caller; a null uri falls back to the merged contacts
     * URI. Rows sort by name ignoring case, then by server id; additionalFilter puts app-capable
     * rows first.
     */
    public Cursor mergeQuery(Context context, Uri uri, String searchParams, boolean isFromCompanyContactsOnly, boolean isFromChat, String deletedIdsOrCompanyIds, String deletedServerIds, boolean additionalFilter) {
        if (uri == null) {
            uri = TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI;
        }
        String selection = null;
        String limit = null;
        if (!TextUtils.isEmpty(searchParams)) {
            StringBuilder sb = new StringBuilder();
            // Without READ_CONTACTS, or with the contacts flag set, only server rows with a
            // positive server id may match.
            if (!CommonUtils.checkPermission(context, android.Manifest.permission.READ_CONTACTS) || CommonUtils.getContactsFlag(context)) {
                sb.append("(contact_type = " + SERVER_CONTACT + " AND server_id>0 ) AND ");
            }
            boolean isPhoneNumberSearch = CommonUtils.isPhoneNumberSearch(searchParams);
            boolean isNumberPrepared = false;
            if (isPhoneNumberSearch) {
                isNumberPrepared = !TextUtils.isEmpty(CommonUtils.preparedNumberForSearch(searchParams));
            }
            // quotes are doubled so the term stays inside the SQL string literals
            searchParams = searchParams.replace("'", "''");
            // A number search with a usable prepared form matches anywhere in the formatted
            // number. Otherwise the term matches the start of the name, the start of any later
            // word in the name, or anywhere in the formatted number; for example "ann" matches
            // "Anna" and "Mary Ann".
            if (isNumberPrepared) {
                sb.append("format_mobile_number LIKE '%" + searchParams + "%'");
            } else {
                sb.append("(" + "first_name" + " LIKE '" + searchParams + "%' OR " + "first_name" + " LIKE '% " + searchParams + "%' OR format_mobile_number LIKE '" + searchParams + "%' OR format_mobile_number LIKE '%" + searchParams + "%' )");
            }

            // A company-only search also requires ip_capabilty = 1. Other searches also accept
            // rows whose data starts with the term or contains it right after an "@", which
            // reaches email addresses by domain.
            if (isFromCompanyContactsOnly) {
                boolean betweenBrackets = sb.toString().length() > 0;
                if (betweenBrackets) {
                    sb.append(" AND (");
                }
                sb.append("ip_capabilty = 1 ");
                if (betweenBrackets) {
                    sb.append(")");
                }
            } else {
                sb.append(" OR (data LIKE '" + searchParams + "%' OR data LIKE '%@" + searchParams + "%')");
            }

            // Outside chat, the whole clause is wrapped in parentheses and email rows marked
            // "email_email" are excluded.
            if (!isFromChat) {
                StringBuilder sb_ = new StringBuilder();
                sb_.append("(");
                sb_.append(sb.toString());
                sb_.append(")");
                sb_.append(" AND ").append("format_mobile_number").append(" <> ").append("'email_email'");

                sb = sb_;
            }

            selection = sb.toString();
            // Search results are capped at 100 rows by appending the limit to the sort order
            // string.
            limit = " limit 100";
        } else {
            // With no search text and outside chat, local rows are included when contacts may be
            // read, plus server rows with a positive server id; email rows are excluded.
            if (!isFromChat) {
                StringBuilder sb = new StringBuilder();
                if (CommonUtils.checkPermission(context, android.Manifest.permission.READ_CONTACTS) && !CommonUtils.getContactsFlag(context)) {
                    sb.append("((contact_type=" + LOCAL_CONTACT + ")");
                    sb.append(" OR (contact_type = " + SERVER_CONTACT + " AND server_id>0 )) ");
                } else {
                    sb.append("(contact_type = " + SERVER_CONTACT + " AND server_id>0 ) ");
                }
                if (isFromCompanyContactsOnly) {
                    sb.append("AND ip_capabilty = 1 ");
                }

                if (!isFromChat) {
                    StringBuilder sb_ = new StringBuilder();
                    sb_.append("(");
                    sb_.append(sb.toString());
                    sb_.append(")");
                    sb_.append(" AND ").append("format_mobile_number").append(" <> ").append("'email_email'");

                    sb = sb_;
                }
                selection = sb.toString();
            } else {
                // In chat, email rows stay visible, and the selection stays null (all rows) unless
                // the company-only option or the contacts flag narrows it.
                if (isFromCompanyContactsOnly) {
                    selection = "ip_capabilty = 1 ";
                }
                if (CommonUtils.getContactsFlag(context)){
                    if (!TextUtils.isEmpty(selection)){
                        selection += (" AND (contact_type = " + SERVER_CONTACT + " AND server_id>0 )");
                    } else {
                        selection =  "contact_type = " + SERVER_CONTACT + " AND server_id>0 ";
                    }
                }
            }

        }
        // Caller fragments are appended after a space, so they must begin with their own
        // connective such as AND; "1=1" keeps the clause valid when no selection was built. Column
        // names are rewritten for the merged table: local_raw_id becomes server_id in the first
        // fragment, and raw_contact_id becomes local_data_id in the second.
        if (!TextUtils.isEmpty(deletedIdsOrCompanyIds)) {
            selection = (TextUtils.isEmpty(selection) ? "1=1" : selection) + " " + deletedIdsOrCompanyIds.replaceAll("local_raw_id", "server_id");
        }
        if (!TextUtils.isEmpty(deletedServerIds)) {
            selection = (TextUtils.isEmpty(selection) ? "1=1" : selection) + " " + deletedServerIds.replaceAll("raw_contact_id", "local_data_id");
        }

        String sortOrder = "";
        if (additionalFilter) {
            sortOrder = "ip_capabilty DESC ,first_name COLLATE NOCASE ASC, server_id ASC";
        } else {
            sortOrder = "first_name COLLATE NOCASE ASC, server_id ASC";
        }


        if (!TextUtils.isEmpty(limit)) {
            sortOrder = sortOrder + " " + limit;
        }

        return context.getContentResolver().query(uri, null, selection, null, sortOrder);

    }

    /**
     * Lists only local rows of the merged table, without email rows. When contacts may not be
     * read, "(0)" makes the selection false, so the cursor is empty.
     */
    public Cursor localQuery(Context context, Uri uri, String searchParams, boolean isFromCompanyContactsOnly, boolean additionalFilter) {
        if (uri == null) {
            uri = TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI;
        }
        String selection = null;
        StringBuilder sb = new StringBuilder();
        if (CommonUtils.checkPermission(context, android.Manifest.permission.READ_CONTACTS) && !CommonUtils.getContactsFlag(context)) {
            sb.append("(contact_type=" + LOCAL_CONTACT + ")");
        } else {
            sb.append("(0)");
        }
        if (isFromCompanyContactsOnly) {
            sb.append("AND ip_capabilty = 1 ");
        }

        StringBuilder sb_ = new StringBuilder();
        sb_.append("(");
        sb_.append(sb.toString());
        sb_.append(")");
        sb_.append(" AND ").append("format_mobile_number").append(" <> ").append("'email_email'");

        sb = sb_;

        selection = sb.toString();

        String sortOrder = "";
        if (additionalFilter) {
            sortOrder = "ip_capabilty DESC ,first_name COLLATE NOCASE ASC, server_id ASC";
        } else {
            sortOrder = "first_name COLLATE NOCASE ASC, server_id ASC";
        }


        return context.getContentResolver().query(uri, null, selection, null, sortOrder);
    }

    /**
     * Returns every merged row for one id: local ids are looked up in local_data_id, which holds
     * raw contact ids, and other ids by server id.
     */
    public List<MergeContactObject> searchById(Context context, long id, boolean isLocal) {
        if (isLocal) {
            return getLocalContacts(context, id);
        }
        return getServerById(context, id);

    }

    private List<MergeContactObject> getServerById(Context context, long id) {
        List<MergeContactObject> data = new ArrayList<>();
        String selection = null;
        String sortOrder = null;

        // Matches the server id with either sign; for example, 42 finds rows with server_id 42 or
        // -42.
        selection = "server_id=" + id + " OR server_id=" + id * -1;

        Cursor cursor = context.getContentResolver().query(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, null, selection, null, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                data.add(readContact(cursor));
            }
            cursor.close();
        }
        return data;
    }

    private List<MergeContactObject> getLocalContacts(Context context, long id) {
        List<MergeContactObject> data = new ArrayList<>();
        String selection = null;
        String sortOrder = null;

        selection = "local_data_id=" + id;

        Cursor cursor = context.getContentResolver().query(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, null, selection, null, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                data.add(readContact(cursor));
            }
            cursor.close();
        }
        return data;
    }

    /**
     * True only for the local contact type code 1.
     */
    public boolean isLoacl(int type) {
        return type == LOCAL_CONTACT;
    }
}
