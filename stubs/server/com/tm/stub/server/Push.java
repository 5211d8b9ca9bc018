// Stand-in for the push (FCM) side of the app's server, which can't be had here: hands the data
// payloads StandInServer queued for a user to the app's TMFcmListenerService, as FCM would.
package com.tm.stub.server;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;

import java.util.List;
import java.util.Map;

public final class Push {

    private Push() {
    }

    /** The FCM message carrying this data map; new inbox messages go with high priority. */
    public static RemoteMessage toRemoteMessage(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        bundle.putString("from", "stand-in-server");
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        bundle.putString("google.priority", "Get Inbox".equals(data.get("Type")) ? "high" : "normal");
        return new RemoteMessage(bundle);
    }

    /** Delivers (and removes) every payload pending for the user; returns how many. */
    public static int deliver(StandInServer server, String phone, TMFcmListenerService service) {
        List<Map<String, String>> payloads = server.takePushes(phone);
        for (Map<String, String> data : payloads) {
            service.onMessageReceived(toRemoteMessage(data));
        }
        return payloads.size();
    }
}
