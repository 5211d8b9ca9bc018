/*
 * Requests a group's avatar and returns it as a one-entry map keyed by the group id. preRun sends
 * the builder's default request and sets avatar to a one-byte array. postRun keeps the avatar only
 * when it is longer than one byte and _messageData is still null; otherwise it maps the id to
 * null. In both cases it replaces _messageData with the map.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.HashMap;
import java.util.Map;

public class TMGetGroupAvatarRequest extends TMRequest {
    /**
     * This is used as the result map's key, as its decimal string.
     */
    long groupId;

    public TMGetGroupAvatarRequest(Context context, ITMRequest message, ITMNetorkManager manager, long groupId) {
        super(context, message, manager);
        this.groupId = groupId;
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder jsonIpRequestBuilder = new JsonIPRequestBuilder(_context);
        _postString = jsonIpRequestBuilder.getRequest().toString();
        Log.d("TMGetGroupAvatarRequest", "preRun");
        // A length of 1 is read by postRun as no avatar, so unless a longer array replaces it
        // first, the result maps to null.
        avatar = new byte[1];
    }

    @Override
    protected void postRun() throws Exception {
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        if ((avatar.length > 1) && _messageData == null) {
            Log.d("TMGetGroupAvatarRequest", "avatar =! null");
            map.put(String.valueOf(groupId), avatar);
        } else {
            Log.d("TMGetGroupAvatarRequest", "avatar == null");
            map.put(String.valueOf(groupId), null);
        }
        _messageData = map;
    }
}
