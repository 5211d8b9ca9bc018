/*
 * Keeps two version numbers in preferences, the installed package versionCode ("market") and an
 * internal migration level ("local"), and runs one-off upgrade steps when the stored level is
 * behind. The constructor snapshots the current versionCode and both stored values, so every later
 * decision compares against what was saved before this launch. update() then records the market
 * version, walks the migration chain in updateLocalVersion, and finally refreshes keystore keys.
 * replaceDataBasePassword is a separate public entry that loads or migrates credentials and
 * re-keys both databases. A stored local version of 0 is treated as a fresh install, and no
 * migration step runs for it.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.contacts.SyncAccountsService;
import com.tm.mms.TeleMessageClientApp.contacts.SyncContactsServer;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.SplitMessageService;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

public class VersionManager {

    private final static String TAG = "VersionManager";

    /**
     * Migration level stamped into localVersionPref when updateLocalVersion completes; a new step
     * needs an eVersionN threshold not above this value, or it will never run on an upgraded
     * device.
     */
    private static final int LOCAL_VERSION = 29;

    /**
     * Thresholds compared with a strict less-than against the old local version, so a device that
     * stored 24 runs the steps guarded by 25 through 29 in one pass.
     */
    private static final int eVersion1 = 1;
    private static final int eVersion2 = 2;
    private static final int eVersion3 = 3;
    private static final int eVersion4 = 4;
    private static final int eVersion5 = 5;
    private static final int eVersion6 = 6;
    private static final int eVersion7 = 7;
    private static final int eVersion8 = 8;
    private static final int eVersion9 = 9;
    private static final int eVersion10 = 10;
    private static final int eVersion11 = 11;
    private static final int eVersion12 = 12;
    private static final int eVersion13 = 13;
    private static final int eVersion14 = 14;
    private static final int eVersion15 = 15;
    private static final int eVersion16 = 16;
    private static final int eVersion17 = 17;
    private static final int eVersion18 = 18;
    private static final int eVersion19 = 19;
    private static final int eVersion20 = 20;
    private static final int eVersion21 = 21;
    private static final int eVersion22 = 22;
    private static final int eVersion23 = 23;
    private static final int eVersion24 = 24;
    private static final int eVersion25 = 25;
    private static final int eVersion26 = 26;
    private static final int eVersion27 = 27;
    private static final int eVersion28 = 28;
    private static final int eVersion29 = 29;

    /**
     * Stays 0 if the package lookup fails; _oldMarketVersion and _oldLocalVersion hold what was
     * saved before this launch.
     */
    private int _marketVersion = 0;
    private int _oldMarketVersion = 0;
    private int _oldLocalVersion = 0;
    private boolean _isFirstTimeInstalled = false;

    public VersionManager(Context context) {
        try {
            _marketVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A read of -1 marks a first install, which sets _isFirstTimeInstalled and makes
        // updateMarketVersion store the current code.
        _oldMarketVersion = PrefManager.getIntPref(context, R.string.marketVersionPref);
        // Defaults to 0 when nothing is stored, which both updateLocalVersion and
        // replaceDataBasePassword treat as a new install.
        _oldLocalVersion = PrefManager.getIntPref(context, R.string.localVersionPref, 0);
        if (_oldMarketVersion == -1) {
            _isFirstTimeInstalled = true;
        }
    }

    public boolean isFirstTimeInstalled() {
        return _isFirstTimeInstalled;
    }

    /**
     * Writes only when no market version is stored (-1) or it differs: stored 120 with current 125
     * writes 125, while equal values write nothing.
     */
    private void updateMarketVersion(Context context) {

        Log.d(TAG, "updating from market version " + _oldMarketVersion + " to " + _marketVersion);
        if (_oldMarketVersion == -1) {
            PrefManager.setIntPref(context, R.string.marketVersionPref, _marketVersion);
        } else if (_marketVersion != _oldMarketVersion){
            PrefManager.setIntPref(context, R.string.marketVersionPref, _marketVersion);

        }
    }

    /**
     * Not called from update(). On a fresh install it only loads initial credentials, token-based
     * or not as FlavorConfig decides; on an upgrade it removes old log files below level 6,
     * migrates the cipher below level 5, then either moves credentials into the keystore or
     * rebuilds the databases.
     */
    public void replaceDataBasePassword(Context context){
        if(_oldLocalVersion == 0){
            if(FlavorConfig.instance().useToken()){
                TMCredentialsStore.getInstance().loadTokenFirstTime(context);
            }else {
                TMCredentialsStore.getInstance().loadFirstTime(context);
            }
        } else {
            if(_oldLocalVersion < eVersion6){
                Log.deleteOldFiles(context);
            }

            if(_oldLocalVersion < eVersion5){
                TMDatabaseHelper.getInstance(context).insertCipherMigrateToDatabase();
                TMMsgDatabaseHelper.getInstance(context).insertCipherMigrateToDatabase();
            }

            // Keystore migration runs only while use_key_store_key is false and the store reports
            // keystore use; the username and password saved in plain preferences are copied into
            // the store, and nothing is re-keyed when the username is empty.
            if(!PrefManager.getBooleanPref(context, R.string.use_key_store_key, false) && TMCredentialsStore.getInstance().useKeyStore()){
                TMCredentialsStore.getInstance().loadFirstTimeSync(context);
                String userName = PrefManager.getStringPref(context,R.string.signin_username_key);
                String password = PrefManager.getStringPref(context,R.string.signin_password_key);
                if (!TextUtils.isEmpty(userName)) {
                    TMCredentialsStore.getInstance().setUserName(context, userName);
                    TMCredentialsStore.getInstance().setPassword(context, password);

                    // The password is read back from the store after setPassword, so both
                    // databases are re-keyed with the stored value rather than the raw preference.
                    TMDatabaseHelper.getInstance(context).changeDataBasePassword(TMCredentialsStore.getInstance().password(context));
                    TMMsgDatabaseHelper.getInstance(context).changeDataBasePassword(TMCredentialsStore.getInstance().password(context));
                }
            } else {
                String password = TMCredentialsStore.getInstance().password(context);
                // New databases are created only when upgrading from below level 2 with no stored
                // password on API 18 through 22 (JELLY_BEAN_MR2 up to, but not including, M).
                if (_oldLocalVersion < eVersion2 && TextUtils.isEmpty(password) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    String passwordUpdate = A2PUtils.getA2PUtil(context);
                    TMDatabaseHelper.getInstance(context).createNewDataBase(passwordUpdate);
                    TMMsgDatabaseHelper.getInstance(context).createNewDataBase(passwordUpdate);
                }
            }
        }
    }

    private void updateLocalVersion(Context context) {

        Log.d(TAG, "updating from local version " + _oldLocalVersion + " to " + LOCAL_VERSION);

        // Same level already stored: no step runs and nothing is written.
        if (_oldLocalVersion == LOCAL_VERSION) {
            // already updated..
            return;
        }

        // No stored level means there is no older data to migrate, so the current level is stamped
        // and every step is skipped.
        boolean exists = _oldLocalVersion != 0;

        if(!exists) {
            PrefManager.setIntPref(context, R.string.localVersionPref, LOCAL_VERSION);
            return;
        }

        if (_oldLocalVersion < eVersion1) {
            BillingManager billingManager = new BillingManager(context);
            boolean isActivated = billingManager.isApplicationActivated();

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String telephonyNumber = defaultSharedPreferences.getString("pref_key_set_callback_number", "");

            // The billing username becomes the callback number only when the app is activated and
            // no callback number is set; it must also pass isGlobalPhoneNumber and be at least 10
            // characters long.
            if (isActivated && TextUtils.isEmpty(telephonyNumber)) {
                String billingTelephonyId = billingManager.getUserName();

                // save
                if (PhoneNumberUtils.isGlobalPhoneNumber(billingTelephonyId) && billingTelephonyId.length() > 9) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                    editor.putString("pref_key_set_callback_number", billingTelephonyId);

                    // Apply the edits!
                    editor.commit();
                }
            }
        }


        if (_oldLocalVersion < eVersion3) {
            boolean flag = PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(),
                    R.string.pref_enable_reassembly, false);

            // Restarts message reassembly only if it was enabled and the app is not restricted to
            // IP messaging.
            if (!CommonUtils.getInstance(context).onlyIpMessaing() &&  flag) {
                SplitMessageService.startService(TeleMessageAppBase.getTeleMessageAppContext(), 1);
            }
        }

        if (_oldLocalVersion < eVersion4) {
            Context telemessageContext = TeleMessageApp.getTeleMessageAppContext();
            // Removes this app account's contacts from the local database and then from the
            // contacts table.
            TmContacts.deleteContactsFromLocalDB(telemessageContext, null,
                    telemessageContext.getString(R.string.account_name),
                    telemessageContext.getString(R.string.account_type),
                    true);
            TmContacts.deleteContactFromContactsTable(null);

        }
        if (_oldLocalVersion < eVersion7) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A saved value equal to the default notification URI (compared ignoring case) turns
            // pref_use_system_sound off; any other saved ringtone turns it on.
            String ringtoneStr = preferences.getString("pref_key_ringtone", "content://settings/system/notification_sound");
            if (ringtoneStr.equalsIgnoreCase("content://settings/system/notification_sound")) {
                PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_use_system_sound, false);
            } else {
                PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_use_system_sound, true);
            }
        }

        if (_oldLocalVersion < eVersion8){
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_enable_popup_key, false);
        }

        if (_oldLocalVersion < eVersion9){
            // Clearing the marker to an empty string resets sync to its starting state.
            PrefManager.setStringPref(TeleMessageApp.getTeleMessageAppContext(), R.string.get_sync_op_marker, "");
        }

        if (_oldLocalVersion < eVersion12){
            PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_key_sms_turn_on, false);
        }

        if (_oldLocalVersion < eVersion13){
            PrefManager.setBooleanPref(context, R.string.need_refresh_key, true);
        }

        if(_oldLocalVersion < eVersion14) {
            updatePinCodeIfNeed(context);
        }

        if (_oldLocalVersion < eVersion15){
            PrefManager.setBooleanPref(context, R.string.pref_sibling_full_update_done, false);
            // Account sync starts only with READ_CONTACTS granted; the sibling flag is reset
            // either way.
            if(CommonUtils.checkPermission(context, "android.permission.READ_CONTACTS")){
                SyncAccountsService.startService(context);
            }
        }

        if (_oldLocalVersion < eVersion16){
            com.tm.mms.TeleMessageClientApp.utils.ContactUtils.startSyncContacts(context);
        }

        if (_oldLocalVersion < eVersion17){
            ServerContactUtils.resetGroupContactDBandTab(context);
        }

        if (_oldLocalVersion < eVersion18){
            // The user-details request is asynchronous and both callbacks only log, so migration
            // continues and the level is stamped without waiting for the result.
            TMNetworkManager.getInstance().TMGetUserDetails(TeleMessageApp.getTeleMessageAppContext(), new ITMRequest() {
                @Override
                public void onSuccess(TMRequest request, Object response) {
                    Log.d("USER details", "success ; "+PrefManager.getStringPref(TeleMessageApp.getTeleMessageAppContext(),R.string.my_phone_number));
                }

                @Override
                public void onFailure(TMRequest request, Object response) {
                    Log.d("USER details", "failed ; ");
                }
            });
        }

        if (_oldLocalVersion < eVersion19){
            if (FlavorConfig.instance().disableLocalContact()){
                CommonUtils.setContactsFlag(TeleMessageApp.getTeleMessageAppContext(), true);
            }
        }

        if (_oldLocalVersion < eVersion20){
            if(FlavorConfig.instance().isTMapp()) {
                CommonUtils.hasEnterpriseNumber(TeleMessageApp.getTeleMessageAppContext());
            }
        }


        if (_oldLocalVersion < eVersion23) {
            com.tm.mms.TeleMessageClientApp.utils.ContactUtils.startSyncContacts(context);
        }

        if (_oldLocalVersion < eVersion24){
            updatePinCodeV2(context);
        }

        if (_oldLocalVersion < eVersion25){
            updateGroupInfo(context);
        }

        if (_oldLocalVersion < eVersion26){
            delete_fallback_id(context);
        }

        // The combined test holds for any stored level below 29, so a device at 28 also restarts
        // the contacts sync service.
        if (_oldLocalVersion < eVersion27 ||
                _oldLocalVersion < eVersion29
        ){
            startContcts(context);
        }


        if (_oldLocalVersion < eVersion28){
            GetGroupListener.setGroupsWasDone(TeleMessageApp.getTeleMessageAppContext(), false);
        }

        // Stamped last: if an earlier step throws, the old level stays stored and the steps run
        // again on the next update().
        PrefManager.setIntPref(context, R.string.localVersionPref, LOCAL_VERSION);
    }

    /**
     * From API 26 (O) the service is started as a foreground service; older releases use a plain
     * startService.
     */
    private void startContcts(Context context){
        Intent intentService = new Intent();
        intentService.setClass(context, SyncContactsServer.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intentService);
        } else {
            context.startService(intentService);
        }
    }

    private void updateGroupInfo(Context context) {

    }

    /**
     * If a PIN is enabled, clears the PIN and its hint, disables the PIN and flags that the user
     * must set a new one.
     */
    private void updatePinCodeIfNeed(Context mContext){
        if (PrefManager.getBooleanPref(mContext, R.string.pref_user_enable_pincode, false)){
            PrefManager.setBooleanPref(mContext, R.string.pref_user_should_change_pin_code, true);
            ServerSettings.getInstance(mContext).setPINCode(mContext, "");
            ServerSettings.getInstance(mContext).setHint(mContext, "");
            PrefManager.setBooleanPref(mContext, R.string.pref_user_enable_pincode, false);
        }
    }

    /**
     * Resets the pending fallback id list to the text of an empty JSON array.
     */
    private void delete_fallback_id(Context context){
        String value = "[]";
        PrefManager.setStringPref(context, R.string.tm_fallback_messages_ids_not_deleted, value);
    }

    /**
     * Same reset as updatePinCodeIfNeed, but only when the stored PIN's length differs from the
     * flavor's PIN length, e.g. a 4-digit PIN where 6 is required.
     */
    private void updatePinCodeV2(Context mContext){
        if (PrefManager.getBooleanPref(mContext, R.string.pref_user_enable_pincode, false) &&
                ServerSettings.getInstance(mContext).getPINCode().length() != FlavorConfig.instance().getPinLength()){
            PrefManager.setBooleanPref(mContext, R.string.pref_user_should_change_pin_code, true);
            ServerSettings.getInstance(mContext).setPINCode(mContext, "");
            ServerSettings.getInstance(mContext).setHint(mContext, "");
            PrefManager.setBooleanPref(mContext, R.string.pref_user_enable_pincode, false);
        }
    }

    private void updateKey(Context context){
        // need_refresh_key is set by the level-13 step, which is why update() calls this after
        // updateLocalVersion.
        boolean needRefresh = PrefManager.getBooleanPref(context, R.string.need_refresh_key, false);
        if(TMCredentialsStore.getInstance().useKeyStore() && needRefresh){
            TMCredentialsStore.getInstance().updateToNewKeys(context);
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave steps; the order matters because each
     * step reads preferences the previous one may have written.
     */
    public synchronized void update(Context context){
        updateMarketVersion(context);
        updateLocalVersion(context);
        updateKey(context);
    }

    /**
     * For each preference id that reads false, writes false explicitly; ids that read true are
     * left unchanged.
     */
    public static void checkAndUpdate(Context context, int[] valutes){
        for (int value: valutes){
            boolean temp = PrefManager.getBooleanPref(context, value);
            if (!temp){
                PrefManager.setBooleanPref(context, value, false);
            }
        }
    }

}
