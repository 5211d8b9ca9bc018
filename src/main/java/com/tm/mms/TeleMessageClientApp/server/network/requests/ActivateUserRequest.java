/*
 * Activation request that sends the login pair from _messageData as a billing authentication JSON
 * body, parses the reply through getJasonObject afterwards, and allows up to three tries.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class ActivateUserRequest extends TMRequest{

	
	
	
	public ActivateUserRequest(Context context, ITMRequest request,
			ITMNetorkManager manager) {
		super(context, request, manager);
	}

	@Override
	protected void preExecute() throws Exception {
		// _messageData must be a String array with at least two entries, used in that order; a
		// shorter array throws here.
		String[] loginInfo = (String[]) _messageData;
		BillingAuthenticationReq connectionData = new BillingAuthenticationReq(loginInfo[0], loginInfo[1]);
		_postString = connectionData.toJson();
	}

	@Override
	protected void postExecute() throws Exception {
		getJasonObject();
	}

	@Override
	public int getNumberOfTries() {
		return 3;
	}
}
