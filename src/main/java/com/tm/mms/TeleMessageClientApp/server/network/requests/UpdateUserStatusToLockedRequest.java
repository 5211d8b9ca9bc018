/*
 * Builds the body of a request that sets the user's status to locked. preExecute reads a user name
 * and password from _messageData and posts the JSON of a BillingAuthenticationReq built from them.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class UpdateUserStatusToLockedRequest extends TMRequest {
    public UpdateUserStatusToLockedRequest(Context context, ITMRequest iTmRequest, ITMNetorkManager iTmNetorkManager) {
        super(context, iTmRequest, iTmNetorkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        // _messageData must be a String array with the user name at 0 and the password at 1; a
        // shorter array throws before the body is built.
        String[] userNameAndPassWord = (String[]) _messageData;
        BillingAuthenticationReq billingAuthenticationReq = new BillingAuthenticationReq(userNameAndPassWord[0], userNameAndPassWord[1]);
        _postString = billingAuthenticationReq.toJson();
    }
}
