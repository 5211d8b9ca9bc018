/*
 * Merges two cursors into one list ordered by a long-valued column, computing the whole order once
 * up front. getMergeCursor walks both cursors in step, taking the smaller current value when
 * ascending and the larger otherwise. Each choice is recorded as an Entry of cursor number and row
 * index. When one cursor runs out, the rest of the other is appended in its own order. Both
 * cursors are then returned to their first row, and onMove simply looks up the entry for the
 * requested position.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

public class TMMergeCursor extends MergeCursor
{
    private Entry[] _sortList;

    public TMMergeCursor(Cursor[] cursors, Entry[] sortList) {
        super(cursors);
        _sortList = sortList;
    }

    public static TMMergeCursor getMergeCursor(Cursor firstCursor, Cursor secondCursor, String sort, boolean ascending) {
        int firstSortIndex = firstCursor.getColumnIndex(sort);
        int secondSortIndex = secondCursor.getColumnIndex(sort);

        int refSize = firstCursor.getCount() + secondCursor.getCount();
        Entry[] sortList = new Entry[refSize];
        // Moves both cursors to their first row. When one cursor has no rows, the other is taken
        // in its own order.
        boolean firstHas = firstCursor.moveToNext();
        boolean secondHas = secondCursor.moveToNext();
        if (!firstHas || !secondHas) {
            for (int i = 0; i < refSize; i++) {
                Entry only = new Entry();
                // Every entry points to the cursor that has rows, with row i at position i; when
                // both are empty refSize is 0 and no entry is made.
                only.cursor = firstHas ? 0 : 1;
                only.index = i;
                sortList[i] = only;
            }
            firstCursor.moveToFirst();
            secondCursor.moveToFirst();
            return new TMMergeCursor(new Cursor[] {firstCursor, secondCursor}, sortList);
        }

        int firstIndex = 0;
        int secondIndex = 0;
        // Example, ascending with first values 1, 4 and second values 2, 3: slots get first row 0,
        // second row 0, second row 1, then the second cursor runs out and first row 1 is appended,
        // giving 1, 2, 3, 4.
        for (int i = 0; i < refSize; i++) {
            Entry selected = new Entry();
            sortList[i] = selected;

            long firstValue = firstCursor.getLong(firstSortIndex);
            long secondValue = secondCursor.getLong(secondSortIndex);

            boolean selectFirst = false;
            // Equal values never set selectFirst, so ties go to the second cursor.
            if (ascending)
                selectFirst = firstValue < secondValue;
            else
                selectFirst = firstValue > secondValue;

            if (selectFirst) {
                selected.cursor = 0;
                selected.index = firstIndex;
                if (!firstCursor.moveToNext()) {
                    boolean good = true;
                    // ++i skips the slot just filled; the loop copies the other cursor's remaining
                    // rows until its moveToNext fails, then the outer loop ends.
                    for (int j = ++i; good; j++) {
                        Entry nextSelected = new Entry();
                        sortList[j] = nextSelected;
                        nextSelected.cursor = 1;
                        nextSelected.index = secondIndex++;

                        good = secondCursor.moveToNext();
                    }
                    break;
                }
                firstIndex++;
            } else {
                selected.cursor = 1;
                selected.index = secondIndex;
                if (!secondCursor.moveToNext()) {
                    boolean good = true;
                    for (int j = ++i; good; j++) {
                        Entry nextSelected = new Entry();
                        sortList[j] = nextSelected;
                        nextSelected.cursor = 0;
                        nextSelected.index = firstIndex++;

                        good = firstCursor.moveToNext();
                    }
                    break;
                }
                secondIndex++;
            }
        }

        firstCursor.moveToFirst();
        secondCursor.moveToFirst();

        return new TMMergeCursor(new Cursor[] {firstCursor, secondCursor}, sortList);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition){
        if (_sortList.length >= newPosition) {
            // mCursor becomes the cursor holding that row, so column reads go to it.
            mCursor = mCursors[_sortList[newPosition].cursor];
            return mCursor.moveToPosition(_sortList[newPosition].index);
        }
        return false;
    }

    // track value/cursor index for each row
    private static class Entry {
        public int cursor;
        public int index;
    }
}
