/*
 * Asks the server about a set of phone numbers and replaces the request data with the numbers it
 * returns. preRun posts a JSON array holding the number list and a validation-mode object with
 * activeAppIsMandatory set to false. postRun collects the response's "list" array into a HashSet.
 * The two dump hooks mask username and password values before logging.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryRequest extends TMRequest
{
    public static final String ACTIVE_APP_IS_MANDATORY = "activeAppIsMandatory";
    private static final String TAG = "IsAliveRequest";

    public DiscoveryRequest(Context context, ITMRequest request, ITMNetorkManager netManager)
    {
        super(context, request, netManager);
    }

    @Override
    protected void preRun() throws Exception
    {
        List<String> numbers = null;

        // The caller may supply the numbers as a HashSet or as a List; a set is copied into a list
        // before it is wrapped in a JSONArray.
        if (_messageData instanceof HashSet)
        {
            numbers = new ArrayList<String>((HashSet<String>) _messageData);
        }
        else
        {
            numbers = ((List<String>) CommonUtils.uncheckedCast(_messageData));
        }
        JsonRequestBuilder builder = new JsonRequestBuilder(_context);
        builder.put(new JSONArray(numbers));
        JSONObject validationMode = new JSONObject();
        validationMode.put(ACTIVE_APP_IS_MANDATORY, false);
        validationMode.put("class", "telemessage.web.services.ValidationMode");
        builder.put(validationMode);

        this._postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception
    {
        // If getJasonObject returns null, _messageData is left as it was instead of being replaced
        // by a set.
        JSONObject jObject = getJasonObject();
        if (jObject != null)
        {
            HashSet<String> numbersSet = new HashSet<String>();
            JSONArray array = jObject.getJSONArray("list");
            for (int i = 0; i < array.length(); i++)
            {
                // Each entry is cast to String, so a non-string entry throws ClassCastException;
                // duplicates collapse in the set.
                numbersSet.add((String) array.get(i));
            }
            this._messageData = numbersSet;
        }
    }

    @Override
    protected void dumpPost()
    {
        String postString = _postString;
        if (postString != null)
        {
            // Case-insensitive on the key, so "\"Password\":\"abc\"" is logged as
            // "\"Password\":\"****\""; the value may hold word or punctuation characters other
            // than &.
            postString = postString
                    .replaceAll("\"(?i)(password|username)\":\"[\\w\\p{Punct}&&[^&]]*?\"", "\"$1\":\"****\"");
        }
        Log.bigNetworkTrace(getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + postString);
    }

    @Override
    protected void dumpResponse()
    {
        String responseString = (String) _messageData;
        // Masks text written as a quoted key followed by a colon and a space, turning "\"password:
        // abc\"" into "\"password\":\"****\"".
        responseString = responseString
                .replaceAll("\"(?i)(Password|Username|password|username): [\\w\\p{Punct}&&[^&]]*?\"",
                        "\"$1\":\"****\"");
        Log.bigNetworkTrace(getClass().getName(), "execute ; response =" + responseString);
    }

}
