/*
 * Holds the callback number recorded for a message together with its thread id and timestamp.
 * CallbackStorage builds these from provider rows and JSON and writes their fields back as
 * provider rows.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackObj {
	private long _msgId;
	private long _threadId;
	private String _callbackNumber;
	private long _msgTs;

    /**
     * CallbackStorage.callbackFromJSON reads the same two keys that toJSON writes.
     */
    public static final String JSON_MSG_ID_STR = "msgID";
    public static final String JSON_CALLBACK_NUMBER_STR  = "callbackNumber";

	public CallbackObj(long msgId, String callbackNumber, long threadId, long msgTs)
	{
		_msgId = msgId;
		_callbackNumber = callbackNumber;
		_threadId = threadId;
		_msgTs = msgTs;
	}

    /**
     * Serializes only the message id and callback number, so thread id and timestamp come back as
     * 0 when parsed by callbackFromJSON; returns null if building the JSON fails.
     */
    public String toJSON()
    {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_MSG_ID_STR, _msgId);
            json.put(JSON_CALLBACK_NUMBER_STR, _callbackNumber);

            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public long getMsgId() {
		return _msgId;
	}

	public void setMsgId(long msgId) {
		this._msgId = msgId;
	}

	public long getThreadId() {
		return _threadId;
	}

	public void setThreadId(long threadId) {
		this._threadId = threadId;
	}

	public long getMsgTs() {
		return _msgTs;
	}

	public void setMsgTs(long msgTs) {
		this._msgTs = msgTs;
	}

	public String getCallbackNumber() {
		return _callbackNumber;
	}

	public void setCallbackNumber(String callbackNumber) {
		this._callbackNumber = callbackNumber;
	}
}
