/*
 * Presents the rows of the first wrapped cursor in ascending order of contact name without copying
 * row data. init reads each row's address from the given column, resolves it with Contact.get to a
 * name, records that name with the row's real position, and sorts the pairs; onMove then turns
 * each requested position into the stored real position. Only mCursors[0] is read, so rows of any
 * further cursors are not reached.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TMSortedContactsCursor extends MergeCursor {
    private ArrayList<InternalContact> mSortContacts;

    public TMSortedContactsCursor(Cursor[] cursors, String columnId) {
        super(cursors);

        init(columnId);
    }

    @Override
    public boolean onMove(int cursorPos, int newPosition) {
        // Move the cursor on where the requested position is
        if ((newPosition >= 0) && (newPosition < mCursor.getCount())) {
            // Maps a sorted slot to its real row: if row 0 is named "Zoe" and row 1 "Adam",
            // position 0 moves to row 1.
            return mCursor.moveToPosition(mSortContacts.get(newPosition).realIndex);
        }
        return false;

    }

    private void init(String columnId) {
        mSortContacts = new ArrayList<>(mCursor.getCount());

        mCursor = mCursors[0];
        mCursor.moveToPosition(-1);

        int addrIndex = mCursor.getColumnIndex(columnId);

        while (mCursor.moveToNext()) {
            String address = mCursor.getString(addrIndex);
            Contact contact = Contact.get(address, false);
            InternalContact internalContact = new InternalContact(contact.getName(), mCursor.getPosition());
            mSortContacts.add(internalContact);
        }
        mCursor.moveToFirst();
        Collections.sort(mSortContacts, new Comparator<InternalContact>() {
            public int compare(InternalContact object1, InternalContact object2) {
                return (object1.name).compareTo(object2.name);
            }
        });
    }

    private class InternalContact {
       String name;
       int realIndex;

        InternalContact(String name, int realIndex) {
            this.name = name;
            this.realIndex = realIndex;
        }
    }
}
