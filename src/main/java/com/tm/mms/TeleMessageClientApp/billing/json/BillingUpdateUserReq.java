package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates one user field; the request is authenticated by the inherited username and password.
 */
public class BillingUpdateUserReq extends BillingAuthenticationReq {

	BillingUserField _userField = null;

	public BillingUpdateUserReq(String userName, String password, String fieldName, String value) {
		super(userName, password);

		long currentTime = System.currentTimeMillis();
		// The date is the creation time in milliseconds as a string; options are null.
		_userField = new BillingUserField(BillingUserField.CLASS_NAME, Long.toString(currentTime), fieldName, null, value);

	}

	@Override
	public String toJson() {

		// IMPORTANT !
		// the json contains 2 parts: a json of the authentication object - class,username,password
		// and a json of the list of requiredFields to update - each userField contain class, options, name, date, values
		JSONObject authObj = getJsonObject();
		JSONObject userFieldObj = _userField.getJsonObject();

		JSONArray fieldsArr = new JSONArray();
		JSONArray resultArr = new JSONArray();

		fieldsArr.put(userFieldObj);
		resultArr.put(authObj);
		// The authentication object comes first, then the array of fields: [{auth},[{field}]].
		resultArr.put(fieldsArr);

		return resultArr.toString();
	}

}
