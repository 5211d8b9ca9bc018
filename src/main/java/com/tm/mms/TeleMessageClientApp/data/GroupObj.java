/*
 * Carries one group membership entry (group id, contact id, chosen number and type) and serializes
 * it to a JSON object string keyed by the JSON_* constants.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupObj {
	public static final String JSON_GROUP_ID = "groupID";
	public static final String JSON_CONTACT_ID = "contactID";
	public static final String JSON_CHOSEN_NUMBER = "chosenNumber";
	public static final String JSON_TYPE = "type";
	
	private long _groupId;
	private long _contactId;
	private String _chosenNumber;
	private String _type;
	
	public GroupObj(long groupId, long contactId, String number, String type) {
		this._groupId = groupId;
		this._contactId = contactId;
		this._chosenNumber = number;
		this._type = type;
	}

	/**
	 * Returns null if JSONObject.put throws. The ids are written as JSON numbers, and a null
	 * number or type leaves that key out, because JSONObject.put drops a key whose value is null.
	 */
	public String toJSON() {
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject();
			jsonObj.put(JSON_GROUP_ID, _groupId);
			jsonObj.put(JSON_CONTACT_ID, _contactId);
			jsonObj.put(JSON_CHOSEN_NUMBER, _chosenNumber);
			jsonObj.put(JSON_TYPE, _type);
		} catch (JSONException e) {
			return null;
		}

		return (jsonObj.toString());
	}

	public long getGroupId() {
		return _groupId;
	}
	
	public void setGroupId(long groupId) {
		this._groupId=groupId;
	}
	
	public long getContactId() {
		return _contactId;
	}
	
	public String getChosenNumber() {
		return _chosenNumber;
	}

	public void setContactId(long id) {
		this._contactId = id;
	}
	
	public void setNumber(String number) {
		this._chosenNumber = number;
	}
	
	public void setType(String type) {
		this._type = type;
	}
	
	public String getType() {
		return _type;
	}
}
