/*
 * Hands a stored MMS to the platform's sending service. sendMessage moves the message to the
 * outbox and calls dispatch, which TransactionService also calls for TYPE_SEND. dispatch encodes
 * the request into a cache file, opens that file to the phone process through the app's
 * FileProvider, and attaches a one-shot broadcast. MmsSentReceiver handles that broadcast, using
 * the outbox URI and file path it carries, and it is the receiver that deletes the file.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.pdu.PduComposer;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pdu.SendReq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends a stored multimedia message through the platform MMS service (SmsManager, API 21 and
 * later): moves it to the outbox, encodes it as an m-send-req PDU in the cache, and lets
 * TransactionService.MmsSentReceiver file it as sent or failed when the service reports back.
 */
public class MmsMessageSenderNew
{
    private static final String TAG = "MmsMessageSenderNew";
    /**
     * The package that is granted read access to the encoded file, so that the platform MMS
     * service can read it.
     */
    private static final String PHONE_PACKAGE = "com.android.phone";

    private final Context mContext;
    private final SendReq mSendReq;
    private final Uri mMessageUri;

    public MmsMessageSenderNew(Context context, SendReq sendReq, Uri messageUri)
    {
        mContext = context;
        mSendReq = sendReq;
        mMessageUri = messageUri;
    }

    public void sendMessage() throws MmsException
    {
        if (mMessageUri == null || mSendReq == null)
        {
            throw new MmsException("No message to send.");
        }
        Uri outbox = PduPersister.getPduPersister(mContext).move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);
        dispatch(mContext, mSendReq, outbox);
    }

    /**
     * Hands the encoded request for the outbox message to the platform.
     */
    static void dispatch(Context context, SendReq req, Uri outboxUri) throws MmsException
    {
        // The outbox row id names the file and is also the PendingIntent request code, so sends of
        // different messages keep separate files and separate pending intents.
        long msgId = ContentUris.parseId(outboxUri);
        File file;
        try
        {
            byte[] pdu = new PduComposer(context.getContentResolver()).make(req);
            File dir = new File(context.getCacheDir(), "mms");
            // The directory is created only when it is absent. A failure to create it is raised as
            // IOException, so it ends up wrapped in MmsException like an encoding error.
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Cannot create " + dir);
            }
            // For example, outbox row 42 is written to cache/mms/send_42.pdu, and a second send of
            // the same row overwrites that file.
            file = new File(dir, "send_" + msgId + ".pdu");
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                out.write(pdu);
            } finally
            {
                // Closed in finally so that a failed write does not leak the stream; the
                // IOException still propagates to the catch below.
                out.close();
            }
        } catch (IOException e)
        {
            throw new MmsException("Cannot encode message " + outboxUri, e);
        }
        // The authority is the package name plus ".myfileprovider". FileProvider throws if this
        // authority or the cache mms folder does not match a provider path declared for the app.
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".myfileprovider", file);
        context.grantUriPermission(PHONE_PACKAGE, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent sent = new Intent(context, TransactionService.MmsSentReceiver.class)
                .setAction(TransactionService.ACTION_MMS_SENT)
                .putExtra("uri", outboxUri.toString())
                .putExtra("file", file.getAbsolutePath());
        // FLAG_ONE_SHOT lets the result fire only once. FLAG_IMMUTABLE exists from API 23 (M), so
        // it is added only there, and older releases get ONE_SHOT alone.
        int flags = PendingIntent.FLAG_ONE_SHOT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, (int) msgId, sent, flags);
        Log.d(TAG, "sending " + outboxUri + " (" + file.length() + " bytes)");
        // The location URL and config overrides are null, which leaves them to the platform. The
        // result arrives later through sentIntent, not as a return value.
        SmsManager.getDefault().sendMultimediaMessage(context, contentUri, null, null, sentIntent);
    }
}
