/*
 * Builds the JSON body that carries login credentials. getJsonObject fills one object with a class
 * tag, the username and the password, and toJson wraps that object in a one-element array.
 * Subclasses reuse getJsonObject as the first element of larger requests.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingAuthenticationReq {

	public static final String AUTH_CLASS_NAME = "telemessage.web.services.AuthenticationDetails";
	public static final String JSON_CLASS = "class";
	private static final String JSON_USER_NAME_TYPE = "username";
	private static final String JSON_PASSWORD = "password";

	protected String _userName, _password;

	public BillingAuthenticationReq(String userName, String password) {
		_userName = userName;
		_password = password;
	}

	public String toJson() {
		JSONObject authJson = getJsonObject();
		if (authJson != null) {
			JSONArray jsonArr = new JSONArray();
			jsonArr.put(authJson);
			return jsonArr.toString();
		}

		// Reached only when getJsonObject caught an exception and returned null.
		return null;
	}

	public JSONObject getJsonObject() {
		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put(JSON_CLASS, AUTH_CLASS_NAME);
			resultObj.put(JSON_USER_NAME_TYPE, _userName);
			resultObj.put(JSON_PASSWORD, _password);

			return resultObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
