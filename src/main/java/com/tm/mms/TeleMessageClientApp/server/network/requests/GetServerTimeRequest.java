/*
 * Estimates the server's current time. It posts an empty JSON array and notes the monotonic clock
 * in preRun. postRun then adds half the measured round trip to the server's reply and stores the
 * result as the pair [local ticks at receipt, estimated server time]. An unauthorised response is
 * only logged.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.os.SystemClock;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class GetServerTimeRequest extends TMRequest
{

    private long _time;

    public GetServerTimeRequest(Context context, ITMRequest request, ITMNetorkManager netManager)
    {
        super(context, request, netManager);
    }

    @Override
    protected void preExecute() throws Exception
    {
        JSONArray postData = new JSONArray();

        _postString = postData.toString();

    }

    @Override
    protected void preRun() throws Exception
    {
        _time = SystemClock.elapsedRealtime();

    }

    @Override
    protected void postRun() throws Exception
    {
        JSONArray data = new JSONArray((String) _messageData);
        String responseCode = data.getString(0);
        // Example: if the request starts at tick 5000, the reply "1000" arrives at tick 5200,
        // giving [5200, 1000 + 100 = 1100].
        Long time[] = new Long[2];
        time[0] = SystemClock.elapsedRealtime();// ticks
        time[1] = Long.parseLong(responseCode) + (SystemClock.elapsedRealtime() - _time) / 2;// server time plus half the round trip
        this._messageData = time;
    }

    @Override
    protected void handleUnauthorize()
    {
        Log.d("GetServerTimeRequest", "handleUnauthorize do nothing");
    }

}
