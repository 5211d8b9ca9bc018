/*
 * The three setters store the server's signature settings in preferences, and addSignature decides
 * at send time whether to append a signature. getSignature picks the text. addSignature then
 * checks the user's switch unless the server overrides it, reads the type, and for
 * first-message-only signatures asks hasMessages whether the conversation already has any row. The
 * type is stored as a decimal string and parsed on each call.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The message signature. The user's own text is the pref_add_signature_key preference, added
 * when pref_auto_signature_key is on. The server (app settings SIGNATURE_TEXT, SIGNATURE_TYPE,
 * SIGNATURE_OVERRIDE) may give its own text, which is used when the user has none or when the
 * server overrides the user's; with an override the signature is always added. The type says
 * where it goes: 0 never, 1 on every message (default), 2 only on the first message of a
 * conversation.
 */
public class SignatureUtils {
    private static final String TAG = "SignatureUtils";

    /**
     * Plain string keys, whereas the user's own preferences are looked up by resource id.
     */
    private static final String SERVER_SIGN_KEY = "server_signature_text";
    private static final String SERVER_TYPE_KEY = "server_signature_type";
    private static final String SERVER_OVERRIDE_KEY = "server_signature_override";

    private static final int TYPE_NONE = 0;
    private static final int TYPE_EVERY_MESSAGE = 1;
    private static final int TYPE_FIRST_MESSAGE = 2;

    public static void setServerSign(Context context, String signature) {
        PrefManager.setStringPref(context, SERVER_SIGN_KEY, signature);
    }

    public static void setServerType(Context context, int type) {
        PrefManager.setStringPref(context, SERVER_TYPE_KEY, Integer.toString(type));
    }

    public static void setServerOverride(Context context, boolean override) {
        PrefManager.setBooleanPref(context, SERVER_OVERRIDE_KEY, override);
    }

    /** The signature text in force, "" when there is none. */
    public static String getSignature(Context context) {
        String server = PrefManager.getStringPref(context, SERVER_SIGN_KEY, null);
        String user = PrefManager.getStringPref(context, R.string.pref_add_signature_key, null);
        boolean override = PrefManager.getBooleanPref(context, SERVER_OVERRIDE_KEY, false);
        // Example: with server "A" and user "B", "B" is used without override and "A" with it. An
        // empty server text leaves the user's text in force whatever the override.
        if (!TextUtils.isEmpty(server) && (override || TextUtils.isEmpty(user))) {
            return server;
        }
        // A missing user text becomes "", so callers never receive null.
        return user == null ? "" : user;
    }

    /**
     * text with the signature appended on a new line when a signature applies to this message
     * of the conversation (threadUri / threadId identify it), else text unchanged.
     */
    public static String addSignature(Context context, String text, Uri threadUri, long threadId) {
        String signature = getSignature(context);
        if (TextUtils.isEmpty(signature)) {
            return text;
        }
        // Read again because an override adds the signature even when the user's auto-signature
        // switch is off.
        boolean override = PrefManager.getBooleanPref(context, SERVER_OVERRIDE_KEY, false);
        if (!override && !PrefManager.getBooleanPref(context, R.string.pref_auto_signature_key, false)) {
            return text;
        }
        int type = TYPE_EVERY_MESSAGE;
        try {
            // A missing type defaults to "1", so every message is signed. Unparsable text,
            // including a stored null, raises NumberFormatException, is logged, and the type stays
            // 1.
            type = Integer.parseInt(PrefManager.getStringPref(context, SERVER_TYPE_KEY, "1"));
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad signature type");
        }
        // Any type other than 0 and 2, for example 1 or an unknown number, falls through and signs
        // the message.
        if (type == TYPE_NONE || (type == TYPE_FIRST_MESSAGE && hasMessages(context, threadUri, threadId))) {
            return text;
        }
        // A null text still gets signed: the result is a newline followed by the signature.
        return (text == null ? "" : text) + "\n" + signature;
    }

    private static boolean hasMessages(Context context, Uri threadUri, long threadId) {
        // A missing uri or a non-positive id counts as an empty conversation, so a type-2
        // signature is added.
        if (threadUri == null || threadId <= 0) {
            return false;
        }
        // Offset ids mark threads of the IP store, which need the IP parameter on the uri.
        Uri uri = CommonUtils.isOffsetID(threadId) ? CommonUtils.appendIPParameter(threadUri) : threadUri;
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    new String[]{"_id"}, null, null, null);
            // Any row at all counts; a failed query is logged and treated as no messages.
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.w(TAG, "cannot count the messages of " + uri + ": " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
