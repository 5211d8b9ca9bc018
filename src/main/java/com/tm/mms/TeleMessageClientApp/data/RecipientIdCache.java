/*
 * Keeps two in-memory maps from canonical-address recipient id to phone number, loaded from the
 * mms-sms canonical-addresses provider, and turns space-separated id strings into id/number
 * entries. A single shared instance is created by init, which loads the main map on a background
 * thread when READ_SMS is granted; the second map is loaded only on demand. Lookups, map reloads
 * and dumps lock on that instance, and a lookup miss triggers a full reload before retrying once.
 * updateNumbers pushes edited contact numbers back to the provider row and, when the write changes
 * a row, to the matching map.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContactsEqualCursor;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipientIdCache {
    private static final String TAG = "Mms/cache";

    /**
     * Table-wide URI used for full reloads and LIKE searches; the single-address URI below gets a
     * row id appended for per-row reads and updates.
     */
    private static Uri sAllCanonical = Uri.parse("content://mms-sms/canonical-addresses");
    private static Uri sSingleCanonicalAddressUri =
        Uri.parse("content://mms-sms/canonical-address");

    // Map from recipient id to number
    private final Map<Long, String> mCache = new HashMap<Long, String>();
    /**
     * Second id-to-number map, filled by fillLocal and read for group lookups and for updates of
     * conversation type 1; unless updateNumbers has already put an entry, the first group lookup
     * misses and loads it.
     */
    private final Map<Long, String> mLocalCache = new HashMap<Long, String>();
    private final Context mContext;
    private static RecipientIdCache sInstance;
    /**
     * Set true by fill once a cursor was obtained and closed; it stays false if READ_SMS was
     * missing or the query returned null.
     */
    public static boolean init = false;

    /**
     * Returns null until init has run; every static method here dereferences sInstance, so init
     * must come first.
     */
    static RecipientIdCache getInstance() {
        return sInstance;
    }

    /**
     * Replaces any earlier instance, then starts the background load of the main map.
     */
    static void init(Context context) {
        sInstance = new RecipientIdCache(context);
        runAndFill();
    }
    /**
     * Without READ_SMS no thread starts and the main map stays empty, so later lookups end up
     * running fill on the calling thread.
     */
    public static void runAndFill(){
        if(CommonUtils.checkPermission(sInstance.mContext, "android.permission.READ_SMS")){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fill();
                }
            }).start();
        }
    }

    RecipientIdCache(Context context) {
        mContext = context;
    }

    /**
     * The query runs before the lock is taken, then the main map is cleared and repopulated under
     * the lock, reading column 0 as the id and column 1 as the number. A null cursor still leaves
     * the map cleared.
     */
    public static void fill() {
        Context context = sInstance.mContext;

        Cursor c;
        // The IP messaging setting only picks which SqliteWrapper query method is used; both read
        // the same URI.
        if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
            c = SqliteWrapper.queryFixed(context, context.getContentResolver(),
                    sAllCanonical, null, null, null, null);
        } else {
            c = SqliteWrapper.query(context, context.getContentResolver(),
                    sAllCanonical, null, null, null, null);
        }
        try {
            synchronized (sInstance) {
                sInstance.mCache.clear();
                if (c != null) {
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        String number = c.getString(1);

                        sInstance.mCache.put(id, number);
                    }
                }
            }
        } finally {
            // init flips only on this path, after a non-null cursor has been read and closed.
            if (c != null){
                c.close();
                init = true;
            }
        }
    }

    /**
     * Same reload as fill but into the second map, always through the plain query and without
     * touching init.
     */
    public static void fillLocal() {
        Context context = sInstance.mContext;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                sAllCanonical, null, null, null, null);
        try {
            synchronized (sInstance) {
                sInstance.mLocalCache.clear();
                if (c != null) {
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        String number = c.getString(1);

                        sInstance.mLocalCache.put(id, number);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Splits on single spaces, so "12 15" yields ids 12 and 15; tokens that fail Long.parseLong,
     * such as empty ones from doubled spaces, are skipped. isGroup picks the second map, otherwise
     * the main one. On a miss the map is dumped to the log and fully reloaded, then the id is
     * looked up once more; ids still missing or mapped to empty text are logged and left out, so
     * the result can be shorter than the input.
     */
    public static List<Entry> getAddresses(String recipientIds, boolean isGroup) {
        // Calling fill or fillLocal while holding this lock works because Java monitors are
        // reentrant; other readers wait for the reload.
        synchronized (sInstance) {
            List<Entry> addresses = new ArrayList<Entry>();
            if (recipientIds == null) {
                return addresses;
            }
            String[] ids = recipientIds.split(" ");

            for (String recipientId : ids) {
                long id;
                try {
                    id = Long.parseLong(recipientId);
                } catch (NumberFormatException ex) {
                    continue;
                }
                if (isGroup) {
                    String number = sInstance.mLocalCache.get(id);
                    if (number == null) {
                        Log.w(TAG, "RecipientId " + id + " not in cache!");
                        dumpLocal();
                        fillLocal();
                        number = sInstance.mLocalCache.get(id);
                    }
                    if (TextUtils.isEmpty(number)) {
                        Log.w(TAG, "RecipientId " + id + " has empty number!");
                    } else {
                        addresses.add(new Entry(id, number));
                    }
                } else {
                    String number = sInstance.mCache.get(id);
                    if (number == null) {
                        Log.w(TAG, "RecipientId " + id + " not in cache!");
                        dump();
                        fill();
                        number = sInstance.mCache.get(id);
                    }
                    if (TextUtils.isEmpty(number)) {
                        Log.w(TAG, "RecipientId " + id + " has empty number!");
                    } else {
                        addresses.add(new Entry(id, number));
                    }
                }
            }
            return addresses;
       }
    }

    /**
     * Each contact with its modified flag set is handled once, since the flag is cleared first.
     * With IP messaging on, the conversation type decides which maps are touched: type 1 only the
     * second map, type 2 only the main map, any other type both. Without it, only the main map is
     * checked.
     */
    public static void updateNumbers(long threadId, ContactList contactList) {
        RecipientIdCache cache = RecipientIdCache.getInstance();
        Context context = cache.mContext;

        if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
            // Loaded once before the loop and reused; its type is read for every modified contact.
            Conversation conversation = Conversation.get(context, threadId, false);

            for (Contact contact : contactList) {
                if (contact.isNumberModified()) {
                    contact.setIsNumberModified(false);
                    long rid = contact.getRecipientId();
                    String newNumber = contact.getNumber();
                    int convType = conversation.getConversationType();

                    if (convType != 1) {
                        String oldNumber = cache.mCache.get(rid);
                        // The write happens only for a number that is cached, differs in text, yet
                        // PhoneNumberUtils still treats as the same number, such as a differently
                        // formatted form of it.
                        if (oldNumber != null && !newNumber.equalsIgnoreCase(oldNumber)
                                && PhoneNumberUtils.compare(context, newNumber, oldNumber)) {
                            Log.d(TAG, "[RecipientIdCache] updateNumbers: comparing "
                                    + newNumber + " with " + oldNumber);
                            boolean rtn = cache.updateCanonicalAddressInDb(rid, newNumber, false);
                            if (rtn) {
                                cache.mCache.put(rid, newNumber);
                            }
                        }
                    }

                    if (convType != 2) {
                        String oldNumber = null;
                        if (convType == 1) {
                            oldNumber = cache.mLocalCache.get(rid);
                        } else {
                            // For types other than 1 the id comes from the provider instead: the
                            // number is matched with LIKE as-is when subPhoneNumber returns it
                            // unchanged, otherwise as a suffix match on "%" plus the shortened
                            // value, and the wrapped cursor's first row supplies both rid and
                            // oldNumber.
                            String subNumber = CommonUtils.subPhoneNumber(
                                    newNumber);
                            String selection;
                            if (newNumber.equalsIgnoreCase(subNumber)) {
                                selection = newNumber;
                            } else {
                                selection = "%" + subNumber;
                            }
                            String[] param = new String[] { selection };
                            Cursor cursor = SqliteWrapper.query(context,
                                    context.getContentResolver(),
                                    sAllCanonical,
                                    new String[] {"_id",
                                    "address"},
                                    " address like ?", param, null);
                            // If the query returns null or no row, oldNumber stays null and
                            // nothing is written for this contact.
                            if (cursor != null) {
                            TMContactsEqualCursor equalCursor = new TMContactsEqualCursor(cursor,
                                    new String[] { newNumber },
                                    cursor.getColumnIndex("address"));
                            if (equalCursor.moveToNext()) {
                                rid = equalCursor.getLong(
                                        equalCursor.getColumnIndex(
                                                "_id"));
                                oldNumber = equalCursor.getString(
                                        equalCursor.getColumnIndex(
                                                "address"));
                            }
                            equalCursor.close();
                            }
                        }
                        // Same three-part test as above; on success the id, possibly the one found
                        // by the search, is stored in the second map.
                        if (oldNumber != null && !newNumber.equalsIgnoreCase(oldNumber)
                                && PhoneNumberUtils.compare(context, newNumber, oldNumber)) {
                            Log.d(TAG, "[RecipientIdCache] updateNumbers: comparing "
                                    + newNumber + " with " + oldNumber);
                            // Passing true sends the write through the plain SqliteWrapper path
                            // even when IP messaging is on.
                            boolean rtn = cache.updateCanonicalAddressInDb(rid, newNumber, true);
                            if (rtn) {
                                cache.mLocalCache.put(rid, newNumber);
                            }
                        }
                    }
                }
            }
        } else {
            for (Contact c : contactList) {
                if (c.isNumberModified()) {
                    c.setIsNumberModified(false);
                    long rid = c.getRecipientId();
                    // A recipient id of 0 is skipped, after its modified flag has already been
                    // cleared.
                    if (rid == 0) {
                        continue;
                    }
                    String newNumber = c.getNumber();
                    String oldNumber = cache.mCache.get(rid);
                    if (Log.isLoggable("Mms:app", 2)) {
                        Log.d(TAG, "[RecipientIdCache] updateNumbers: comparing "
                                + newNumber + " with " + oldNumber);
                    }
                    // oldNumber is null for an uncached id; equalsIgnoreCase(null) is false, so
                    // the write is still attempted and the id is added to the map if it succeeds.
                    if (!newNumber.equalsIgnoreCase(oldNumber)) {
                        boolean rtn = cache.updateCanonicalAddressInDb(
                                rid, newNumber, false);
                        if (rtn) {
                            cache.mCache.put(rid, newNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder returned by getAddresses; the field defaults are always overwritten by the
     * constructor.
     */
    public static class Entry {
        public long id = 0;
        public String number = null;

        public Entry(long inputId, String inputNumber) {
            id = inputId;
            number = inputNumber;
        }
    }

    /**
     * Reads the row at the single-address URI plus id and rewrites its address only when
     * PhoneNumberUtils.compare says the stored and new numbers match; returns true only if a row
     * was read, matched, and the update changed at least one row. The selection repeats the id
     * already in the URI, e.g. id 7 gives canonical-address/7 with "_id=7".
     */
    private boolean updateCanonicalAddressInDb(long id, String number,
            boolean islocal) {
        if (Log.isLoggable("Mms:app", 2)) {
            Log.d(TAG, "[RecipientIdCache] updateCanonicalAddressInDb: id=" + id +
                    ", number=" + number);
        }

        ContentValues values = new ContentValues();
        values.put("address", number);
        StringBuilder sb = new StringBuilder()
            .append("_id")
            .append('=')
            .append(id);

        Uri uri = ContentUris.withAppendedId(sSingleCanonicalAddressUri, id);
        boolean result = false;
        Cursor cursor;

        // The queryFixed and updateFixed pair is used only with IP messaging on and islocal false;
        // every other call takes the plain query and update.
        if (CommonUtils.getInstance(mContext).getSupportIpMessaging() && !islocal) {
            cursor = SqliteWrapper.queryFixed(mContext, mContext.getContentResolver(), uri, null,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String address = cursor
                            .getString(cursor
                                    .getColumnIndex("address"));
                    if (PhoneNumberUtils.compare(address, number)) {
                        if (SqliteWrapper.updateFixed(mContext, mContext.getContentResolver(),
                                uri, values, sb.toString(), null) != 0) {
                            result = true;
                        }
                    }
                }
            }
        } else {
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String address = cursor
                            .getString(cursor
                                    .getColumnIndex("address"));
                    if (PhoneNumberUtils.compare(address, number)) {
                        if (SqliteWrapper.update(mContext, mContext.getContentResolver(),
                                uri, values, sb.toString(), null) != 0) {
                            result = true;
                        }
                    }
                }
            }
        }
        // Closed here for both branches, whether or not a row matched.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Logs every cached pair under the lock; getAddresses calls it just before a reload.
     */
    public static void dump() {
        synchronized (sInstance) {
            Log.d(TAG, "*** Recipient ID cache dump ***");
            for (Long id : sInstance.mCache.keySet()) {
                Log.d(TAG, id + ": " + sInstance.mCache.get(id));
            }
        }
    }
    /**
     * Same log for the second map, reusing the main map's header text.
     */
    public static void dumpLocal() {
        synchronized (sInstance) {
            Log.d(TAG, "*** Recipient ID cache dump ***");
            for (Long id : sInstance.mLocalCache.keySet()) {
                Log.d(TAG, id + ": " + sInstance.mLocalCache.get(id));
            }
        }
    }
}
