/*
 * ActivityGroup counterpart of ActivityBase, holding an ActivityHelper built in the constructor.
 * Lifecycle and user-interaction callbacks call the framework first and then the helper; settings,
 * search and IP-only calls go straight to the helper. onCreate and onDestroy also log at error
 * level, tagged with the runtime class name. Background events and message deletions do nothing
 * here, registerBackgroundEvent reports false and showSearchScreen reports true, for subclasses to
 * override.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.tm.logger.Log;

public class ActivityGroupBase extends ActivityGroup implements IActivity {

    public ActivityHelper helper;

    public ActivityGroupBase() {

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

        // super.onDestroy runs before the helper's teardown, the reverse of the order used in
        // onCreate.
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
