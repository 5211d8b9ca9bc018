/*
 * Broadcast-list variant of the group send request: it only fixes ignoreArchive to false. Body
 * building, the outbox row and result handling are all inherited, and since a broadcast
 * conversation carries no positive group id, no dialogGroupId is written.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;

/**
 * Sends a broadcast-list message: one request to every number of the list, kept as a single
 * outbox row in the broadcast thread (see TMGetSendGroupMessageRequest). A broadcast has no
 * dialog group id, so only the numbers are sent.
 */
public class TMGetSendBroadcastMessageRequest extends TMGetSendGroupMessageRequest {

    public TMGetSendBroadcastMessageRequest(Context context, ITMRequest listener, ITMNetorkManager networkManager) {
        super(context, listener, networkManager, false);
    }
}
