/*
 * Logs Firebase Analytics events named by the item id, with a VALUE parameter prefixed "VALUE_"
 * and an ITEM_NAME parameter prefixed "ITEM_".
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtils {
    public static void logAnalyticsEvent(String item_id, FirebaseAnalytics mFirebaseAnalytics) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.VALUE, "VALUE_"+item_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ITEM_"+item_id);
        mFirebaseAnalytics.logEvent(item_id, params);
    }

    /**
     * Same as the form above, except VALUE comes from value. For example, id x and value y log
     * event x with VALUE_y and ITEM_x.
     */
    public static void logAnalyticsEvent(String item_id , String value , FirebaseAnalytics mFirebaseAnalytics) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.VALUE, "VALUE_"+value);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ITEM_"+item_id);
        mFirebaseAnalytics.logEvent(item_id, params);
    }
}
