/*
 * Holds a message URI string and an integer status, and turns them into a JSON string under the
 * MMSUri and MMSStatus keys.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MMSStateObj {
	public static final String JSON_TMMS_URI_STR = "MMSUri";
	public static final String JSON_MMS_STATUS_STR = "MMSStatus";

	private String _uri;
	private int _status;

	public MMSStateObj(String uri, int status) {
		this.setStatus(status);
		this.setUri(uri);
	}

	/**
	 * With org.json, a null URI removes the MMSUri key from the output. A JSONException is
	 * swallowed and null is returned.
	 */
	public String toJSON() {
		JSONObject tmpJson = new JSONObject();
		try {
			tmpJson.put(JSON_TMMS_URI_STR, this._uri);
			tmpJson.put(JSON_MMS_STATUS_STR, this._status);
			return tmpJson.toString();
		} catch (JSONException e) {

		}
		return null;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return _status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this._status = status;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return _uri;
	}

	/**
	 * @param uri
	 *            the uri to set
	 */
	public void setUri(String uri) {
		this._uri = uri;
	}
}
