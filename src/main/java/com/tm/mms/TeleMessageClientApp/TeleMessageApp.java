/*
 * Application subclass that runs the full startup: it sets the shared static instance, runs the
 * base onCreate, then initCaches and the contact groups manager, and registers itself for activity
 * lifecycle callbacks, which the base class's started-activity count needs. It also adds a third
 * notification channel and its own fresh-install defaults.
 */
package com.tm.mms.TeleMessageClientApp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

public class TeleMessageApp extends TeleMessageAppBase {

    @Override
    public void onCreate() {
        _instance = this;
        super.onCreate();

        initCaches();
        // The device contact groups load on their first use (ContactsGroupsDataManager.checkAndInit).
        ContactsGroupsDataManager.getInstance().init();

        registerActivityLifecycleCallbacks(this);

    }


    @Override
    public void createNotificationChannel() {
        super.createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = _instance.getSystemService(NotificationManager.class);
            String name = _instance.getString(R.string.app_label);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Third channel at default importance and without sound, added after the two from the
            // base class.
            NotificationChannel channel = new NotificationChannel("com.tm.mms.TeleMessageClientApp.clalit.login_id", name, importance);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

    }


    @Override
    protected void firstTimeInstalled() {
        // Replaces the base hook without calling super: SMS and popups start switched off, and
        // show_once is set here instead.
        PrefManager.setBooleanPref(getTeleMessageAppContext(),R.string.pref_key_sms_turn_on, false);
        PrefManager.setBooleanPref(getTeleMessageAppContext(),R.string.pref_enable_popup_key, false);
        PrefManager.setBooleanPref(_instance, R.string.show_once, true);

    }
}
