/*
 * Keeps an in-memory index of TeleMessage contacts, the contact_type = 2 rows of the app's
 * contacts provider, built once when the singleton is first requested. It holds sets of their ids,
 * buckets of numbers keyed by their last three digits, and lists pairing each formatted number
 * with a local id for substring search. The sync methods compare wanted numbers with that table.
 * They delete stale rows together with the app account's raw contacts, and for each new number
 * found in the phone book they add a named raw contact and a TM table row. Calling reset makes the
 * next getInstance rebuild the index.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Contains TeleMessage contacts phone numbers. Including search.
 */
public class TmContacts {
    /** Singleton instance. */
    private static TmContacts _instance;
    /**
     * Values of the TM table's _id column; read only by contains(long).
     */
    private HashSet<Long> _tmContactsId = new HashSet<Long>();

    /**
     * Holds local_raw_id values, read through isContactsIdContains and getLocalContactsIds.
     */
    private Set<Long> _localTmContactsId = new HashSet<Long>();
    /**
     * Holds local_data_id values, read through isRawIdContains and getLocalContactsRawIds.
     */
    private Set<Long> _localTmContactsRawId = new HashSet<Long>();

    /**
     * Buckets keyed by the integer value of a number's last three formatted characters, so leading
     * zeros vanish: a number whose formatted form ends in "005" lands under key 5. Each bucket
     * keeps the unformatted numbers for PhoneNumberUtils.compare in contains(String).
     */
    private HashMap<Integer, ArrayList<String> > _tmPhones2 = new HashMap<Integer, ArrayList<String> >();

    /**
     * Pairs each formatted number with its local_raw_id; search scans it.
     */
    private List<Pair<String, Long> > _formatNumberWithId = new ArrayList<Pair<String, Long> >();
    /**
     * Pairs each formatted number with its local_data_id; searchRaw scans it.
     */
    private List<Pair<String, Long> > _formatNumberWithRawId = new ArrayList<Pair<String, Long> >();
    private List<Pair<String, Long> > _formatNumberWithRawIdCach = new ArrayList<Pair<String, Long> >();

    private Context context;
    private static final String TAG = "TmContacts";

