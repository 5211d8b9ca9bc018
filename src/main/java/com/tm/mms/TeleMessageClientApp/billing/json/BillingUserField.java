/*
 * Describes one named user field (request class, date, name, options, value) and turns it into a
 * JSON object keyed by the constants here. Signup and update requests collect these objects into
 * arrays.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUserField {

	public static final String CLASS_NAME = "telemessage.web.services.UserField";
	public static final String JSON_CLASS = "class";
	public static final String JSON_OPRIONS = "options";
	public static final String JSON_VALUE = "value";
	public static final String JSON_NAME = "name";
	public static final String JSON_DATE = "date";

	/**
	 * _values holds the single value exposed by getValue and setValue.
	 */
	protected String _date, _name, _options, _values, _reqClass;

	public BillingUserField(String reqClass, String date, String name, String options, String value) {
		_reqClass = reqClass;
		_date = date;
		_name = name;
		_options = options;
		_values = value;
	}

	/**
	 * Serialises a lone object, not wrapped in an array.
	 */
	public String toJSON() {
		JSONObject obj = getJsonObject();
		return obj.toString();
	}

	/**
	 * Always returns a non-null object, unlike BillingAuthenticationReq.getJsonObject. A field
	 * left null is put with a null value, which org.json treats as removing the key, so that field
	 * is absent from the output.
	 */
	public JSONObject getJsonObject() {
		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put(JSON_CLASS, _reqClass);
			resultObj.put(JSON_DATE, _date);
			resultObj.put(JSON_NAME, _name);
			resultObj.put(JSON_OPRIONS, _options);
			resultObj.put(JSON_VALUE, _values);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultObj;
	}

	public String getDate() {
		return _date;
	}

	public void setDate(String date) {
		this._date = date;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getOptions() {
		return _options;
	}

	public void setOptions(String options) {
		this._options = options;
	}

	public String getValue() {
		return _values;
	}

	public void setValue(String value) {
		this._values = value;
	}

	public String getReqClass() {
		return _reqClass;
	}

	public void setReqClass(String reqClass) {
		this._reqClass = reqClass;
	}

}
