/*
 * Describes a GET request for the archive setting, filling in the hooks of the TMRequest base
 * class. preRun leaves no body to send, addCustomHeaders marks the exchange as JSON and adds HTTP
 * Basic credentials read from TMCredentialsStore, and getJasonObject turns the reply text held in
 * _messageData into a JSONObject.
 */
package com.tm.mms.TeleMessageClientApp.archive;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.net.HttpURLConnection;

import okhttp3.Credentials;

import org.json.JSONObject;

public class TMGetArchiveSetting extends TMRequest {
    private static final String TAG = "TMGetArchiveSetting";

    public TMGetArchiveSetting(Context context, ITMRequest iReq, TMNetworkManager manager) {
        super(context, iReq, manager);
    }

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG, "preRun");
        // Setting the body string to null leaves nothing to post, as a GET request carries no
        // body.
        this._postString = null;
    }

    @Override
    protected void postRun() throws Exception {
        Log.d(TAG, "postRun");
    }

    @Override
    protected void addCustomHeaders(HttpURLConnection connection) {
        // Credentials.basic yields "Basic " followed by the Base64 of user:password; the values
        // are read from the store on each request, so a changed password takes effect on the next
        // call.
        String authHeader = Credentials.basic(TMCredentialsStore.getInstance().userName(_context), TMCredentialsStore.getInstance().password(_context));

        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Authorization", authHeader);
    }

    @Override
    protected JSONObject getJasonObject() throws Exception {
        JSONObject jason = null;
        try {
            // A null, non-String or malformed _messageData throws here; the catch logs it and the
            // method returns null instead of propagating the error.
            jason = new JSONObject((String)(_messageData));
        } catch (Throwable t) {
            Log.e(TAG, "failed to convert json");
        }

        return jason;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public boolean setDoInput() {
        return false;
    }
}
