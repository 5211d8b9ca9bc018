/*
 * Posts a reset-password call as a two-element array: the phone number from _messageData and the
 * number 2, e.g. ["5551234",2]. Before building the body, it sets the static
 * BillingManager.currentSmsID to the current time in milliseconds, formatted as a string.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class ResetPasswordRequest extends TMRequest {

    public ResetPasswordRequest(Context context, ITMRequest parent, ITMNetorkManager relatedNetworkManager) {
        super(context, parent, relatedNetworkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        String phoneNumber = (String) _messageData;
        BillingManager.currentSmsID = String.valueOf(System.currentTimeMillis());
        JSONArray jarray = new JSONArray();
        jarray.put(phoneNumber);
        jarray.put(2);
        _postString = jarray.toString();

    }
}
