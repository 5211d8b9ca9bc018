/*
 * Describes a request that uploads the archive-support flag, filling in the TMRequest hooks.
 * preRun builds the JSON body from ArchiveManager's flag, addCustomHeaders sends it as JSON with
 * HTTP Basic credentials from TMCredentialsStore, and getJasonObject parses the reply text. It
 * does not override getRequestMethod, so the request method is whatever TMRequest supplies.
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

public class TMSetArchiveSetting extends TMRequest {
    private static final String TAG = "TMSetupdateArchiveSupportSetting";

    public TMSetArchiveSetting(Context context, ITMRequest iReq, TMNetworkManager manager) {
        super(context, iReq, manager);
    }

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG, "preRun");
        // The value comes from ArchiveManager.getArchiveFlag, which returns false, so the body is
        // always {"isArchiveSupported":false}.
        JSONObject jason = new JSONObject();
            jason.put("isArchiveSupported", ArchiveManager.getInstance(this._context).getArchiveFlag());
        this._postString = jason.toString();
    }

    @Override
    protected void postRun() throws Exception {
        Log.d(TAG, "postRun");
    }

    @Override
    protected void addCustomHeaders(HttpURLConnection connection) {
        // Credentials are read from the store each time the headers are built, not captured when
        // the request is created.
        String authHeader = Credentials.basic(TMCredentialsStore.getInstance().userName(_context), TMCredentialsStore.getInstance().password(_context));

        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Authorization", authHeader);
    }

    @Override
    protected JSONObject getJasonObject() throws Exception {
        JSONObject jason = null;
        try {
            // Parses the reply the same way as the get request: any failure, including a null or
            // non-String _messageData, is logged and returns null.
            jason = new JSONObject((String)(_messageData));
        } catch (Throwable t) {
            Log.e(TAG, "failed to convert json");
        }

        return jason;
    }
}
