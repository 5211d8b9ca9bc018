/*
 * Asks the server for app version information, with a single attempt. preRun builds the body with
 * JsonIPRequestBuilder.buildGetAppVersionRequest, and postRun only logs, so the response text
 * stays in _messageData, where getJasonObject parses it for the caller. Each request is sent with
 * a JSON content type and an Authorization header. The header holds either a bearer token or Basic
 * credentials, depending on the flavor configuration.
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

public class VersionAutomaticRollOutRequest extends TMRequest {
    private static final String TAG = "VersionAutomaticRollOutRequest";

    public VersionAutomaticRollOutRequest(Context context, ITMRequest request, TMNetworkManager networkManager) {
        super(context, request, networkManager);
    }

    @Override
    protected void preRun() throws Exception {

        Log.d(TAG, "preRun");

        _postString = JsonIPRequestBuilder.buildGetAppVersionRequest(_context).toString();
    }

    @Override
    protected void postRun() throws Exception {
        Log.d(TAG, "postRun");

    }

        @Override
        public int getNumberOfTries() {
            // Only one attempt is made; a failed request is not retried.
            return 1;
        }

        @Override
        protected void addCustomHeaders(HttpURLConnection urlConnection) {
            urlConnection.addRequestProperty("Content-Type", "application/json");
            // The flavor decides between a stored access token and Basic authentication.
            if (FlavorConfig.instance().useToken()) {
                String tokenHeader = "Bearer " + TMCredentialsStore.getInstance().accessToken(_context);
                urlConnection.addRequestProperty("Authorization", tokenHeader);
            } else {
                String user = TMCredentialsStore.getInstance().userName(_context);
                String Password = TMCredentialsStore.getInstance().password(_context);

                // Basic credentials are "user:password" encoded as Base64; NO_WRAP keeps line
                // breaks out of the header value.
                String contentString = user + ":" + Password;
                String basicHeader = "Basic "
                        + Base64.encodeToString(contentString.getBytes(), Base64.NO_WRAP);
                urlConnection.addRequestProperty("Authorization", basicHeader);
            }
        }

        @Override
        protected JSONObject getJasonObject() throws Exception {

            try {
                // Text that cannot be parsed is logged and yields null rather than an exception.
                JSONObject jsonObject = new JSONObject((String) _messageData);
                return jsonObject;
            } catch (Throwable e) {
                Log.e(TAG, "failed to convert json");
            }
            return null;
        }
    }
