/*
 * Hosts one settings fragment inside a layout that holds only a toolbar, and picks that fragment
 * by the integer in the PREF_NAME extra. onCreate builds the chosen fragment and puts it into the
 * content area. handleBackgroundEvent swaps in a fresh main fragment when event 17 arrives and the
 * activity was opened for MAIN, and hands any other event to the base class. The ActivityHelper
 * created in onCreate receives user interaction, IP-only handling and search requests.
 * onActivityResult closes the activity when request 777 returns result 1212.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

public class MainPrefsActivity extends ActivityBase implements IActivity {


    /**
     * These values select the fragment through the PREF_NAME extra; for example,
     * IPPreferencesMainActivity passes NOTIFICATION, which is 3.
     */
    public static final int MAIN = 0x1;
    public static final int POPUP = 0x2;
    public static final int NOTIFICATION = 0x3;
    public static final int REMINDER = 0x4;
    public static final int FORWARD = 0x5;
    public static final int MESSAGES = 0x6;
    public static final int SECURITY = 0x7;
    public static final int OTHER = 0x8;
    public static final int CALLBACK = 0x9;
    public static final int CHATS = 0xA;
    public static final int CALLS = 0xB;
    public static final int CONTACTS = 0xC;
    public static final int PRIVACY = 0xD;

    private final String TAG = "MainPrefsActivity";
    /**
     * Callers use this as the extra key, "pref", whose int value picks one of the constants above.
     */
    public static String PREF_NAME = "pref";

    public ActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_toolbar);
        mToolbar = (Toolbar) findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        setSupportActionBar(mToolbar);
        this.setTheme(R.style.SettingsFragmentStyle);
        // The helper must exist before onUserInteraction, handleIpOnly or onSearchRequested run,
        // since each of them calls it without a null check.
        helper = new ActivityHelper(this);

        final PreferenceFragmentBase peref;
        // The launching intent has to carry extras, because getExtras is used without a null
        // check. A missing PREF_NAME reads as 0, which matches no case.
        Bundle bundle = getIntent().getExtras();
        switch (bundle.getInt(PREF_NAME)) {
            case MAIN:
                peref = new PreferencesMainFragment();
                break;
            case POPUP:
                peref = new PreferencesPopupFragment();
                break;
            case NOTIFICATION:
                peref = new PreferencesNotificationFragment();
                break;
            case REMINDER:
                peref = new ReminderNotificationFragment();
                break;
            case FORWARD:
                peref = new PreferencesForwardFragment();
                break;
            case MESSAGES:
                peref = new PreferencesMessagesFragment();
                break;
            case SECURITY:
                peref = new PreferencesSecurityFragment();
                break;
            case OTHER:
                peref = new PreferencesOtherFragment();
                break;
            case CALLBACK:
                peref = new PreferencesCallbackFragment();
                break;
            case CHATS:
                peref = new PreferencesChatsFragment();
                break;
            case CALLS:
                peref = new PreferencesCallsFragment();
                break;
            case PRIVACY:
                peref = new PreferencesPrivacyFragment();
                break;
            case CONTACTS:
                peref = new PreferencesContactsFragment() ;
                break ;
            default:
                peref = null;
                break;
        }
        // The chosen fragment replaces whatever fragment is already in the android.R.id.content
        // container.
        getFragmentManager().beginTransaction().replace(android.R.id.content, peref).commit();
        try {
            // handleActionBar is declared to throw, so any failure is printed and creation
            // continues without the up button setup.
            handleActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void handleMessageDeleted(String messageId) {

    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeBackButtonColor("#000000");

    }

    @Override
    public boolean showSearchScreen() {
        return false;
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {

        }

    }

    @Override
    public ActivityHelper getActivityHelper() {
        return helper;
    }

    @Override
    public void handleBackgroundEvent(int message, Bundle data) {
        // 17: IP settings changed, reload the main preferences
        if (message == 17) {
            // Only an activity opened for MAIN reloads. commitAllowingStateLoss lets the swap go
            // through even after the activity's state has been saved, since a background event can
            // arrive at that point.
            if (getIntent().getExtras().getInt(PREF_NAME) == MAIN) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesMainFragment()).commitAllowingStateLoss();

            }
        } else {
            // Other event codes go to the base class handler, which is passed a null bundle.
            super.handleBackgroundEvent(message, null);
        }

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        helper.onUserInteraction();
    }

    @Override
    public void handleSettingsChanged(int settingTypeChanged) {

    }

    @Override
    public void handleIpOnly() {
        helper.handleIpOnly();
    }

    @Override
    public boolean onSearchRequested() {
        return helper.onSearchRequested();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, " onActivityResult " + requestCode + "+  " + resultCode);
        // The activity closes only when the child started with request 777 reports result 1212;
        // other results leave it open.
        if (requestCode == 777 && resultCode == 1212) {
            finish();
        }
    }
}
