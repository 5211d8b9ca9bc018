/*
 * Refreshes the OAuth access token from the stored refresh token. It keeps its parent's token
 * request and result handling and changes only three things: the URL it builds, what a 401 does,
 * and that it runs serially.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

/**
 * OAuth refresh-token grant, queued by the network manager when a request gets 401. Same request
 * and result (access_token / refresh_token map) as the password grant of TMgetTokenRequest.
 */
public class TMRefreshTokenRequest extends TMgetTokenRequest {
    private static final String TAG = "TMRefreshTokenRequest";

    public TMRefreshTokenRequest(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    /**
     * Both arguments are ignored: the stored refresh token is sent.
     */
    @Override
    public String buildUrl(String user, String password) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").encodedAuthority(Definitions.BaseOauthUrl.replace("https://", ""))
                .encodedPath(Definitions.oToken);
        // appendQueryParameter encodes each value, so a refresh token with reserved characters
        // reaches the server intact.
        builder.appendQueryParameter("grant_type", "refresh_token");
        builder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
        builder.appendQueryParameter("refresh_token", TMCredentialsStore.getInstance().refreshToken(_context));
        Log.d(TAG, "buildUrl");
        return builder.build().toString();
    }

    /**
     * A rejected refresh token cannot be refreshed again, so 401 here is a failure (the listener
     * then signs the user out) instead of another login task.
     */
    @Override
    protected void handleUnauthorize() {
        startRun = false;
        handleFailure();
    }

    @Override
    public int getNumberOfTries() {
        return 3;
    }

    /**
     * Serial, so that when it finishes the network manager starts the first serial request still
     * queued (the one that got the 401, reset by addLoginTask) again, now with the new token;
     * serial requests queued meanwhile wait behind that one.
     */
    @Override
    public boolean workSerial() {
        return true;
    }
}
