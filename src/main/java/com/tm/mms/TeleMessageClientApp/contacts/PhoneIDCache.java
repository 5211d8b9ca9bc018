/*
 * Keeps a local table, phone_cache_id, that maps each phone number in the device phone book to its
 * phone data row id and raw contact id, so a number can be turned into ids without querying the
 * system contacts. initDeviceContacts reads every non-empty phone row on a background AsyncTask
 * and formats each number. bulkInsert then clears the table and refills it. getRawIds looks up ids
 * by a substring of a number. The single shared instance is also the lock for the insert step, and
 * visible stays false while a rebuild is in progress.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class PhoneIDCache {

    public final static String TAG = "PhoneIDCache";


    /**
     * Single shared instance, created by the first getInstance call and also used as the lock
     * inside bulkInsert.
     */
    private static PhoneIDCache _instance ;

    public static PhoneIDCache getInstance(){
        if(_instance == null){
            _instance = new PhoneIDCache();
        }
        return _instance;
    }



    /**
     * Set to false when initDeviceContacts schedules a rebuild and back to true once the
     * background task has written the table.
     */
    private boolean visible = true;

    /**
     * Positions of the two lists in the result of getRawIds: index 0 holds l_id values and index 1
     * holds raw values.
     */
    public final static int LOACAL_ID_INDEX = 0;
    public final static int RAW_ID_INDEX = 1;

    /**
     * Replaces the whole cache: it first deletes every row through the content provider, then
     * writes each entry of inserts with one compiled INSERT statement inside a single transaction.
     */
    private void bulkInsert(Context context,List<PhoneToID> inserts){
        int fields = inserts.size();
        ContentResolver cv = context.getContentResolver();
        int deleted = cv.delete(TMAppContentProvider.TM_PHONE_ID_CONTENT_URI, null, null);
        Log.d(TAG, "delete "+deleted+" lines");
        Log.d(TAG, "start bulkInsert");
        int added = 0;
        synchronized (_instance) {

            SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();


            // Any exception during the loop skips setTransactionSuccessful, so endTransaction
            // rolls back every row inserted in this call and the exception is only printed.
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement("" +
                        "INSERT INTO phone_cache_id " +
                        "(l_id, raw, number) " +
                        "   VALUES " +
                        "(?, ?, ?)");


                for (int i = 0; i < fields; i++) {
                    PhoneToID inst = inserts.get(i);
                    // The bind order follows the statement: l_id gets the phone data row _ID, raw
                    // gets the raw contact id and number gets the formatted number.
                    stmt.bindLong(1, inst._id);
                    stmt.bindLong(2, inst.raw);
                    stmt.bindString(3, inst.number);
                    stmt.execute();
                    added++;
                }

                stmt.close();
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }


        }

        Log.d(TAG, "end bulkInsert "+added+" contacts");
    }


    public void initDeviceContacts(final Context context)
    {


        // Without READ_CONTACTS the cached rows are left as they are and visible is not touched.
        if(!CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS))
        {
            Log.e(TAG, " permission denied", new Throwable());
            return;
        }


        visible = false;

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {

                // Only phone rows whose number is neither NULL nor empty are read, so every cached
                // entry has some number text.
                Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone._ID

                        }
                        , ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "<> ''", null, null);

                List<PhoneToID> inserts = new ArrayList<>();
                if (cursor != null) {
                    try {

                        Log.d(TAG, "cursor.getCount()" + cursor.getCount());

                        while (cursor.moveToNext()) {
                            long raw_contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                            long contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            long _id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // The number is stored in the form returned by formatNumber, so
                            // getRawIds matches against that form rather than the raw phone book
                            // text.
                            number = CommonUtils.formatNumber(number);

                            PhoneToID phoneID = new PhoneToID(_id, raw_contact_id, number);
                            inserts.add(phoneID);
                        }

                    } finally {
                        cursor.close();
                    }
                }




                // This also runs when the cursor was null; the list is then empty and the table is
                // just cleared.
                bulkInsert(context, inserts);

                visible = true;

                return null;

            }

        }.execute();

    }

    /**
     * Returns two parallel lists, local ids at LOACAL_ID_INDEX and raw ids at RAW_ID_INDEX, where
     * position i in both comes from the same cached row; both lists are empty when nothing matches
     * or the query returns null.
     */
    public List<List<Long>> getRawIds(Context context, @NonNull String numberTxt){
        List<List<Long>> ids = new ArrayList<>();

        List<Long> localIds = new ArrayList<>();
        List<Long> rawIds = new ArrayList<>();
        ids.add(localIds);
        ids.add(rawIds);

        // This is a substring match: numberTxt 555 becomes the pattern %555% and matches a cached
        // 0525551234; any % or _ inside numberTxt also acts as a wildcard.
        Cursor cur = context.getContentResolver().query(TMAppContentProvider.TM_PHONE_ID_CONTENT_URI, null, "number LIKE ?", new String[]{"%"+numberTxt+"%"}, null);

        if(cur != null){
            try{
                while (cur.moveToNext()){
                    Long localId = cur.getLong(cur.getColumnIndex("l_id"));
                    Long rawId = cur.getLong(cur.getColumnIndex("raw"));
                    localIds.add(localId);
                    rawIds.add(rawId);
                }
            }finally {
                cur.close();
            }
        }

        return ids;
    }
}
