/*
 * PreferenceActivity counterpart of the other base activities, holding an ActivityHelper made in
 * the constructor. Lifecycle and user-interaction callbacks call super first and then the helper;
 * settings, search and IP-only calls are delegated straight to it. onCreate and onDestroy each
 * write an error-level log line named after the runtime class. Background-event and
 * message-deletion handlers are empty, registerBackgroundEvent returns false and showSearchScreen
 * returns true.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tm.logger.Log;

public class PreferenceActivityBase extends PreferenceActivity implements
        IActivity {

    public ActivityHelper helper;

    public PreferenceActivityBase() {

        helper = new ActivityHelper(this);

    }


    @Override
    public void handleSettingsChanged(int mask) {

        helper.handleSettingsChanged(mask);
    }

    @Override
    protected void onPause() {

        super.onPause();

        helper.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        helper.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.e(getClass().toString(), "onCreate");

        helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        // The helper is torn down after the framework's onDestroy has run.
        super.onDestroy();

        Log.e(getClass().toString(), "onDestroy");

        helper.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        helper.onUserInteraction();
    }

    @Override
    public ActivityHelper getActivityHelper() {

        return helper;
    }

    @Override
    public boolean onSearchRequested() {

        return helper.onSearchRequested();
    }

    @Override
    public void handleBackgroundEvent(int message, Bundle bundle) {


    }

    @Override
    public boolean registerBackgroundEvent() {
        return false;
    }


    @Override
    public void handleIpOnly() {
        helper.handleIpOnly();
    }

    @Override
    public void handleMessageDeleted(String from) {


    }

    @Override
    public boolean showSearchScreen() {
        return true;
    }
}
