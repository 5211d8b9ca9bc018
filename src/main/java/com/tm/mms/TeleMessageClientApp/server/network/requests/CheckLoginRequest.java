/*
 * Login check request that turns the two-string login info in _messageData into a billing
 * authentication JSON post body; sending and retries are left to TMRequest.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class CheckLoginRequest extends TMRequest{

	
	
	public CheckLoginRequest(Context context, ITMRequest request,
			ITMNetorkManager manager) {
		super(context, request, manager);
	
	}

	@Override
	protected void preExecute() throws Exception {
		// Expects a String array with at least two entries; a non-array or a shorter array throws
		// out of preExecute.
		String[] loginInfo = (String[]) _messageData;
		BillingAuthenticationReq connectionData = new BillingAuthenticationReq(loginInfo[0], loginInfo[1]);
		_postString = connectionData.toJson();
	}
}
