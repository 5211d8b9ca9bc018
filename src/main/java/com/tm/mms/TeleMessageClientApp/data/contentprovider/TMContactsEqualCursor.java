/*
 * Exposes only the rows of a wrapped cursor whose address column matches one of a set of numbers,
 * either by PhoneNumberUtils.compare or by case-insensitive equality. The constructor scans the
 * wrapped cursor once and stores the matching row positions in _contactsIndex. It then leaves both
 * views before the first row. Every move override translates the filtered position _position into
 * a wrapped position through that list. getCount, getPosition, isFirst and isLast answer in
 * filtered terms, and a row matching several numbers is listed once per matching number.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public class TMContactsEqualCursor extends CursorWrapper {
    private final String TAG = "TMContactsEqualCursor";
    private String[] _baseNumber;
    private int _position;
    private int _addressColumnIndex;
    /**
     * Wrapped-cursor positions of matching rows, in ascending scan order; entry i is the wrapped
     * row shown at filtered position i.
     */
    private ArrayList<Integer> _contactsIndex;

    public TMContactsEqualCursor(Cursor cursor, String[] baseNumber, int addressColumnIndex) {
        super(cursor);
        getWrappedCursor().moveToPosition(-1);
        _baseNumber = baseNumber;
        _addressColumnIndex = addressColumnIndex;
        _contactsIndex = new ArrayList<>();

        initIndexCursor();
    }

    private void initIndexCursor() {
        while (getWrappedCursor().moveToNext()) {
            String item = getWrappedCursor().getString(_addressColumnIndex);
            // Each base number is tested separately, so one row can be added more than once.
            for (String baseColumn : _baseNumber) {
                if (PhoneNumberUtils.compare(baseColumn, item) ||
                        baseColumn.equalsIgnoreCase(item))
                    _contactsIndex.add(getWrappedCursor().getPosition());
            }
        }
        // Both the wrapped cursor and _position are reset so the first moveToNext lands on
        // filtered row 0.
        getWrappedCursor().moveToPosition(-1);
        _position = -1;
    }

    @Override
    public boolean moveToNext() {
        if (_contactsIndex.size() > _position + 1) {
            _position++;
            return getWrappedCursor().moveToPosition(_contactsIndex.get(_position));
        }
        else {
            // At the end the wrapped cursor is pushed past its last row so isAfterLast reports
            // true, while _position stays on the last filtered row; with three matches, _position
            // 2 fails the 3 > 3 test and lands here.
            getWrappedCursor().moveToLast();
            getWrappedCursor().moveToNext();
            return false;
        }
    }

    @Override
    public boolean moveToPrevious() {
        if (_position > 0) {
            _position--;
            return getWrappedCursor().moveToPosition(_contactsIndex.get(_position));
        }
        else {
            // Mirror of moveToNext: before filtered row 0 the wrapped cursor is set before its
            // first row and _position is left unchanged.
            getWrappedCursor().moveToFirst();
            getWrappedCursor().moveToPrevious();
            return false;
        }
    }

    @Override
    public boolean moveToPosition(int position) {
        if (position == -1) {
            _position = -1;
            getWrappedCursor().moveToPosition(-1);
            return true;
        }
        else if (_contactsIndex.size() > position) {
            _position = position;
            getWrappedCursor().moveToPosition(_contactsIndex.get(position));
            return true;
        }

        // Positions at or past getCount return false and leave both cursors where they were.
        return false;
    }

    @Override
    public boolean isAfterLast() {
        if (_contactsIndex.size() > 0) {
            // The filtered end is reached once the wrapped cursor sits beyond the last matching
            // row, which moveToNext arranges.
            if (getWrappedCursor().getPosition() > _contactsIndex.get(_contactsIndex.size() - 1))
                return true;

            return false;
        }

        // an empty filtered cursor is always after its last row
        return true;
    }

    @Override
    public boolean moveToFirst() {
        if (_contactsIndex.size() > 0) {
            _position = 0;
            return getWrappedCursor().moveToPosition(_contactsIndex.get(0));
        }

        return false;
    }

    @Override
    public int getCount() {
        return _contactsIndex.size();
    }

    @Override
    public int getPosition() {
        return _position;
    }

    @Override
    public boolean isFirst() {
        return _position == 0;
    }

    @Override
    public boolean isLast() {
        return _position == _contactsIndex.size() - 1;
    }
}
