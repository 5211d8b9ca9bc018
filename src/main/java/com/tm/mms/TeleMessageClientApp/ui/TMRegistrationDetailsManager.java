/*
 * Sends the collected name/value pairs to the server through TMNetworkManager and acts as the
 * ITMRequest callback for the result. On success a null response counts as success and is only
 * logged. A non-null response, or any failure, resets the completed_registration flag that the
 * activity set beforehand and shows a short toast. Each outcome is also logged to Firebase
 * Analytics.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.AnalyticsUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Sends the user's registration details to the server and handles the response.
 */
public class TMRegistrationDetailsManager implements ITMRequest {
    public FirebaseAnalytics mFirebaseAnalytics;
    private Context mContext;

    public TMRegistrationDetailsManager(Context context) {
        this.mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }


    public void startRegistrationDetails(ArrayList<Pair<String, String>> nv) {
        AnalyticsUtils.logAnalyticsEvent("TMRegistrationDetailsManager", "send_rest", mFirebaseAnalytics);
        TMNetworkManager.getInstance().updateUserRequestRequest(mContext, this, nv);
    }

    @Override
    public void onSuccess(TMRequest request, Object responseObj) {
        // A non-null success response is taken as error text and cast to String.
        if (responseObj != null) {
            PrefManager.setBooleanPref(mContext, R.string.completed_registration, false);
            showErrorMessage((String) responseObj);
        } else {
            AnalyticsUtils.logAnalyticsEvent(
                    "TMRegistrationDetailsManager2", "success", mFirebaseAnalytics);
            AnalyticsUtils.logAnalyticsEvent(
                    "TMRegistrationDetailsManager", "success", mFirebaseAnalytics);
        }
    }

    @Override
    public void onFailure(TMRequest request, Object responseObj) {
        // The failure details are not used; the user sees the fixed text general error.
        PrefManager.setBooleanPref(mContext, R.string.completed_registration, false);

        showErrorMessage("general error");
    }

    private void showErrorMessage(String message) {


        AnalyticsUtils.logAnalyticsEvent(
                "TMRegistrationDetailsManager", "error: " + message, mFirebaseAnalytics);
        AnalyticsUtils.logAnalyticsEvent(
                "TMRegistrationDetailsManager3", "error: " + message, mFirebaseAnalytics);

        CommonUtils.makeToast(mContext, message, Toast.LENGTH_SHORT);
    }
}
