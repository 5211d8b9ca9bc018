package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

/**
 * Process-wide holder of the sending-rate state, set up at application start. No sending path
 * of this app consults a rate limit, so it holds only the application context.
 */
public class RateController {
    private static RateController sInstance;

    private final Context mContext;

    private RateController(Context context) {
        mContext = context;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new RateController(context.getApplicationContext());
        }
    }
}
