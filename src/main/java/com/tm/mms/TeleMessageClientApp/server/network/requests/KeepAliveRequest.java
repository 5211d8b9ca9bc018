/*
 * Sends a keep-alive call. preRun builds the JSON body through JsonIPRequestBuilder.
 * addCustomHeaders sets a JSON content type and an Authorization header from the stored
 * credentials. getJasonObject parses the raw response string held in _messageData. The request
 * allows one try.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Base64;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class KeepAliveRequest extends TMRequest {

    public final String TAG = "KeepAliveRequest";

    public KeepAliveRequest(Context context, ITMRequest parent, TMNetworkManager relatedNetworkManager) {
        super(context, parent, relatedNetworkManager);
    }

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG,"preRun");
        _postString = JsonIPRequestBuilder.buildKeppAliveRequest(_context).toString();
    }

    @Override
    protected void postRun() throws Exception {
        Log.d(TAG,"postRun");
    }

    protected void addCustomHeaders(HttpURLConnection con) {
        con.addRequestProperty("Content-Type", "application/json");

        // Token flavors send "Bearer <access token>". The others send Basic auth built from
        // "user:password".
        if (FlavorConfig.instance().useToken()) {
            con.addRequestProperty("Authorization", "Bearer " + TMCredentialsStore.getInstance().accessToken(_context));
        } else {
            byte[] userPasswordBytes = (TMCredentialsStore
                    .getInstance().userName(_context) + ":" + TMCredentialsStore
                    .getInstance().password(_context)).getBytes();
            // NO_WRAP keeps the encoded value on one line with no trailing newline, which an HTTP
            // header needs. For example, "u:p" gives "Basic dTpw".
            String userNamePassword = Base64.encodeToString(userPasswordBytes, Base64.NO_WRAP);
            userNamePassword = "Basic " + userNamePassword;
            con.addRequestProperty("Authorization", userNamePassword);
        }
    }

    @Override
    protected JSONObject getJasonObject() throws Exception {
        JSONObject jsonObject = null;
        // Any parse failure, including _messageData not being a String, is logged, and the method
        // returns null instead of throwing.
        try {
            jsonObject = new JSONObject((String) _messageData);
        }
        catch (Throwable t) {
            Log.e(TAG, "failed to convert json");
        }

        return jsonObject;
    }

    @Override
    public int getNumberOfTries() {
        return 1;
    }
}
