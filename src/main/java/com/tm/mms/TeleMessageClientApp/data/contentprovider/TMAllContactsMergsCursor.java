/*
 * Presents a local cursor (slot 0) and a server cursor (slot 1) as one list, sorting rows lazily
 * as positions are visited. Moving to an unfilled position extends _sortList in order up to that
 * position, picking the next row from one cursor each step. It then points the inherited mCursor
 * at the chosen row. The order depends on lowercase values of the sortName column, on the local
 * cursor's getTmCount, and on the server row's contact_has_application flag.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsNameCursorWrapper;

import org.apache.commons.lang3.StringUtils;

public class TMAllContactsMergsCursor extends MergeCursor {

    /**
     * Records which cursor a merged position reads from and at which row.
     */
    private static class Entry {
        public int cursor;
        public int index;
    }

    private Entry[] _sortList;

    private final int LOACL_CURSOR_INDEX = 0;
    private final int SERVER_CURSOR_INDEX = 1;

    /**
     * The next unused row in each cursor and the next unfilled slot in _sortList. They only grow,
     * so filled slots are reused on later moves.
     */
    private int lastIndexLocal = 0;
    private int lastIndexServer = 0;
    private int lastBindIndex = 0;

    /**
     * Local rows with an index below this count are placed ahead of server rows that lack the
     * application, and behind or interleaved with those that have it.
     */
    private int localTMCount = 0;

    private String sortName;

    public TMAllContactsMergsCursor(Cursor[] cursors, Entry[] sortList, String sortName) {
        super(cursors);
        _sortList = sortList;
        this.sortName = sortName;
        // Throws ClassCastException unless the local cursor is a ContactsNameCursorWrapper.
        localTMCount = ((ContactsNameCursorWrapper)cursors[LOACL_CURSOR_INDEX]).getTmCount();
    }

    public static TMAllContactsMergsCursor getTMAllContactsMergsCursor(Cursor cursor1, Cursor cursor2, String sortName, boolean isEnableGroup) {
        // One slot per row of the two cursors together.
        Entry[] sortedList = new Entry[cursor1.getCount()+cursor2.getCount()];
        cursor1.moveToFirst();
        cursor2.moveToFirst();
        return new TMAllContactsMergsCursor(new Cursor[] { cursor1, cursor2 }, sortedList, sortName);
    }

    @Override
    public long getLong(int columnIndex) {
        // Reads from whichever cursor the last successful move selected.
        return mCursor.getLong(columnIndex);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // A move is refused only when both cursors are closed.
        if (mCursors[0].isClosed() && mCursors[1].isClosed()) {
            Log.e("TMContactsMergsCursor", Log.getStackTraceString(new Exception()));
            return false;
        }

        // Positions beyond the array length return false without moving.
        if (_sortList.length >= newPosition) {
            if (_sortList[newPosition] == null) { // Position has not been sorted yet
                // Fills every slot from lastBindIndex through newPosition, so jumping ahead sorts
                // all earlier positions first.
                while (lastBindIndex <= newPosition) {
                    Entry entry = new Entry();
                    _sortList[lastBindIndex] = entry;
                    lastBindIndex++;

                    boolean hasLocal = mCursors[LOACL_CURSOR_INDEX].moveToPosition(lastIndexLocal);
                    boolean hasServer = mCursors[SERVER_CURSOR_INDEX].moveToPosition(lastIndexServer);

                    String valueLocal = null;
                    String valueServer = null;

                    if (hasLocal)
                        valueLocal = StringUtils.defaultString(mCursors[LOACL_CURSOR_INDEX].
                                getString(mCursors[LOACL_CURSOR_INDEX]
                                        .getColumnIndex(sortName))).toLowerCase();

                    if (hasServer)
                        valueServer = StringUtils.defaultString(mCursors[SERVER_CURSOR_INDEX].
                                getString(mCursors[SERVER_CURSOR_INDEX]
                                        .getColumnIndex(sortName))).toLowerCase();

                    int contactHasApp = 0;
                    if (hasServer)
                        contactHasApp = mCursors[SERVER_CURSOR_INDEX].
                                getInt(mCursors[SERVER_CURSOR_INDEX]
                                        .getColumnIndex("contact_has_application"));

                    if (!hasServer && hasLocal) {
                        entry.cursor = LOACL_CURSOR_INDEX;
                        entry.index = lastIndexLocal;
                        lastIndexLocal++;
                    } else if (hasServer && !hasLocal) {
                        entry.cursor = SERVER_CURSOR_INDEX;
                        entry.index = lastIndexServer;
                        lastIndexServer++;
                    } else if (hasLocal && hasServer) {
                        // Local index below localTMCount and a server row with the application:
                        // the name comparison decides, and ties go to local. For example, with
                        // count 1, local ["bob","amy"] and server ["ann" with app 1], the order is
                        // ann, bob, amy.
                        if ((lastIndexLocal < localTMCount) && contactHasApp == 1) {
                            if (valueLocal.compareTo(valueServer) <= 0) {
                                entry.cursor = LOACL_CURSOR_INDEX;
                                entry.index = lastIndexLocal;
                                lastIndexLocal++;
                            } else {
                                entry.cursor = SERVER_CURSOR_INDEX;
                                entry.index = lastIndexServer;
                                lastIndexServer++;
                            }
                        }
                        else if (lastIndexLocal < localTMCount && contactHasApp == 0) {
                            entry.cursor = LOACL_CURSOR_INDEX;
                            entry.index = lastIndexLocal;
                            lastIndexLocal++;
                        }else if (lastIndexLocal >= localTMCount && contactHasApp == 1) {
                            entry.cursor = SERVER_CURSOR_INDEX;
                            entry.index = lastIndexServer;
                            lastIndexServer++;
                        } else if (lastIndexLocal >= localTMCount && contactHasApp == 0) {
                            if (valueLocal.compareTo(valueServer) <= 0) {
                                entry.cursor = LOACL_CURSOR_INDEX;
                                entry.index = lastIndexLocal;
                                lastIndexLocal++;
                            } else {
                                entry.cursor = SERVER_CURSOR_INDEX;
                                entry.index = lastIndexServer;
                                lastIndexServer++;
                            }
                        }
                    } else {
                        // Neither cursor has a row left at its next index.
                        return false;
                    }
                }
            }
            // Switches the active cursor to the row's source before positioning it.
            mCursor = mCursors[_sortList[newPosition].cursor];

            return mCursor.moveToPosition(_sortList[newPosition].index);
        }
        return false;
    }
}
