/*
 * Keeps the sign-in credentials and two OAuth tokens in the default shared preferences. Every read
 * and write goes through one mode test, encrypted(), which needs both a working Android key store
 * and the use_key_store_key flag. The flag is set only by loadFirstTimeSync after the AES key
 * exists, so until then every getter and setter uses the plain preference entries. Encrypted
 * values pass through writeEncrypted and readEncrypted, which fetch the key on each call via
 * getOrCreateKey. updateToNewKeys reads everything, replaces the key and writes everything back,
 * and because the public methods lock the single instance, a key swap cannot interleave with a
 * read or write.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The signed-in user's name, password and OAuth tokens, kept in the default shared preferences.
 * Where the Android key store is available (API 23+), values are stored AES/GCM-encrypted with a
 * key that never leaves the key store, once use_key_store_key is set (loadFirstTime*). Otherwise
 * they stay in the legacy plain preferences (signin_username_key / signin_password_key).
 */
public class TMCredentialsStore {
    private static final String TAG = "TMCredentialsStore";

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "tm_credentials_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * readEncrypted takes exactly this many leading bytes as the IV, while writeEncrypted stores
     * whatever IV the cipher produced, so the two agree only while that IV is 12 bytes long.
     */
    private static final int IV_LENGTH = 12;

    private static final String ENC_USER = "tm_cs_user";
    private static final String ENC_PASSWORD = "tm_cs_password";
    /** Token slots as setToken numbers them: 0 refresh, 1 access. */
    private static final String[] TOKEN_KEYS = {"tm_cs_refresh_token", "tm_cs_access_token"};

    /**
     * Created lazily under the class lock in getInstance; because there is one instance, all the
     * synchronized methods share one monitor.
     */
    private static TMCredentialsStore sInstance;
    /**
     * null until useKeyStore first probes the key store; the result, true or false, is then cached
     * for the life of the process.
     */
    private Boolean mKeyStoreAvailable;

    private TMCredentialsStore() {
    }

    public static synchronized TMCredentialsStore getInstance() {
        if (sInstance == null) {
            sInstance = new TMCredentialsStore();
        }
        return sInstance;
    }

