/*
 * Hides the rows of one thread's message cursor that belong to a split message, except the row
 * holding that message's first id. The constructor fixes the visible count from SplitMsgStorage
 * totals and allocates a cache of visible-to-real positions. onMove fills that cache lazily,
 * scanning forward from the nearest filled entry.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;

public class TMSplitMergeCursor extends MergeCursor{

    private int count;
    private long threadId;
    private Integer[] mIndexs;

    public TMSplitMergeCursor(Cursor cursor, long threadId) {
        super(new Cursor[]{cursor});
        this.threadId = threadId;
        count = getActualCount();
        mIndexs = new Integer[count];
    }

    private int getActualCount(){
        int count = mCursors[0].getCount();
        int first = SplitMsgStorage.getInstance().getMsgCount(threadId);
        int second = SplitMsgStorage.getInstance().getSmsCount(threadId);
        // With 3 rows and storage counts of 2 sms and 1 msg, this reports 2.
        return count - second + first;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {

        try {

            Integer mIndex;
            Cursor cursor = mCursor = mCursors[0];

            if (newPosition < 0) {
                return cursor.moveToPosition(newPosition);
            }

            // On a cache miss, resume from the closest lower cached row, or from before the first
            // row when none exists, and resolve every position up to newPosition.
            if((mIndex = mIndexs[newPosition]) == null){

                int start = newPosition;
                for (; start >= 0; start--){
                    if ((mIndex = mIndexs[start]) != null){
                        break;
                    }
                }
                start = start + 1;

                if (mIndex == null){
                    cursor.moveToPosition(-1);
                }
                else{
                    cursor.moveToPosition(mIndex);
                }

                for (;start <= newPosition; start++){

                    while (cursor.moveToNext()){

                        long id = cursor.getLong(cursor.getColumnIndex("_id"));

                        SplitMgObj obj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, id,
                                TeleMessageApp.getTeleMessageAppContext());

                        // Rows without a split object are kept; for ids 10 and 11 of one split
                        // object, only row 10 is kept.
                        if (obj == null){
                            mIndexs[start] = cursor.getPosition();
                            break;
                        }
                        else {
                            long ll = obj.getMessagesIds().get(0);
                            if (ll == id) {
                                mIndexs[start] = cursor.getPosition();
                                break;
                            }
                        }
                    }
                }
                mIndex = mIndexs[newPosition];
            }
            return cursor.moveToPosition(mIndex);
        } catch (Exception e) {
            Log.e("TMSplitMergeCursor", "onMove ; newPosition = " + newPosition, e);
        }

        return  false;
    }
}
