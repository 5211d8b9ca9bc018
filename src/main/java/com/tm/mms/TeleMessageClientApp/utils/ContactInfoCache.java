/*
 * Creates one process-wide instance the first time init runs and keeps the application context
 * rather than the caller's context, so the holder does not pin an activity; later init calls keep
 * the first instance.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

/**
 * Process-wide holder set up at application start (next to Contact.init), bound to the
 * application context. Contact look-ups themselves are cached by data.Contact.
 */
public class ContactInfoCache {
    private static ContactInfoCache sInstance;

    private final Context mContext;

    private ContactInfoCache(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two threads making the first call at once cannot create two instances.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new ContactInfoCache(context.getApplicationContext());
        }
    }
}
