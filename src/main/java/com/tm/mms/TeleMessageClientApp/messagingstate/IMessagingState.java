/*
 * Declares the operations that differ by messaging state: storing received SMS, handling sign-up
 * messages, the intent strings and cursor handling. Callers take the implementation from
 * DefaultMessagingManager instead of branching on the state themselves.
 */
package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

/**
 * How the app deals with incoming SMS/MMS and the message store in the current messaging state
 * (whether it may act as the device's messaging app). DefaultMessagingManager hands out the
 * current one.
 */
public interface IMessagingState {

    /**
     * Makes sure a received SMS is in the message store and returns
     * "msgId threadId date body " for it, or null on failure.
     */
    String insertSmsMessage(Context ctx, SmsMessage[] msgs, String address, String smsc);

    /** Handles an IP sign-up password SMS. */
    void checkForPasswordAndSignupUserIP(Context ctx, SmsMessage msg, String smsc);

    /** Handles a secure-messaging sign-up SMS. */
    void checkForPasswordAndSignupUser(Context ctx, SmsMessage msg, String smsc);

    /** Whether the app may be activated as a messaging (SMS) app in this state. */
    boolean allowAppActivation();

    /**
     * Each implementation supplies these strings, so they may differ between states.
     */
    String getMmsIntent();

    String getSecureSmsIntent();

    String getSmsIntent();

    /** Gives the state a chance to replace a cursor read from uri (projectionUri is the source). */
    Cursor processCursor(Cursor orig, Uri projectionUri, Uri uri, Context context);
}
