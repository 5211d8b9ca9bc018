/*
 * Asks the server whether each number in a list is alive and turns the reply into a
 * number-to-Boolean map. preExecute keeps the list in numbersToVerify and posts it through
 * JsonRequestBuilder. postExecute reads _messageData as the raw response string: an array whose
 * first object holds resultDescription and a map. It then replaces _messageData with the parsed
 * map, using the list kept by preExecute.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IsAliveRequest extends TMRequest {

    private static final String TAG = "IsAliveRequest";
    private List<String> numbersToVerify;

    public IsAliveRequest(Context context, ITMRequest parent, ITMNetorkManager relatedNetworkManager) {
        super(context, parent, relatedNetworkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        JsonRequestBuilder builder = new JsonRequestBuilder(_context);
        numbersToVerify = (List<String>) _messageData;
        JSONArray arr = new JSONArray(numbersToVerify);
        builder.put(arr);
        _postString = builder.getRequest().toString();
    }

    protected void postExecute() throws Exception {
        HashMap<String, Boolean> data = new HashMap<String, Boolean>();
        JSONArray __jarr = new JSONArray((String) _messageData);
        JSONObject js = __jarr.getJSONObject(0);

        // Any description other than "OK" (case ignored) marks every requested number false; for
        // example ["a","b"] becomes {a=false, b=false}.
        if (!js.getString("resultDescription").equalsIgnoreCase("OK")) {
            for (String number : numbersToVerify) {
                data.put(number, false);
            }
            _messageData = data;
            Log.w(TAG, "parseIsAlive: Can't verify numbers: " + numbersToVerify.toString());
            return;
        }
        // On "OK" the server's map is copied key by key. Requested numbers missing from it are
        // absent from the result, and a value that is not a boolean makes the cast throw.
        JSONObject mapObj = __jarr.getJSONObject(0).getJSONObject("map");

        Iterator<String> keys = mapObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean value = (Boolean) mapObj.get(key);
            data.put(key, value);
        }
        _messageData = data;
    }
}
