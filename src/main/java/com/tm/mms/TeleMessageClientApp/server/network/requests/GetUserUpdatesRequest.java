/*
 * Sends the stored username, password and device identifier as a one-element JSON array, then
 * reads the response and shows dialog 32. getJasonObject returns the first response object only
 * when its resultCode is 0, and it clears the trial-ended flag in that case. Otherwise it records
 * the code in _statusCode, logs out on 45, 37 or 44, sets the trial-ended flag on 55, and returns
 * null.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserUpdatesRequest extends TMRequest
{

    public GetUserUpdatesRequest(Context context, ITMRequest request, ITMNetorkManager netManager)
    {
        super(context, request, netManager);
    }

    @Override
    protected void preExecute() throws Exception
    {
        TMCredentialsStore prefs = TMCredentialsStore.getInstance();
        String userName = prefs.userName(_context);
        String password = prefs.password(_context);
        String deviceId = CommonUtils.getIdentifier(_context);

        JSONObject requestObject = new JSONObject();
        requestObject.put("username", userName);
        requestObject.put("password", password);
        requestObject.put("identifier", deviceId);
        requestObject
                .putOpt("class", "telemessage.web.services.IPDeviceAuthenticationDetails");

        JSONArray postData = new JSONArray();
        postData.put(requestObject);

        _postString = postData.toString();
    }

    @Override
    protected void postExecute() throws Exception
    {
        // Called only for its side effects on preferences, status and logout; the returned object
        // is discarded.
        getJasonObject();
        // The dialog is shown for every result code, including failures, unless parsing throws
        // first.
        TMDialogManager.ShowDialog(_context, 32);
    }

    @Override
    protected JSONObject getJasonObject() throws Exception
    {
        // Expects a JSON array whose first element is an object with an integer resultCode;
        // otherwise a JSONException propagates.
        JSONObject data = new JSONArray((String) _messageData).getJSONObject(0);
        int responseCode = data.getInt("resultCode");
        if (responseCode == 0)
        {
            PrefManager.setBooleanPref(_context, R.string.trial_ended_bool, false);
            return data;
        }
        else
        {
            _statusCode = responseCode;
            if (_statusCode == 45
                    || _statusCode == 37
                    || _statusCode == 44)
            {
                logout();
            }
            else if (_statusCode == 55)
            {
                PrefManager.setBooleanPref(_context, R.string.trial_ended_bool, true);
            }
        }

        return null;
    }
}
