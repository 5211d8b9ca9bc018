/*
 * Shows one incoming SMS or MMS in a popup: the sender's name and avatar, the message time, a
 * counter text, and prev/next arrows. A concrete subclass supplies the layout. The message details
 * come from a Bundle given through setArgs, or otherwise from the hosting activity's intent
 * extras. The index, total, counter text, arguments and listener must all be set before the view
 * is created, because arrow visibility and the counter text are applied only while the view is
 * being built. Closing the popup can report the read state to the server. When the read preference
 * is on, closing also marks the message read, and marks its whole conversation read once no unread
 * SMS or MMS remains. Closing then finishes the activity.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.transaction.ReminderReceiver;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Subclasses return a layout from getMainLayout that must contain the ids looked up in setupViews.
 * Any missing id leads to a null view being dereferenced.
 */
public abstract class PopUpFragmentBase extends Fragment {
	protected Long _serverMsgId;
	protected long _threadId;
	protected long _msgId;
	protected boolean _isSmsMessage;
	protected String _phoneNumber;
	protected QuickContactBadge _avatarView;
	protected TextView _textContactName;
	private String _incomingTime;
	/**
	 * Both values stay -1 until the setters run. With -1 and -1, showArrows takes the _index ==
	 * _total branch, which hides the right arrow and shows the left one.
	 */
	private int _total = -1;
	private int _index = -1;
	private String _textToCounter;
	private ImageView _arrowleft;
	private ImageView _arrowRight;
	private TextView _textMsgDate;
	private TextView _messageCounter;
	private ImageView _closeButton;

	protected IManageFragments mListener = null;

	/**
	 * Lets the anonymous click listeners pass this fragment to the listener, since inside them
	 * "this" would be the listener itself.
	 */
	protected PopUpFragmentBase frag = this;
	private Bundle _bundle;

	public void setListener(IManageFragments listener) {
		mListener = listener;
	}

	/**
	 * When this stays null, onCreateView reads the activity's intent extras instead.
	 */
	public void setArgs(Bundle bundle) {
		_bundle = bundle;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no view is built and none of the view fields are set.
		if (container == null) {
			return null;
		}
		LinearLayout shortCodeLayout = getMainLayout(inflater, container);

		setupViews(shortCodeLayout);
		if (_bundle == null) {
			setupMessages(this.getActivity().getIntent().getExtras());
		} else {
			setupMessages(_bundle);
		}
		return shortCodeLayout;
	}

	protected abstract LinearLayout getMainLayout(LayoutInflater inflater, ViewGroup container);

