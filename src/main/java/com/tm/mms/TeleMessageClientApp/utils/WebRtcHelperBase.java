/*
 * Static call-feature hooks for the UI; in this class most are empty or return fixed defaults
 * (empty list, 0, false, null). The ones with behavior hide the WebRTC incoming-call layout, place
 * a native call to a conversation's first recipient, and forward background events to the
 * message-list fragment.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.ui.ConversationListActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivityPagerAdapter;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;

import java.util.ArrayList;
import java.util.List;

public class WebRtcHelperBase {
    /**
     * Only the WebRTC layout is touched; the default layout, items and text are left as they are.
     */
    public static void updateWebRtcChatListItem(Activity context, MessageItem msgItem, MessageItem chatListItem, LinearLayout webRtcIncomingCallLayout, RelativeLayout defaultIncomingCallLayout, String text){
        webRtcIncomingCallLayout.setVisibility(View.GONE);
    }

    public static void handleCallOption(Activity mContext, Conversation conversation) {
        // Dials only the first recipient, so a group conversation calls its first member.
        String address = conversation.getRecipients().get(0).getNumber();
        startColling(mContext, address);
    }

    /**
     * Hands the address straight to the platform dialer through CommonUtils.
     */
    public static void startColling(Activity mContext, String address){
        CommonUtils.startNativeCall(mContext, address);
    }
    /**
     * Returns a new empty list on every call; callers get no call history here.
     */
    public static List<String> getLastFourCalls(Context mContext, String beforeNumber) {
        return new ArrayList<>();
    }
    public static void startIncomingCall(Context mContext){}
    public static void checkWebRtcAction(Context mContext, String action, String contactName, String actionData, String phone, String sipId, String time, String deviceId, Intent data){}
    public static void updateServerKamaellioUrl(Context mContext){}

    /**
     * Default: no missed calls, and no activity counts as the incoming-call screen.
     */
    public static int getMissWebRTCCalls(Context mContext) {return 0;}
    public static boolean isIncomingActivity(Activity activity) {return false;}

    public static void showEnterpriseNumberDialog(ActivityHelperBase mActivity, boolean fromWebRtcFail) {};
    public static void showENADialog(ActivityHelperBase mActivity){};
    public static void setEnterpriseNumber(Context mContext, boolean flag){};
    public static void setVoiceCallSettings(Context mContext, boolean flag){};

    public static boolean isDialerQuery() {
        return false;
    }

    public static void onWebRtcRequestPermissionResult(Context mActivity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
    }
    public static void enableCallIntentFilter(Context mContext){}

    public static int getCountNotViewsMissCalls(Context mActivity) {
        return 0;
    }
    public static void showSnackBarPermissions(Context mContext, View view){}
    public static void replaceDB(Context mContext){};


    /**
     * No call-history tab exists here, so callers must handle null.
     */
    public static Fragment getCallHistoryFragment(Context mContext){
        return null;
    }
    public static void showSnackBar(CoordinatorLayout snackbarCoordinatorLayout, MainActivityPagerAdapter mContext) {
    }
    /**
     * A null adapter does nothing; when the message tab's fragment is not created yet, the event
     * is only logged and dropped, otherwise it is cast to ConversationListActivity and passed the
     * tab position and data.
     */
    public static void handleBackgroundEvent(Context mContext, MainActivityPagerAdapter contentPagerAdapter, int mTabPosition, Bundle data, String TAG){
        if (contentPagerAdapter != null) {
            if (contentPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition()) != null) {
                ((ConversationListActivity) contentPagerAdapter.getFragment(MainActivityPagerAdapter.Companion.getMessageTabPosition())).handleBackgroundEvent(mTabPosition, data);
            } else {
                Log.d(TAG, "ConversationList is initialized");

            }
        }
    }
}
