/*
 * Base AppCompat activity that builds an ActivityHelper in its constructor and passes it
 * lifecycle, user-interaction, search, settings and IP-only callbacks. When launched with the
 * "fromConversation" extra, it watches the all-threads conversation URI from onStart until
 * onDestroy. On back press it returns in its result whether any change arrived. It applies the
 * flavor background on create and on configuration change, and runs the subclass's handleActionBar
 * once after the first resume. It also animates the action bar between the normal and compose
 * palettes and handles two contact-permission request codes. onCreate reads the extra that onStart
 * and onBackPressed depend on, so it must run before them.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.PrivacyEvent;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import org.greenrobot.eventbus.EventBus;

public class ActivityBase extends AppCompatActivity implements IActivity, IActionBar {
    /**
     * Set true in onCreate and cleared on the first onResume, so handleActionBar runs once per
     * created instance, after the helper's own onResume.
     */
    private boolean _firstRun;
    /**
     * Set to true by the observer on any change under the watched URI and never reset here, so
     * once true it stays true and is what onBackPressed reports.
     */
    public boolean _isDbChange = false;
    /**
     * Non-null only while registered. onStart checks it so repeated stop/start cycles keep a
     * single registration, and onDestroy unregisters and clears it.
     */
    private ContentObserver _observer = null;
    public ActivityHelper helper;
    /**
     * Not assigned in this class, so getToolbar returns null unless a subclass sets it.
     */
    protected Toolbar mToolbar;
    /**
     * Read from the launch intent in onCreate. It gates both the observer registration and the
     * result set on back press.
     */
    public boolean fromConversationList = false;
    protected final String backButtonColor = "#000000";

    public ActivityBase() {
        // Built in the constructor, so the helper exists before any lifecycle callback is
        // forwarded to it.
        helper = new ActivityHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already set fromConversationList, because it always precedes onStart.
        if (fromConversationList && _observer == null) {
            // The AsyncQueryHandler serves only as the Handler passed to the observer, so onChange
            // is posted to the looper of the thread running onStart, the main thread.
            _observer = new ContentObserver(new AsyncQueryHandler(getContentResolver()) {
                protected android.os.Handler createHandler(android.os.Looper looper) {
                    return super.createHandler(looper);
                }
            }) {
                @Override
                public void onChange(boolean selfChange) {
                    _isDbChange = true;
                }
            };
            Uri uri = UriChooser.getUri(Conversation.sAllThreadsUri);
            // Registration uses notifyForDescendants true, so a change to any URI below the
            // all-threads URI also sets the flag. A failure is logged and swallowed, leaving
            // _isDbChange false.
            try {
                getContentResolver().registerContentObserver(uri, true, _observer);
            } catch (Exception ex) {
                Log.e("ActivityBase", "error registerContentObserver", ex);
            }
        }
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

        if (_firstRun) {

            _firstRun = false;
            // The base handleActionBar always throws. Catching it here means a subclass that does
            // not override it gets a printed stack trace rather than a crash on resume.
            try {
                handleActionBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, and the field is nulled whether or not
        // unregistering threw.
        if (_observer != null) {
            try {
                getContentResolver().unregisterContentObserver(_observer);
            } catch (Exception ex) {
                Log.e("ActivityBase", "error registerContentObserver", ex);
            }
            _observer = null;
        }
        super.onDestroy();
        helper.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
        _firstRun = true;
        // The window background id comes from the flavor configuration and is applied again in
        // onConfigurationChanged for changes the activity handles itself.
        int uniqueBackground = getBackgroundId();
        getWindow().setBackgroundDrawableResource(uniqueBackground);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to false, which leaves both the observer and the back-press
            // result off.
            fromConversationList = intent.getBooleanExtra("fromConversation", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int uniqueBackground = getBackgroundId();
        getWindow().setBackgroundDrawable(getBaseContext().getResources().getDrawable(uniqueBackground));

    }

    public int getBackgroundId() {
        int uniqueBackground = com.tm.mms.TeleMessageClientApp.utils.FlavorConfig.instance().getUniqueBackground(ActivityBase.this);

        return uniqueBackground;
    }

    protected boolean changeBackButtonColor(String color) {
        return false;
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
    public void handleActionBar() throws Exception {
        // Default implementation throws; onResume catches and prints it.
        throw new Exception("Please Override this handleActionBar() method");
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

    @Override
    public void onBackPressed() {
        // Only a conversation-list launch sets a result: the launching intent is returned with
        // RESULT_OK and isDBChanged. Otherwise the result is left as it was.
        if (fromConversationList) {
            Intent intent = getIntent();
            intent.putExtra("isDBChanged", _isDbChange);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * With compose true, the action bar animates from ColorPrimary to ColorPrimaryCompose. With
     * false it runs the reverse and then sets the bookmarked title. Each frame builds a new
     * ColorDrawable and passes the blended color to setBlendedColor.
     */
    public void tintSystemBars(boolean compose) {
        final int toolbarToColor;
        int toolbarColor = 0;
        final int toColor;
        final int toStatusColor;

        if (compose) {
            toStatusColor = getResources().getColor(R.color.ColorPrimaryDark);
            toolbarColor = getResources().getColor(R.color.ColorPrimary);

            toColor = getResources().getColor(R.color.ColorPrimaryDarkCompose);
            toolbarToColor = getResources().getColor(R.color.ColorPrimaryCompose);
        } else {

            toStatusColor = getResources().getColor(R.color.ColorPrimaryDarkCompose);
            toolbarColor = getResources().getColor(R.color.ColorPrimaryCompose);

            toColor = getResources().getColor(R.color.ColorPrimaryDark);
            toolbarToColor = getResources().getColor(R.color.ColorPrimary);
        }

        // Values will be used in the onAnimationUpdate callback, so they must be final
        final int fromColor = toolbarColor;

        // The animated fraction from 0 to 1 over 250 ms is the blend ratio: 0 gives fromColor and
        // 1 gives toolbarToColor.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = animation.getAnimatedFraction();
                        int blended = blendColors(fromColor, toolbarToColor, ratio);

                        ColorDrawable colorDrawable = new ColorDrawable(blended);

                        getSupportActionBar().setBackgroundDrawable(colorDrawable);
                        setBlendedColor(blended);
                    }
                });

        animator.setDuration(250).start();
        // The title changes at once, before the animation finishes.
        if (!compose)
            setStarredMessageTitle();
    }

    protected void setStarredMessageTitle() {
        getSupportActionBar().setTitle(R.string.bookmarked);
    }

    /**
     * Blends each channel linearly and the cast truncates; alpha is dropped, so the result is
     * opaque. Example: from (255,0,0) to (0,0,255) at ratio 0.25 gives r = 255*0.75 = 191.25 ->
     * 191 and b = 255*0.25 = 63.75 -> 63, so rgb(191,0,63).
     */
    protected int blendColors(int from, int to, float ratio) {
        final float inverseRatio = 1f - ratio;

        final float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        final float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        final float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;

        return Color.rgb((int) r, (int) g, (int) b);
    }

    //receives each color produced by blendColors() during the tint animation
    protected void setBlendedColor(int blended) {
    }

    //to set the action bar background overriding the default background
    protected void setActionBarBackground(String fullColourCode) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3113: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                View rootView = findViewById(android.R.id.content).getRootView();
                if (rootView == null)
                    rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                // The settings snackbar shows when the permission is denied and the system offers
                // no rationale for READ_CONTACTS.
                if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {

                    CommonUtils.showPermissionsSnackBar(ActivityBase.this, rootView,
                            getString(R.string.contacts_snack_bar_action_compose_message_activity_base),
                            getString(R.string.setting_snack_bar_action_compose_message_activity_base));
                }

                // The pref records the outcome either way. The PrivacyEvent is posted after the
                // write, so subscribers that read the pref see the new value.
                PrefManager.setBooleanPref(this, R.string.pref_enable_ab_privacy, granted);
                EventBus.getDefault().post(new PrivacyEvent());
            }
            break;

            // Stores the outcome, then finishes and restarts with the same intent and no
            // transition animation, so the screen is rebuilt under the new permission state. Any
            // other request code falls through with no action.
            case 1000: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                PrefManager.setBooleanPref(this, R.string.permission_contacts_key, granted);
                finish();
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }

            break;
        }
    }
}
