/*
 * Keeps expiry records for SMS and IP MMS messages and deletes each message once its expiry date
 * has passed on the server clock. Static helpers enqueue intents that carry an operation code, and
 * onHandleWork passes them to handleOperation, which inserts records, deletes records or rescans
 * them. A rescan reads records in ascending expiry order and deletes every expired message. It
 * then sets one wake-up alarm for the first record still live, at most about 15 seconds ahead. The
 * alarm broadcasts to TtlReceiver, which enqueues the next rescan, and static fields keep the
 * pending alarm and earliest expiry between operations.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class TTLServiceIP extends TTLService {
	public static final String TTL = "ttl";
	public static final String TTLService_OPERATION = "ttl_operation";
	private static final String TAG = "TTLService";
	public static final int DELETE_MESSAGE = 1;
	public static final int REFRESH_MESSAGES = 2;
	public static final int INSERT_NEW_MESSAGE = 3;
	public static final int DELETE_ALL_MESSAGES = 4;
	public static final int STOP = 5;
	/**
	 * Longest wait in milliseconds before a rescan, so a far-off expiry is rechecked against the
	 * server clock every 15 seconds.
	 */
	public static final int interval = 1000 * 15;
	public static final String MSG_ID = "MSG_ID";
	public static final String THREAD_ID = "THREAD_ID";
	public static final String MSG_IDS = "MSG_IDS";

	public static final int requestCode = 3210;

	/**
	 * Non-null once getIntent has built the alarm intent; INSERT_NEW_MESSAGE takes that as a sign
	 * that an alarm is already scheduled.
	 */
	private static PendingIntent _pendingIntent = null;

	/**
	 * Id of the record the rescan examined last; a positive id is an SMS and a negative id is an
	 * MMS.
	 */
	private static long _messageID;
	/**
	 * Expiry date of the record _messageID refers to, which is the earliest live record when the
	 * rescan stopped on it.
	 */
	public static long _firstTtd;

	/**
	 *  Unique job ID for this service.
	 */
	private static final int JOB_ID = 1904;

	/**
	 * Passes this class and JOB_ID to the inherited enqueueWork; every helper below sends its
	 * intent through here.
	 */
	static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, TTLServiceIP.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// Missing extras read as 0, and operation 0 matches no case. MSG_IDS is null unless
		// deleteMessage built the intent.
		int operation = intent.getIntExtra(TTLService_OPERATION, 0);
		long[] messageIDs = intent.getLongArrayExtra(MSG_IDS);
		long messageId = intent.getLongExtra(MSG_ID, 0);
		long threadId = intent.getLongExtra(THREAD_ID, 0);
		long ttl = intent.getLongExtra(TTL, 0);
		handleOperation(operation, messageId, messageIDs, threadId, ttl);

	}

	/**
	 * TtlReceiver calls this when the expiry alarm fires.
	 */
	public static void refreshMessage(Context context) {
		// Init the intent to this class
		Intent intent = new Intent(context, TTLServiceIP.class);
		// Set the intent info
		intent.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
		// Enqueue the intent work to the services.
		enqueueWork(context, intent);
	}

	/**
	 * ttl is in milliseconds, because the time left is later added to elapsedRealtime.
	 */
	public static void insertNewMessage(Context context, long messageId, long threadId, long ttl) {
		// Init the intent to this class
		Intent intent = new Intent(context, TTLServiceIP.class);
		// Set the intent info
		intent.putExtra(TTLService_OPERATION, INSERT_NEW_MESSAGE);
		intent.putExtra(MSG_ID, messageId);
		intent.putExtra(THREAD_ID, threadId);
		intent.putExtra(TTL, ttl);
		// Enqueue the intent work to the services.
		enqueueWork(context, intent);
	}

	/**
	 * Enqueues the same REFRESH_MESSAGES work as refreshMessage, which deletes what has expired
	 * and schedules the first alarm.
	 */
	public static void startService(Context context) {
		Log.d(TAG, "start start");
		// Init the intent to this class
		Intent intent = new Intent(context, TTLServiceIP.class);
		// Set the intent info
		intent.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
		// Enqueue the intent work to the services.
		enqueueWork(context, intent);
	}



	/**
	 * Only cancels the alarm; the stored records stay, so a later refresh resumes expiring them.
	 */
	public static void stopService(Context context) {
		Log.d(TAG, "stop stop");
		// Init the intent to this class
		Intent intent = new Intent(context, TTLServiceIP.class);
		// Set the intent info
		intent.putExtra(TTLService_OPERATION, STOP);
		// Enqueue the intent work to the services.
		enqueueWork(context, intent);
	}

	/**
	 * messageIds must be non-null, since DELETE_MESSAGE loops over it directly; only expiry
	 * records are removed, not the messages.
	 */
	public static void deleteMessage(Context context, long[] messageIds) {
		// Init the intent to this class
		Intent intent = new Intent(context, TTLServiceIP.class);
		// Set the intent info
		intent.putExtra(TTLService_OPERATION, DELETE_MESSAGE);
		intent.putExtra(MSG_IDS, messageIds);
		// Enqueue the intent work to the services.
		enqueueWork(context, intent);
	}

	/**
	 * Cancels the pending alarm and removes every expiry record, while the messages themselves
	 * stay.
	 */
	public static void deletAllMessage(Context context) {
		// Init the intent to this class
		Intent intent = new Intent(context, TTLServiceIP.class);
		// Set the intent info
		intent.putExtra(TTLService_OPERATION, DELETE_ALL_MESSAGES);
		// Enqueue the intent work to the services.
		enqueueWork(context, intent);
	}

	/**
	 * Run operation and start the alarm method.
	 *
	 * @param operation This operation will run
	 */
	private void handleOperation(int operation, long messageId, long[] messageIds, long threadId, long ttl) {
		// Select the right operation using switch case
		switch (operation) {
			case REFRESH_MESSAGES:
				// Get cursor with sorted messages (by using the SQL query order).
				Cursor c = SqliteWrapper.query(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null, null, "ttd_date ASC");
				_messageID = 0;
				// Dropped without cancelling; getIntent rebuilds an equal PendingIntent, which
				// AlarmManager treats as the same alarm when cancelling or replacing it.
				_pendingIntent = null;
				while (c != null && c.moveToNext()) {
					_firstTtd = c.getLong(c.getColumnIndex("ttd_date"));
					// Milliseconds left before expiry; zero or negative means the message has
					// expired.
					long pass = _firstTtd - ServerTimeUtil.get(this).getServerTime();
					_messageID = c.getInt(c.getColumnIndex("message_id"));
					// Check if the message is expired
					if (pass <= 0) {

						Log.d(TAG, "pass==0");
						Uri smsMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, _messageID);

						// The MMS provider is addressed by the positive id, so -42 becomes 42; an
						// id of 0 matches neither branch below.
						Uri mmsMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, _messageID < 0 ? -1 * _messageID : _messageID);
						mmsMessageUri = CommonUtils.appendIPParameter(mmsMessageUri);

						String selection = "message_id = " + _messageID;
						String[] prj = new String[]{"is_expired"};
						// Rows whose is_expired flag is already set are skipped; otherwise the
						// record is deleted first so a later rescan cannot pick it up again.
						Cursor cursor = SqliteWrapper.query(getApplicationContext(), getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, prj, selection, null, null);
						if (null != cursor && cursor.moveToNext()) {
							Log.d(TAG, "c != null && c.moveToNext()");
							long isExpire = cursor.getLong(cursor.getColumnIndex("is_expired"));
							if (isExpire == 0) {
								ContentValues ttlValues = new ContentValues(1);
								ttlValues.put("is_expired", 1);
								selection = "message_id = " + _messageID;
								SqliteWrapper.delete(getApplicationContext(), getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, selection, null);
								String[] cols = new String[]{
										"thread_id",
										"date",
										"ct_t"
								};

								// Thread, date and content type are read only for negative (MMS)
								// ids.
								Cursor mmsCoursur = _messageID < 0 ? SqliteWrapper.query(getApplicationContext(), getContentResolver(), mmsMessageUri,
										cols, null, null, null) : null;

								if (_messageID > 0) //sms
								{
									Cursor smsCursor = SqliteWrapper.query(getBaseContext(), getContentResolver(), Telephony.Sms.CONTENT_URI,
											null, "_id =?", new String[]{Long.toString(CommonUtils.revertOffsetID(_messageID))}, null);
									if (smsCursor != null && smsCursor.moveToFirst()) {
										long smsThreadId = CommonUtils.revertOffsetID(smsCursor.getLong(smsCursor.getColumnIndex("thread_id")));
										String destAddr = smsCursor.getString(smsCursor.getColumnIndex("address"));
										long repliedId = smsCursor.getLong(smsCursor.getColumnIndex("reply_to_server_msg_id"));
										// When this message is the last one on its thread, a
										// cleared-chat entry goes into the sent box of that thread
										// before the message is deleted.
										if (getMessageCountOnThread(smsThreadId) == 1) {
											Uri.Builder uriBuilder;
											uriBuilder = Uri.parse("content://sms/sent").buildUpon();
											CommonUtils.appendIPParameter(uriBuilder);
											Telephony.Sms.addIPMessageToUri(getApplicationContext(), getContentResolver(),
													uriBuilder.build(), destAddr, getString(R.string.cleared_chat),
													null, System.currentTimeMillis(), true, false, smsThreadId, 73, 0, repliedId);
										}
										SqliteWrapper.delete(getApplicationContext(), getContentResolver(), smsMessageUri, null, null);
									}
									// Runs even when no SMS row was found; the record is already
									// gone, but if the id still equals _messageID when this queued
									// work runs, it triggers another refresh.
									deleteMessage(getApplicationContext(), new long[]{_messageID});
									if (null != smsCursor)
										smsCursor.close();
								}


								if (mmsCoursur != null && mmsCoursur.moveToNext()) {
									long mmsThreadId = CommonUtils.revertOffsetID(mmsCoursur.getLong(mmsCoursur.getColumnIndex("thread_id")));
									String contentType = mmsCoursur.getString(mmsCoursur.getColumnIndex("ct_t"));
									if (getMessageCountOnThread(mmsThreadId) == 1) {

										Uri.Builder uriBuilder;
										uriBuilder = Uri.parse("content://sms/sent").buildUpon();
										CommonUtils.appendIPParameter(uriBuilder);
										Telephony.Sms.addIPMessageToUri(getApplicationContext(), getContentResolver(),
												uriBuilder.build(), contentType, getString(R.string.cleared_chat),
												null, System.currentTimeMillis(), true, false, mmsThreadId, 73, 0, 0L);
									}
									//delete all part data
									long mediaID = -1 * _messageID;
									// Cached item and preview bitmap are keyed by the positive MMS
									// id.
									CommonUtils.getInstance(getApplicationContext()).removeIPMsgItem(mediaID);
									CommonUtils.getInstance(getApplicationContext()).removePreviewBitmap(mediaID);
									SqliteWrapper.delete(getApplicationContext(), getContentResolver(), mmsMessageUri, null, null);
									deleteMessage(getApplicationContext(), new long[]{_messageID});
								}
								if (null != mmsCoursur)
									mmsCoursur.close();
							}
						}
						if (null != cursor) {
							cursor.close();
						}
					}
					// Message is not expired yet
					else {
						// Example: pass 40000 exceeds interval 15000, so trigger is
						// elapsedRealtime + 15010 and the next rescan recomputes the time left;
						// pass 5000 gives elapsedRealtime + 5010, landing just past expiry.
						long trigger = 0;
						// Wake up again after at most the maximal interval.
						if (pass > interval) {
							pass = interval;
							trigger = SystemClock.elapsedRealtime() + interval + 10;
						}
						// Set the timer to the time of expiration (don't have to check again).
						else {
							trigger = SystemClock.elapsedRealtime() + pass + 10;
						}
						Log.d(TAG, " trigger = " + trigger + "  pass = " + pass);
						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						// Cancelling first replaces any earlier alarm; getIntent also stores the
						// intent in _pendingIntent.
						alarmManager.cancel(getIntent());
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, getIntent());
						// Leaves only the while loop, so _firstTtd and _messageID describe this
						// row; if every row had expired, no alarm is set and _pendingIntent stays
						// null.
						break;
					}
				}
				if (null != c) {
					c.close();
				}
				break;
			case INSERT_NEW_MESSAGE:
				Log.d(TAG, "INSERT_NEW_MESSAGE");
				// Insert message
				long currentTime = ServerTimeUtil.get(this).getServerTime();
				long ttdDate = currentTime + ttl;
				ContentValues ttlValues = new ContentValues();
				ttlValues.put("message_id", messageId);
				ttlValues.put("received_date", currentTime);
				ttlValues.put("ttl", ttl);
				ttlValues.put("ttd_date", ttdDate);
				ttlValues.put("thread_id", threadId);
				SqliteWrapper.insert(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, ttlValues);
				//If the message was added to the current opened conversation
				if (threadId == ComposeMessageActivity.getCurrentConversationThreadId()) {
					Log.d(TAG, "threadID == ComposeMessageActivity.getCurrentConversationThreadId()");
					Intent intent = new Intent(
							"com.tm.mms.BACKGROUND_EVENT");
					intent.putExtra("EXTRA", 15);
					TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
				}
				// Refresh if the newly inserted message expires before the first message saved,
				// or if there is no timer (case all messages expired, but we havn't deleted them yet)
				boolean refresh = false;
				// Example: with an alarm pending for _firstTtd T+30000, a new ttd_date of T+10000
				// cancels it and rescans, while T+40000 keeps it; with no alarm, always rescan.
				if (_pendingIntent != null) {
					Log.d(TAG, "11");
					// Message expires after the first one
					if (_firstTtd <= ttdDate) {
						Log.d(TAG, "33");
						refresh = false;
					} else {
						Log.d(TAG, "22");
						refresh = true;

						//clear previous alarm
						cancelPreviosAlarm();
					}
				} else {
					refresh = true;
				}
				// Refresh
				if (refresh) {
					Log.d(TAG, "44");
					// The nested rescan sends its own observer event, so this path sends the event
					// twice.
					handleOperation(REFRESH_MESSAGES, 0, null, 0, 0);
				}

				break;
			case DELETE_ALL_MESSAGES:

				// _messageID and _firstTtd keep their old values.
				cancelPreviosAlarm();
				int i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null);
				Log.e(TAG, "DELETE_ALL_MESSAGES  i = " + i);
				break;
			case  DELETE_MESSAGE:
				boolean refresh1 = false;
				for (long id : messageIds) {
					String selection = "message_id = " + id;
					i = SqliteWrapper.delete(this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, selection, null);
					Log.e(TAG, "DELETE_MESSAGE i = " + i);
					// Only removing the record the last rescan stopped on forces a new alarm;
					// other deletions leave the current alarm valid.
					if (_messageID == id) {
						refresh1 = true;
					}
				}
				if (refresh1) {
					// Clear previous timer
					cancelPreviosAlarm();
					// Start the minimal timer.
					handleOperation(REFRESH_MESSAGES, 0, null, 0, 0);
				}


				break;
			case STOP:
				Log.d(TAG, " stop service");
				// getIntent creates an equal intent when the field is null, so the cancel still
				// matches; the field stays set afterwards.
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(getIntent());
				break;
			default:
				break;
		}
		Log.d(TAG, "sendObserverEve/nt");
		// Sent after every operation, unknown codes included.
		CommonUtils.sendObserverEvent(this);
	}

	/**
	 * Does nothing when no alarm intent is stored; clearing the field makes the next
	 * INSERT_NEW_MESSAGE rescan.
	 */
	private void cancelPreviosAlarm() {
		Log.d(TAG, "cancelPreviosAlarm");

		if (_pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(_pendingIntent);
			_pendingIntent = null;
			Log.d(TAG, "_pendingIntent == null");
		}
	}


	/**
	 * Adds the SMS rows and the IP MMS rows (local_db query) on the thread, so a query that
	 * returns null adds 0; callers test for exactly 1.
	 */
	private int getMessageCountOnThread(long threadId) {
		int messagesCount = 0;
		Uri.Builder uriBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
		//IP messages
		CommonUtils.appendIPParameter(uriBuilder);
		uriBuilder.appendQueryParameter("local_db", "true");

		Cursor currentSmsCursor = SqliteWrapper.query(getBaseContext(), getContentResolver(), Telephony.Sms.CONTENT_URI,
				null, "thread_id =?", new String[]{Long.toString(CommonUtils.revertOffsetID(threadId))}, null);
		Cursor currentMmsCursor = SqliteWrapper.query(getApplicationContext(), getContentResolver(), uriBuilder.build(),
				null, "thread_id =?", new String[]{Long.toString(CommonUtils.revertOffsetID(threadId))}, null);

		if (null != currentSmsCursor) {
			messagesCount += currentSmsCursor.getCount();
			currentSmsCursor.close();
		}
		if (null != currentMmsCursor) {
			messagesCount += currentMmsCursor.getCount();
			currentMmsCursor.close();
		}
		return messagesCount;
	}


	/**
	 * Posts the deletion to the main looper; if the SMS is part of a stored split message, its
	 * part ids are used for deletion, otherwise only this SMS and its priority are removed.
	 */
	private void handleDeleteMessage(final long messageId) {
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "handleDeleteMessage messageId = " + messageId);
				boolean handled = false;
				Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
				String[] projection = {"thread_id"};

				Cursor cursor = SqliteWrapper.query(TTLServiceIP.this, getContentResolver(), uri, projection, null, null, null);
				long threadId;

				//check if current message is split message. if so, remove all splitted parts
				if (cursor != null && cursor.moveToNext()) {
					threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
					SplitMgObj splitMsgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, messageId, TTLServiceIP.this);
					if (splitMsgObj != null) {
						handled = true;
						for (long splitId : splitMsgObj.getMessagesIds()) {
							String selection = "message_id = " + splitId;
							uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
							int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), uri, null, null);
							Log.e(TAG, "handleDeleteMessage splitMsgObj delete sms  i = " + i + "messageId = " + messageId);
							i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, selection, null);
							PriorityStorage.deletePriorityByMsgId(messageId, TTLServiceIP.this);
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				// Reached when the thread lookup failed or no split message was found.
				if (!handled) {
					int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), uri, null, null);
					Log.e(TAG, "handleDeleteMessage delete sms  i = " + i + "messageId = " + messageId);
					PriorityStorage.deletePriorityByMsgId(messageId, TTLServiceIP.this);
				}

				// Runs on either path so the unread indicator reflects the deletion.
				MessagingNotification.updateNewMessageIndicator(TTLServiceIP.this);

			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Builds the alarm's broadcast to TtlReceiver once, with request code 3210, and reuses it
	 * until the field is cleared.
	 */
	private PendingIntent getIntent() {
		if (_pendingIntent == null) {
			Intent intent = new Intent(TTLServiceIP.this, TtlReceiver.class);
			intent.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
			_pendingIntent = PendingIntent.getBroadcast(TTLServiceIP.this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		return _pendingIntent;
	}
}