	protected void setupViews(LinearLayout shortCodeLayout) {
		_avatarView = (QuickContactBadge) shortCodeLayout.findViewById(R.id.avatar);

		ViewGroup.LayoutParams paramsAvatar = _avatarView.getLayoutParams();
		// Converts 72 dp into pixels for the current screen, so a density of 2.0 gives 144 px.
		// Setting the height to the same value keeps the avatar square.
		paramsAvatar.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
		paramsAvatar.height = paramsAvatar.width;

		_closeButton = (ImageView) shortCodeLayout.findViewById(R.id.CloseIV);

		View closeButtonLayout = shortCodeLayout.findViewById(R.id.CloseLayout);
		_messageCounter = (TextView) shortCodeLayout.findViewById(R.id.messageCounter);
		_textContactName = (TextView) shortCodeLayout.findViewById(R.id.ContactPhoneNumTV);
		_textMsgDate = (TextView) shortCodeLayout.findViewById(R.id.msgDate);
		_arrowleft = (ImageView) shortCodeLayout.findViewById(R.id.arrowLeft);
		_arrowRight = (ImageView) shortCodeLayout.findViewById(R.id.arrowRight);

		// Must run before the visibility checks below. A listener is attached only to an arrow
		// that is visible at this moment, so an arrow that a later showArrows call makes visible
		// will have no click handler.
		showArrows();

		if (_arrowleft.getVisibility() == View.VISIBLE) {
			_arrowleft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						hideKeyboard();
						mListener.moveToPrev(frag);
					}

				}
			});
		}
		if (_arrowRight.getVisibility() == View.VISIBLE) {
			_arrowRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						hideKeyboard();
						mListener.moveToNext(frag);
					}

				}
			});
		}

		_closeButton.setOnClickListener(new ClickListener());
		closeButtonLayout.setOnClickListener(new ClickListener());

	}

	/**
	 * Does nothing here; subclasses can override it so the keyboard is hidden before moving to
	 * another message.
	 */
	protected void hideKeyboard() {
	}

	/**
	 * Tapping the close area marks the close icon as pressed and closes without contacting the
	 * server. Tapping the icon itself first sends the read update to the server, but only when IP
	 * messaging is supported.
	 */
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.CloseLayout) {
				_closeButton.setPressed(true);
				closePopup(true);
			} else if (v.getId() == R.id.CloseIV) {
				if (CommonUtils.getInstance(getActivity()).getSupportIpMessaging()) {
					updateReadStatusOnServer();
				}
				closePopup(true);
			}
		}

	};

	/**
	 * Must run after setupMessages, since _serverMsgId is null until then and unboxing it would
	 * throw. A missing extra gives 0, which skips the server step.
	 */
	protected void updateReadStatusOnServer() {
		if (_serverMsgId > 0) {
			long[] toMark = new long[1];
			toMark[0] = _serverMsgId;

			Context con = getActivity().getApplicationContext();

			// Queues the update operation and then the single server id on the shared
			// TaskHandlerManager, and only after that starts the run at normal priority.
			int id = CommunicateWithServerService.serverOperation.UPDATE_MESSAGE_OPERATION.getID();
			TaskHandlerManager.getInstance(con).addAction(con, id);
			TaskHandlerManager.getInstance(getActivity()).addToExtraArray(toMark);
			TaskHandlerManager.getInstance(getActivity().getApplicationContext()).startRunOperation(getActivity(), TaskHandlerManager.Priority.Normal);
		}
	}

	/**
	 * Any exception from markAsRead is logged and swallowed, so the activity is finished even when
	 * the database update fails.
	 */
	private void closePopup(boolean updateRead) {

		/*---------- Mark As Read when closing the popup ---------------------------------*/
		if (PrefManager.getBooleanPref(getActivity(), R.string.pref_popup_mark_read_key) && updateRead) {
			try {
				markAsRead();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("PopUpFragmentBase", "failed to mark as read");
			}
		}
		/*-------------------------------------------------------------------------------------------*/

		getActivity().finish();
	}

	/**
	 * Cancels the pending reminder first. An SMS is updated through its row URI in the inbox. An
	 * MMS is updated through an _id selection on the MMS table. Both are then followed by the
	 * thread-level check.
	 */
	protected void markAsRead() {
		ReminderReceiver.cancelReminder(getActivity().getApplicationContext());

		ContentValues values = new ContentValues(1);
		values.put("read", Integer.valueOf(1));

		if (_isSmsMessage) {
			Uri uri = ContentUris.withAppendedId(Telephony.Sms.Inbox.CONTENT_URI, _msgId);
			int succs = SqliteWrapper.update(getActivity().getBaseContext(), getActivity().getContentResolver(), uri, values, null, null);
			Log.d("SqliteWrapper.update sms", "success ? " + succs);
			Log.d("SqliteWrapper.update sms", "msgId " + _msgId);
		} else {

			String WHERE2 = "_id =?";
			int succs = SqliteWrapper.update(getActivity().getBaseContext(), getActivity().getContentResolver(), Telephony.Mms.CONTENT_URI, values, WHERE2, new String[] { Long.toString(_msgId) });
			Log.d("SqliteWrapper.update mms ", "success ? " + succs);
			Log.d("SqliteWrapper.update mms", "msgId " + _msgId);
		}

		// If there are no unread messages, mark the thread as read
		updateConversationReadStatus();

	}

	/**
	 * Counts the unread messages left in the thread. With IP messaging, the thread id is first
	 * checked with CommonUtils.isOffsetID. The first count then comes from the store that matches
	 * the kind of id, and a second query counts unread messages in the counterpart store under the
	 * mapped thread id.
	 */
	protected void updateConversationReadStatus() {
		int smsTotalCount = 0;
		Cursor smsCursor = null;
		Cursor mmsCursor = null;
		if (CommonUtils.getInstance(getActivity().getBaseContext()).getSupportIpMessaging()) {

			long realThreadId = 0;
			Uri BaseUri = null;

			if (CommonUtils.isOffsetID(_threadId)) {
				smsCursor = SqliteWrapper.queryFixed(getActivity().getBaseContext(),

				getActivity().getContentResolver(), UriDeclarationsMsg.TMSms.CONTENT_URI,

				new String[] { "_id" }, "thread_id =? AND read =?",

				new String[] { Long.toString(CommonUtils.revertOffsetID(_threadId)), "0" }, null);

				smsTotalCount = smsCursor.getCount();
				realThreadId = CommonUtils.getInstance(getActivity().getBaseContext()).getThreadId(_threadId);
				BaseUri = Telephony.Sms.CONTENT_URI;
				smsCursor.close();
			} else {
				smsCursor = SqliteWrapper.queryFixed(getActivity().getBaseContext(),
						getActivity().getContentResolver(), Telephony.Sms.CONTENT_URI,
						new String[] { "_id" },
						"thread_id =? AND read =?",
						new String[] { Long.toString(_threadId), "0" }, null);
				smsTotalCount = smsCursor.getCount();
				// Happens only for a non-offset thread id, after the unread SMS count has already
				// been taken.
				SplitSmsManager.getInstance().markMsgAsRead(getActivity(), _threadId, _msgId);
				realThreadId = CommonUtils.revertOffsetID(CommonUtils.getInstance(getActivity().getBaseContext())
						.getLocalThreadId(_threadId));
				BaseUri = UriDeclarationsMsg.TMSms.CONTENT_URI;
				smsCursor.close();
			}

			// The first cursor is already closed. Clearing the reference means that when no
			// counterpart thread is found, the final cleanup skips it instead of closing it twice.
			smsCursor = null;
			// When no counterpart thread exists, smsCursor stays null and only the MMS count is
			// added.
			if (realThreadId > 0) {
				smsCursor = SqliteWrapper.queryFixed(getActivity().getBaseContext(),
						getActivity().getContentResolver(), BaseUri, new String[] { "_id" },
						"thread_id =? AND read =?",
						new String[] { Long.toString(realThreadId), "0" }, null);
			}

		} else {

			smsCursor = SqliteWrapper.query(getActivity().getBaseContext(),
					getActivity().getContentResolver(), Telephony.Sms.CONTENT_URI,
					new String[] { "_id" },
					"thread_id =? AND read =?",
					new String[] { Long.toString(_threadId), "0" }, null);
		}

		// The MMS count always uses _threadId exactly as received, in both the offset and
		// non-offset cases.
		mmsCursor = SqliteWrapper.query(getActivity().getBaseContext(), getActivity().getContentResolver(), Telephony.Mms.CONTENT_URI, new String[] { "_id" }, "thread_id =? AND read =?", new String[] { Long.toString(_threadId), "0" }, null);

		// Adds the second SMS cursor's count when one was opened, the MMS count and
		// smsTotalCount.
		int totalCount = (smsCursor != null ? smsCursor.getCount() : 0) + mmsCursor.getCount() + smsTotalCount;
		Log.d("closePopup ", "totalCount " + (totalCount) + "and  " + mmsCursor.getCount() + "  " + mmsCursor.getCount());

		// Only a total of zero marks the conversation read. For example, one unread SMS in the
		// first store, none in the counterpart and no unread MMS gives a total of 1, so the thread
		// stays unread.
		if (totalCount == 0) {
			Conversation.get(getActivity(), _threadId, true).markAsRead();
		}
		if (smsCursor != null) {
			smsCursor.close();
		}
		if (mmsCursor != null) {
			mmsCursor.close();
		}

	}

	/**
	 * Missing long extras come back as 0 and missing strings as null. A null phone number
	 * therefore falls through to the unknown-sender text.
	 */
	protected void setupMessages(Bundle extras) {
		_phoneNumber = extras.getString("com.tm.mmssms.EXTRAS_FROM_ADDRESS");
		_msgId = extras.getLong("com.tm.mmssms.EXTRAS_MESSAGE_ID");
		_threadId = extras.getLong("com.tm.mmssms.EXTRAS_THREAD_ID");
		_isSmsMessage = extras.getBoolean("com.tm.mmssms.EXTRAS_IS_SMS");
		_incomingTime = extras.getString("com.tm.mmssms.EXTRAS_MESSAGE_TIME");
		_serverMsgId = extras.getLong("com.tm.mmssms.EXTRAS_SERVER_MESSAGE_ID");

		Drawable avatar = getActivity().getResources().getDrawable(R.drawable.ic_contact_picture);
		String name = "";
		if (_phoneNumber != null) {
			Contact contact = Contact.get(_phoneNumber, true);
			name = contact.getName();
			contact.getNumber();

			// The preference is part of the loop condition, so when the short-code category is
			// off, no entries are compared. When a name matches an entry, it is replaced by the
			// user-edited short-code name, or by the CommonUtils default if none was edited.
			String[] shortCodes = getActivity().getResources().getStringArray(R.array.ShortCodesList);
			boolean showShortCodesCategory = PrefManager.getBooleanPref(getActivity(), R.string.pref_short_code_category_key_cb);
			boolean isShortCode = false;
			for (int i = 0; i < shortCodes.length && showShortCodesCategory; i++) {
				if (name.equals(shortCodes[i])) {
					name = PrefManager.getStringPref(getActivity().getApplicationContext(),
							R.string.pref_edit_short_code_key, CommonUtils.getInstance(getActivity().getApplicationContext()).getShorCodeDefaultName(getActivity().getApplicationContext()));
					isShortCode = true;
					break;
				}

			}
			// Without a short-code match, the displayed name is the contact's own name.
			if (!isShortCode) {
				name = contact.getName();
				contact.getNumber();

			}
			Drawable avatarPicture = getActivity().getResources().getDrawable(R.drawable.ic_contact_picture);
			avatar = contact.getAvatar(avatarPicture);

			// An identity comparison: getting the fallback drawable object back means no photo was
			// loaded. In that case the avatar is refreshed and requested one more time.
			if (avatar == avatarPicture) {
				Contact.updateContactAvatar(contact);
				avatar = contact.getAvatar(avatarPicture);
			}

			// A saved contact links the badge to its contact URI. Otherwise the badge is linked
			// through the phone number, so tapping it still opens a quick-contact view.
			if (contact.existsInDatabase()) {
				_avatarView.assignContactUri(contact.getUri());
			} else {
				_avatarView.assignContactFromPhone(contact.getNumber(), true);
			}
		} else {
			// With no phone number, the default avatar is kept and the badge gets no contact.
			name = getActivity().getResources().getString(R.string.unknown_sender);
		}

		_textContactName.setVisibility(View.VISIBLE);
		_textContactName.setText(name);
		_textMsgDate.setText(_incomingTime);
		_textContactName.setVisibility(View.VISIBLE);
		_textContactName.setText(name);
		_textMsgDate.setText(_incomingTime);
		_avatarView.setImageDrawable(avatar);
		_avatarView.setVisibility(View.VISIBLE);
		// Shows the text given to setOneOf, or null if that setter was never called.
		_messageCounter.setText(_textToCounter);

	}

	/**
	 * The index is compared against the total in showArrows, with 1 as the first position.
	 */
	public void setIndex(int index) {
		_index = index;

	}

	public void setTotal(int mTotal) {
		_total = mTotal;

	}

	public void setOneOf(String string) {
		_textToCounter = string;

	}

	/**
	 * Worked cases: index 1 of 1 hides both arrows, 1 of 3 shows only the right arrow, 3 of 3
	 * shows only the left, and 2 of 3 shows both. An index above the total matches no branch and
	 * leaves both arrows as the layout defines them.
	 */
	public void showArrows() {
		if (_index == 1) {
			if (_total == 1) {
				_arrowRight.setVisibility(View.INVISIBLE);
				_arrowleft.setVisibility(View.INVISIBLE);
			} else {
				_arrowRight.setVisibility(View.VISIBLE);
				_arrowleft.setVisibility(View.INVISIBLE);
			}
		} else if (_index == _total) {
			_arrowRight.setVisibility(View.INVISIBLE);
			_arrowleft.setVisibility(View.VISIBLE);
		} else if (_index < _total) {
			_arrowRight.setVisibility(View.VISIBLE);
			_arrowleft.setVisibility(View.VISIBLE);
		}
	}
}
