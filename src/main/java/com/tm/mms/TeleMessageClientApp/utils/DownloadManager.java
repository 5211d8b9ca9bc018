/*
 * Reads the download state of a received MMS message from its "st" column through one instance,
 * which init must create before getInstance is used. The static foreground flag belongs to no
 * instance, so onresume and onstop work even before init. getState always returns a value, falling
 * back to STATE_UNSTARTED instead of throwing.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.logger.Log;

/**
 * Download state of received MMS messages, as kept in the message's "st" column (0x80 not
 * started, 0x81 = 129 downloading, 0x82 transient failure, 0x87 permanent failure), and whether
 * the app's screens are in front (set by every screen's resume/stop).
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    public static final int STATE_UNSTARTED = 0x80;
    /** Bit set on a state while the download is deferred by the user. */
    private static final int DEFERRED_MASK = 0x04;

    private static DownloadManager sInstance;
    /**
     * Volatile so that a value written by onresume or onstop on one thread is seen by readers on
     * other threads without locking.
     */
    private static volatile boolean sInForeground;

    private final Context mContext;

    private DownloadManager(Context context) {
        mContext = context;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context.getApplicationContext());
        }
    }

    /**
     * Throws IllegalStateException instead of returning null, so a missing init fails at the call
     * site.
     */
    public static DownloadManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("DownloadManager.init not called");
        }
        return sInstance;
    }

    public static void onresume() {
        sInForeground = true;
    }

    public static void onstop() {
        sInForeground = false;
    }

    /** The download state of the message at uri, STATE_UNSTARTED when it cannot be read. */
    public int getState(Uri uri) {
        if (uri == null) {
            return STATE_UNSTARTED;
        }
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                    new String[]{"st"}, null, null, null);
            // A cursor with no row, a null uri and a failed query all end in STATE_UNSTARTED.
            if (cursor != null && cursor.moveToFirst()) {
                int state = cursor.getInt(0);
                // Example: a stored 0x84 (0x80 with the deferred bit) reads as 0x80. 0x87 is
                // returned unchanged because masking would turn it into 0x83.
                return state == 0x87 ? state : state & ~DEFERRED_MASK;
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the state of " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return STATE_UNSTARTED;
    }
}
