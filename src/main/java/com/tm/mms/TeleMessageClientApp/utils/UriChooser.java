/*
 * Redirects content URIs to the app's own message store when IP messaging is on, using a context
 * stored once through setContext.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMessageStoreProvider;

import java.io.InputStream;

/**
 * Chooses the message store a telephony-style URI (content://sms, content://mms,
 * content://mms-sms) goes to. With IP messaging the app's own store (TMMessageStoreProvider)
 * answers them under the same path; without it, and for every other URI, the URI is returned
 * unchanged.
 */
public class UriChooser {
    private static final String MMS = "mms";

    private static Context sContext;

    public static void setContext(Context context) {
        // The application context is kept so the static field holds no activity; the given context
        // is used only when it has no application context.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Uri getUri(Uri uri) {
        // Before setContext is called, or with IP messaging off, every URI is returned as given.
        if (uri == null || sContext == null || !CommonUtils.getInstance(sContext).getSupportIpMessaging()) {
            return uri;
        }
        return TMMessageStoreProvider.toStoreUri(uri);
    }

    /** Like getUri, for MMS URIs only; any other URI is returned unchanged. */
    public static Uri getMmsUri(Uri uri) {
        if (uri == null || !MMS.equals(uri.getAuthority())) {
            return uri;
        }
        return getUri(uri);
    }

    /**
     * The stream of a part read through a store URI, ready to be read as plain content. Part
     * files are kept unencrypted by the code that writes them, so the stream is handed back as
     * it was opened (null stays null).
     */
    public static InputStream getDecipheredInStream(InputStream in, Uri uri) {
        return in;
    }
}
