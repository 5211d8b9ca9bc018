/*
 * Serializes the first two strings of the String array in _messageData into a JSON array, in
 * order, as the request body _postString.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class SilentRetrievePasswordRequest extends TMRequest {

	public SilentRetrievePasswordRequest(Context context, ITMRequest callerRequest,
            ITMNetorkManager requestManager) {
        super(context, callerRequest, requestManager);        
    }
	
	@Override
    protected void preExecute() throws Exception {

		String[] params = (String[]) _messageData;
		
		JSONArray arr = new JSONArray();

		// The array is positional, so order matters: {"a","b"} becomes ["a","b"]. Fewer than two
		// elements throws, and extra elements are dropped.
		arr.put(params[0]);
		arr.put(params[1]);
        _postString = arr.toString();
    }
}
