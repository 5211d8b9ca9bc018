/*
 * Shows only the rows of a wrapped cursor whose _id or local_id is in a set of thread ids, and
 * maps each filtered position to a position in the wrapped cursor. The constructor copies the set,
 * dropping an id when CommonUtils links it to a counterpart id already kept, and sizes the
 * position table to the number of ids kept. onMove resolves positions lazily by scanning the
 * wrapped cursor forward from the nearest resolved slot, and caches each result. Every move method
 * goes through onMove, and mPosition tracks the filtered position.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.HashSet;

public class SearchCursorWrapper extends CursorWrapper 
{
	/**
	 * Slot i holds the wrapped position of filtered row i, or null until onMove resolves it.
	 */
	private Long[] _indexArray;
	/**
	 * Starts as the wrapped cursor's position at construction, then holds a filtered position: -1
	 * before the first row, or the table length after the last.
	 */
	private int mPosition;
	private HashSet<Long> _items;

	
	public SearchCursorWrapper ( Cursor cursor, HashSet<Long> searchSet)
	{
		super(cursor);
		mPosition = cursor.getPosition();

		_items = new HashSet<Long>();
		// When two ids are linked in both directions, whichever of the pair the HashSet yields
		// first is kept and the other is skipped; ids whose counterpart is 0 are always kept.
		for	(Long rec: searchSet)
		{
			if(CommonUtils.isOffsetID(rec))
			{
				Long tid = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getThreadId(rec);
                             if(tid != 0)
                {
                     if(!_items.contains(tid))
					_items.add(rec);
                  }
              else
				_items.add(rec);
			}
              else
			 {
				Long local_id = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getLocalThreadId(rec);
                if(local_id != 0)
				{
					if(!_items.contains(local_id))
						_items.add(rec);
				}
				else
					_items.add(rec);
				}
		}

          // getCount reports this size even before any slot is resolved.
          _indexArray = new Long[_items.size()];		
	}

	public HashSet<Long> getItems ()
	{
		// Returns the live set, not a copy.
		return _items;
	}

	public int castToInt (Long i)
	{
		// Wrapped positions come from getPosition, an int, so narrowing the long back loses
		// nothing.
		return (int)i.longValue();
	}

	/**
	 * Moves to filtered position offset and returns whether the wrapped cursor landed on a row;
	 * any exception is printed and gives false without changing mPosition.
	 */
	public boolean onMove(int offset) 
	{
		try {
		    final Cursor wrappedCursor = this.getWrappedCursor ();
		    
		    if (offset < 0)
		    {
		   	// A negative offset moves the wrapped cursor directly and puts mPosition before the first row.
		   	mPosition = -1;
		   	return wrappedCursor.moveToPosition(offset);
		    }

		    if (offset >= _indexArray.length)
		    {
		   	mPosition = _indexArray.length;
		   	return false;
		    }

		    Long index = _indexArray[offset];
              if (index == null)
		    {
		   	// resume from the last position already resolved before the requested one
		   	int temp = offset;
		   	// Walks back to the nearest resolved slot; if there is none, the wrapped cursor
		   	// restarts before its first row.
		   	while (temp >= 0 && ((index = _indexArray[temp]) == null))
		   	{
		   		--temp;
		   	}
                     // Scanning resumes at the slot after the resolved one, with the wrapped
                     // cursor at that slot's row.
                     temp++;
                    if (index == null)
		   	{
		   		wrappedCursor.moveToPosition(-1);
		   	}
		   	else
			{
		   		wrappedCursor.moveToPosition(castToInt (index));
			}
			
		   	// Example: with items matching wrapped rows 2 and 5, no slot resolved and offset 1,
		   	// slot 0 becomes 2, the scan goes on from row 3, and slot 1 becomes 5.
		   	while (temp <= offset)
		   	{
		   		Long item;
                           while (wrappedCursor.moveToNext())
			   	{
			   		Long msgId = wrappedCursor.getLong(wrappedCursor.getColumnIndex("_id"));
                                    Long local_id = wrappedCursor.getLong(wrappedCursor.getColumnIndex("local_id"));
			   		
                                    // A row matches when its _id or its local_id is in _items.
                                    if ((this._items.contains(msgId)) || ((local_id != msgId) ? this._items.contains(local_id) : false))
			   		{
			   			item = Long.valueOf(wrappedCursor.getPosition());
                                  _indexArray[temp] = item;
			   			break;
			   		}
			   	}
		   		
		   		temp++;
		   	}
		   	index = _indexArray[offset];
		   	// The wrapped cursor ran out before slot offset was filled, so the position counts as
		   	// after the last row.
		   	if (index == null)
		   	{
		   		mPosition = _indexArray.length;
		   		return false;
		   	}
		    }
		    
			boolean res = wrappedCursor.moveToPosition(castToInt (index));
              // mPosition changes when the wrapped cursor actually moves. An offset past the
              // end, or a slot with no wrapped row, puts mPosition after the last row.
              mPosition = res ? offset : mPosition;
                return res;
		} catch (Exception e) 
		{
            e.printStackTrace();
		}

		return false;
	}

	public int getCount() {
		return _indexArray.length;
	}

	public boolean moveToFirst()
	{
	    return onMove (0);
	}
	
	public boolean moveToLast ()
	{
		return onMove (_indexArray.length - 1);
	}

	public boolean move(int offset)
	{
		return onMove(mPosition+offset);
	}

	public boolean moveToPosition(int position)
	{
		return onMove(position);
	}
	
	public boolean moveToNext()
	{
		return onMove(mPosition+1);
	}
	
	public boolean moveToPrevious()
	{
		return onMove(mPosition-1);
	}

	public boolean isAfterLast()
	{
		return mPosition == _indexArray.length;
	}

    public boolean isBeforeFirst()
	{
		return mPosition == -1;
	}

	public boolean isFirst()
	{
		// On an empty result position 0 also means after the last row, so the length check keeps
		// isFirst false.
		return mPosition == 0 && _indexArray.length > 0;
	}

    public boolean isLast()
	{
		return mPosition == _indexArray.length - 1;
	}
}
