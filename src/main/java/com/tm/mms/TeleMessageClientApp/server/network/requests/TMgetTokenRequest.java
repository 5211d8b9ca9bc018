/*
 * Fetches OAuth access and refresh tokens using the password grant. buildUrl puts the grant
 * parameters and the user's credentials into the query string of the token endpoint, and preRun
 * sends an empty body. postRun parses the raw response text left in _messageData and replaces it
 * with a map holding "access_token" and "refresh_token". The logging overrides print placeholders
 * instead of the URL and the response.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TMgetTokenRequest extends TMRequest {
    private static final String TAG = "TMgetTokenRequest";

    public TMgetTokenRequest(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG, "preRun");
        _postString = "";
    }

    @Override
    protected void postRun() throws Exception {
        Log.d(TAG, "postRun");
        //try to parse

        JSONObject bodyObj = getJasonObject();
        // optString gives "" for a missing key, so the map always holds both keys.
        String access_token = bodyObj.optString("access_token");
        String refresh_token = bodyObj.optString("refresh_token");
        Map<String, String> tokens = new HashMap<>();
        tokens.put("access_token", access_token);
        tokens.put("refresh_token", refresh_token);

        _messageData = tokens;
    }

    public String buildUrl(String user, String password) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").encodedAuthority(Definitions.BaseOauthUrl.replace("https://", ""))
                .encodedPath("oauth/token");
        builder.appendQueryParameter("grant_type", "password");
        builder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
        builder.appendQueryParameter("scope", "profile");
        builder.appendQueryParameter("username", user);
        builder.appendQueryParameter("password", password);

        String postURL = builder.build().toString();
        Log.d(TAG, "scope profile " + user);
        return postURL;
    }
    @Override
    protected void addCustomHeaders(HttpURLConnection urlConnection) {
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Keep-Alive", "header");
        // The form content type matches the empty body, since every parameter travels in the query
        // string.
        urlConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
    }

    @Override
    protected JSONObject getJasonObject() throws Exception {

        try {
            // Expects _messageData to still hold the response text; if parsing fails, the error is
            // logged and null is returned.
            JSONObject jsonObject = new JSONObject((String) _messageData);
            return jsonObject;
        } catch (Throwable e) {
            Log.e(TAG, "failed to convert json");
        }
        return null;
    }

    @Override
    protected void dumpPost() {
        // The URL is masked because it carries the user name and password.
        Log.v(getClass().getName(), "execute ; url = ******************************************");
    }

    @Override
    protected void dumpResponse() {
        Log.v(getClass().getName(), "dumpResponse ; ????????");
    }
}
