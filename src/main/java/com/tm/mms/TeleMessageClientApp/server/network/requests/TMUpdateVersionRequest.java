package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Reports the installed app version name to the server. The result is the reported version.
 */
public class TMUpdateVersionRequest extends TMRequest {

    private final String version;

    public TMUpdateVersionRequest(Context context, ITMRequest request, ITMNetorkManager networkManager, String version) {
        super(context, request, networkManager);
        this.version = version;
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(version);
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        getJasonObject();
        _messageData = version;
    }
}
