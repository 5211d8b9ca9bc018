/*
 * Builds the signup request. The constructor turns user type, username, app and country into four
 * user-field entries, and toJSON serialises them as one array nested inside an outer array.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import java.util.ArrayList;

import org.json.JSONArray;

public class BillingSignupReq {

	public static final String CLASS_NAME = "telemessage.web.services.UserField";
	private static final String JSON_NAME_USER_TYPE = "USER_TYPE";
	private static final String JSON_NAME_USERNAME = "USERNAME";
	private static final String JSON_NAME_APP = "APP";
	private static final String JSON_NAME_COUNTRY = "COUNTRY";
	public static final String JSON_NAME_COUNTRY_VALUE = "US";
	/**
	 * Filled once by the constructor in the order USER_TYPE, USERNAME, APP, COUNTRY, and toJSON
	 * emits them in that order.
	 */
	ArrayList<BillingUserField> _requests = null;

	public BillingSignupReq(String userType, String userName, String app, String country) {
		// Read once so that all four fields carry the same date string, the current epoch time in
		// milliseconds.
		long currentTime = System.currentTimeMillis();

		// Each field pairs a fixed name with the caller's value, and options is always null.
		BillingUserField requestUserType = new BillingUserField(CLASS_NAME, Long.toString(currentTime), JSON_NAME_USER_TYPE, null, userType);
		BillingUserField requestUserName = new BillingUserField(CLASS_NAME, Long.toString(currentTime), JSON_NAME_USERNAME, null, userName);
		BillingUserField requestApp = new BillingUserField(CLASS_NAME, Long.toString(currentTime), JSON_NAME_APP, null, app);
		BillingUserField requestCountry = new BillingUserField(CLASS_NAME, Long.toString(currentTime), JSON_NAME_COUNTRY, null, country);

		_requests = new ArrayList<>();
		_requests.add(requestUserType);
		_requests.add(requestUserName);
		_requests.add(requestApp);
		_requests.add(requestCountry);
	}

	public String toJSON() {
		// the string should look like this "[  [  {  "class":"telemessage.web.services.UserField","date":"1366278703213","name":"USER_TYPE", "options":"", "value":"client"  },  {  "class":"telemessage.web.services.UserField", "date":"1366278703213","name":"USERNAME", "options":"","value":"<username>"  },  {  "class":"telemessage.web.services.UserField","date":"1366278703213","name":"APP", "options":"","value":"client"  },  {  "class":"telemessage.web.services.UserField","date":"1366278703213","name":"COUNTRY", "options":"","value":"US"  }  ]  ]"

		int amount = _requests.size();
		// Each element is the object from BillingUserField.getJsonObject, which is never null.
		JSONArray fieldsArrJson = new JSONArray();
		for (int i = 0; i < amount; i++) {
			BillingUserField userField = _requests.get(i);
			fieldsArrJson.put(userField.getJsonObject());
		}

		// The outer array wraps the field list, so the result has the shape [[field, field, field,
		// field]].
		JSONArray resultArr = new JSONArray();
		resultArr.put(fieldsArrJson);

		return resultArr.toString();
	}

}
