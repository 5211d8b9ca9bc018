/*
 * Holds a message id, a thread id and a priority number kept as a string, and turns them into one
 * JSON object string. The three values are passed to the constructor and can be changed later
 * through setters. No value is checked, so zero, negative or null values are stored as given.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PriorityObj {

	// Priority Constants
	public static final String JSON_MSG_ID_STR = "msgID";
	public static final String JSON_THREAD_ID_STR = "threadID";
	public static final String JSON_PRIORITY_NUMBER_STR = "priorityNumber";

	private long _msgId;
	private long _threadId;
	private String _priorityNumber;

	/**
	 * @param _msgId
	 * @param _threadId
	 * @param _priorityNumber
	 */
	public PriorityObj(long _msgId, long _threadId, String _priorityNumber) {
		super();
		this._msgId = _msgId;
		this._threadId = _threadId;
		this._priorityNumber = _priorityNumber;
	}

	/**
	 * Ids are written as JSON numbers and the priority as a string. With org.json, a null priority
	 * leaves out the priorityNumber key, and a JSONException is swallowed so the method returns
	 * null.
	 */
	public String toJSON() {
		JSONObject tmpJson = new JSONObject();
		try {
			tmpJson.put(JSON_MSG_ID_STR, this._msgId);
			tmpJson.put(JSON_THREAD_ID_STR, this._threadId);
			tmpJson.put(JSON_PRIORITY_NUMBER_STR, this._priorityNumber);
			return tmpJson.toString();
		} catch (JSONException e) {

		}
		return null;
	}

	/**
	 * @return the msgId
	 */
	public long getMsgId() {
		return _msgId;
	}

	public void setThreadId(long threadId) {
		this._threadId = threadId;
	}

	/**
	 * @return the threadId
	 */
	public long getThreadId() {
		return _threadId;
	}

	/**
	 * @param msgId
	 *            the msgId to set
	 */
	public void setMsgId(long msgId) {
		this._msgId = msgId;
	}

	/**
	 * @return the priorityNumber
	 */
	public String getPriorityNumber() {
		return _priorityNumber;
	}

	/**
	 * @param priorityNumber
	 *            the priorityNumber to set
	 */
	public void setPriorityNumber(String priorityNumber) {
		this._priorityNumber = priorityNumber;
	}
}
