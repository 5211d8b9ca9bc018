/*
 * Presents one cursor over three sources in sequence: contacts looked up from the given numbers, a
 * list of conversation headers, then the rows of the wrapped cursor. A single virtual index,
 * _position, drives every overridden move, and the wrapped cursor is repositioned only when that
 * index falls in its range, at _position minus the virtual row count. Callers use the is*Position
 * checks to choose between getContact, getHeader or the wrapped row, while getLong answers for all
 * three.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.ui.ConversationHeader;

import java.util.ArrayList;
import java.util.List;

public class AllThreadsAndContactsCursor extends CursorWrapper {
    private final String TAG = "AllThreadsAndContactsCursor";
    /**
     * Virtual index across all three sections, starting at -1 before the first row; the wrapped
     * cursor's own position is kept separately.
     */
    private int _position;
    List<ConversationHeader> list = null;
    ContactList contactList = null;

	public AllThreadsAndContactsCursor(Cursor cursor, List<ConversationHeader> list, List<String> numbers) {
		super(cursor);
        this.list = list == null?new ArrayList<ConversationHeader>():list;
		// A null list or null numbers becomes an empty section, so the size sums below never meet
		// null.
		contactList =  numbers!=null?ContactList.getByNumbers(numbers, true):new ContactList();

        // Both positions start before the first row, so the first moveToNext lands on index 0.
        this.getWrappedCursor().moveToPosition(-1);
        this._position = -1;
	}

    // Positions are laid out as: contacts, then conversation headers, then rows of the wrapped cursor.
    @Override
    public boolean moveToNext() {
        boolean ret = true;
        if(getCount()>_position+1){
            _position++;
            // Example: 2 contacts and 3 headers give 5 virtual rows, so _position 5 moves the
            // wrapped cursor to its row 0.
            if(_position >= list.size()+contactList.size())
                ret = this.getWrappedCursor().moveToPosition(_position-(list.size()+contactList.size()));
        }
        else{
            // At the end _position stays put unless only virtual rows exist, where it moves to
            // getCount(); the wrapped cursor is pushed past its last row, which isAfterLast() reads.
            this.getWrappedCursor().moveToLast();
            this.getWrappedCursor().moveToNext();
            if(this.getWrappedCursor().getCount()==0 && getCount()>0)
                _position = getCount();
            ret = false;
        }
        Log.d(TAG, "moveToNext _position="+_position);
        return ret;
    }

    @Override
    public boolean moveToPrevious() {
        boolean ret = true;
        // Stepping back into a virtual row leaves the wrapped cursor on its current row; from
        // index 0 or -1, _position is kept, the wrapped cursor goes before its first row and false
        // is returned.
        if(_position>0){
            _position--;
            if(_position >= list.size()+contactList.size())
                ret = this.getWrappedCursor().moveToPosition(_position-(list.size()+contactList.size()));
        }
        else{
            this.getWrappedCursor().moveToFirst();
            this.getWrappedCursor().moveToPrevious();
            ret = false;
        }
        Log.d(TAG, "moveToPrevious _position="+_position);
        return ret;
    }

    @Override
    public boolean moveToPosition(int pos) {
        boolean ret = true;
        // Negative positions reset both cursors, virtual positions change only _position, and a
        // position at or beyond getCount() returns false and leaves everything unchanged.
        if(pos < 0){
            this._position = -1;
            this.getWrappedCursor().moveToPosition(-1);
        }
        else if(pos < list.size()+contactList.size()){
            this._position = pos;
        }
        else if(pos < this.getCount()){
            this._position = pos;
            this.getWrappedCursor().moveToPosition(pos-(list.size()+ contactList.size()));
        }
        else{
            ret = false;
        }
        Log.d(TAG, "moveToPosition pos="+pos);
        return ret;
    }

    @Override
    public boolean isAfterLast() {
        boolean ret = false;
        // The last index counts as after-last only once a non-empty wrapped cursor has moved past
        // its end; with only virtual rows, _position reaches getCount() instead.
        if(_position>=this.getCount() && this.getCount()>0)
            ret = true;
        else if(_position+1==this.getCount())
            ret = (this.getWrappedCursor().getCount()>0 || this.getCount()==0) && this.getWrappedCursor().isAfterLast();
        Log.d(TAG, "isAfterLast "+ret);
        return ret;
    }

    @Override
    public boolean moveToFirst() {
        boolean ret = false;
        // _position becomes 0 even when every section is empty, and then false is returned; with
        // virtual rows present the wrapped cursor is parked before its first row, because index 0
        // is a virtual row.
        this._position = 0;
        if(list.size()+contactList.size()>0) {
            if (this.getWrappedCursor().getCount() > 0) {
                this.getWrappedCursor().moveToFirst();
                this.getWrappedCursor().moveToPrevious();
            }
            ret = true;
        }
        else if(this.getWrappedCursor().getCount()>0){
            ret =this.getWrappedCursor().moveToFirst();
        }
        Log.d(TAG, "moveToFirst "+"_position="+_position);
        return ret;
    }

	@Override
	public int getCount() {
        Log.d(TAG, "getCount "+(list.size()+contactList.size()+getWrappedCursor().getCount()));
		return list.size()+contactList.size()+getWrappedCursor().getCount();
	}

	@Override
	public int getPosition() {
        // Reports the virtual index, not the wrapped cursor's position.
        Log.d(TAG, "getPosition "+_position);
		return _position;
	}

	@Override
	public boolean isFirst() {
		return _position == 0;
	}

	@Override
	public boolean isLast() {
		return _position == getCount() - 1;
	}

    public boolean isChatPosition() {
        return list.size()>0 && _position>=contactList.size() && _position<contactList.size()+list.size();
    }

	public boolean isCursorPosition()
    {
        // Has no upper bound, so it is also true for any index past the last row.
        return _position > list.size()+contactList.size()-1;
    }
    public boolean isCallPosition()
    {
        return contactList.size()>0 &&_position<contactList.size();
    }

    public boolean isFistCall() {
        return _position==0 && contactList.size()>0;
    }

    public boolean isFirstChat() {
        return list.size()>0&&_position==contactList.size();
    }

    public boolean isFirstCursor() {
        return _position==contactList.size()+list.size();
    }

    public ConversationHeader getHeader() {
        // Valid only where isChatPosition() holds; the header index is _position minus the contact
        // count, so _position 3 with 2 contacts reads list.get(1).
        return list.get(_position-contactList.size());
    }
    public Contact getContact() {
        // Valid only where isCallPosition() holds, since contacts occupy the first indices.
        return contactList.get(_position);
    }

    @Override
    public long getLong(int columnIndex) {
        Log.d(TAG, "getLong:"+columnIndex);
        // On virtual rows columnIndex is ignored: contact rows yield the recipient id and header
        // rows the conversation's thread id. Other getters are not overridden, so on virtual rows
        // they read whatever row the wrapped cursor is on.
        if(_position <= -1 || _position >= list.size()+contactList.size()) {
            return getWrappedCursor().getLong(columnIndex);
        }
        else if(_position < contactList.size()){
            return contactList.get(_position).getRecipientId();
        }
        else{
            return list.get(_position - contactList.size()).getConversation().getThreadId();
        }
    }
}
