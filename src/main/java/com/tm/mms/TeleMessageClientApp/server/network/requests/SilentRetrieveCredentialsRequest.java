/*
 * Serializes a four-element String array from _messageData into a positional JSON array and stores
 * it as the request body _postString in preExecute.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class SilentRetrieveCredentialsRequest extends TMRequest {

	public SilentRetrieveCredentialsRequest(Context context, ITMRequest callerRequest,
            ITMNetorkManager requestManager) {
        super(context, callerRequest, requestManager);        
    }
	
	@Override
    protected void preExecute() throws Exception {

		// At least four elements are required; a shorter array throws
		// ArrayIndexOutOfBoundsException, and extra elements are ignored.
		String[] params = (String[]) _messageData;
		
		JSONArray arr = new JSONArray();

		arr.put(params[0]);
		// Elements 1 and 2 are sent as JSON numbers, so they must parse as ints: "12" becomes 12,
		// while a non-numeric string throws NumberFormatException.
		arr.put(Integer.parseInt(params[1]));
		arr.put(Integer.parseInt(params[2]));
		arr.put(params[3]);
        _postString = arr.toString();
    }
}
