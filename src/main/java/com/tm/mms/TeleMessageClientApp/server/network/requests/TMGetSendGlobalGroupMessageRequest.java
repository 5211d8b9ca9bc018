/*
 * Sends a message whose recipients include global groups. preExecute fills the data-map keys that
 * maps from the global-group path lack, then makes sure an outbox row exists. writeRecipents emits
 * one SMS entry per number followed by one GLOBAL_GROUP entry per group of the conversation. It
 * does not call the parent's version, so no dialogGroupId is written.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Sends a broadcast that includes company global groups. Besides the individual numbers, each
 * global group is sent as a recipient of type GLOBAL_GROUP whose value is the server group id;
 * the server expands it to its members.
 */
public class TMGetSendGlobalGroupMessageRequest extends TMGetSendGroupMessageRequest {

    public TMGetSendGlobalGroupMessageRequest(Context context, ITMRequest listener, ITMNetorkManager networkManager) {
        super(context, listener, networkManager, false);
    }

    @Override
    protected void preExecute() throws Exception {
        // The parent's preparation runs first; the defaults below are applied on top of what it
        // leaves.
        super.preExecute();
        // Maps built by prepareSendingGlobalGroupMessage carry no numbers (key 1) and no retry
        // flag (key 22), which the send body and the status rows read.
        Conversation conv = (Conversation) data.get(8);
        // Numbers default to the conversation's recipients only when the caller passed none; a
        // list the caller gave is kept.
        if (data.get(1) == null) {
            data.put(1, conv.getRecipients().getNumbers());
        }
        if (data.get(22) == null) {
            data.put(22, false);
        }
        // ensureOutboxRow returns early once key 6 holds a Uri, so a later call from
        // preExecuteActionIfneed inserts no second row.
        ensureOutboxRow();
    }

    @Override
    protected void writeRecipents(JsonWriter stringWriter, String[] dests) throws IOException {
        stringWriter.name("recipients");
        stringWriter.beginArray();
        // A null dests still yields a recipients array, which then holds only the global groups.
        if (dests != null) {
            for (String dst : dests) {
                stringWriter.beginObject();
                stringWriter.name("value").value(CommonUtils.formatNumber(dst));
                stringWriter.name("type").value("SMS");
                stringWriter.name("addrestype").value("0");
                stringWriter.endObject();
            }
        }
        // Read from the conversation rather than from dests, so the groups are sent even when the
        // number list is empty.
        List<GlobalGroup> groups = ((Conversation) data.get(8)).getGlobalGroups();
        if (groups != null) {
            for (GlobalGroup group : groups) {
                stringWriter.beginObject();
                stringWriter.name("value").value(String.valueOf(group.getParticipantId()));
                stringWriter.name("type").value("GLOBAL_GROUP");
                stringWriter.name("addrestype").value("0");
                stringWriter.endObject();
            }
        }
        stringWriter.endArray();
    }
}
