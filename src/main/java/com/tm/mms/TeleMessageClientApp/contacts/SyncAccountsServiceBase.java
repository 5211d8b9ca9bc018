/*
 * Runs the contact discovery sync as queued background work. startService enqueues a request only
 * when no sync is in progress. onHandleWork then sets the account name and type and dispatches on
 * the operation extra. The request step adds the app account, collects device phone numbers and
 * sends them to the server in batches. onSuccess gathers the numbers the server returns and sends
 * the next batch; after the last batch it enqueues a resolve step carrying the collected numbers.
 * The resolve step writes them into the phone book, records the sync time and calls onFinished,
 * which wakes waiters, broadcasts completion and allows the next sync.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ContactUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SyncAccountsServiceBase extends JobIntentService implements ITMRequest {
    /**
     * These are the values of the SyncAccountService_OPERATION extra; a missing extra reads as 0,
     * which matches neither case, so nothing runs.
     */
    public static final int RequestContactsState = 1;
    public static final int ResolveContactsState = 2;

    public static final String SyncAccountService_OPERATION = "sync_account_operation";
    public static final String SyncAccountService_EXTRA = "sync_account_extra";

    public String mAccountName;
    public String mAccountType;

    //this object is notified when a contacts sync finishes
    public static final Object syncIndicator = new Object();

    public List<String> nativePhonesList;

    /**
     * Numbers reported by the server, gathered over every discovery batch and passed as the extra
     * of the resolve step.
     */
    HashSet<String> contactsWithTelemessageFromServer = new HashSet<>();
    /**
     * A static guard so that startService enqueues only one request while a sync runs; only
     * onFinished clears it.
     */
    private static boolean mAccountSyncInJob = false;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncAccountsServiceBase.class, 1900, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        mAccountName = getString(R.string.app_label);
        mAccountType =   "com.tm.mms.TeleMessageClientApp.clalit" + getString(R.string.account_type);


        int state = intent.getIntExtra(SyncAccountService_OPERATION, 0);
        Serializable object = intent.getSerializableExtra(SyncAccountService_EXTRA);

        handleOperation(state, object);
    }

    public static void startService(Context context) {
        Log.d("SyncAccountsServiceBase","startService");

        if (!mAccountSyncInJob) {
            mAccountSyncInJob = true;
            Intent intent2 = new Intent(context, SyncAccountsService.class);
            intent2.putExtra(SyncAccountsService.SyncAccountService_OPERATION, RequestContactsState);
            enqueueWork(context, intent2);
        }

        // The periodic contacts job is started on each call when the flavor enables it, whether or
        // not a sync was just queued.
        if (FlavorConfig.instance().syncContactPeriodically()) {
            ContactUtils.startSyncContacts(context);
        }
    }


    private void handleOperation(int state, Object object) {
        Log.d("SyncAccountsServiceBase", "handleOperation");
        switch (state) {
            case RequestContactsState: {
                // The account is added before contacts are read; without READ_CONTACTS the sync
                // ends at once and no discovery request is sent.
                createTelemessageAccount();
                if(CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                    getTelemessageContactsFromServer();
                } else {
                    onFinished();
                }
            }

            break;

            // This is the final step, queued by onSuccess after the last batch, with object
            // holding the collected numbers; the reset, onFinished and the time update run even
            // without READ_CONTACTS.
            case ResolveContactsState:
                HashSet<String> phoneNumbers = CommonUtils.uncheckedCast(object);

                if(CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)){
                    TmContacts.getInstance(this).syncTeleMessageContactsToPhoneBook(phoneNumbers);
                }

                TmContacts.reset();
                onFinished();

                //compute the time of finish
                updateLastTimeOfSync();
        }

    }

    private void createTelemessageAccount() {
        Account newAccount = new Account(mAccountName, mAccountType);
        AccountManager accountManager = AccountManager.get(this);
            // Adds the account with an empty password; the boolean result, which is false when the
            // account already exists, is ignored, so the sync goes on either way.
            accountManager.addAccountExplicitly(newAccount, "", null);
    }

        private void getTelemessageContactsFromServer() {
            // The set drops exact duplicate strings only, so one number written in two ways is
            // kept twice.
            HashSet<String> nativePhones = new HashSet<>();


            Cursor phones = SqliteWrapper.query(SyncAccountsServiceBase.this, getContentResolver(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (phones != null) {
                while (phones.moveToNext()) {
                    nativePhones.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
                phones.close();
            }
            nativePhonesList = new ArrayList<>(nativePhones);


            Log.d("SyncAccountsServiceBase", "getTelemessageContactsFromServer");
            Log.d("SyncAccountsServiceBase", "nativeList size = " + nativePhonesList.size());
             // Only the first batch is sent here, and onSuccess sends each later one.
             TMNetworkManager.getInstance().discoveryRequest(getApplicationContext(), this, cutList(nativePhonesList));
        }

    public static final int MAX_CONTACTS_FOR_ONE_TIME = 1000;
        /**
         * Moves at most MAX_CONTACTS_FOR_ONE_TIME entries from the front of list into a new list
         * and removes them from list, so repeated calls drain it: 2500 numbers give batches of
         * 1000, 1000 and 500. removeAll drops every equal value, which removes exactly the batch
         * because the list was built from a set.
         */
        public ArrayList<String> cutList(List<String> list) {
            ArrayList<String> arrayList = null;
            if (list.size() > MAX_CONTACTS_FOR_ONE_TIME) {
                arrayList = new ArrayList<String>(list.subList(0, MAX_CONTACTS_FOR_ONE_TIME));
                list.removeAll(arrayList);
            } else {
                arrayList = new ArrayList<String>(list);
                list.clear();
            }
            Log.d("SyncAccountsServiceBase", "forRest size = " + arrayList.size());
            Log.d("SyncAccountsServiceBase", "more size = " + list.size());


            return arrayList;
        }

        private void onFinished() {
            // The notify must run while holding syncIndicator, or it throws
            // IllegalMonitorStateException; it wakes one waiting thread.
            synchronized (syncIndicator) {
                Log.d("tmessages", "end sync contacts");
                syncIndicator.notify();
                if (!PrefManager.getBooleanPref(SyncAccountsServiceBase.this, R.string.account_sync_done, false)) {
                    PrefManager.setBooleanPref(SyncAccountsServiceBase.this, R.string.account_sync_done, true);
                }
                sendBroadcast(new Intent("com.tm.mms.SYNC_ADAPTER_COMPLETE"));
                SiblingRequestManager.getInstance(SyncAccountsServiceBase.this).executeGetSiblingRequestIfNeeded(false);

                // Clearing the guard last lets the next startService call enqueue a new sync.
                mAccountSyncInJob = false;
            }

        }

        @Override
        public void onSuccess(TMRequest generalRequest, Object response) {
            Log.d("SyncAccountsServiceBase","onSuccess");
            // The response is cast unchecked to a collection of strings, and the set absorbs
            // numbers that repeat across batches.
            contactsWithTelemessageFromServer.addAll(CommonUtils.<Collection<? extends String>>uncheckedCast(response));
            Log.d("SyncAccountsServiceBase","contactsWithTelemessageFromServer size:"+ contactsWithTelemessageFromServer.size());
            // The chain of requests continues until cutList has emptied nativePhonesList; then the
            // results go to a new work item in ResolveContactsState.
            if (nativePhonesList.size() > 0) {
                Log.d("SyncAccountsServiceBase","start again");
                TMNetworkManager.getInstance().discoveryRequest(getApplicationContext(), this, cutList(nativePhonesList));
            } else {
                Intent intent2 = new Intent(this, SyncAccountsService.class);
                intent2.putExtra(SyncAccountsService.SyncAccountService_OPERATION, ResolveContactsState);
                intent2.putExtra(SyncAccountsService.SyncAccountService_EXTRA, contactsWithTelemessageFromServer);
                enqueueWork(this, intent2);
            }
        }

        @Override
        public void onFailure(TMRequest generalRequest, Object response) {
            Log.e("tmMessages", "discovery request failed");
            // A failed batch ends the whole sync: no resolve step runs and no sync time is stored,
            // so the next syncContactsIfNeeded call starts again.
            onFinished();
        }




        public static void syncContactsIfNeeded(final Context context) {
            // A value of -1 means no sync has been recorded and forces a start; otherwise a last
            // sync made 12 hours ago gives 43200000 ms, which is above the limit, so a sync
            // starts.
            long lastUpdate = PrefManager.getLongPref(context, R.string.pref_last_syncaccount_update, -1);
            long currentTime = ServerTimeManager.get(context).getAsyncServerTime();
            // sync again once 11 hours have passed since the last sync
            if (lastUpdate == -1 || (currentTime - lastUpdate) >  39600000L) {
                Log.d("SyncAccountService", "execute SyncAccountService,  currentTime: " +currentTime + ",  lastUpdate: "+ lastUpdate  );
                SyncAccountsService.startService(context);
            }
        }

        private void updateLastTimeOfSync() {
            // The time is stored as server time, the same clock that syncContactsIfNeeded compares
            // against.
            PrefManager.setLongPref(this, R.string.pref_last_syncaccount_update, ServerTimeManager.get(this).getAsyncServerTime());
        }


        private void writeContactToDB(TMContactObject contact) {
            // Builds one row of the app contacts table with contact_type 2; display_name joins the
            // first and last name with one space, so a null part appears as the text null.
            ContentValues values = new ContentValues(8);

            values.put("first_name", contact.get_firstName());
            values.put("last_name", contact.get_lastName());
            values.put("email", contact.get_email());
            values.put("mobile", contact.get_mobile());
            values.put("display_name", contact.get_firstName() + " " + contact.get_lastName());
            values.put("contact_type", 2);
            values.put("local_raw_id", contact.getLocalContactDataId());
            values.put("local_data_id", contact.getLocalContactRawId());

            Uri res = SqliteWrapper.insertFixed(getBaseContext(), getBaseContext().getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, values);
            Log.d("writeContactToDB", res.toString());
        }
}
