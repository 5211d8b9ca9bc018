/*
 * Merges a local cursor (index 0) and a server cursor (index 1) into one list ordered by the
 * lowercased value of the sortName column, building the order lazily. The factory sizes _sortList
 * to the sum of both counts. Each onMove fills unset slots up to the requested position by
 * comparing the next unused row of each cursor and taking the smaller, with ties going to the
 * local one. lastIndexLocal and lastIndexServer mark those next unused rows and lastBindIndex the
 * next empty slot, so filled slots are reused on later moves. The factory's ascending flag is not
 * consulted.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.logger.Log;

public class TMContactsMergsCursor extends MergeCursor
{
    private final int LOACL_CURSOR_INDEX = 0;
    private final int SERVER_CURSOR_INDEX = 1;
    private Entry[] _sortList;
    private int lastIndexLocal = 0;
    private int lastIndexServer = 0;
    private int lastBindIndex = 0;
    private String sortName = "";

    public TMContactsMergsCursor(Cursor[] cursors, Entry[] sortList, String sortName) {
        super(cursors);
        _sortList = sortList;
        this.sortName = sortName;
    }

    @Override
    public long getLong(int column) {
        // Reads from whichever cursor the last onMove selected.
        return mCursor.getLong(column);
    }

    public static TMContactsMergsCursor getTMContactsMergsCursor(Cursor leftCursor, Cursor rightCursor, String sort, boolean ascending) {
        Entry[] sortList = new Entry[leftCursor.getCount() + rightCursor.getCount()];
        leftCursor.moveToFirst();
        rightCursor.moveToFirst();

        return new TMContactsMergsCursor(new Cursor[] {leftCursor, rightCursor}, sortList, sort);
    }

    private String sortValue(Cursor cursor) {
        // A null value sorts as the empty string, so ahead of any text; lowercasing makes the
        // order case-insensitive.
        String value = cursor.getString(cursor.getColumnIndex(sortName));
        return value == null ? "" : value.toLowerCase();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition){
        if (mCursors[LOACL_CURSOR_INDEX].isClosed() && mCursors[SERVER_CURSOR_INDEX].isClosed()) {
            Log.e("TMContactsMergsCursor", Log.getStackTraceString(new Exception()));
            return false;
        }

        if (_sortList.length >= newPosition) {
            Entry entry = _sortList[newPosition];
            // fill the sort list lazily up to the requested position
            if (entry == null) {
                // Example: local rows "adam", "carl" and server row "bob" fill slots 0, 1, 2 with
                // local row 0, server row 0, local row 1.
                while (lastBindIndex <= newPosition) {
                    Entry selected = new Entry();
                    _sortList[lastBindIndex] = selected;
                    lastBindIndex++;

                    boolean isValidLocalPos = mCursors[LOACL_CURSOR_INDEX].moveToPosition(lastIndexLocal);
                    boolean isValidServerPos = mCursors[SERVER_CURSOR_INDEX].moveToPosition(lastIndexServer);

                    String localFirstLetter = isValidLocalPos ?
                            sortValue(mCursors[LOACL_CURSOR_INDEX]) : null;

                    String serverFirstLetter = isValidServerPos ?
                            sortValue(mCursors[SERVER_CURSOR_INDEX]) : null;

                    // Local wins when the server side has no row left, or when both have a row and
                    // the local value compares less than or equal.
                    if ((isValidServerPos == false && isValidLocalPos) ||
                            (isValidLocalPos && isValidServerPos && localFirstLetter.compareTo(serverFirstLetter) <= 0)) {
                        selected.cursor = LOACL_CURSOR_INDEX;
                        selected.index = lastIndexLocal;
                        lastIndexLocal++;
                    }
                    else
                    {
                        if (isValidServerPos) {
                            selected.cursor = SERVER_CURSOR_INDEX;
                            selected.index = lastIndexServer;
                            lastIndexServer++;
                        }
                        else
                            return false;
                    }
                }
            }
            // The slot is now filled, so later moves to this position skip the merge loop and go
            // straight here.
            mCursor = mCursors[_sortList[newPosition].cursor];

            return mCursor.moveToPosition(_sortList[newPosition].index);
        }
        return false;
    }

    // track value/cursor index for each row
    private static class Entry {
        /**
         * Which cursor the row comes from: 0 local or 1 server.
         */
        public int cursor;
        /**
         * Row position inside that cursor.
         */
        public int index;
    }
}
