/*
 * Stores, per phone number, whether the server's discovery request listed that number as able to
 * receive IP messages, in the has-IP-capability table of TMAppContentProvider. There are two entry
 * points. getContactCapabilityAndUpdateIfNeeded returns the stored row at once and refreshes it in
 * the background. sendDiscoveryRequestIfNeeded reports to a listener instead. Both read through
 * load, and a missing or expired row leads to sendDiscoveryRequest, whose success callback writes
 * the answer with store before telling the listener. A failed request writes nothing, so the next
 * call asks the server again.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Whether a number can receive IP messages, as last answered by the server's discovery request
 * (validateDevices) and kept in table_has_ip_capability. Answers older than a day are asked again.
 */
public class ContactCapability {
    private static final String TAG = "ContactCapability";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, computed as a long through the L
     * suffixes.
     */
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    public interface IContactCapabilityResult {
        /**
         * @param isRetryNeeded true when the server could not be asked (the capability is then
         *                      the stored one, or none)
         */
        void onContactCapabilityResult(ContactCapability contactCapability, boolean isRetryNeeded);
    }

    /**
     * Instances are immutable snapshots of one row. mLastUpdateTime is the wall-clock millis of
     * the store. It is 0 for the placeholder made after a failed request, and that placeholder is
     * never fresh.
     */
    private final String mNumber;
    private final boolean mHasIpCapability;
    private final long mLastUpdateTime;

    private ContactCapability(String number, boolean hasIpCapability, long lastUpdateTime) {
        mNumber = number;
        mHasIpCapability = hasIpCapability;
        mLastUpdateTime = lastUpdateTime;
    }

    public boolean hasIpCapability() {
        return mHasIpCapability;
    }

    /**
     * A row stored 23 hours ago is fresh and one stored 25 hours ago is not. A time later than now
     * (clock set back) gives a negative difference and counts as fresh.
     */
    private boolean isFresh() {
        return System.currentTimeMillis() - mLastUpdateTime < MAX_AGE_MS;
    }

    /**
     * The stored capability of number (null when never asked); a missing or stale answer is
     * asked for again in the background.
     */
    public static ContactCapability getContactCapabilityAndUpdateIfNeeded(Context context, String number) {
        // Null or empty numbers are neither looked up nor sent to the server.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        ContactCapability capability = load(context, number);
        // The stale row, if there is one, is still returned to the caller. The request runs
        // without a listener, so its only effect is the row that later calls read.
        if (capability == null || !capability.isFresh()) {
            sendDiscoveryRequest(context, number, null, capability);
        }
        return capability;
    }

    /**
     * Reports the capability of number to listener: at once when a fresh answer is stored,
     * otherwise after asking the server.
     */
    public static void sendDiscoveryRequestIfNeeded(Context context, String number, IContactCapabilityResult listener) {
        ContactCapability capability = load(context, number);
        // A fresh row answers the listener synchronously, on the caller's thread, with
        // isRetryNeeded false, and no request is sent.
        if (capability != null && capability.isFresh()) {
            if (listener != null) {
                listener.onContactCapabilityResult(capability, false);
            }
            return;
        }
        // The current row, stale or null, goes along so that a failure can report it instead of
        // nothing.
        sendDiscoveryRequest(context, number, listener, capability);
    }

    private static void sendDiscoveryRequest(final Context context, final String number,
                                             final IContactCapabilityResult listener, final ContactCapability stored) {
        // The discovery request takes a list, and here it always holds just this one number.
        List<String> numbers = new ArrayList<String>();
        numbers.add(number);
        TMNetworkManager.getInstance().discoveryRequest(context, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object data) {
                boolean hasIp = false;
                // Success data counts only as a Set of capable numbers; any other type means not
                // capable. A member matches by exact text or by PhoneNumberUtils.compare, so two
                // forms of one number that differ only in formatting can still match.
                if (data instanceof Set) {
                    for (Object n : (Set<?>) data) {
                        if (n != null && (number.equals(n) || PhoneNumberUtils.compare(number, n.toString()))) {
                            hasIp = true;
                            break;
                        }
                    }
                }
                // The answer is stored before the listener hears it, so the listener sees what
                // later load calls will read. The returned object carries the new value even if
                // the write failed.
                ContactCapability capability = store(context, number, hasIp);
                if (listener != null) {
                    listener.onContactCapabilityResult(capability, false);
                }
            }

            @Override
            public void onFailure(TMRequest request, Object data) {
                // Nothing is stored on failure. The listener gets the previous row, or a
                // not-capable placeholder with time 0, and the retry flag set.
                Log.w(TAG, "discovery failed for " + number + ": " + data);
                if (listener != null) {
                    listener.onContactCapabilityResult(
                            stored != null ? stored : new ContactCapability(number, false, 0), true);
                }
            }
        }, numbers);
    }

    private static ContactCapability load(Context context, String number) {
        Cursor cursor = null;
        try {
            // Rows are read newest first in case the table holds several for one number, and only
            // the first row is used.
            cursor = context.getContentResolver().query(TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                    new String[]{"has_ip_capability", "last_update_time"}, "phone_number=?", new String[]{number},
                    "last_update_time DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // has_ip_capability is stored as 1 or 0, and any other value reads as false.
                return new ContactCapability(number, cursor.getInt(0) == 1, cursor.getLong(1));
            }
        } catch (Exception e) {
            // A query error is logged and treated as "no row", which makes the callers ask the
            // server.
            Log.e(TAG, "load capability failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static ContactCapability store(Context context, String number, boolean hasIp) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues(3);
        values.put("has_ip_capability", hasIp ? 1 : 0);
        values.put("last_update_time", now);
        try {
            // The update runs first and the insert only when no row has this number. phone_number
            // is put into values only for the insert, since the update matches on it.
            int updated = context.getContentResolver().update(TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                    values, "phone_number=?", new String[]{number});
            if (updated == 0) {
                values.put("phone_number", number);
                context.getContentResolver().insert(TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "store capability failed", e);
        }
        // This object is returned even when the write threw, stamped with now, so the caller can
        // hold a fresh answer that was not saved.
        return new ContactCapability(number, hasIp, now);
    }

    @Override
    public String toString() {
        // For logs: the number and its capability, without the time.
        return mNumber + (mHasIpCapability ? " (IP)" : " (no IP)");
    }
}
