/*
 * Confirms a server command. preExecute reads the command's opId from _messageData and builds a
 * JSON array of two objects: the device's authentication details first, then the command itself.
 * setStatus must be called before execution for a status to reach the body, and getCommandId
 * returns the opId once preExecute has run.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmCommandRequest extends TMRequest {
	int opId = 0;
	/**
	 * -1 means no status was set; only values of 1 or more switch the command to the claim class.
	 */
	int status = -1;

	public ConfirmCommandRequest(Context context, ITMRequest request, ITMNetorkManager manager) {
		super(context, request, manager);
	}

	@Override
	protected void preExecute() throws Exception {
		opId = (Integer) _messageData;
		String username = TMCredentialsStore.getInstance().userName(_context);
		String password = TMCredentialsStore.getInstance().password(_context);
		

		JSONObject usernameJson = new JSONObject();
		usernameJson.put("username", username);		
		usernameJson.put("password", password);
		usernameJson.put("identifier", CommonUtils.getIdentifier(_context));
		usernameJson.putOpt("class", "telemessage.web.services.IPDeviceAuthenticationDetails");
		
		JSONArray jArray = new JSONArray();
		jArray.put(usernameJson);
		JSONObject command = new JSONObject();
		try {
			command.put("opId", opId);
			// For example, status 2 sends class ClaimUserCommand with status 2, while the default
			// -1 or a 0 sends a plain UserCommand with no status field.
			if (status >= 1) {
				command.put("class", "telemessage.web.services.settings.ClaimUserCommand");
				command.put("status", status);
			} else {
				command.put("class", "telemessage.web.services.settings.UserCommand");
			}
		} catch (Exception e) {
		}
		
		jArray.put(command);
		_postString = jArray.toString();
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	protected void postRun() throws Exception {
		getJasonObject();
	}
	
	public int getCommandId() {
		return opId;
	}
	
	@Override
	public int getNumberOfTries() {
		return 3;
	}

}
