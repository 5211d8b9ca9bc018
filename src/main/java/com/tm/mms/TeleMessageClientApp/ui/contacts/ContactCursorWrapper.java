/*
 * Shows a phone-contacts cursor with rows filtered, duplicates removed and, optionally, rows
 * reordered. The constructor scans once. In IP_ONLY and SMS_ONLY mode it keeps rows by whether _id
 * is among TmContacts' local contact ids. It drops a row when its raw_contact_id already has a
 * matching number, compared with PhoneNumberUtils.compare. In SORT mode it moves rows whose raw id
 * is a local raw id to the front. The move overrides map _position through the resulting list of
 * underlying positions.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.telephony.PhoneNumberUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class ContactCursorWrapper extends CursorWrapper
{
	/**
	 * Mode codes for the constructor. ALL_CONTACTS and any other value that isn't one of the three
	 * below only remove duplicates.
	 */
	public static final int ALL_CONTACTS = 100;
	public static final int IP_ONLY = 101;
	public static final int SMS_ONLY = 102;
	public static final int SORT = 103;
	protected Cursor mCursor;
	private int _position;
	private int tmCount = 0;
	private ArrayList<Integer> contactsWithoutDuplicate;
	/**
	 * Maps each raw contact id to the numbers already kept for it; this is what duplicate checks
	 * look up.
	 */
	private Hashtable<Long,ArrayList<String>> rawContactides = new Hashtable<Long,ArrayList<String>>();
	private ArrayList<Integer> sortTMContact;
	/**
	 * Stays null in ALL_CONTACTS mode and is read only in the other three modes.
	 */
	private Set<Long> ids = null;
	
	public ContactCursorWrapper(Cursor cursor, Context context , int CONTACTS_TYPE)
	{
		super(cursor);
		cursor.moveToPosition(-1);
		Log.d("ContactCursorWrapper", "start ContactCursorWrapper");
		mCursor = cursor;
		
		contactsWithoutDuplicate = new ArrayList<Integer>();
		
		_position = -1;
		
		if ( CONTACTS_TYPE == IP_ONLY || CONTACTS_TYPE == SMS_ONLY || CONTACTS_TYPE == SORT )
		{
			// SORT matches against raw ids (raw_contact_id), while IP_ONLY and SMS_ONLY match
			// against contact ids (_id).
			ids = (CONTACTS_TYPE == SORT) ? 
					TmContacts.getInstance(context).getLocalContactsRawIds() : 
					TmContacts.getInstance(context).getLocalContactsIds();
		}
		
		
		
		if(CONTACTS_TYPE == SORT)
			sortTMContact = new ArrayList<Integer>();

		while(mCursor.moveToNext())
		{
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			long rawId = getRawId();
			String mobile = getMobileString(cursor);
			if ( (CONTACTS_TYPE == IP_ONLY) || (CONTACTS_TYPE == SMS_ONLY) )
			{
				// IP_ONLY keeps only rows whose _id is in ids, SMS_ONLY only the others.
				if (ids.contains(id) == (CONTACTS_TYPE == SMS_ONLY))
					continue;
			}
			
			
			// A repeat row for a raw id is kept only if its number differs from every number kept
			// so far. Example: raw id 9 with the same number twice keeps one row; with two
			// different numbers it keeps both.
			if(rawContactides.containsKey(rawId))
			{
				if(!contactHaveThisNum(rawId, mobile))
				{
					rawContactides.get(rawId).add(mobile);
					if(CONTACTS_TYPE == SORT && ids.contains(rawId))
						sortTMContact.add(mCursor.getPosition());
					else
						contactsWithoutDuplicate.add(mCursor.getPosition());
				}
			}
			else
			{
				ArrayList<String> phones = new ArrayList<String>();
				phones.add(mobile);
				rawContactides.put(rawId, phones);
				if(CONTACTS_TYPE == SORT && ids.contains(rawId))
					sortTMContact.add(mCursor.getPosition());
				else
					contactsWithoutDuplicate.add(mCursor.getPosition());
			}
		}
		// in SORT mode the local TM contacts are listed first
		if(CONTACTS_TYPE == SORT)
		{
			// For example, 3 rows of local TM contacts and 5 others give a list of 8 with the 3
			// first, and tmCount is 3.
			tmCount = sortTMContact.size();
			sortTMContact.addAll(contactsWithoutDuplicate);
			contactsWithoutDuplicate = sortTMContact;				
		}
		// The wrapped cursor rests on its first row while _position stays -1.
		mCursor.moveToFirst();
		Log.d("ContactCursorWrapper", "end ContactCursorWrapper");
	}

	protected String getMobileString(Cursor cursor)
	{
		// The number is read from the data1 column; the index is looked up on the cursor passed in
		// and the value is read from mCursor.
		return mCursor.getString(cursor.getColumnIndex("data1"));
	}
	
	protected Long getRawId()
	{
		return mCursor.getLong(mCursor.getColumnIndex("raw_contact_id"));
	}

	/**
	 * Number of SORT-mode rows at the front of the list; stays 0 in every other mode.
	 */
	public int getTmCount() {
		return tmCount;
	}

	private boolean contactHaveThisNum(Long rawId, String mobileString)
	{
		ArrayList<String> nums = rawContactides.get(rawId);
		
		// An empty list never matches, so the row is treated as a new number.
		if(nums.size() > 0)
		{
			for(String num : nums)
			{
				if(PhoneNumberUtils.compare(num, mobileString))return true;
			}
		}
		return false;
	}

	

	@Override
	public int getCount()
	{
		return contactsWithoutDuplicate.size();
	}

	@Override
	public int getInt(int columnIndex)
	{
		return mCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex)
	{
		return mCursor.getLong(columnIndex);
	}

	@Override
	public String getString(int columnIndex)
	{
		return mCursor.getString(columnIndex);
	}



	@Override
	public boolean moveToNext()
	{
		
		// When the list runs out, the wrapped cursor is parked after its last row, so isAfterLast
		// below reports true.
		if (contactsWithoutDuplicate.size() > _position + 1)
		{
			_position = _position + 1;
			return mCursor.moveToPosition(contactsWithoutDuplicate.get(_position));
		}

		mCursor.moveToLast();
		mCursor.moveToNext();
		return false;

	}

	@Override
	public boolean moveToPrevious()
	{
		if (_position > 0)
		{
			_position = _position - 1;
			return mCursor.moveToPosition(contactsWithoutDuplicate.get(_position));
		}

		mCursor.moveToFirst();
		mCursor.moveToPrevious();
		return false;
	}

	@Override
	public boolean moveToPosition(int position)
	{
		if (position == -1)
		{
			_position = -1;
			mCursor.moveToPosition(-1);
			return true;
		}

		// Indices at or beyond the kept count return false and leave the position unchanged.
		if (contactsWithoutDuplicate.size() > position)
		{
			_position = position;
			mCursor.moveToPosition(contactsWithoutDuplicate.get(position));
			return true;
		}
		return false;
	}


	@Override
	public boolean isAfterLast()
	{
		// Defers to the wrapped cursor, which is after-last only once moveToNext has run past the
		// end of the list.
		if(contactsWithoutDuplicate.size() > 0)
			return mCursor.isAfterLast();
		
		return true;
	}

	@Override
	public boolean moveToFirst()
	{
		_position = 0;
		return moveToPosition(0);
	}

	
}