    /** Whether this device keeps the credentials under an Android key-store key. */
    public synchronized boolean useKeyStore() {
        if (mKeyStoreAvailable == null) {
            boolean available = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Loading the key store proves it can be opened. Any failure leaves the store
                    // in plain mode, as does running below API 23, where the probe is skipped.
                    KeyStore.getInstance(KEY_STORE).load(null);
                    available = true;
                } catch (Exception e) {
                    Log.w(TAG, "key store not available: " + e.getMessage());
                }
            }
            mKeyStoreAvailable = available;
        }
        return mKeyStoreAvailable;
    }

    // ---- first start / key management ----

    /** Creates the key store key and switches to encrypted storage. */
    public synchronized void loadFirstTimeSync(Context context) {
        // Without a key store the flag is never set, so encrypted() stays false and values remain
        // in the plain entries.
        if (!useKeyStore()) {
            return;
        }
        try {
            getOrCreateKey();
            // The flag is written only after getOrCreateKey succeeded; if that throws, the flag
            // stays false and the plain entries stay in use.
            PrefManager.setBooleanPref(context, R.string.use_key_store_key, true);
        } catch (Exception e) {
            Log.e(TAG, "cannot create the credentials key", e);
        }
    }

    /** loadFirstTimeSync off the calling thread (key generation can be slow). */
    public void loadFirstTime(final Context context) {
        // The application context is handed to the thread so the background work holds no
        // reference to an activity.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFirstTimeSync(app);
            }
        }, TAG).start();
    }

    /**
     * First start of a token flavor: tokens restored from a backup of another install cannot be
     * used (nor decrypted), so they are dropped before the key is made.
     */
    public void loadTokenFirstTime(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Both token slots are removed before loadFirstTime runs, so a token copied in from
        // another install is gone before any read.
        for (String key : TOKEN_KEYS) {
            editor.remove(key);
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // reads that follow already miss the removed tokens.
        editor.apply();
        loadFirstTime(context);
    }

    /** Re-encrypts every stored value under a newly generated key and clears need_refresh_key. */
    public synchronized void updateToNewKeys(Context context) {
        // In plain mode there is no key to renew, and need_refresh_key is left as it is.
        if (!encrypted(context)) {
            return;
        }
        String[] keys = {ENC_USER, ENC_PASSWORD, TOKEN_KEYS[0], TOKEN_KEYS[1]};
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Values are decrypted with the old key first. An entry that is missing or cannot be
            // decrypted comes back null, and writing null later removes it.
            values[i] = readEncrypted(context, keys[i]);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            // Deleting the alias makes getOrCreateKey generate a fresh key instead of returning
            // the old one.
            keyStore.deleteEntry(KEY_ALIAS);
            getOrCreateKey();
        } catch (Exception e) {
            Log.e(TAG, "cannot renew the credentials key", e);
            // On failure the stored values are left as they were and need_refresh_key is not
            // cleared, so the renewal can be tried again.
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            // Each value is encrypted with the new key and a fresh IV.
            writeEncrypted(context, keys[i], values[i]);
        }
        PrefManager.setBooleanPref(context, R.string.need_refresh_key, false);
    }

    // ---- values ----

    public synchronized String userName(Context context) {
        return encrypted(context) ? readEncrypted(context, ENC_USER)
                : PrefManager.getStringPref(context, R.string.signin_username_key, null);
    }

    public synchronized void setUserName(Context context, String userName) {
        if (encrypted(context)) {
            writeEncrypted(context, ENC_USER, userName);
            // Removes the legacy plain entry so that, with encryption on, the name is held only in
            // encrypted form.
            prefs(context).edit().remove(context.getString(R.string.signin_username_key)).apply();
        } else {
            PrefManager.setStringPref(context, R.string.signin_username_key, userName);
        }
    }

    public synchronized String password(Context context) {
        return encrypted(context) ? readEncrypted(context, ENC_PASSWORD)
                : PrefManager.getStringPref(context, R.string.signin_password_key, null);
    }

    public synchronized void setPassword(Context context, String password) {
        if (encrypted(context)) {
            writeEncrypted(context, ENC_PASSWORD, password);
            prefs(context).edit().remove(context.getString(R.string.signin_password_key)).apply();
        } else {
            PrefManager.setStringPref(context, R.string.signin_password_key, password);
        }
    }

    public String refreshToken(Context context) {
        return token(context, 0);
    }

    public String accessToken(Context context) {
        return token(context, 1);
    }

    /** index 0 = refresh token, 1 = access token. */
    public synchronized void setToken(Context context, int index, String token) {
        // index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException before
        // anything is stored.
        String key = TOKEN_KEYS[index];
        if (encrypted(context)) {
            writeEncrypted(context, key, token);
        } else {
            // In plain mode the token is stored as-is under the same preference key that encrypted
            // mode uses.
            PrefManager.setStringPref(context, key, token);
        }
    }

    private synchronized String token(Context context, int index) {
        String key = TOKEN_KEYS[index];
        return encrypted(context) ? readEncrypted(context, key) : PrefManager.getStringPref(context, key, null);
    }

    // ---- storage ----

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean encrypted(Context context) {
        // Both conditions are read on every call: if the flag is on but the key store probe
        // failed, plain mode is used.
        return useKeyStore() && PrefManager.getBooleanPref(context, R.string.use_key_store_key, false);
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        // An existing key is reused so that values written earlier stay decryptable; a new key is
        // made only when the alias is missing.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key's allowed block mode and padding match TRANSFORMATION (GCM, no padding), with a
        // 256-bit key size.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /** Stored as Base64(iv | ciphertext); null removes the entry. */
    private void writeEncrypted(Context context, String key, String value) {
        if (value == null) {
            prefs(context).edit().remove(key).apply();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            // Initialised without parameters, the cipher makes its own IV, which is read back here
            // so it can be stored with the ciphertext.
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV bytes, then the ciphertext with the 16-byte GCM tag at its end.
            // A 5-byte value with a 12-byte IV gives 12 + 5 + 16 = 33 bytes, or 44 Base64
            // characters.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            prefs(context).edit().putString(key, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // A failed write is only logged; the previously stored value, if any, stays in place.
            Log.e(TAG, "cannot store " + key, e);
        }
    }

    /** null when nothing is stored or the value cannot be decrypted. */
    private String readEncrypted(Context context, String key) {
        String stored = PrefManager.getStringPref(context, key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV and the tag is 128 bits long, matching what
            // writeEncrypted stored.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // doFinal checks the GCM tag, so a value altered in storage or encrypted under another
            // key throws and ends in the null below.
            byte[] data = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + key, e);
            // To callers, this null looks the same as a value that was never stored.
            return null;
        }
    }
}
