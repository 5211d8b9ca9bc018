/*
 * Requests a WebRTC user from the server and reduces the reply to a username and token map. preRun
 * builds the JSON body and addCustomHeaders marks it as JSON. postRun then reads the raw response
 * string left in _messageData through getJasonObject and replaces _messageData with the map. On a
 * nonzero resultCode, _messageData keeps the raw string and the code is copied into _statusCode.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the add-WebRTC-user request and parses the returned username and token.
 */
public class TMAddWebRtcUser extends TMRequest {

    public TMAddWebRtcUser(Context context, ITMRequest callerRequest,
            ITMNetorkManager requestManager) {
        super(context, callerRequest, requestManager);        
    }
    
    @Override
    protected void preRun() throws Exception {
        // build post string
        _postString = JsonIPRequestBuilder.buildAddWebRTcRequest(_context).toString();
    }

    @Override
    protected void postRun() throws Exception {
        // getJasonObject parses _messageData as the response text, so it has to run before
        // _messageData is overwritten below.
        JSONObject json = getJasonObject();
        if(json != null) {
            // Both getString calls throw JSONException if their field is missing, so the map is
            // set only when both username and token are present.
            String userName = json.getString("username");
            String password = json.getString("token");
            
            Map<String, String> results = new HashMap<String, String>();
            results.put("username", userName);
            results.put("token", password);
            _messageData = results;
        }        
    }

    @Override
    protected void addCustomHeaders(HttpURLConnection conn) {
        conn.addRequestProperty("Content-type", "application/json");
    }

    @Override
    protected JSONObject getJasonObject() throws Exception {
        // _messageData is assumed to hold the response body as a String. A resultCode of 0 returns
        // the parsed object, and a missing resultCode throws JSONException.
        JSONObject json = new JSONObject((String)_messageData);
        int resultCode = json.getInt("resultCode");
        if(resultCode == 0) {            
            return json;
        } else {
            _statusCode = resultCode;
            // Code 45 calls handleUserDisabled only when IP messaging support is on; any other
            // nonzero code just sets _statusCode and returns null.
            if(_statusCode == 45 && CommonUtils.getInstance(_context).getSupportIpMessaging()) {
                handleUserDisabled();
            }
            return null;
        }
    }
}
