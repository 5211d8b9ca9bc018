package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MsgTransferService;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoDefaultMessagingState implements IMessagingState {
	public static final String TAG = "NoDefaultMessagingState";
	public final static int TIMEOUT_MESSAGE_INSERTION = 10 * 1000;
	public final static int TIMEOUT_MESSAGE_INSERTION_EXTENEDED = 20 * 1000;

	/**
	 * Waits for the received message to appear in the database. On
	 * failure, this method returns null.
	 */
	@Override
	public String insertSmsMessage(Context ctx, SmsMessage[] msgs,
			String address, String smsc) {
		TelephonyManager mTelephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		int maxWaitTime = 0;
		// Non-CDMA messages with long user data get the extended wait time
		if (mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			if (msgs[0].getUserData().length >= 133) {
				maxWaitTime = TIMEOUT_MESSAGE_INSERTION_EXTENEDED;
			} else {
				maxWaitTime = TIMEOUT_MESSAGE_INSERTION;
			}
		} else {
			maxWaitTime = TIMEOUT_MESSAGE_INSERTION;
		}
		return waitForDBMessageUpdate(ctx, maxWaitTime, msgs, address,
				System.currentTimeMillis(), smsc);
	}

	/**
	 * Query the database for the received message with retries before failure. On
	 * failure, this method returns null.
	 */
	private String waitForDBMessageUpdate(Context ctx, int maxWaitTime,
			SmsMessage[] msgs, String address, long timestamp, String smsc) {
		// we calculate full message text (all parts)
		String body = msgs[0].getMessageBody();
		// strip the ported prefix on premium enhanced mode
		if (ctx.getResources().getString(R.string.app_enable_premium_mode).equals("On")
				&& ServerSettings.getInstance(ctx).getApplicationMode() == ServerSettings.appMode.ENHANCED) {
			body = MsgTransferService.getMsgBodyWithoutPortedPrefix(body);
		}
		for (int i = 1; i < msgs.length; i++) {
			body += msgs[i].getMessageBody();
		}
		String threadIdAndMsgId = MessageUtils.getMsgAndThreadId(ctx, msgs[0], address,
				timestamp, body, smsc);
		int timeWaited = 0;
		while (threadIdAndMsgId == null && timeWaited < maxWaitTime) {
			try {
				Thread.sleep(500);
				timeWaited += 500;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			threadIdAndMsgId = MessageUtils.getMsgAndThreadId(ctx, msgs[0], address,
					timestamp, body, smsc);
		}
		// for ip messages with a callback label, re-insert the detected message with
		// the callback as address and then delete it
		if (threadIdAndMsgId != null) {
	    	if (CommonUtils.getInstance(ctx).getSupportIpMessaging()) {
				if (body.contains(" CB#: ")) {
					String[] threadIdAndMsgIdArr = threadIdAndMsgId.split(" ");
					long msgId = Long.parseLong(threadIdAndMsgIdArr[0]);
					Uri uri = ContentUris.withAppendedId(
							Telephony.Sms.CONTENT_URI, msgId);
					// insert custom db with callback as address
					String insertRes = insertWithCallbackAsAddressToDb(ctx, msgs);
					if (insertRes != null) {
						// delete the detected message
						SqliteWrapper.delete(ctx,
								ctx.getContentResolver(), uri, null, null);
						threadIdAndMsgId = insertRes;
					}
				}
			}
		}
		return threadIdAndMsgId;
	}

	@Override
	/**
	 * Invalidate original message when ip msg is activated.
	 */
	public void checkForPasswordAndSignupUserIP(Context ctx, SmsMessage msg,
			String smsc) {
		if (MessageUtils.storeIpSigninPassword(ctx, msg)) {
			// delete ip signup message from inbox, if we store it successfully
			deleteThisMessageFromDB(ctx, msg, smsc);		
		}
	}

	@Override
	/**
	 * Invalidate original message when secure message is activated.
	 */
	public void checkForPasswordAndSignupUser(Context ctx, SmsMessage msg,
			String smsc) {
		String body = msg.getMessageBody();
		// check we have all we need to handle message locally
		if (body.contains("Password:")
				&& body.contains("User Name:")) {
			MessageUtils.storeSEMSigninPassword(ctx, msg);
			// delete secure signin message from inbox
			deleteThisMessageFromDB(ctx, msg, smsc);
		} else {
			Log.d(TAG, "Received non signup EMG message when not activated: " + body);
		}
	}

	/**
	 * Waits for the message to appear in the database and deletes it.
	 * Returns false if the message was not found.
	 */
	public boolean deleteThisMessageFromDB(Context ctx, SmsMessage msg,
			String smsc) {
		String threadIdAndMsgId = waitForDBMessageUpdate(ctx,
				TIMEOUT_MESSAGE_INSERTION, new SmsMessage[] { msg }, null,
				System.currentTimeMillis(), smsc);
		if (threadIdAndMsgId != null) {
			String[] threadIdAndMsgIdArr = threadIdAndMsgId.split(" ");
			long msgId = Long.parseLong(threadIdAndMsgIdArr[0]);

			Uri uri = ContentUris.withAppendedId(
					Telephony.Sms.CONTENT_URI, msgId);
			SqliteWrapper.delete(ctx,
					ctx.getContentResolver(), uri, null, null);
			return true;
		}
		return false;
	}

	/**
	 * Inserts the message into the inbox with the callback number from its body
	 * as address and the callback label removed from the stored body.
	 * Returns null if there is no callback number or the insert failed.
	 */
	private String insertWithCallbackAsAddressToDb(Context ctx, SmsMessage[] smsMessage)
	{
		SmsMessage sms = smsMessage[0];
        int count = smsMessage.length;
		// Store in inbox	
    	ContentValues values = new ContentValues();
		long dateTaken = 0;
		String body = null;
		String insertReturnVal = null;
		Long threadId = -1L;
		Uri insertedUri = null;
		// Concatenate all parts into one body
		if (count == 1) {
			// There is only one part, so grab the body directly.
			body = sms.getDisplayMessageBody();
		} else {
			// Build up the body from the parts.
			StringBuilder bodyBuf = new StringBuilder();
			for (int i = 0; i < count; i++) {
				sms = smsMessage[i];
				bodyBuf.append(sms.getDisplayMessageBody());
			}
			body = bodyBuf.toString();
		}
		String callbackNumber = CommonUtils.getCallbackFromBody(body);
		if(callbackNumber != null)
		{
			// Renumber the address of the inserted message as callback number
			values.put("address", callbackNumber);
			// Remove CB label from body
			// if we do not find the CB text we expect, don't manipulate the body
			Pattern pattern = Pattern.compile(" CB#: ");
			Matcher matcher = pattern.matcher(body);
			String storedBody = body;
			if (matcher.find()) {
				storedBody = body.replace(body.substring(matcher.start()), "");
			}
			values.put("body", storedBody);
			dateTaken = System.currentTimeMillis();
			values.put("date", dateTaken);
			values.put("protocol", sms.getProtocolIdentifier());
			values.put("read", 0);
			if (sms.getPseudoSubject().length() > 0) {
				values.put("subject", sms.getPseudoSubject());
			}
			values.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
			values.put("service_center", sms.getServiceCenterAddress());
			// thread_id
			Long thread_id = values.getAsLong("thread_id");
			String address = values.getAsString("address");
			Contact cacheContact = Contact.get(address,true);
			if(cacheContact != null){
				address = cacheContact.getNumber();
			}

			if (((thread_id == null) || (thread_id == 0)) && (address != null)) {
				thread_id = Telephony.Threads.getOrCreateThreadId(ctx, address, false);
				values.put("thread_id", thread_id);
			}		
			insertedUri = SqliteWrapper.insert(ctx,
					ctx.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
					values);
			threadId = values.getAsLong("thread_id");
			Recycler.getSmsRecycler().deleteOldMessagesByThreadId(ctx,
					threadId);
		}
		if (insertedUri != null) {
			// inserted message id, thread id, date and full body
			insertReturnVal = ContentUris.parseId(insertedUri) + " "
			+ threadId + " " + dateTaken + " "
			+ body + " ";
		}

		return insertReturnVal;
	}

	/**
	 * The NoDefaultMessagingState state allows the app activation
	 */
	@Override
	public boolean allowAppActivation() {
		return true;
	}

	/**
	 * Intent action for incoming MMS messages
	 */
	@Override
	public String getMmsIntent() {		
		return "android.provider.Telephony.WAP_PUSH_RECEIVED";
	}

	@Override
	public String getSecureSmsIntent(){
		return "android.provider.Telephony.SMS_RECEIVED";
	}
	/**
	 * Intent action for incoming SMS messages
	 */
	@Override
	public String getSmsIntent() {
		return "android.provider.Telephony.SMS_RECEIVED";
	}

	@Override
	/* 
	 * Returns the cursor unchanged
	 */
	public Cursor processCursor(Cursor orig, final Uri projectionUri, Uri uri,
								   Context context) {
		return orig;
	}
}
