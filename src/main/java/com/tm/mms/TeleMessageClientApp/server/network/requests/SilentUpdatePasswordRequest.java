/*
 * Builds a billing authentication JSON body from the first two strings in _messageData and stores
 * it in _postString before the request runs.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class SilentUpdatePasswordRequest extends TMRequest {

	public SilentUpdatePasswordRequest(Context context, ITMRequest callerRequest,
            ITMNetorkManager requestManager) {
        super(context, callerRequest, requestManager);        
    }
	
	@Override
    protected void preExecute() throws Exception {

    	// Element 0 and element 1 are passed to BillingAuthenticationReq in that order; a shorter
    	// array throws ArrayIndexOutOfBoundsException from preExecute.
    	String[] src = (String[]) _messageData;
    	BillingAuthenticationReq req = new BillingAuthenticationReq(src[0], src[1]);
    	
        _postString = req.toJson();
     }
}
