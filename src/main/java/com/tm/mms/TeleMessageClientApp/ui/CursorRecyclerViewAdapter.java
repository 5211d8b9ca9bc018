package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;

/**
 * Adapter for conversation list, followed by an optional list of contacts.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements RecyclerView.RecyclerListener {

	public static final int CONVERSATION_TYPE = 0;
	public static final int CONTACT_TYPE = 1;

	protected Context mContext;
	private ContactList mContactList = null;
	private Cursor mCursor;
	private boolean mDataValid;
	private int mRowIdColumn;
	private DataSetObserver mDataSetObserver;

	public void setContactList(ContactList contactList)
	{
		mContactList = contactList;
	}

	public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		mDataValid = cursor != null;
		mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
		mDataSetObserver = new NotifyingDataSetObserver();
		if (mCursor != null) {
			mCursor.registerDataSetObserver(mDataSetObserver);
		}
	}

	/**
	 * Get Cursor that represent conversations list
	 *
	 * @return Cursor
	 */
	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * @return Cursor size plus contact list size
	 */
	@Override
	public int getItemCount() {
		// Contacts are counted even while the cursor is invalid or null.
		int contactListSize = mContactList != null ? mContactList.size() : 0;
		if (mDataValid && mCursor != null) {
			return mCursor.getCount() + contactListSize;
		} else if(contactListSize > 0){
			return contactListSize;
		}else{
			return 0;
		}
	}

	/**
	 * Get Cursor item id at specified position
	 *
	 * @param position position
	 * @return Cursor item id
	 */
	@Override
	public long getItemId(int position) {
		// Contact positions lie past the cursor's end, so moveToPosition fails and they all report
		// 0.
		if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mRowIdColumn);
		} else {
			return 0;
		}
	}

	@Override
	public int getItemViewType(int position) {
		super.getItemViewType(position);

		// With 5 conversations, positions 0 to 4 are conversations and positions 5 and up are
		// contacts.
		return getCount() > position ? CONVERSATION_TYPE : CONTACT_TYPE;
	}

	@Override
	public void setHasStableIds(boolean hasStableIds) {
		// Stable ids are always on, whatever argument is passed.
		super.setHasStableIds(true);
	}

	/**
	 * Bind View item
	 *
	 * @param holder ViewHolder
	 * @param position position
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (!mDataValid && (mContactList == null || mContactList.size() == 0)) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		// With 5 conversations, position 5 binds contact 0 with first set to true.
		if (getCount() > position && mCursor.moveToPosition(position)) {
			onBindConversationViewHolder(holder, mCursor);
		} else if(mContactList.size() > 0) {
			if(mCursor != null){
				position -= getCount();
			}
			onBindContactViewHolder(holder, mContactList.get(position),position == 0);
		}
	}

	public Contact getContact(int position){
		int item = position-getCount();
		return mContactList.get(item);
	}

	public abstract void onBindConversationViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

	public abstract void onBindContactViewHolder(RecyclerView.ViewHolder holder, Contact contact, boolean first);

	/**
	 * Change Cursor and close old cursor
	 *
	 * @param cursor new cursor
	 */
	public void changeCursor(Cursor cursor) {
		// Unlike swapCursor, this closes the replaced cursor.
		Cursor oldCursor = swapCursor(cursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	/**
	 * Swap cursor
	 *
	 * @param newCursor new cursor
	 * @return old cursor
	 */
	public Cursor swapCursor(Cursor newCursor) {
		// Returning null for the same cursor keeps changeCursor from closing the cursor still in
		// use.
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		if (oldCursor != null && mDataSetObserver != null) {
			oldCursor.unregisterDataSetObserver(mDataSetObserver);
		}
		mCursor = newCursor;
		if (mCursor != null) {
			if (mDataSetObserver != null) {
				mCursor.registerDataSetObserver(mDataSetObserver);
			}
			// A new cursor must have an _id column or this throws. The constructor only gets -1.
			mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
			// notify the observers about the new cursor
			notifyDataSetChanged();
		} else {
			mRowIdColumn = -1;
			mDataValid = false;
			// notify the observers about the lack of a data set
			notifyDataSetChanged();
		}
		return oldCursor;
	}

	/**
	 * Counts conversations only, without contacts.
	 */
	public int getCount() {
		if (mDataValid && mCursor != null) {
			return mCursor.getCount();
		} else {
			return 0;
		}
	}

	private class NotifyingDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			// Until onChanged fires, onBindViewHolder throws unless contacts are present.
			mDataValid = false;
			notifyDataSetChanged();
		}
	}
}
