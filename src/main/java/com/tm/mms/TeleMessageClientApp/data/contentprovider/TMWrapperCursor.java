/*
 * Wraps a cursor so that getLong shifts non-negative values of the _id and thread_id columns up by
 * 1000000, so 42 becomes 1000042; -1 and the other getters pass through unchanged.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;

public class TMWrapperCursor extends CursorWrapper{

    private int _idIndex = -1;
    private int _threadIdIndex = -1;

    public TMWrapperCursor(Cursor cursor) {
        super(cursor);
        _idIndex = cursor.getColumnIndex("_id");
        _threadIdIndex = cursor.getColumnIndex("thread_id");
    }

    @Override
    public long getLong(int i) {
        long ret = super.getLong(i);
        if (ret > -1 && (_idIndex == i || _threadIdIndex == i))
            ret += 1000000;
        return ret;
    }
}
