/*
 * Returns a per-install secret as hex, creating and saving it on first use.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The database key used where the credentials are not kept in the key store: a random 256-bit
 * secret made once per install and kept in a private preferences file of its own, so that
 * clearing the app's settings does not lock the databases. Returned as lower-case hex.
 */
public class A2PUtils {
    private static final String FILE = "tm_a2p";
    private static final String KEY = "a2p";

    /**
     * Synchronized so that two callers in the process cannot each create and save a different
     * secret.
     */
    public static synchronized String getA2PUtil(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY, null);
        if (value == null) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            StringBuilder sb = new StringBuilder(secret.length * 2);
            for (byte b : secret) {
                // Two hex digits per byte, high nibble first, so 32 bytes give 64 characters; the
                // mask drops the sign bits that the shift keeps for negative bytes.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            value = sb.toString();
            // commit writes synchronously, so the value is on disk before it is returned.
            prefs.edit().putString(KEY, value).commit();
        }
        return value;
    }
}
