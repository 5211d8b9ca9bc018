package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Pair;

import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates the user's own fields (name/value pairs such as FIRST_NAME, EMAIL). An HTTP success
 * always reaches onSuccess: its result is null when the server accepted the fields (resultCode 0),
 * otherwise the server's resultDescription, which the caller shows.
 */
public class TMUpdateUserRequest extends TMRequest {

    public TMUpdateUserRequest(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        ArrayList<Pair<String, String>> fields = CommonUtils.uncheckedCast(_messageData);
        JSONArray jFields = new JSONArray();
        for (Pair<String, String> field : fields) {
            JSONObject jField = new JSONObject();
            jField.put(Definitions.tClass, Definitions.cStart + Definitions.cUserFields);
            jField.put(Definitions.tName, field.first);
            jField.put(Definitions.tValue, field.second);
            jField.put(Definitions.tDate, System.currentTimeMillis());
            jFields.put(jField);
        }
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(jFields);
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        JSONObject result = new JSONArray((String) _messageData).getJSONObject(0);
        _messageData = result.getInt(Definitions.tResultCode) == 0 ? null
                : result.optString(Definitions.tResultDesc, String.valueOf(result.getInt(Definitions.tResultCode)));
    }
}
