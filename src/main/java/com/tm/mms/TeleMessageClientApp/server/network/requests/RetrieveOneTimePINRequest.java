/*
 * Posts a one-time PIN request as a three-element array: the phone number from _messageData, -1,
 * and a delivery code. The code is chosen by the constructor flag: voice gives ["5551234",-1,8],
 * and otherwise ["5551234",-1,2].
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class RetrieveOneTimePINRequest extends TMRequest {

    private static final int RETRIEVE_BY_SMS = 2;
    private static final int RETRIEVE_BY_VOICE_MOBILE = 8;
    /**
     * Set once in the constructor and read only when the body is built.
     */
    private boolean _sendAsVoice;

    public RetrieveOneTimePINRequest(Context context, ITMRequest parent,
            ITMNetorkManager relatedNetworkManager, boolean sendAsVoice) {
        super(context, parent, relatedNetworkManager);
        _sendAsVoice = sendAsVoice;

    }

    @Override
    protected void preExecute() throws Exception {
        String phoneNumber = (String) _messageData;
        JSONArray jarray = new JSONArray();
        jarray.put(phoneNumber);
        jarray.put(-1);
        jarray.put(_sendAsVoice ? RETRIEVE_BY_VOICE_MOBILE : RETRIEVE_BY_SMS);
        _postString = jarray.toString();
    }
}
