/*
 * Estimates the server's current time. The first call to get sends one current-time request and
 * blocks until its callback arrives. It then records the returned server time together with the
 * device's elapsed-since-boot clock at that moment. getServerTime adds the time elapsed since then
 * to the recorded server time, so later changes to the device's wall clock do not affect it.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.Context;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class ServerTimeUtil implements ITMRequest {
    private static ServerTimeUtil instance = null;
    private long initialTime = -1;
    private long initialBootElapsedTime = -1;
    private boolean responded = false;

    private ServerTimeUtil(Context context) {
        TMNetworkManager.getInstance().getCurrentTimeRequest(context, this);
        try {
            synchronized (this) {
                // Blocks until onSuccess or onFailure has run on this instance.
                while (!responded) {
                    this.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initialBootElapsedTime = SystemClock.elapsedRealtime();
        // A failed request, or a response that could not be read, leaves initialTime at -1, so the
        // device's own clock is used instead.
        if(initialTime <= 0) {
            initialTime = System.currentTimeMillis();
        }
    }

    /**
     * Synchronized, so concurrent first callers wait for the one construction and its network
     * round trip instead of each sending a request.
     */
    public synchronized static ServerTimeUtil get(Context context) {
        if (instance == null) {
            instance = new ServerTimeUtil(context);
        }
        return instance;
    }

    private ServerTimeUtil()
    {}

    @Override
    public void onSuccess(TMRequest request, Object data) {
        synchronized (this) {
            try {
                // The server time is read from index 1 of the response array; a wrong type or a
                // shorter array is caught and leaves initialTime unchanged.
                Long[] arr = (Long[]) data;
                initialTime = arr[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is set and notify is called even when parsing failed, so the waiting
            // constructor always wakes.
            responded = true;
            this.notify();
        }
    }

    @Override
    public void onFailure(TMRequest request, Object data) {
        synchronized (this) {
            responded = true;
            this.notify();
        }
    }

    public long getServerTime() {
        // Example: a response of 1,000,000 ms followed by 5,000 ms of elapsed realtime gives
        // 1,005,000.
        return initialTime + (SystemClock.elapsedRealtime() - initialBootElapsedTime);
    }
}
