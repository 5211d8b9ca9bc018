/*
 * Wraps a zero-row MatrixCursor, so callers get the merged-contacts column names and a count of 0
 * instead of a null cursor.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.CursorWrapper;
import android.database.MatrixCursor;

import com.tm.mms.TeleMessageClientApp.data.database.TableMergeContacts;

/**
 * A cursor with the merged-contacts columns and no rows, returned for the contacts URI while there is nothing to search.
 */
public class EmptyCursor extends CursorWrapper {
    public EmptyCursor() {
        super(new MatrixCursor(TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS, 0));
    }
}
