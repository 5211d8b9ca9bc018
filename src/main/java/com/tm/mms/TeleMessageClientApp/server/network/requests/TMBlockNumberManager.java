/*
 * Sends the locally stored blocked numbers to the server as one UPDATE list and skips new calls
 * while one is pending. lastRestQuery is nonzero while a call awaits its callback, which makes
 * callBlock return early, and updateChangeTime marks local edits. When the reply arrives,
 * onSuccess or onFailure clears the pending flag and starts another call if an edit was recorded
 * after the pending call began. The manager is a lazily created singleton and serves as the
 * ITMRequest callback for its own calls.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.PhoneUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class TMBlockNumberManager  implements ITMRequest {

    private static final String TAG = "TMBlockNumberManager";
    private Context _context;
    private long lastDbChange = 0;
    private long lastRestQuery = 0;
    private static TMBlockNumberManager instance;

    private Context context;

    private TMBlockNumberManager(Context context) {
        this.context = context;
    }

    /**
     * This method is not synchronized, and it keeps the first Context passed in; contexts passed
     * on later calls are ignored.
     */
    public static TMBlockNumberManager getInstance(Context context){
        if(instance == null){
            instance = new TMBlockNumberManager(context);
        }
        return instance;
    }

    public void startApiCall(){
        Log.d(TAG, "startApiCall");
        callBlock();
    }


    public void updateChangeTime(){
        lastDbChange = System.currentTimeMillis();
    }

    public void updateRestTime(){
        lastRestQuery = System.currentTimeMillis();
        // Resetting lastDbChange means that only edits made after this call began can trigger a
        // rerun.
        lastDbChange = 0;
    }


    public void callBlock(){
        // A nonzero value means a request is still waiting for its callback, so nothing is sent
        // now; a change recorded by updateChangeTime is picked up by the rerun instead.
        if(lastRestQuery == 0) {
            updateRestTime();
            List<String> blockList = new ArrayList<String>();
            List<String> numberList = ThreadsStorage.getInstance(context).getAllBlockNumbers();
            String number;

            for (String str : numberList) {

                number = CommonUtils.formatNumber(str);

                // Entries that pass neither check are left out of the list sent to the server.
                if (PhoneUtils.isLocalNumber(context, number) || NumberUtils.isCreatable(number))
                    blockList.add(number);
            }

            // Sends the whole filtered list, and the result comes back to onSuccess or onFailure
            // on this object.
            TMNetworkManager.getInstance().blockNumberList(context, this, BlockCallRequest.TYPE.UPDATE, blockList);
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object obj) {
        Log.d(TAG, "onSuccess");

        // For example, a call starts at t=1000 and resets lastDbChange to 0. An edit at t=1500
        // sets lastDbChange to 1500, which is greater than 1000, so the list is sent again. With
        // no edit, the value stays 0 and nothing reruns.
        boolean doAgain = (lastDbChange > lastRestQuery);
        lastRestQuery = 0;
        if(doAgain){
            Log.d(TAG, "doAgain");
            startApiCall();
        }
    }

    @Override
    public void onFailure(TMRequest request, Object obj) {
        Log.d(TAG, "onFailure");

        // Failure is handled the same way as success: the pending flag is cleared, and no retry
        // happens unless the data changed.
        boolean doAgain = (lastDbChange > lastRestQuery);
        lastRestQuery = 0;
        if(doAgain){
            Log.d(TAG, "doAgain");
            startApiCall();
        }
    }
}
