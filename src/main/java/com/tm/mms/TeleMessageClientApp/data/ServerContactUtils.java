/*
 * Static helpers that move contacts between in-memory objects and the tm_contacts,
 * distribution_data and distribution_members tables. TMContactObject and ENDevice values are first
 * turned into ContentValues rows by the convert methods. Those rows are then written either
 * through the content provider or, in bulk, by compiled SQL statements inside one transaction on
 * the helper's writable database. A server contact with both a mobile and an email becomes two
 * rows whose local_raw_id values are id and -id, so ListToString, deleteSmallList and
 * removeContactIfExist all work on both signs. The bulk writes and the clear methods share one
 * lock, and the reset methods clear tables before dropping the caches.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.ENDevice;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class ServerContactUtils {
    private static final String TAG = "ServerContactUtils";
    /**
     * Process-wide lock held by every bulk insert, chunked delete, group insert and table clear
     * here. insertENdevice and deleteList go through the provider without it, so they are not
     * ordered against those writes.
     */
    private static final Object MUTEX = new Object();


    /**
     * Operation codes. Each pairs the text that convertToCONTACTOPERATIONS compares
     * case-insensitively with an id equal to its declaration position, 0 to 9.
     */
    public static enum CONTACT_OPERATIONS {
        SC_MOD("SC_MOD", 0), SC_DEL("SC_DEL", 1), SC_ADD("SC_ADD", 2), SC_SYN("SC_SYN", 3), SC_EMP("SC_EMP", 4),
        DL_SYN("DL_SYN", 5),
        DL_MOD("DL_MOD", 6), DL_DEL("DL_DEL", 7), DL_ADD("DL_ADD", 8), DL_EMP("DL_EMP", 9);

        private final String op;
        private final int opId;

        CONTACT_OPERATIONS(String op, int opId) {
            this.op = op;
            this.opId = opId;
        }

        public String getOp() {
            return op;
        }

        public int getOpId() {
            return opId;
        }
    }

    /**
     * True for the five SC_ codes only; every DL_ code and null give false.
     */
    public static boolean isSCoperation(CONTACT_OPERATIONS operation) {

        return (operation == CONTACT_OPERATIONS.SC_ADD || operation == CONTACT_OPERATIONS.SC_DEL ||
                operation == CONTACT_OPERATIONS.SC_EMP || operation == CONTACT_OPERATIONS.SC_MOD ||
                operation == CONTACT_OPERATIONS.SC_SYN);

    }


    /**
     * Null or empty input gives null, and a case-insensitive match on one of the five SC_ texts
     * gives that code. Any other text, for example "DL_MOD" or "xyz", gives DL_SYN, so DL_SYN is
     * the only DL_ code ever returned.
     */
    public static CONTACT_OPERATIONS convertToCONTACTOPERATIONS(String op) {
        if (TextUtils.isEmpty(op)) {
            return null;
        }
        if (op.equalsIgnoreCase(CONTACT_OPERATIONS.SC_MOD.getOp())) {
            return CONTACT_OPERATIONS.SC_MOD;
        } else if (op.equalsIgnoreCase(CONTACT_OPERATIONS.SC_DEL.getOp())) {
            return CONTACT_OPERATIONS.SC_DEL;
        } else if (op.equalsIgnoreCase(CONTACT_OPERATIONS.SC_EMP.getOp())) {
            return CONTACT_OPERATIONS.SC_EMP;
        } else if (op.equalsIgnoreCase(CONTACT_OPERATIONS.SC_ADD.getOp())) {
            return CONTACT_OPERATIONS.SC_ADD;
        } else if (op.equalsIgnoreCase(CONTACT_OPERATIONS.SC_SYN.getOp())) {
            return CONTACT_OPERATIONS.SC_SYN;
        } else {
            return CONTACT_OPERATIONS.DL_SYN;
        }
    }

    /**
     * Builds an SQL-style IN list naming each id and its negation, matching the signed
     * local_raw_id scheme. For ["5", "9"] it returns "(5, -5, 9, -9)", and for an empty list it
     * returns "()".
     */
    public static String ListToString(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < ids.size(); i++) {
            sb.append(ids.get(i) + ", ");
            sb.append("-" + ids.get(i));
            if (i < ids.size() - 1) {
                sb.append(", ");
            }
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Appends one contact_type 2 row built from a local contact. display_name joins first and last
     * name with a space, so an empty last name leaves a trailing space.
     */
    public static void convertLocalToValue(TMContactObject contactObject, ArrayList<ContentValues> cvArr) {
        ContentValues cv = new ContentValues(8);
        cv.put("first_name", contactObject.get_firstName());
        cv.put("last_name", contactObject.get_lastName());
        cv.put("email", contactObject.get_email());
        cv.put("mobile", contactObject.get_mobile());
        cv.put("display_name", contactObject.get_firstName() + " " +
                contactObject.get_lastName());
        cv.put("contact_type", 2);//local contact
        cv.put("local_raw_id", contactObject.getLocalContactDataId());
        cv.put("local_data_id", contactObject.getLocalContactRawId());
        cvArr.add(cv);
    }

    /**
     * Returns one contact_type 4 row per device, all tied to rawId and marked as having the
     * application. A null list, or a rawId of zero or less, yields an empty list, so nothing is
     * inserted downstream. mobile holds the device's toString() form, which the lookup methods
     * parse back with ENDevice.convertToDevice.
     */
    public static List<ContentValues> convertEndevicesToDb(List<ENDevice> devices, long rawId) {
        List<ContentValues> cvs = new ArrayList<>();
        if (devices != null && rawId > 0) {
            for (ENDevice device : devices) {
                ContentValues cv = new ContentValues(6);
                cv.put("mobile", device.toString());
                cv.put("first_name", device.getFirstName());
                cv.put("last_name", device.getLastName());
                cv.put("display_name", device.getName());
                cv.put("contact_type", 4);
                cv.put("local_raw_id", rawId);
                cv.put("contact_has_application", 1);
                cvs.add(cv);

            }
        }
        return cvs;
    }

    /**
     * Finds the type 4 rows whose mobile contains e164 as a substring and returns their
     * local_raw_id. With several matches the last row the cursor yields wins, and -1 means no
     * match or empty input.
     */
    public static long getContactIdForENDevice(Context context, String e164) {
        if (TextUtils.isEmpty(e164)) {
            return -1;
        }
        Log.d("getContactIdForENDevice", " getContactIdForENDevice :" + e164);
        long id = -1;
        String selection = "contact_type=" + 4 + " AND " + "mobile" + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + e164 + "%"};
        Cursor cur = context.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null, selection, selectionArgs, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                id = cur.getLong(cur.getColumnIndex("local_raw_id"));
            }
            cur.close();
        }
        // Folds a negative id back to its positive value, e.g. -42 becomes 42, while -1 is left as
        // the not-found marker.
        if (id < -1) {
            id *= -1L;
        }
        Log.d("getContactIdForENDevice", "server contact id :" + id);
        return id;

    }

    /**
     * Returns every type 4 row whose mobile contains contactName, parsed into a device that
     * carries the stored first and last name and its local_raw_id as server id. Unlike
     * getContactIdForENDevice, a negative id is not folded here. Empty input gives an empty list.
     */
    public static List<ENDevice> getContactForENDevice(Context context, String contactName) {
        List<ENDevice> devices = new ArrayList<>();
        if (TextUtils.isEmpty(contactName)) {
            return devices;
        }
        Log.d("getContactIdForENDevice", " getContactIdForENDevice :" + contactName);
        long id;
        String selection = "contact_type=" + 4 + " AND " + "mobile" + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + contactName + "%"};
        Cursor cur = context.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null, selection, selectionArgs, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String number = cur.getString(cur.getColumnIndex("mobile"));
                ENDevice device = ENDevice.convertToDevice(number);
                String fromServerName = cur.getString(cur.getColumnIndex("first_name"));
                String fromServerLName = cur.getString(cur.getColumnIndex("last_name"));
                id = cur.getLong(cur.getColumnIndex("local_raw_id"));
                device.setName(fromServerName, fromServerLName);
                device.setServerId(id);
                devices.add(device);
            }
            cur.close();
        }
        Log.d("getContactIdForENDevice", "server contact id :" + devices);
        return devices;

    }


    /**
     * Puts each International device at the front and inserts every other device at index 1 once
     * the list is non-empty. Trace for [US, International, UK]: [US], then [International, US],
     * then [International, UK, US]. So, after the first slot, later non-International devices come
     * before earlier ones.
     */
    public static List<ENDevice> sortEN(List<ENDevice> enDevices) {
        List<ENDevice> sorted = new ArrayList<ENDevice>();
        for (ENDevice device : enDevices) {
            if (device.getCountry().equalsIgnoreCase("International")) {
                sorted.add(0, device);
            } else {
                if (sorted.size() > 0) {
                    sorted.add(1, device);
                } else {
                    sorted.add(device);

                }
            }
        }
        return sorted;
    }

    /**
     * Loads the type 4 rows stored under exactly this local_raw_id and stamps each device with
     * that id; no match gives an empty list.
     */
    public static List<ENDevice> getEnaByContactID(Context context, long id) {
        List<ENDevice> devices = new ArrayList<>();
        String selection = "contact_type=" + 4 + " AND local_raw_id=" + id;
        Cursor cur = context.getContentResolver().query(
                TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null, selection, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String number = cur.getString(cur.getColumnIndex("mobile"));
                ENDevice device = ENDevice.convertToDevice(number);
                String fromServerName = cur.getString(cur.getColumnIndex("first_name"));
                String fromServerLName = cur.getString(cur.getColumnIndex("last_name"));
                device.setName(fromServerName, fromServerLName);
                device.setServerId(id);
                devices.add(device);
            }
            cur.close();
        }
        return devices;
    }


    /**
     * Converts the devices, inserts each row through the content provider and counts the non-null
     * result URIs, so the return may be lower than the list size. Nothing is inserted for a null
     * list or for a rawId at or below zero.
     */
    public static int insertENdevice(Context context, List<ENDevice> devices, long rawId) {
        int count = 0;
        List<ContentValues> contentValues = ServerContactUtils.convertEndevicesToDb(devices, rawId);

        for (ContentValues cv : contentValues) {
            Uri uri;
            uri = context.getContentResolver().insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, cv);
            if (uri != null) {
                count++;
            }
        }
        Log.d(TAG, "insertENdevice for " + rawId + " [" + (devices == null ? 0 : devices.size()) + "] done = " + count);
        return count;

    }


    /**
     * Adds up to two contact_type 1 rows: a mobile row when the trimmed mobile is non-empty and an
     * email row when the trimmed email is non-empty. A contact with neither adds nothing. For
     * server id 42 with both, the rows get local_raw_id 42 and -42, which deleteSmallList and
     * removeContactIfExist handle as a pair.
     */
    public static void convertToContentValue(TMContactObject contactObject, ArrayList<ContentValues> cvArr) {
        ContentValues cv;
        boolean isMobile = false;
        if (!TextUtils.isEmpty(contactObject.get_mobile()) && !TextUtils.isEmpty(contactObject.get_mobile().trim())) {
            cv = new ContentValues(8);
            cv.put("first_name", contactObject.get_firstName());
            cv.put("last_name", contactObject.get_lastName());
            cv.put("mobile", contactObject.get_mobile());
            cv.put("display_name", contactObject.get_firstName() + " " +
                    contactObject.get_lastName());
            cv.put("contact_type", 1);//server contact
            cv.put("email", "");
            cv.put("local_raw_id", contactObject.getserverContactId());
            // Only the mobile row carries the contact's IP capability; the email row always stores
            // 0.
            cv.put("contact_has_application", contactObject.hasIpCapability()? 1 : 0);
            isMobile = true;
            cvArr.add(cv);

        }
        if (!TextUtils.isEmpty(contactObject.get_email()) && !TextUtils.isEmpty(contactObject.get_email().trim())) {
            cv = new ContentValues(8);
            cv.put("first_name", contactObject.get_firstName());
            cv.put("last_name", contactObject.get_lastName());
            cv.put("display_name", contactObject.get_firstName() + " " +
                    contactObject.get_lastName());
            cv.put("contact_type", 1);//server contact
            cv.put("mobile", "");
            cv.put("email", contactObject.get_email().trim());
            // the email row of a contact that also has a mobile row is stored under the negated id
            cv.put("local_raw_id", isMobile ? contactObject.getserverContactId() * -1 : contactObject.getserverContactId());
            cv.put("contact_has_application", 0);
            cvArr.add(cv);
        }


    }

    /**
     * Writes local contact rows in one transaction, reusing a single compiled statement for every
     * row. Each row must hold all eight keys bound below, as built by convertLocalToValue. Any
     * exception rolls back every row, and the method then returns 0 rather than a partial count.
     */
    public static int bulkInsertForLocalContacts(Context context, ArrayList<ContentValues> values) {
        int count = 0;
        synchronized (MUTEX) {
            Log.d(TAG, "start bulkInsertToServerContacts");
            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            try {
                db.beginTransaction();

                String insertSql = "INSERT INTO tm_contacts (first_name, last_name, display_name, mobile, email, contact_type, local_raw_id, local_data_id)    VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

                SQLiteStatement insert = db.compileStatement(insertSql);

                for (int i = 0; i < values.size(); i++) {
                    ContentValues value = values.get(i);
                    insert.bindString(1, value.getAsString("first_name"));
                    insert.bindString(2, value.getAsString("last_name"));
                    insert.bindString(3, value.getAsString("display_name"));
                    insert.bindString(4, value.getAsString("mobile"));
                    insert.bindString(5, value.getAsString("email"));
                    insert.bindLong(6, value.getAsInteger("contact_type"));
                    insert.bindLong(7, value.getAsLong("local_raw_id"));
                    insert.bindLong(8, value.getAsLong("local_data_id"));
                    insert.execute();
                    count++;
                }
                insert.close();
                // Marking success before endTransaction is what commits; on an exception this is
                // skipped and the finally block rolls back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                count = 0;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        Log.d(TAG, "end bulkInsertToServerContacts");
        return count;
    }

    /**
     * Deletes the rows for the given server ids in chunks of 499; for example, 1200 ids go as 499,
     * 499 and 202. Each id binds two parameters (id and -id), so a chunk uses 998, within SQLite's
     * long-standing default limit of 999. The caller's list is shrunk as chunks are taken, and
     * removeAll also drops later duplicates of ids already sent.
     */
    public static void deleteContacts(Context context, List<String> idsToDelete) {
        Log.d(TAG, "start deleteContacts");
        // delete in chunks of 499 ids
        while (idsToDelete.size() > 499) {
            List<String> sub = new ArrayList<String>(idsToDelete.subList(0, 499));
            deleteSmallList(context, sub);
            idsToDelete.removeAll(sub);
        }
        if (idsToDelete.size() > 0) {
            deleteSmallList(context, idsToDelete);
        }
    }

    /**
     * Removes one group: its distribution_data row by _id and its member rows by distribution_id,
     * both matched against delIds as a single bound value. This runs through the provider without
     * the lock.
     */
    public static void deleteList(Context context, String delIds) {
        int count;
        count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, "_id = ?", new String[]{delIds});
        Log.d(TAG, "clear TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI: delete: " + count);
        count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI,
                "distribution_id = ?", new String[]{delIds});

        Log.d(TAG, "clear TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI: delete: " + count);

    }


    /**
     * Deletes, in one transaction, every tm_contacts row whose local_raw_id is a listed id or its
     * negation, so both rows of a mobile-plus-email contact go together. A non-numeric id makes
     * parseLong throw, and then the whole chunk is rolled back with only a printed stack trace.
     */
    private static void deleteSmallList(Context context, List<String> idsToDelete) {
        synchronized (MUTEX) {

            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
            // Twice as many placeholders as ids, e.g. 3 ids give (?, ?, ?, ?, ?, ?), filled below
            // as id, -id pairs.
            String deleteSql = " DELETE FROM tm_contacts WHERE local_raw_id in " + placeholders(idsToDelete.size() * 2);
            try {
                db.beginTransaction();
                SQLiteStatement delete = db.compileStatement(deleteSql);
                int index = 1;
                for (String id : idsToDelete) {
                    long value = Long.parseLong(id.trim());
                    delete.bindLong(index++, value);
                    delete.bindLong(index++, -value);
                }
                delete.execute();
                delete.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }


        }
    }

    /**
     * Returns count question marks in parentheses, separated by ", ". A count of 0 gives "()".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Inserts the group row and one member row per id in getGlobalGroupsIds, all in one
     * transaction, so a failure on any member leaves neither the group nor its members. It returns
     * 1 whether or not the transaction commits; a failure shows only as a printed stack trace.
     */
    public static int insertGlobalGroup(Context context, GlobalGroup group) {
        synchronized (MUTEX) {
            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                db.beginTransaction();
                String insertSql = "INSERT INTO distribution_data (_id, distribution_name)    VALUES (?, ?)";
                SQLiteStatement insert = db.compileStatement(insertSql);
                insert.bindLong(1, group.getParticipantId());
                insert.bindString(2, group.getParticipantName());
                insert.execute();
                insert.close();

                String insertMembersSql = "INSERT INTO distribution_members (distribution_id, server_contact_id)    VALUES (?, ?)";

                SQLiteStatement insertMember = db.compileStatement(insertMembersSql);

                for (int i = 0; i < group.getGlobalGroupsIds().size(); i++) {
                    insertMember.bindLong(1, group.getParticipantId());
                    insertMember.bindLong(2, group.getGlobalGroupsIds().get(i));
                    insertMember.execute();
                }
                insertMember.close();
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        Log.d(TAG, "end insertGlobalGroup " + group.getParticipantName() + " contacts:" + group.getGlobalGroupsIds().size());


        return 1;
    }


    /**
     * Writes server contact rows in one transaction. Each row needs every key bound below, as
     * produced by convertToContentValue; any failure rolls back all rows and returns 0.
     */
    public static int bulkInsertToServerContacts(Context context, ArrayList<ContentValues> values) {
        Log.d(TAG, "start bulkInsertToServerContacts");
        synchronized (MUTEX) {

            int count = 0;
            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            try {
                db.beginTransaction();

                String insertSql = "INSERT INTO tm_contacts (first_name, last_name, display_name, mobile, email, contact_type, local_raw_id, tm_noraml_mobile_number,contact_has_application)    VALUES (?, ?, ?, ?, ?, ?, ?, ? , ?)";

                SQLiteStatement insert = db.compileStatement(insertSql);

                for (int i = 0; i < values.size(); i++) {
                    boolean isMobile;
                    ContentValues value = values.get(i);
                    // A non-empty mobile marks a phone row. Its number goes through
                    // CommonUtils.formatNumber into tm_noraml_mobile_number, while email rows
                    // store an empty string there.
                    isMobile = !TextUtils.isEmpty(value.getAsString("mobile"));
                    insert.bindString(1, value.getAsString("first_name"));
                    insert.bindString(2, value.getAsString("last_name"));
                    insert.bindString(3, value.getAsString("display_name"));
                    insert.bindString(4, value.getAsString("mobile"));
                    insert.bindString(5, value.getAsString("email"));
                    insert.bindLong(6, value.getAsInteger("contact_type"));
                    insert.bindLong(7, value.getAsInteger("local_raw_id"));
                    insert.bindString(8, isMobile ? CommonUtils.formatNumber(value.getAsString("mobile")) : "");
                    insert.bindLong(9,value.getAsInteger("contact_has_application"));
                    insert.execute();
                    count++;
                }
                insert.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                count = 0;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            Log.d(TAG, "end bulkInsertToServerContacts " + count + " contacts");

            return count;
        }
    }

    /**
     * Empties both group tables through the provider while holding the lock; group rows are
     * removed before member rows.
     */
    public static void clearGlobalGroupTables(Context context) {
        synchronized (MUTEX) {
            int count;
            count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, null, null);
            Log.d(TAG, "clear TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI: delete: " + count);
            count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI,
                    null, null);

            Log.d(TAG, "clear TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI: delete: " + count);

        }
    }


    /**
     * Deletes every contact_type 1 row and resets the stored server contact count to 0.
     */
    public static void clearContactsTable(Context context) {
        synchronized (MUTEX) {
            int count;
            count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "contact_type = " + 1, null);
            PrefManager.setIntPref(context,
                    R.string.server_contact_num, 0);
            Log.d(TAG, "clearContactsTable: delete: " + count);
        }
    }

    /**
     * Same as clearContactsTable but for contact_type 4 rows; it also zeroes the shared server
     * contact count.
     */
    public static void clearENContactsTable(Context context) {
        synchronized (MUTEX) {
            int count;
            count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "contact_type = " + 4, null);
            PrefManager.setIntPref(context,
                    R.string.server_contact_num, 0);
            Log.d(TAG, "clear EN ContactsTable: delete: " + count);
        }
    }

    /**
     * Same again for contact_type 3 rows, again zeroing the shared server contact count.
     */
    public static void clearGroupContactsTable(Context context) {
        synchronized (MUTEX) {
            int count;
            count = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "contact_type = " + 3, null);
            PrefManager.setIntPref(context,
                    R.string.server_contact_num, 0);
            Log.d(TAG, "clearGroupContactsTable: delete: " + count);
        }
    }

    /**
     * Clears type 1 and type 4 rows, then stops the sibling request manager. Only after the tables
     * are emptied does it drop the Contact and server contact caches, and last it broadcasts the
     * sibling sync complete action.
     */
    public static void resetContactDBandTab(Context context) {
        clearContactsTable(context);
        clearENContactsTable(context);
        SiblingRequestManager.getInstance(context).stopSibling();
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();
        context.sendBroadcast(new Intent("com.tm.mms.SYNC_SIBLING_COMPLETE"));
    }

    /**
     * Clears only type 3 rows and the two caches. Unlike resetContactDBandTab, it neither stops
     * the sibling manager nor broadcasts.
     */
    public static void resetGroupContactDBandTab(Context context) {
        clearGroupContactsTable(context);
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();
    }


    /**
     * Removes in place every row whose local_raw_id is id or -id; for example, id 42 removes both
     * the 42 mobile row and the -42 email row. Every row must have local_raw_id set, since a
     * missing value comes back null and cannot be unboxed to long.
     */
    public static void removeContactIfExist(long id, ArrayList<ContentValues> contentValues) {
        Iterator<ContentValues> iterator = contentValues.iterator();
        while (iterator.hasNext()) {
            ContentValues cv = iterator.next();
            long serverContactId = cv.getAsLong("local_raw_id");
            if (serverContactId == id || serverContactId == -1 * id) {
                iterator.remove();
            }
        }
    }




}
