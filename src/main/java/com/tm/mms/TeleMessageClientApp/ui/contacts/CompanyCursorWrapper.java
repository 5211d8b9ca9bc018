/*
 * Shows a cursor with rows of repeated local_raw_id removed, keeping the first row for each id.
 * The constructor scans the wrapped cursor once and records the kept underlying positions in a
 * list. Each move override treats _position as an index into that list and moves the wrapped
 * cursor to the matching row. The getters then read whatever row the wrapped cursor is on. For
 * example, local_raw_id values 5, -5 and 7 keep underlying rows 0 and 2, and getCount returns 2.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

public class CompanyCursorWrapper extends CursorWrapper
{

	/**
	 * The wrapped cursor; every read and every move goes through it.
	 */
	protected Cursor mCursor;
	/**
	 * Index into contactsWithoutDuplicate, with -1 meaning before the first kept row.
	 */
	private int _position;
	private ArrayList<Integer> contactsWithoutDuplicate;
	/**
	 * Used as a set of local_raw_id values already seen; the key and the value are the same.
	 */
	private Hashtable<Long,Long> hash = new Hashtable<Long, Long>();

	
	public CompanyCursorWrapper(Cursor cursor)
	{
		super(cursor);
		// Moves to before-first so the scan below starts at row 0.
		cursor.moveToPosition(-1);
		mCursor = cursor;
		
		contactsWithoutDuplicate = new ArrayList<Integer>();
		
		_position = -1;

		// keep only the first row for each local raw id
		while(mCursor.moveToNext())
		{
			// Math.abs makes 5 and -5 count as the same id.
			long id =Math.abs(mCursor.getLong(mCursor.getColumnIndex("local_raw_id")));
			
			if(hash.get(id) == null)
			{
				hash.put(id,id);
				contactsWithoutDuplicate.add(mCursor.getPosition());	
			}
		}
		
		
		
		// After the scan the wrapped cursor rests on its first row while _position stays -1, so
		// the first moveToNext goes to kept index 0.
		mCursor.moveToFirst();
	}
	protected String getMobileString(Cursor cursor)
	{
		return mCursor.getString(cursor.getColumnIndex("mobile"));
	}
	
	protected Long getRawId()
	{
		return mCursor.getLong(mCursor.getColumnIndex("_id"));
	}



	@Override
	public int getCount()
	{
		// The number of kept rows, not the wrapped cursor's row count.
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
		
		// Steps to the next kept row. When the list runs out, the wrapped cursor is parked after
		// its last row and false is returned.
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
		// Steps back while a previous kept row exists. At index 0 or before it, the wrapped cursor
		// goes to before-first.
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
		// -1 resets to before-first. An index at or beyond the kept count returns false and does
		// not move.
		if (position == -1)
		{
			_position = -1;
			mCursor.moveToPosition(-1);
			return true;
		}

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
		// After-last means the wrapped cursor is past the last kept underlying row. An empty list
		// always counts as after-last.
		if(contactsWithoutDuplicate.size() > 0)
			return mCursor.getPosition() > contactsWithoutDuplicate.get(contactsWithoutDuplicate.size() - 1);
		
		return true;
	}

	@Override
	public boolean moveToFirst()
	{
		_position = 0;
		return moveToPosition(0);
	}



}
