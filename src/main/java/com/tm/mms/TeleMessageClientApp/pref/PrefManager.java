package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tm.logger.Log;

/**
 * Typed access to the app's default shared preferences (the file the preference screens write).
 * Keys are given either as strings or as R.string ids whose text is the key. A value stored with
 * another type than the one asked for reads as the default.
 */
public class PrefManager {
    private static final String TAG = "PrefManager";

    /** Skin part of the "AndroidTheme.<skin>.<appType>" style names. */
    private static final String SKIN_KEY = "pref_skin";
    private static final String DEFAULT_SKIN = "Default";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String key(Context context, int keyId) {
        return context.getString(keyId);
    }

    // ---- boolean ----

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        try {
            return prefs(context).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "not a boolean: " + key);
            return defValue;
        }
    }

    public static boolean getBooleanPref(Context context, int keyId, boolean defValue) {
        return getBooleanPref(context, key(context, keyId), defValue);
    }

    public static boolean getBooleanPref(Context context, int keyId) {
        return getBooleanPref(context, keyId, false);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setBooleanPref(Context context, int keyId, boolean value) {
        setBooleanPref(context, key(context, keyId), value);
    }

    // ---- int ----

    public static int getIntPref(Context context, int keyId, int defValue) {
        String key = key(context, keyId);
        try {
            return prefs(context).getInt(key, defValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "not an int: " + key);
            return defValue;
        }
    }

    /** -1 when nothing is stored (VersionManager reads a missing market version as a first install). */
    public static int getIntPref(Context context, int keyId) {
        return getIntPref(context, keyId, -1);
    }

    public static void setIntPref(Context context, int keyId, int value) {
        prefs(context).edit().putInt(key(context, keyId), value).apply();
    }

    // ---- long ----

    public static long getLongPref(Context context, int keyId, long defValue) {
        String key = key(context, keyId);
        try {
            return prefs(context).getLong(key, defValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "not a long: " + key);
            return defValue;
        }
    }

    public static long getLongPref(Context context, int keyId) {
        return getLongPref(context, keyId, 0L);
    }

    public static void setLongPref(Context context, int keyId, long value) {
        prefs(context).edit().putLong(key(context, keyId), value).apply();
    }

    // ---- String ----

    public static String getStringPref(Context context, String key, String defValue) {
        try {
            return prefs(context).getString(key, defValue);
        } catch (ClassCastException e) {
            Log.w(TAG, "not a string: " + key);
            return defValue;
        }
    }

    public static String getStringPref(Context context, int keyId, String defValue) {
        return getStringPref(context, key(context, keyId), defValue);
    }

    /** "" when nothing is stored (callers compare the value without a null check). */
    public static String getStringPref(Context context, int keyId) {
        return getStringPref(context, keyId, "");
    }

    public static void setStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setStringPref(Context context, int keyId, String value) {
        setStringPref(context, key(context, keyId), value);
    }

    /** The chosen skin name; "Default" until another one is stored. */
    public static String getSkinPref(Context context) {
        return getStringPref(context, SKIN_KEY, DEFAULT_SKIN);
    }
}
