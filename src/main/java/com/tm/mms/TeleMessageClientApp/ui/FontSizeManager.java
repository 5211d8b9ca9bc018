/*
 * Static lookup tables indexed by one shared index. The getters return the entry for the current
 * index and never read preferences themselves.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Chat text sizes (dp) for the font size chosen in settings: index 0 small, 1 medium (default),
 * 2 large, stored under pref_key_font_size. setState must run again after the preference changes.
 */
public class FontSizeManager {

    private static final int[] MESSAGE_BODY = {14, 16, 19};
    private static final float[] LABEL = {12f, 13f, 15f};
    private static final float[] UNREAD = {12f, 13f, 15f};
    private static final float[] DATE_SEPARATOR = {12f, 13f, 15f};

    /**
     * Starts at medium, so the getters return valid sizes before setState first runs.
     */
    private static int sIndex = 1;

    public static void setState(Context context) {
        int index = PrefManager.getIntPref(context, R.string.pref_key_font_size, 1);
        // A stored value outside the tables falls back to medium. For example, a stored 3 gives
        // index 1: body 16dp and label 13dp.
        sIndex = (index < 0 || index >= MESSAGE_BODY.length) ? 1 : index;
    }

    public static int getMessageBodySize() {
        return MESSAGE_BODY[sIndex];
    }

    public static float getLableSize() {
        return LABEL[sIndex];
    }

    public static float getUnreadSize() {
        return UNREAD[sIndex];
    }

    public static float getDateSepSize() {
        return DATE_SEPARATOR[sIndex];
    }
}
