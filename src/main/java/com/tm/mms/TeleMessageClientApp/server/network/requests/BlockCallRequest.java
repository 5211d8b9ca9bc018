/*
 * Request that sends a list of numbers to the block-list service. preRun turns the list given at
 * construction into the JSON post body, and addCustomHeaders marks the body as JSON and attaches
 * Basic credentials from TMCredentialsStore. buildUrl picks the endpoint suffix for an add, remove
 * or update action, and the request is tried once.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Base64;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class BlockCallRequest extends TMRequest {
	
	public final String TAG = "BlockCallRequest";
	List<String> list = null;

	public enum TYPE {
		ADD,REMOVE,UPDATE
	};
	
	public BlockCallRequest(Context context, ITMRequest request, TMNetworkManager manager, List<String> blockList) {
		super(context, request, manager);
		list = blockList;
	}
	
	/**
	 * Appends the action word to the base endpoint, so ADD gives the base followed by "add"; the
	 * default branch returns the base unchanged.
	 */
	public String buildUrl(TYPE type) {
		String endPoint = Definitions.uBase7;
		
		switch (type) {
		case ADD:
			endPoint += "add";
			break;
		case REMOVE:
			endPoint += "remove";
			break;

		case UPDATE:
			endPoint += "update";
			break;
			
		default:
			break;
		}
		
		return endPoint;
	}

	@Override
	protected void preRun() throws Exception {
		Log.d(TAG, "preRun");
		_postString = JsonIPRequestBuilder.buildBlockNumberRequest(list).toString();
	}
	

	@Override
	protected void postRun() throws Exception {
		Log.d(TAG, "postRun");
	}

	@Override
	protected void addCustomHeaders(HttpURLConnection con) {
		con.addRequestProperty("Content-Type", "application/json");
		// The Basic value is Base64 of "user:password" encoded with NO_WRAP, so no line break ends
		// up inside the header.
		con.addRequestProperty("Authorization",	"Basic " + Base64.encodeToString(
				(TMCredentialsStore.getInstance().userName(_context) + ":" + 
				TMCredentialsStore.getInstance().password(_context)).getBytes(), Base64.NO_WRAP));
	}

	@Override
	protected JSONObject getJasonObject() throws Exception {
		// Returns null instead of throwing when _messageData is not parseable JSON; the failure is
		// only logged.
		JSONObject jsonBody = null;
		try {
			jsonBody = new JSONObject((String) _messageData);
		} catch (Throwable e) {
			Log.e(TAG, "failed to convert json");
		}
		return jsonBody;
	}
	
	@Override
	public int getNumberOfTries() {
		return 1;
	}

}
