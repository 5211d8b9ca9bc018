/*
 * Process-wide startup and activity tracking. onCreate stores the static _instance, sets up
 * logging, time-zone data, notification channels and font state, schedules the version roll-out
 * worker for signed-in users, and asks Firebase for a messaging token when none is stored.
 * initCaches, which TeleMessageApp.onCreate calls after this onCreate, opens the databases,
 * applies preference defaults, initialises singletons, loads server URLs into Definitions and, for
 * signed-in IP-messaging users, schedules sync and server requests. Once TeleMessageApp registers
 * it, the lifecycle callbacks count started activity instances in static state to start
 * TTLServiceIP on the first and stop it after the last.
 */
package com.tm.mms.TeleMessageClientApp;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.contacts.PhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.drm.DrmUtils;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.layout.LayoutManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.FontSizeManager;
import com.tm.mms.TeleMessageClientApp.ui.ReplyToMessageView;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApiInstance;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ContactInfoCache;
import com.tm.mms.TeleMessageClientApp.utils.ContactUtils;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.RateController;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.VersionManager;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;
import com.tm.mms.TeleMessageClientApp.version_automatic_roll_out.VersionAutomaticRollOutWorker;
import com.tm.mms.TeleMessageClientApp.voiceOnly.VoiceWizardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TeleMessageAppBase extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set first thing in onCreate (TeleMessageApp also sets it before calling super); the static
     * methods that read it, such as initCaches, depend on onCreate having run.
     */
    protected static TeleMessageAppBase _instance;
    public static final  String TAG = "TeleMessageAppBase";

    public static final String AUTHORITY = "com.android.contacts";
    
    // 12 hours
    public static final long SYNC_INTERVAL_IN_MINUTES = 12 * 60L;
    public static final long SECONDS_PER_MINUTE = 60L;
    /**
     * In seconds, the unit ContentResolver.addPeriodicSync expects: 720 minutes times 60 gives
     * 43200 seconds.
     */
    public static final long SYNC_INTERVAL =
            SYNC_INTERVAL_IN_MINUTES *
                    SECONDS_PER_MINUTE;
    /**
     * Queue for addActivity and closeActivity, which takes the oldest entry first; being static,
     * it holds strong references to the activities until they are removed.
     */
    public static List<Activity> activities = new ArrayList<>();
    /**
     * Keys of started activity instances (short component name plus instance identity). They keep
     * activityReferences from counting the same activity twice.
     */
    public static List<String> activitiesList = new ArrayList<>();
    /**
     * Count of distinct started activity instances, kept in step with activitiesList; going from 0
     * to 1 starts TTLServiceIP and dropping back to 0 stops it. It changes only in lifecycle
     * callbacks, which run on the main thread.
     */
    public int activityReferences = 0;

    @Override
    public void onCreate() {
        // Set before super.onCreate so anything reached from there can already use the static
        // instance; the Log instance comes next because the later steps log.
        _instance = this;
        super.onCreate();
        Log.createInstance(_instance);

        AndroidThreeTen.init(this);
        // Virtual call: with TeleMessageApp as the application its override runs, which calls this
        // version and then adds one more channel.
        createNotificationChannel();

        FontSizeManager.setState(_instance);

        // Enabled only once the user is logged in.
        if (PrefManager.getBooleanPref(_instance, R.string.signin_is_activated_key, false)) {
            startVersionAutomaticRollOutWorkManager();
        }

        addFCMToken();

    }
    /**
     * Asks Firebase for a token only when the fcm_token preference is null or empty. The request
     * completes asynchronously, so this returns before anything is stored; the listener saves the
     * token on success and on failure leaves the preference empty, so the next start tries again.
     * A stored token is never refreshed here.
     */
    public void addFCMToken() {
        Log.d(TAG, "addFCMToken");

        String FcmToken = PrefManager.getStringPref(_instance, R.string.fcm_token, null);

        if (TextUtils.isEmpty(FcmToken)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            PrefManager.setStringPref(_instance, R.string.fcm_token, token);

                            Log.d(TAG, "addFCMToken onComplete");
                        }
                    });
        } else {
            Log.d(TAG, "token token");
        }
    }

    /**
     * Registers two channels on API 26 and later: one at high importance named after the app
     * label, and one at low importance with a fixed name; neither has sound or vibration.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = _instance.getString(R.string.app_label);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel("com.tm.mms.TeleMessageClientApp.clalit.notification_id", name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = _instance.getSystemService(NotificationManager.class);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);


            NotificationChannel channel_forground = new NotificationChannel("com.tm.mms.TeleMessageClientApp.clalit.notification_id_forground", "TM notification", NotificationManager.IMPORTANCE_LOW);
            channel_forground.setSound(null, null);
            channel_forground.enableVibration(false);
            notificationManager.createNotificationChannel(channel_forground);

        }
    }

    /**
     * Stores the number under the "phonenumber" key of the default preferences; commit() writes
     * synchronously before returning.
     */
    private static void savePhoneNumber(String number) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(_instance);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("phonenumber", number);
        edit.commit();
    }

    /**
     * Main startup sequence; it uses _instance throughout, so it must run after onCreate has set
     * it. Order matters: the encrypted database helpers get their password before
     * replaceDataBasePassword, the install check and preference defaults follow, then the
     * singletons and the file-to-database migration, and server URLs are read into Definitions
     * before the services start and the signed-in requests are sent.
     */
    public static void initCaches() {
        // before any operation we need to create log instance for setting log policy

        Log.createInstance(_instance);

        // The voice-only wizard manager is created only while the voice-only flag is on and the
        // wizard is not yet done.
        if (CommonUtils.getVoiceOnlyFlag(_instance) && !PrefManager.getBooleanPref(_instance, R.string.voice_only_wizard_done)) {
            VoiceWizardManager.getInstance(_instance);
        }

        // Read once and reused by both the IP-messaging block and the archive step at the end.
        boolean isUserLogin = PrefManager.getBooleanPref(_instance, R.string.signin_is_activated_key, false);

        ReplyToMessageView.setDate(_instance);

        VersionManager vm = new VersionManager(_instance);

        String SQUserPassword = "";
        // SQUserPassword stays "" when TMCredentialsStore uses the key store, otherwise it comes
        // from A2PUtils.getA2PUtil; the same value goes to both encrypted database helpers.
        if (!TMCredentialsStore.getInstance().useKeyStore()) {
            SQUserPassword = A2PUtils.getA2PUtil(getTeleMessageAppContext());
        }

        TMMsgDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(SQUserPassword);

        TMDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(SQUserPassword);
        TMNonSecureDatabaseHelper.getInstance(getTeleMessageAppContext());

        vm.replaceDataBasePassword(_instance);

        // Existing installs run VersionManager.checkAndUpdate with pref_enable_popup_key as the
        // changed preference; fresh installs call the firstTimeInstalled hook, which
        // TeleMessageApp overrides to switch SMS and popups off.
        if (!vm.isFirstTimeInstalled()) {
            int[] changedPrefs = { R.string.pref_enable_popup_key };
            VersionManager.checkAndUpdate(_instance, changedPrefs);
        } else {
            _instance.firstTimeInstalled();
        }

        // With readAgain true every XML file is read on each start, but setDefaultValues only
        // fills keys that have no value yet, so values written earlier, such as those from
        // firstTimeInstalled, are kept.
        PreferenceManager.setDefaultValues(_instance, R.xml.customstyle_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.advanced_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.emgreminder_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.messages_prefs_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.notification_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.storage_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main_ip, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.popup_pref_screen_ip, true);


        UriChooser.setContext(_instance);
        AndroidFlavorUtils.checkAndSetMotorolaFlavor(_instance);
        Log.v("TeleMessageAppBase","-----------------------start application--------------------");
        // Initialize the Mms Library.
        MmsConfig.init(_instance);
        ContactInfoCache.init(_instance);
        Contact.init(_instance);
        DraftCache.init(_instance);
        DownloadManager.init(_instance);
        RateController.init(_instance);
        DrmUtils.cleanupStorage(_instance);
        LayoutManager.init(_instance);
        SmileyParser.init(_instance);
        // Runs after the database helpers were opened above, because the migration writes through
        // TMDatabaseHelper.
        moveFromFileToDB();

        // An empty stored base URL leaves Definitions' base URL unchanged; the possibly empty
        // value is still copied into the "baseurl" preference below and passed to
        // ArchiveManager.initAASDK at the end.
        String baseURL = PrefManager.getStringPref(_instance, R.string.base_url, "");
        if (!baseURL.equals(""))
            Definitions.setBaseUrl(baseURL);

        //Send message Keeper address
        String keeperUrl = PrefManager.getStringPref(_instance, R.string.base_keeper, "https://api-gateway.example");
        Definitions.choosenKeeper = keeperUrl;
        // Archive URL mode is on only when the stored keeper URL differs, ignoring case, from the
        // built-in default: with no stored value keeperUrl equals the default and setArchiveUrl
        // gets false.
        Definitions.setArchiveUrl(!(keeperUrl.equalsIgnoreCase("https://api-gateway.example")));

        PrefManager.setStringPref(_instance, "baseurl", baseURL);

        String baseOAuthURL = PrefManager.getStringPref(_instance, R.string.base_oauth_url, "");
        if (!baseOAuthURL.equals(""))
            Definitions.setBaseOauthUrl(baseOAuthURL);

        WebRtcHelper.updateServerKamaellioUrl(_instance);

        // One TTL service is started here, chosen by IP-messaging support; onActivityStarted and
        // onActivityStopped separately start and stop TTLServiceIP as activities come and go.
        if(!CommonUtils.getInstance(getTeleMessageAppContext()).getSupportIpMessaging()) {
            TTLService.startService(_instance);
        } else {
            TTLServiceIP.startService(_instance);
        }

        vm.update(_instance);

        if (CommonUtils.getInstance(getTeleMessageAppContext()).getSupportIpMessaging()) {
            // Fetch also the server time
            ServerTimeManager.get(_instance);
            // One-time switch: the flag is set before changeDefaultValues runs, so those defaults
            // are overwritten on the first IP-messaging start only and later user changes survive.
            boolean isChangeDefaultValues = PrefManager.getBooleanPref(_instance, R.string.pref_change_default_value, false);
            if (!isChangeDefaultValues) {
                PrefManager.setBooleanPref(_instance, R.string.pref_change_default_value, true);
                changeDefaultValues();
            }
            if (isUserLogin) {
                // When CommonUtils.isAbsurdCase holds, SMS is switched off and the app is set to
                // IP messaging only.
                if (CommonUtils.isAbsurdCase(_instance)) {
                    PrefManager.setBooleanPref(_instance, R.string.pref_key_sms_turn_on, false);
                    CommonUtils.getInstance(_instance).setOnlyIpMessaing(null, true);
                }

                Context context = TeleMessageApp.getTeleMessageAppContext();
                // The sync is added only when none is pending or running for this account;
                // addPeriodicSync with the same account, authority and extras updates the existing
                // period rather than adding a second one.
                Account account = new Account(context.getString(R.string.account_name),
                        context.getString(R.string.account_type));

                // Schedule a periodic sync every SYNC_INTERVAL.
                // Inexact sync, due to power saving optimizations.
                if (!ContentResolver.isSyncPending(account, AUTHORITY) && !ContentResolver.isSyncActive(account, AUTHORITY)) {
                    ContentResolver.setIsSyncable(account, AUTHORITY, 1);
                    Log.d("tmessages","request sync in " + String.valueOf(SYNC_INTERVAL) + " seconds");
                    ContentResolver.addPeriodicSync(
                            account,
                            AUTHORITY,
                            Bundle.EMPTY,
                            SYNC_INTERVAL);
                }

                TMRequestRetrier.retryAllMessageOnStart(_instance, true);

                SiblingRequestManager.getInstance(_instance).executeGetSiblingRequestIfNeeded(false);

                // With no own number known, user details are requested, and on failure the number
                // the user typed (phone_number_from_user) is copied into my_phone_number.
                // fillUserDetailsIfNeed below sends another request regardless, so two go out in
                // this case.
                if (TextUtils.isEmpty(CommonUtils.getMyNum())) {
                    TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {
                        @Override
                        public void onSuccess(TMRequest request, Object response) {
                            Log.d("USER details", "success ; " + PrefManager.getStringPref(_instance, R.string.my_phone_number));
                        }

                        @Override
                        public void onFailure(TMRequest request, Object response) {
                            String phone = PrefManager.getStringPref(_instance, R.string.phone_number_from_user);
                            PrefManager.setStringPref(_instance, R.string.my_phone_number, phone);
                            Log.d("USER details", "faild ; ");
                        }
                    });
                }

                fillUserDetailsIfNeed();

                // Device contacts load on a separate plain thread so startup is not held up, and
                // only when READ_CONTACTS is granted.
                if (CommonUtils.checkPermission(_instance, Manifest.permission.READ_CONTACTS)) {
                    //Update the local contacts on application starts
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneIDCache.getInstance().initDeviceContacts(_instance);
                        }
                    }).start();
                }

            }
        }

        GoogleApiInstance.INSTANCE.getGoogleApiInstance(_instance).startWorkManager();
        ContactUtils.startSyncContacts(_instance);

        if (CommonUtils.getVoiceOnlyFlag(_instance)) {
            CommonUtils.disableShareExtantion(_instance, true);
        }

        // For signed-in users, a saved archive state initialises the archive SDK with the base and
        // keeper URLs read above; otherwise ArchiveManager is asked to fetch its settings.
        if(isUserLogin) {
            if(ArchiveManager.getInstance(_instance).getSaveState(_instance)){
                ArchiveManager.initAASDK(_instance, baseURL, keeperUrl);
            }else{
                ArchiveManager.getInstance(_instance).callGetSetting(_instance);
            }
        }
    }



    /**
     * Fresh-install hook called from initCaches; TeleMessageApp overrides it without calling super
     * and sets show_once itself.
     */
    protected void firstTimeInstalled() {
        PrefManager.setBooleanPref(_instance, R.string.show_once, true);
    }

    /**
     * Overwrites three preferences: SMS reassembly off, contact picture setting "1" and
     * "checked_message_limits" true, the last with a synchronous commit. initCaches guards it with
     * pref_change_default_value so it runs once.
     */
    protected static void changeDefaultValues() {
        PrefManager.setBooleanPref(_instance, R.string.pref_key_reassembly_sms, false);
        PrefManager.setStringPref(_instance, R.string.pref_key_message_display_contact_picture_setting,"1");
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(_instance);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("checked_message_limits", true);
        edit.commit();
    }

    /**
     * One-time migration keyed on a string flag: only a stored "false" (any case), or no value,
     * triggers it. The flag becomes "true" only after moveFileInformationIntoDB returns, so if
     * that throws the migration is tried again on the next start.
     */
    public static void moveFromFileToDB(){
        String isCompleted = PrefManager.getStringPref(_instance, R.string.pref_key_is_storage_transition_to_db_completed, "false");
        if(isCompleted.equalsIgnoreCase("false")){
            TMDatabaseHelper.getInstance(_instance).moveFileInformationIntoDB(_instance);
            PrefManager.setStringPref(_instance, R.string.pref_key_is_storage_transition_to_db_completed, "true");
        }
    }

    /**
     * Android calls onTerminate only in emulated processes, not on production devices, so in
     * practice the cleanup that runs is the one in initCaches at startup.
     */
    @Override
    public void onTerminate() {
        DrmUtils.cleanupStorage(this);
    }

    /**
     * Sends a user-details request on every call, whatever the name suggests; both callbacks only
     * log the outcome.
     */
    public static void fillUserDetailsIfNeed(){

        TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object response) {
                Log.d("USER details", "success ; " + PrefManager.getStringPref(_instance, R.string.my_phone_number));
            }

            @Override
            public void onFailure(TMRequest request, Object response) {
                Log.d("USER details", "failed ; ");
            }
        });



    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LayoutManager.getInstance().onConfigurationChanged(newConfig);
    }

    public static Context getTeleMessageAppContext(){
        return _instance;
    }

    public static TeleMessageAppBase getInstance() { return  _instance; }

    /**
     * Starts a periodic worker that checks whether the user is supposed to get a new version.
     */
    private void  startVersionAutomaticRollOutWorkManager() {

        // Only flavors that support roll-out schedule the worker. REPLACE cancels any existing
        // work with this unique name and enqueues the new request, so each signed-in start
        // restarts the 24-hour period; the worker runs only with a network connection.
        if (FlavorConfig.instance().supportRollOutVersion()) {

            WorkManager workManager = WorkManager.getInstance();

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Create worker request to run every 24 hours
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(VersionAutomaticRollOutWorker.class, 24, TimeUnit.HOURS)
                    .addTag("VERSION_AUTOMATIC_ROLL_OUT_WORKER_TAG")
                    .setConstraints(constraints)
                    .build();

            workManager.enqueueUniquePeriodicWork("VERSION_AUTOMATIC_ROLL_OUT_WORKER_NAME", ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        }
    }

    /**
     * Null is ignored; the same activity can be queued more than once.
     */
    public void addActivity(Activity activity) {
        if(activity != null) {
            activities.add(activity);
        }
    }

    /**
     * Removes the oldest queued activity and finishes it, unless isBackFromSmsActivity is true, in
     * which case it is only dropped from the queue; an empty queue makes this a no-op.
     */
    public void closeActivity(boolean isBackFromSmsActivity) {
        if(activities.size()>0) {
            Activity activity = activities.remove(0);
            if(!isBackFromSmsActivity){
                activity.finish();
            }
        }
    }

    /**
     * Example: A starts (count 0 to 1, TTLServiceIP started), B starts (2), A stops (1), B stops
     * (0, service stopped); A starting again later counts anew because its key was removed on
     * stop.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        // Keyed per activity instance, so two instances of one activity class count separately.
        if(!activitiesList.contains(activityKey(activity))) {
            if (activityReferences == 0) {
                TTLServiceIP.startService(_instance);
            }
            activityReferences++;
            Log.d(TAG, "onActivityStarted " + activity.getComponentName().toShortString() + " " + activityReferences);
            activitiesList.add(activityKey(activity));
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // A stop for an instance not in activitiesList, such as one started before the callbacks
        // were registered, is ignored, so it cannot lower the count.
        if( activitiesList.contains(activityKey(activity))) {
            activityReferences--;
            activitiesList.remove(activityKey(activity));
            Log.d(TAG,"onActivityStopped " +  activity.getComponentName() + " " + activityReferences );
            if (activityReferences == 0) {
                TTLServiceIP.stopService(_instance);
            }


        //Clear the messages that were copied to clipboard
        if(activityReferences == 0
                && CommonUtils.getCopyFlag(activity) && PrefManager.getBooleanPref(this, R.string.pastItemtoClipBoard)){
            // Runs only when the last activity stops and a copy was flagged; the clipboard is
            // overwritten with "***" and the flag cleared, so this happens once per copy.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("TeleMessageText", "***");
            clipboard.setPrimaryClip(clip);
            Log.d(TAG, "onActivityStopped remove text from ClipboardManager");
            PrefManager.setBooleanPref(this, R.string.pastItemtoClipBoard , false);
        }
        }

    }

    private static String activityKey(Activity activity) {
        return activity.getComponentName().toShortString() + "@" + System.identityHashCode(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Log.d(TAG,"onActivityDestroyed " + activity.getComponentName());


    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }


    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

}
