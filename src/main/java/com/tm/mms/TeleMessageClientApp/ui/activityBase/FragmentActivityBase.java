/*
 * FragmentActivity counterpart of the other base activities. An ActivityHelper built in the
 * constructor receives each lifecycle and user-interaction callback after super, plus settings,
 * search and IP-only calls. Unlike its siblings, it acts on message deletion when the instance is
 * a MultiPopUpActivity: it decodes the passed string as JSON and hands the fields to
 * updateSMStoIP.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.tm.mms.TeleMessageClientApp.ui.MultiPopUpActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentActivityBase extends FragmentActivity implements IActivity {

    public ActivityHelper helper;

    public FragmentActivityBase() {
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
    protected void onDestroy() {

        super.onDestroy();

        helper.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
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
    public void handleBackgroundEvent(int message, Bundle msgJson) {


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

        // The argument must be a JSON object with thread_id and msg_id as longs and text and from
        // as strings, e.g. {"thread_id":5,"msg_id":42,"text":"hi","from":"x"}. A missing key or
        // malformed text throws JSONException, which is printed and skips updateSMStoIP. Other
        // activity types ignore the call.
        if (this instanceof MultiPopUpActivity) {
            try {
                JSONObject msgJson = new JSONObject(from);
                long threadId = msgJson.getLong("thread_id");
                long msgId = msgJson.getLong("msg_id");
                String text = msgJson.getString("text");
                String ref = msgJson.getString("from");
                ((MultiPopUpActivity) this).updateSMStoIP(threadId,msgId,text,ref);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean showSearchScreen() {
        return true;
    }
}
