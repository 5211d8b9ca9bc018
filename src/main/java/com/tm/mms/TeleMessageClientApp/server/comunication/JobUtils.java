package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.tm.logger.Log;

/**
 * Helpers for JobScheduler jobs.
 */
public class JobUtils {

    private static final String TAG = "JobUtils";

    /**
     * Copies the values a PersistableBundle can hold (int, long, double, boolean, String, their
     * arrays and nested bundles); other values are skipped. Returns null for a null bundle.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        PersistableBundle result = new PersistableBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null || value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Integer) {
                result.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                result.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof int[]) {
                result.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                result.putLongArray(key, (long[]) value);
            } else if (value instanceof double[]) {
                result.putDoubleArray(key, (double[]) value);
            } else if (value instanceof boolean[]) {
                result.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof String[]) {
                result.putStringArray(key, (String[]) value);
            } else if (value instanceof Bundle) {
                result.putPersistableBundle(key, toPersistableBundle((Bundle) value));
            } else {
                Log.w(TAG, "toPersistableBundle: skipping " + key + " of type " + value.getClass().getName());
            }
        }
        return result;
    }
}
