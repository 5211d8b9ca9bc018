package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.Set;

import org.json.JSONArray;

/**
 * Reports received messages (server message ids) as read, so their senders get the READ status
 * through getMessageOperationSlim.
 */
public class TMUpdateMessageOperationRequest extends TMRequest {

    public TMUpdateMessageOperationRequest(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        Set<Long> ids = CommonUtils.uncheckedCast(_messageData);
        JSONArray jIds = new JSONArray();
        for (Long id : ids) {
            jIds.put(id.longValue());
        }
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(jIds);
        builder.put("READ");
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        getJasonObject();
    }

    @Override
    public int getNumberOfTries() {
        return 3;
    }
}
