/*
 * Sends a call request by reusing the send-message request and changing only how recipients are
 * written. Each uri becomes an object in a "recipients" array with the fixed type "HOME_PHONE" and
 * address type "0". The parent constructor always receives true as its last argument.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.utils.JsonWriter;

import java.io.IOException;

public class TMsendCallRequest extends TMGetSendMessageRequest {

    private static final String TAG = "TMsendCallRequest";

    public TMsendCallRequest(Context context, ITMRequest iNotifyRequest, ITMNetorkManager networkManager, boolean isSCAll) {
        super(context, iNotifyRequest, networkManager, true);
    }

    @Override
    protected void writeRecipents(JsonWriter writer, String[] uris) throws IOException {
        writer.name("recipients");
        writer.beginArray();

        for (String uri : uris) {
            writer.beginObject();
            writer.name("value").value(uri);
            writer.name("type").value("HOME_PHONE");
            writer.name("addrestype").value("0");
            writer.endObject();
        }
        writer.endArray();
    }

}
