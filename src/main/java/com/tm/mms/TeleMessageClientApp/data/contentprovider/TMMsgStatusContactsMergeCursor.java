/*
 * Presents read, delivered and sent cursors as one list with a header row before each section, the
 * headers being rows 0, 1 and 2 of a MatrixCursor. With R and D the read and delivered counts to
 * show, position 0 is the read header, 1 to R are read rows, and R+1 is the delivered header. R+2
 * to R+1+D are delivered rows, R+2+D is the sent header, and sent rows follow. The factory stores
 * the counts to show, the full row count of each cursor, and mCount, which getCount reports and
 * onMove uses as its bound; mCount is taken from the caller, not derived from the other counts.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.tm.logger.Log;

public class TMMsgStatusContactsMergeCursor extends MergeCursor
{
    private final int READ_CURSOR_INDEX = 0;
    private final int DELIVERED_CURSOR_INDEX = 1;
    private final int SENT_CURSOR_INDEX = 2;
    private final int HEADERS_MATRIX_CURSOR_INDEX = 3;
    public static final String TITLE_CURSOR_INDEX = "title_cursor_index"; //will be at the end of the projection
    public static final String READ_COUNT_COLUMN = "read_count_column";
    public static final String LEFT_COUNT_COLUMN = "left_count_column";
    public static final int READ_TITLE_CURSOR = 0;
    public static final int DELIVERD_TITLE_CURSOR = 1;
    public static final int SENT_TO_TITLE_CURSOR = 2;
    public static final int NONE = 4;

    /**
     * Columns of a header row: id, device_value, the two count columns, and the title index last.
     */
    public static final String[] PROJECTION_STATUS_TITLES = { BaseColumns._ID, "device_value"
            ,READ_COUNT_COLUMN, LEFT_COUNT_COLUMN, TITLE_CURSOR_INDEX };

    /**
     * Row count supplied by the caller; getCount returns it and onMove rejects positions at or
     * beyond it.
     */
    private int mCount= 0;
    private int mReadCountToShow ;
    private int mDeliveredCountToShow;
    private int mSentCountToShow;

    private int mTotalReadCount;
    private int mTotalDeliveredCount;
    private int mTotalSentCount;

    public TMMsgStatusContactsMergeCursor(Cursor[] cursors) {
        super(cursors);
    }

    /**
     * Thin alias for getTMMsgStatusContatcsMergeCursor with the same arguments.
     */
    public static TMMsgStatusContactsMergeCursor joinMsgStatusCursors(Cursor readCursor, Cursor DeliveredCursor, Cursor sentCursor
                                                                    ,MatrixCursor headersCursor, int readCountToShow, int deliveredCountToShow
                                                                    , int sentCountToShow, int mCount)
    {
        TMMsgStatusContactsMergeCursor mergedCursor =  getTMMsgStatusContatcsMergeCursor(readCursor, DeliveredCursor, sentCursor, headersCursor,
            readCountToShow, deliveredCountToShow, sentCountToShow, mCount);

        return mergedCursor;
    }

    public static TMMsgStatusContactsMergeCursor getTMMsgStatusContatcsMergeCursor(Cursor readCursor, Cursor DeliveredCursor, Cursor sentCursor
            ,MatrixCursor headersCursor, int readCountToShow, int deliveredCountToShow, int sentCountToShow, int mCount) {

        // Totals are the full sizes of the cursors, kept apart from the counts to show that fix
        // the section layout.
        int totalReadCount = readCursor.getCount();
        int totalDeliveredCount = DeliveredCursor.getCount();
        int totalSentCount = sentCursor.getCount();

        TMMsgStatusContactsMergeCursor statusContactsMergeCursor = new TMMsgStatusContactsMergeCursor(new Cursor[] {readCursor, DeliveredCursor, sentCursor,headersCursor});

        statusContactsMergeCursor.mCount = mCount;
        statusContactsMergeCursor.mReadCountToShow = readCountToShow;
        statusContactsMergeCursor.mDeliveredCountToShow = deliveredCountToShow;
        statusContactsMergeCursor.mSentCountToShow = sentCountToShow;
        statusContactsMergeCursor.mTotalReadCount = totalReadCount;
        statusContactsMergeCursor.mTotalDeliveredCount = totalDeliveredCount;
        statusContactsMergeCursor.mTotalSentCount = totalSentCount;

        return statusContactsMergeCursor;
    }

    public int getTotalReadCount(){
        return mTotalReadCount;
    }

    public int getTotalDeliveredCount(){
        return mTotalDeliveredCount;
    }

    public int getTotalSentCount(){
        return mTotalSentCount;
    }

    public int getReadCountToShow(){
        return mReadCountToShow;
    }

    public int getDeliveredCountToShow(){
        return mDeliveredCountToShow;
    }
    public int getSentCountToShow(){
        return mSentCountToShow;
    }



    @Override
    public boolean onMove(int oldPosition, int newPosition){

        if (newPosition < 0 || newPosition > mCount-1)
        {
            return false;
        }

        // Fails only when the read, delivered and header cursors are all closed.
        if (mCursors[READ_CURSOR_INDEX].isClosed() && mCursors[DELIVERED_CURSOR_INDEX].isClosed() && mCursors[HEADERS_MATRIX_CURSOR_INDEX].isClosed()) {
            Log.e("TMContactsMergsCursor", Log.getStackTraceString(new Exception()));
            return false;
        }

        // Position of the delivered header, right after the read header and the R read rows.
        int startDeliveredIndex = mReadCountToShow +1;
        // last position of the delivered rows
        int startSentIndex = mReadCountToShow +1 + mDeliveredCountToShow;
        // Example with R = 2, D = 1, mCount 8: startDeliveredIndex 3 and startSentIndex 4.
        // Position 0 is a header, 1 and 2 are read rows 0 and 1, 3 is a header, 4 is delivered row
        // 0, 5 is a header, and 6 and 7 are sent rows 0 and 1.
        if (newPosition == 0) {
            mCursor = mCursors[HEADERS_MATRIX_CURSOR_INDEX];
            return mCursor.moveToPosition(0);
        }

        else if (newPosition <= mReadCountToShow) // read cursor
        {
            mCursor = mCursors[READ_CURSOR_INDEX];
            return mCursor.moveToPosition(newPosition-1);
        }
        else if (newPosition == startDeliveredIndex){
            mCursor = mCursors[HEADERS_MATRIX_CURSOR_INDEX];
            return mCursor.moveToPosition(1);
        }
        else if (newPosition <= startSentIndex){// delivered cursor
            mCursor = mCursors[DELIVERED_CURSOR_INDEX];
            // Subtracts the R read rows and the two headers before this section.
            return mCursor.moveToPosition(newPosition-mReadCountToShow-1-1);

        }
        else if (newPosition == startSentIndex+1){
            mCursor = mCursors[HEADERS_MATRIX_CURSOR_INDEX];
            return mCursor.moveToPosition(2);
        }
        else{
            mCursor = mCursors[SENT_CURSOR_INDEX]; //// sent cursor
            // Subtracts the end of the delivered block and the sent header, so startSentIndex+2
            // maps to sent row 0.
            return mCursor.moveToPosition(newPosition-startSentIndex-1-1);

        }
    }

    @Override
    public int getCount() {
    // Reports the caller's mCount, not the combined size of the wrapped cursors.
    return mCount;
}

}