    /**
     * Runs a provider query on the calling thread and walks each row once. A number stays out of
     * the digit buckets if its formatted form has three or fewer characters, if it is an email
     * address, or if its last three characters aren't numeric. It still enters the id sets and
     * search lists.
     */
    private TmContacts(Context context) {
        this.context = context;

        String number;
        Cursor cursor = getTMcontacts();
        while (cursor.moveToNext()) {
            number = cursor.getString(cursor.getColumnIndex("mobile"));
            String formatNumber = CommonUtils.formatNumber(number);

            if(formatNumber.length() > 3 && !UriDeclarationsMsg.TMMms.isEmailAddress(number)) {
                String formattedPhone = formatNumber.substring(formatNumber.length() - 3);
                // The try guards Integer.valueOf in AddContactsForThreeLastDigitSearch, which
                // throws on strings isCreatable accepts, such as "1.5" or "1e2".
                if (NumberUtils.isCreatable(formattedPhone) && number.length() > 3 ) {
                    try {
                        AddContactsForThreeLastDigitSearch(formattedPhone, number);
                    } catch (NumberFormatException nfe) {
                        Log.d(TAG, "failed to cast to number ; phone =" + number, nfe);
                    }
                }
            }

            _tmContactsId.add(cursor.getLong(cursor.getColumnIndex("_id")));
            _localTmContactsId.add(cursor.getLong(cursor.getColumnIndex("local_raw_id")));
            _localTmContactsRawId.add(cursor.getLong(cursor.getColumnIndex("local_data_id")));

            //init the _formatNumber
            _formatNumberWithId.add(new Pair<String, Long>(formatNumber, cursor.getLong(cursor.getColumnIndex("local_raw_id"))));
            _formatNumberWithRawId.add(new Pair<String, Long>(formatNumber, cursor.getLong(cursor.getColumnIndex("local_data_id"))));
        }

        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * Appends the raw number to the bucket for the integer value of formattedPhone, creating the
     * bucket on first use; the same number seen twice is stored twice.
     */
    private void AddContactsForThreeLastDigitSearch(String formattedPhone, String number) {
        Integer lookupKey = Integer.valueOf(formattedPhone);
        if(_tmPhones2.containsKey(lookupKey)) {
            _tmPhones2.get(lookupKey).add(number);
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add(number);
            _tmPhones2.put(lookupKey, list);
        }
    }

    /**
     * Records a number added after construction. Only the local id sets and the two search lists
     * grow. The digit buckets and the _id set stay unchanged, so neither contains method sees the
     * number until reset and getInstance rebuild the index.
     */
    public void addInfo(long localRawId, long localDataId, String mobile) {
        String formatNumber;
        _localTmContactsId.add(localRawId);
        _localTmContactsRawId.add(localDataId);

        formatNumber = CommonUtils.formatNumber(mobile);
        _formatNumberWithId.add(new Pair<String, Long>(formatNumber,  localRawId));
        _formatNumberWithRawId.add(new Pair<String, Long>(formatNumber, localDataId));
    }

    /**
     * Drops the singleton; the next getInstance call queries the table again.
     */
    public synchronized static void reset() {
        if (_instance != null) {
            _instance = null;
        }
    }


    /**
     * Synchronized, so concurrent first calls build one instance; the context passed first is kept
     * for every later provider call made through that instance.
     */
    public synchronized static TmContacts getInstance(Context context) {
        if (_instance == null) {
            _instance = new TmContacts(context);
        }

        return _instance;
    }

    /**
     * Selects only contact_type = 2 rows, the same filter the other queries on this table use.
     */
    private Cursor getTMcontacts() {
        Cursor cursor;
        cursor = context.getContentResolver().query(
                TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                new String[]{
                        "mobile",
                        "_id",
                        "local_raw_id",
                        "local_data_id",
                },
                "contact_type = 2", null, null);
        return cursor;
    }

    /**
     * Answers in two steps: the last three formatted characters pick a bucket, then
     * PhoneNumberUtils.compare checks the input against each raw number in it. For an input ending
     * "050", leading zeros are stripped to "50", so the key matches the one Integer.valueOf
     * produced at load time. "000" becomes "" and is reset to "0". Inputs under three formatted
     * characters, email addresses, inputs containing "." and inputs with no bucket return false.
     */
    public boolean contains(String phone) {
        String formatedPhone = CommonUtils.formatNumber(phone);

        if(formatedPhone.length() < 3 || UriDeclarationsMsg.TMMms.isEmailAddress(phone)) {
            return false;
        }
        String first3 = formatedPhone.substring(formatedPhone.length() - 3);//get three last characters

        //remove leading zeros
        while(first3.startsWith("0")) {
            first3 = first3.substring(1);
        }

        if(TextUtils.isEmpty(first3)) {
            first3 = "0";
        }

        if(NumberUtils.isNumber(first3) && !phone.contains(".")) {
            try {
                Integer checkCompae = Integer.valueOf(first3);
                if(_tmPhones2.containsKey(checkCompae)) {
                    //compare the candidates with PhoneNumberUtils.compare
                    List<String> smallList = _tmPhones2.get(checkCompae);
                    for(String smallListPhone : smallList) {
                        if(PhoneNumberUtils.compare(smallListPhone, phone)) {
                            return true;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                // Parse failures are logged and fall through to false.
                Log.d(TAG, "not valid number", e);
            }
        }

        return false;
    }

    /**
     * Matches the TM table's _id values, not phone book ids.
     */
    public boolean contains(long id) {
        return _tmContactsId.contains(id);
    }



    /**
     * Substring search over formatted numbers, returning the local_raw_id of every matching pair.
     * Empty or one-character input returns an empty list. One leading "+" or "0" is removed first,
     * so "0541" and "+541" both look for "541".
     */
    public List<Long> search(String number) {
        List<Long> result = new ArrayList<Long>();
        if(TextUtils.isEmpty(number) || number.length() == 1) {
            return result;
        }

        if( number.startsWith("+") || number.startsWith("0") ) {
            number = number.substring(1);
        }

        for(Pair<String, Long> current : _formatNumberWithId) {
            if(current.first.contains(number)) {
                result.add(current.second);
            }
        }

        return result;
    }

    /**
     * Same as search, but returns local_data_id values from _formatNumberWithRawId.
     */
    public List<Long> searchRaw(String number) {
        List<Long> result = new ArrayList<Long>();
        if(TextUtils.isEmpty(number) || number.length() == 1) {
            return result;
        }

        if( number.startsWith("+") || number.startsWith("0") ) {
            number = number.substring(1);
        }

        for(Pair<String, Long> current : _formatNumberWithRawId) {
            if(current.first.contains(number)) {
                result.add(current.second);
            }
        }

        return result;
    }

    public boolean isContactsIdContains(long id) {
        return _localTmContactsId.contains(id);
    }

    public boolean isRawIdContains(long rawId) {
        return _localTmContactsRawId.contains(rawId);
    }

    /**
     * Returns the set held by this instance rather than a copy, so it reflects later addInfo
     * calls.
     */
    public Set<Long> getLocalContactsIds() {
        return _localTmContactsId;
    }

    public Set<Long> getLocalContactsRawIds() {
        return _localTmContactsRawId;
    }


    /**
     * Static and independent of the singleton: reads the mobile column of each contact_type 2 row
     * straight from the provider, in cursor order. It returns an empty list when the query gives
     * no cursor.
     */
    public static ArrayList<String> getLocalTmContactsPhone(Context context) {
        ArrayList<String> phones = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                null, "contact_type = 2", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(cursor.getColumnIndex("mobile"));
                phones.add(phone);
            }
            cursor.close();
        }

        return phones;
    }

    /**
     * Removes, from both the TM table and the phone book, every contact_type 2 row whose mobile is
     * not in displayingPhones. The match is by exact string. It then adds the missing numbers. The
     * app's raw contacts of a removed number are found by the number they keep in SYNC1.
     */
    public void syncTeleMessageContactsToPhoneBook(HashSet<String> displayingPhones) {
        // Keys are mobile strings exactly as stored; rows sharing a mobile collapse into one key.
        HashMap<String, Long> tmContacts = getTMContactsMap();
        Set<String> localPhonesToRemove = tmContacts.keySet();
        String accountName = context.getString(R.string.account_name);
        String accountType = context.getString(R.string.account_type);
        for(String localPhoneToRemove : localPhonesToRemove) {
            if(!displayingPhones.contains(localPhoneToRemove)) {
                String phoneToRemove = localPhoneToRemove;
                // Runs before the phone book cleanup, so the TM row goes even when no raw contact
                // is found.
                deleteContactFromContactsTable(phoneToRemove);
                // Raw contacts made by writeListToTMTable carry the number in SYNC1, which is how
                // they are found here; only the account type is matched, not the name.
                Cursor rawContacts = SqliteWrapper.query(context, context.getContentResolver(), RawContacts.CONTENT_URI,
                        new String[]{RawContacts._ID}, RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.SYNC1 + " = ?",
                        new String[]{accountType, phoneToRemove}, null);
                while (rawContacts != null && rawContacts.moveToNext()) {
                    deleteContactsFromLocalDB(context, rawContacts.getLong(0), accountName, accountType, false);
                }
                if (rawContacts != null) {
                    rawContacts.close();
                }
            }
        }

        // Receives every displayed number after the deletions; numbers contains(String) already
        // knows are skipped there, so only new ones are looked up.
        writeListToTMTable(displayingPhones);
    }

    /**
     * For each number not already in the index, finds the first phone book Phone row whose NUMBER
     * equals it exactly, then that row's structured-name row. Each such pair becomes a
     * TMContactObject. When a given or family name exists, a raw contact with its own name and
     * profile rows is also inserted into the app's account. All objects are written to the TM
     * table at the end, even when the phone book insert is skipped for lack of WRITE_CONTACTS or
     * fails.
     */
    public void writeListToTMTable(HashSet<String> displayingPhones1) {
        HashSet<String> displayingPhones = displayingPhones1;
        String accountName = context.getString(R.string.account_name);
        String accountType = context.getString(R.string.account_type);

        // filter same contact numbers with different format
        ArrayList<String> phones = removeDuplicatePhoneNumbers(displayingPhones);
        long rawId = -1;
        final ArrayList<TMContactObject> contactObjects = new ArrayList<>();
        // Phones were reduced to one per PhoneNumberUtils.compare match; which format survives
        // follows HashSet iteration order.
        for (String phone : phones) {
            if(!contains(phone)) {
                Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone._ID}, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{phone}, null);
                if (cursor != null) {
                    Log.d(TAG, "cursor.getCount()" + cursor.getCount());
                    /*
                     * if contact exists create a row in the TM contacts table
                     */
                    if (cursor.moveToNext()) {
                        // Only the first matching Phone row is used when several share this
                        // number.
                        Long raw_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                        Long mContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        // NOTE: there are 3 types of id:
                        // 1.raw_id
                        // 2.data_id = _id
                        // 3.contact_id
                        Cursor cursor2 = SqliteWrapper.query(context, context.getContentResolver(), ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.RAW_CONTACT_ID + '=' + raw_id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
                        if (cursor2 != null) {
                            Log.d(TAG, "cursor.getCount()" + cursor2.getCount());
                            if(cursor2.moveToNext()) {
                                // Phone.NUMBER is the DATA1 column, so this reads the number from
                                // the phone row in the first cursor, not from the name row.
                                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                                /*
                                 * If a name row exists
                                 */
                                Log.d(TAG, "phone" + phoneNumber);

                                // Contact and data ids also come from the Phone row; the name
                                // cursor supplies only names.
                                Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                                Long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

                                String firstName = cursor2.getString(cursor2.getColumnIndex(StructuredName.GIVEN_NAME));
                                String lastName = cursor2.getString(cursor2.getColumnIndex(StructuredName.FAMILY_NAME));
                                String displayName = cursor2.getString(cursor2.getColumnIndex(StructuredName.DISPLAY_NAME));
                                Log.d(TAG, " first_name = " + firstName +
                                        " last_name = " + lastName +
                                        "contactId = " + contactId +
                                        " display_name =" + displayName +  " rawId = " + raw_id + "phone = " + phoneNumber);
                                if(firstName == null) {
                                    firstName = "";
                                }

                                if(lastName == null) {
                                    lastName = "";
                                }

                                if(displayName == null) {
                                    displayName = "";
                                }

                                TMContactObject localContact = new TMContactObject(firstName, lastName, phoneNumber, "");
                                localContact.setLocalContactDataId(dataId);
                                localContact.setLocalContactRawId(raw_id);

                                contactObjects.add(localContact);

                                // A nameless contact still gets a TM row, but no raw contact in
                                // the app's account.
                                if (firstName.length() > 0 || lastName.length() > 0) {
                                    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
                                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
                                    // SYNC1 holds the number so syncTeleMessageContactsToPhoneBook
                                    // can later find and delete this raw contact; SYNC2 holds the
                                    // phone book contact id.
                                    builder.withValue(ContactsContract.RawContacts.SYNC1, phoneNumber);
                                    builder.withValue(ContactsContract.RawContacts.SYNC2, contactId);
                                    operationList.add(builder.build());

                                    // first and last names
                                    builder = ContentProviderOperation.newInsert(
                                            ContactsContract.Data.CONTENT_URI);
                                    // Back reference 0 fills RAW_CONTACT_ID with the id of the raw
                                    // contact inserted by the batch's first operation.
                                    builder.withValueBackReference(
                                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                    builder.withValue(
                                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
                                    builder.withValue(
                                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
                                    builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                                    operationList.add(builder.build());

                                    // Android special profile data
                                    builder = ContentProviderOperation.newInsert(
                                            ContactsContract.Data.CONTENT_URI);
                                    builder.withValueBackReference(
                                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                            context.getString(R.string.mimetype_android_profile));
                                    builder.withValue(ContactsContract.Data.DATA1,phoneNumber);
                                    builder.withValue(ContactsContract.Data.DATA2,
                                            "TeleMessage Profile");
                                    builder.withValue(ContactsContract.Data.DATA3,
                                            "Message " + phoneNumber);
                                    builder.withValue(ContactsContract.Data.DATA4, contactId);
                                    operationList.add(builder.build());

                                    try {
                                        boolean canWriteToContactBook = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) ==
                                                PackageManager.PERMISSION_GRANTED;
                                        if(canWriteToContactBook) {
                                            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                                                    ContactsContract.AUTHORITY, operationList);
                                            // The first result is the raw contact insert; its URI
                                            // ends with the new raw contact id.
                                            rawId = Long.parseLong(results[0].uri.getLastPathSegment());
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception", e);
                                    }
                                    // rawId starts at -1 and keeps that value when permission is
                                    // missing or applyBatch throws.
                                    if(rawId <= 0) {
                                        Log.e(TAG, "failed to add account. res = " + rawId);
                                    }
                                }
                            }
                            cursor2.close();
                        }
                    }
                    cursor.close();
                }
            }
        }
        writeContactsToDB(contactObjects);
    }

    /**
     * Synchronized on the instance, so concurrent calls don't interleave bulk inserts. Each
     * contact goes through ServerContactUtils.convertLocalToValue with the shared list, which then
     * goes to one bulkInsertForLocalContacts call.
     */
    private synchronized void writeContactsToDB(ArrayList<TMContactObject> contacts) {
        ArrayList<ContentValues> result = new ArrayList<>();
        for (TMContactObject contact: contacts) {
            ServerContactUtils.convertLocalToValue(contact, result);
        }

        ServerContactUtils.bulkInsertForLocalContacts(context, result);
    }

    /**
     * Maps each contact_type 2 mobile to its local_data_id; a later row with the same mobile
     * overwrites the earlier value.
     */
    private HashMap<String, Long> getTMContactsMap() {
        HashMap<String, Long> result = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null,
                "contact_type = 2", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                Long localContactId = cursor.getLong(cursor.getColumnIndex("local_data_id"));
                result.put(mobile, localContactId);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Uses the application context, not a caller's. A null number removes every contact_type 2
     * row. Otherwise the number is a LIKE pattern, so without % or _ it matches whole values only,
     * ignoring ASCII case in SQLite. Returns true when at least one row was deleted.
     */
    public static boolean deleteContactFromContactsTable(String contactPhoneNumber) {
        Context context = TeleMessageApp.getTeleMessageAppContext();
        String where = "contact_type = 2";
        String[] whereArgs = null;
        if(contactPhoneNumber != null) {
            where += " AND mobile LIKE ?";
            whereArgs = new String[]{contactPhoneNumber};
        }

        int count = SqliteWrapper.deleteFixed(context, context.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                where, whereArgs);
        return count > 0;
    }

    /**
     * The sync-adapter flag makes the contacts provider remove raw contacts outright instead of
     * only marking them deleted, and the account parameters limit the delete to that account. With
     * deleteAll true, every raw contact of the account goes and rawId is ignored. Failures are
     * logged and swallowed.
     */
    public static void deleteContactsFromLocalDB(Context context, Long rawId, String accountName, String accountType, boolean deleteAll) {
        try {
            Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
                    .build();

            String where = deleteAll ? null : RawContacts._ID + " = " + rawId;
            int count = SqliteWrapper.delete(context, context.getContentResolver(), rawContactUri, where, null);

            Log.d(TAG, " delete;count = " + count + " raw_id = " + rawId);
        } catch (Exception e) {
            Log.e(TAG, "deleteContactFromPhoneBook", e);
        }
    }

    /**
     * Keeps the first of each group of numbers that PhoneNumberUtils.compare treats as equal; the
     * work grows with the square of the input count.
     */
    private ArrayList<String> removeDuplicatePhoneNumbers(HashSet<String> allContactNumbers) {
        ArrayList<String> displayingPhones = new ArrayList<>();
        for (String phone : allContactNumbers) {
            if (!doesPhoneExistInArrayList(displayingPhones, phone)) {
                displayingPhones.add(phone);
            }
        }
        return displayingPhones;
    }

    private boolean doesPhoneExistInArrayList(ArrayList<String> phones, String number) {
        for (String phone : phones) {
            if(PhoneNumberUtils.compare(phone, number)){
                return true;
            }
        }

        return false;
    }

    /**
     * True when any key of map compares equal to addressObjectText under PhoneNumberUtils.compare.
     */
    private boolean doesPhoneExistInHashMap(String addressObjectText, HashMap<String, Long> map) {
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            if(PhoneNumberUtils.compare(addressObjectText, entry.getKey())){
                return true;
            }
        }

        return false;
    }
}
