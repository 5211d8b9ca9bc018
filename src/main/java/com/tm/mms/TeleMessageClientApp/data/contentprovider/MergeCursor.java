/*
 * Chains an array of cursors end to end. A global position falls in the first non-null child whose
 * row range covers it; onMove repositions that child and makes it mCursor, and every column getter
 * delegates to it. Null entries are skipped everywhere and count as zero rows. Observers,
 * deactivate, close and requery go out to every non-null child. One shared DataSetObserver resets
 * mPos whenever a child changes, so that AbstractCursor does not skip a move to what it thinks is
 * the current position.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

/**
 * Presents several cursors as one, like android.database.MergeCursor, with the current cursor and
 * the cursor array open to subclasses so they can map positions in their own order (onMove).
 */
public class MergeCursor extends AbstractCursor {
    /**
     * The child that holds the current row. It is null after a move past the last row.
     */
    protected Cursor mCursor;
    /**
     * Owned by this cursor: close closes every child.
     */
    protected Cursor[] mCursors;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Reset our position so the optimizations in move-related code don't screw us
            mPos = -1;
        }

        @Override
        public void onInvalidated() {
            mPos = -1;
        }
    };

    /**
     * cursors[0] is the first mCursor even when it is null, so the array needs at least one
     * element.
     */
    public MergeCursor(Cursor[] cursors) {
        mCursors = cursors;
        mCursor = cursors[0];

        for (int i = 0; i < mCursors.length; i++) {
            if (mCursors[i] == null) continue;

            // The same observer instance is registered with every non-null child.
            mCursors[i].registerDataSetObserver(mObserver);
        }
    }

    @Override
    public int getCount() {
        // The sum of the child counts, recomputed on every call. Children of 3, null and 2 rows
        // give 5.
        int count = 0;
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] != null) {
                count += mCursors[i].getCount();
            }
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        /* Find the right cursor */
        mCursor = null;
        // With children of 3, null and 2 rows, position 4 passes the first child (rows 0 to 2),
        // skips the null one, and lands in the third child at 4 - 3 = 1.
        int cursorStartPos = 0;
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] == null) {
                continue;
            }

            if (newPosition < (cursorStartPos + mCursors[i].getCount())) {
                mCursor = mCursors[i];
                break;
            }

            cursorStartPos += mCursors[i].getCount();
        }

        /* Move it to the right position */
        if (mCursor != null) {
            // The position is made relative to the chosen child.
            return mCursor.moveToPosition(newPosition - cursorStartPos);
        }
        // Past the last row no child is chosen, so the move fails.
        return false;
    }

    @Override
    public String getString(int column) {
        // All column getters read mCursor, so they need a successful move first.
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCursor.getBlob(column);
    }

    @Override
    public String[] getColumnNames() {
        // Column names come from the current child only, so the children should share one column
        // layout. With no current child the cursor reports no columns.
        if (mCursor != null) {
            return mCursor.getColumnNames();
        } else {
            return new String[0];
        }
    }

    @Override
    public void deactivate() {
        // Children are deactivated before the base class handles its own deactivation.
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] != null) {
                mCursors[i].deactivate();
            }
        }
        super.deactivate();
    }

    @Override
    public void close() {
        // Closing here closes every child, so the children must not be closed separately or reused
        // afterwards.
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] == null) continue;
            mCursors[i].close();
        }
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Content observers are not kept by this cursor. They go straight to each non-null child,
        // and so does unregistering.
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] != null) {
                mCursors[i].registerContentObserver(observer);
            }
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] != null) {
                mCursors[i].unregisterContentObserver(observer);
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Data set observers are registered on the children, not on AbstractCursor's own list, so
        // they fire when a child changes.
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] != null) {
                mCursors[i].registerDataSetObserver(observer);
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            if (mCursors[i] != null) {
                mCursors[i].unregisterDataSetObserver(observer);
            }
        }
    }

    @Override
    public boolean requery() {
        int length = mCursors.length;
        for (int i = 0; i < length; i++) {
            // Null children are skipped.
            if (mCursors[i] == null) {
                continue;
            }

            // Stops at the first child whose requery fails. Children after it are not requeried,
            // and the result is false.
            if (mCursors[i].requery() == false) {
                return false;
            }
        }

        return true;
    }
}
