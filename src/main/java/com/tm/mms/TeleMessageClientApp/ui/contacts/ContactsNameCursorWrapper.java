/*
 * Builds, once in the constructor, a list that maps each visible row to a row of the wrapped
 * cursor. Every move then goes through that list, so the adapter sees a filtered and reordered
 * cursor while column reads still come from the wrapped cursor's current row. The ids of contacts
 * that use the app come from TmContacts, and they are read only when the mode is not ALL_CONTACTS.
 * The wrapped cursor is walked once and left before its first row. From then on this wrapper owns
 * its position, so moving it directly would put it out of step with getPosition.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Wraps a device Contacts cursor (one row per contact, "_id"). ContactCursorWrapper.SORT (103)
 * lists the contacts that use the app first and counts them (getTmCount); IP_ONLY keeps only those
 * contacts and SMS_ONLY only the others; ALL_CONTACTS (100) keeps the order.
 */
public class ContactsNameCursorWrapper extends CursorWrapper {

    private final Cursor mCursor;
    /**
     * Wrapped-cursor row for each visible position: contacts that use the app first, then the
     * rest.
     */
    private final List<Integer> mPositions = new ArrayList<>();
    private int mTmCount;
    /**
     * Visible position: -1 is before the first row and getCount() is after the last, as in Cursor.
     */
    private int mPosition = -1;

    public ContactsNameCursorWrapper(Cursor cursor, Context context, int contactsType) {
        super(cursor);
        mCursor = cursor;
        if (cursor == null) {
            return;
        }
        // In ALL_CONTACTS the set stays null, so isTm is false for every row.
        Set<Long> tmIds = contactsType == ContactCursorWrapper.ALL_CONTACTS ? null
                : TmContacts.getInstance(context).getLocalContactsIds();
        List<Integer> others = new ArrayList<>();
        int idColumn = cursor.getColumnIndex("_id");
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // If there is no _id column, every row counts as a contact that does not use the app.
            boolean isTm = tmIds != null && idColumn >= 0 && tmIds.contains(cursor.getLong(idColumn));
            if (contactsType == ContactCursorWrapper.ALL_CONTACTS) {
                others.add(cursor.getPosition());
            } else if (isTm) {
                if (contactsType != ContactCursorWrapper.SMS_ONLY) {
                    mPositions.add(cursor.getPosition());
                }
            } else if (contactsType == ContactCursorWrapper.SORT
                    || contactsType == ContactCursorWrapper.SMS_ONLY) {
                others.add(cursor.getPosition());
            }
        }
        // Example: rows 0-4 with app users at rows 1 and 3 give [1, 3, 0, 2, 4] and a count of 2
        // in SORT, [1, 3] in IP_ONLY and [0, 2, 4] in SMS_ONLY. Any other mode keeps only the app
        // users and a count of 0.
        mTmCount = contactsType == ContactCursorWrapper.SORT ? mPositions.size() : 0;
        mPositions.addAll(others);
        // Puts the wrapped cursor back before its first row, to match mPosition of -1.
        cursor.moveToPosition(-1);
    }

    /** Number of leading rows that are contacts using the app (SORT mode). */
    public int getTmCount() {
        return mTmCount;
    }

    @Override
    public int getCount() {
        return mPositions.size();
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        // A negative target parks both this wrapper and the wrapped cursor before the first row.
        if (position < 0) {
            mPosition = -1;
            if (mCursor != null) {
                mCursor.moveToPosition(-1);
            }
            return false;
        }
        // A target past the end parks this wrapper at getCount() and the wrapped cursor past its
        // own last row.
        if (position >= mPositions.size()) {
            mPosition = mPositions.size();
            if (mCursor != null) {
                mCursor.moveToPosition(mCursor.getCount());
            }
            return false;
        }
        mPosition = position;
        // This line is reached only when the list is non-empty, so mCursor is not null here.
        return mCursor.moveToPosition(mPositions.get(position));
    }

    @Override
    public boolean move(int offset) {
        // Relative moves start from the visible position, so from -1, move(1) lands on 0.
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mPositions.size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0 && !mPositions.isEmpty();
    }

    @Override
    public boolean isLast() {
        return !mPositions.isEmpty() && mPosition == mPositions.size() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return mPositions.isEmpty() || mPosition < 0;
    }

    @Override
    public boolean isAfterLast() {
        return mPositions.isEmpty() || mPosition >= mPositions.size();
    }
}
