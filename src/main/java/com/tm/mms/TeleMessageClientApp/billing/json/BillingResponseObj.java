/*
 * Holds the result code and description of a billing server response, either given directly or
 * parsed from the first object of the response JSON array. Subclasses extend
 * extractDataFromResponse to read more fields, calling this version first.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingResponseObj {

	public final static String JSON_ERROR_CODE = "resultCode";
	public final static String JSON_ERROR_STR = "resultDescription";

	private int _errorCode;
	private String _errorStr;

	public BillingResponseObj(int errorCode, String errorStr) {
		_errorCode = errorCode;
		_errorStr = errorStr;
	}

	/**
	 * Calls an overridable method, so a subclass override runs before that subclass's own field
	 * initializers.
	 */
	public BillingResponseObj(String responseJSON) {
		extractDataFromResponse(responseJSON);
	}

	protected void extractDataFromResponse(String responseJSON) {
		// response JSON should look like '[{"resultCode":106,"resultDescription":"No such user in the system","requestId":"1366733130423","userFields":[]}]'
		JSONArray jsonArr;

		try {
			jsonArr = new JSONArray(responseJSON);

			JSONObject firstObj = jsonArr.getJSONObject(0);
			_errorCode = firstObj.getInt(JSON_ERROR_CODE);
			_errorStr = firstObj.getString(JSON_ERROR_STR);

		} catch (JSONException e) {
			// Nothing reaches the caller. If the description is missing, the code is already
			// parsed and the string stays null; if the code is missing, it stays 0.
			e.printStackTrace();
		}

	}


	public int getErrorCode() {
		return _errorCode;
	}

	public void setErrorCode(int errorCode) {
		this._errorCode = errorCode;
	}

	public String getErrorStr() {
		return _errorStr;
	}

	public void setErrorStr(String errorStr) {
		this._errorStr = errorStr;
	}

}
