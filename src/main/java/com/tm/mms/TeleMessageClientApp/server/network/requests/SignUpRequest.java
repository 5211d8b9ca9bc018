/*
 * Turns the source string held in _messageData into the JSON body of a billing sign-up request and
 * stores it in _postString during preExecute.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingSignupReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Builds sign up request
 *
 */
public class SignUpRequest extends TMRequest {

	public SignUpRequest(Context context, ITMRequest callerRequest,
            ITMNetorkManager requestManager) {
        super(context, callerRequest, requestManager);        
    }
	
	@Override
    protected void preExecute() throws Exception {

    	// _messageData must hold a String here; any other type throws ClassCastException out of
    	// preExecute.
    	String src = (String) _messageData;
    	
    	// The other three constructor arguments are fixed literals, so src is the only part that
    	// varies between sign-ups.
    	_postString = new BillingSignupReq("274", src, "65536", "US").toJSON();
    }	
}
