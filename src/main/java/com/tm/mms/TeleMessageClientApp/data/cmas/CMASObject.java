/*
 * Holds one alert's fields, either assigned together by the full constructor or filled one at a
 * time through setters on a default instance. toJSON writes every field under the JSON_* key
 * constants, turning null strings into empty ones. The two display-text methods build their
 * strings from the fields and the application context on first call and cache the result. After
 * that, later arguments and field changes do not affect the returned text.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CMASObject {

	private static final String TAG = "CMASObject";

	/**
	 * Leaves every field at its declared default, which is -1 for numbers and null for strings, so
	 * it can be filled through setters.
	 */
	public CMASObject()
	{
		// do nothing yet
	}

	/**
	 * Assigns every field, then logs all values at debug level, including the alert text.
	 */
	public CMASObject(String className, int classType, 
			long arrivalDate, String expirationDate, long expirationTS,
			String serviceCategory, String responseType, String severity, String urgency,
			String certinty, long cmasMessageId, long msgId, String alertText,  long threadId)
	{
		super();
		
		Log.d(TAG, "CMASObject - new CMAS object");

		_className 		= className;		 	
		_classType 		= classType;  	
		_arrivalDate 	= arrivalDate;   	
		_expirationDate = expirationDate;
		_expirationTS 	= expirationTS;  	
		_serviceCategory= serviceCategory;
		_responseType 	= responseType;  	
		_severity 		= severity;     	
		_urgency 		= urgency;     	
		_certinty 		= certinty;
		_cmasMessageId 	= cmasMessageId;
		_msgId 			= msgId;
		_alertText 		= alertText;
		_threadId		= threadId;

		Log.d(TAG, 
				"CMAS OBJECT DATA = " 	+ 
						"_className: " 		+ _className 		+
						" _classType: " 	+ _classType		+
						" _arrivalDate: " 	+ _arrivalDate 		+
						" _expirationDate: " + _expirationDate 	+
						" _expirationTS: " 	+ _expirationTS 	+ 
						" _serviceCategory: "+ _serviceCategory +
						" _responseType: " 	+ _responseType 	+
						" _severity: " 		+ _severity 		+
						" _urgency: " 		+ _urgency 			+
						" _certinty: " 		+ _certinty 		+
						" _cmasMessageId: " + _cmasMessageId 	+
						" _msgId: " 		+ _msgId 			+ 
						" _alertText: " 	+ _alertText 		+ 
						" _threadId: : " 	+ _threadId 

				);
	}

	/**
	 * Builds "<class name> <alert word> (<alertStr>)-WEA" once and caches it. A null class name
	 * becomes empty text, so the string then starts with a space. Later calls return the cached
	 * text even with a different alertStr, so a first call with "A" and a second with "B" both
	 * yield "(A)".
	 */
	public String getConversationDisplayStr(String alertStr)
	{
		if(_convDisplayStr == null)
		{
			StringBuffer sb = new StringBuffer();
			Context context = TeleMessageAppBase.getTeleMessageAppContext();
			sb.append((_className != null) 	? _className: "")
			.append(" ").append(context.getString(R.string.alert_str))
			.append(" ").append("(").append(alertStr).append(")-WEA");

			_convDisplayStr = sb.toString();
		}

		return _convDisplayStr;
	}

	/**
	 * Cached like getConversationDisplayStr and built from five newline-separated parts. They are
	 * the title, the class name with the alert word, msgStr, the alert text, and the expiration
	 * label with its date, with no trailing newline. Null fields print as empty, and msgStr values
	 * passed after the first call are ignored.
	 */
	public String getMsgDisplayStr(String msgStr)
	{
		if(_msgDisplayStr == null)
		{
			Context context = TeleMessageAppBase.getTeleMessageAppContext();

			StringBuffer sb = new StringBuffer();
			sb.append(context.getString(R.string.cmas_alert_message_title)).append("\n");
			sb.append((_className != null) 	? _className: "")
			.append(" ").append(context.getString(R.string.alert_str)).append("\n");
			sb.append(msgStr).append("\n");
			sb.append((_alertText != null) ? _alertText: "").append("\n");
			sb.append(context.getString(R.string.expiration_date_str)).append(": ").append(_expirationDate != null ? _expirationDate : "");
			_msgDisplayStr = sb.toString();
		}


		return _msgDisplayStr;
	}

	/**
	 * Writes all fourteen fields under the JSON_* keys. Null strings become empty strings and
	 * numbers are written as they are, so -1 defaults appear as -1. Any JSONException makes the
	 * method return null instead of partial output.
	 */
	public String toJSON(){
		JSONObject retObj = new JSONObject();
		try {
			retObj.put(JSON_CLASS_NAME_STR, (_className != null) ? _className : "");
			retObj.put(JSON_CLASS_TYPE_STR, _classType);
			retObj.put(JSON_ARRIVAL_DATE_STR, _arrivalDate);	
			retObj.put(JSON_EXPIRATION_DATE_STR, (_expirationDate != null) ? _expirationDate : "");
			retObj.put(JSON_EXPIRATION_TS_STR, _expirationTS);
			retObj.put(JSON_SERVICE_CATEGORY_STR, (_serviceCategory != null) ? _serviceCategory : "");
			retObj.put(JSON_RESPONSE_TYPE_STR, (_responseType != null) ? _responseType : "");
			retObj.put(JSON_SEVERITY_STR, (_severity != null) ? _severity : "");
			retObj.put(JSON_URGENCY_STR, (_urgency != null) ? _urgency: "");
			retObj.put(JSON_CERTINTY_STR, (_certinty != null) ? _certinty : "");
			retObj.put(JSON_CMAS_MSG_ID_STR, _cmasMessageId);
			retObj.put(JSON_MSG_ID_STR, _msgId);
			retObj.put(JSON_ALERT_TEXT_STR, (_alertText != null) ? _alertText : "");
			retObj.put(JSON_THREAD_ID_STR, _threadId);


		} catch (JSONException e) {
			return null;
		}

		return retObj.toString();
	}

	private String _className 		= null;   	
	/**
	 * -1 marks an unset numeric field. CMASManager treats a class type of -1 like a test alert
	 * when naming or filtering.
	 */
	private int    _classType 	    = -1;  	
	private long   _arrivalDate 	= -1;  	
	private String _expirationDate 	= null;  	
	/**
	 * CMASManager.isCmasExpired compares this against System.currentTimeMillis(). _expirationDate
	 * is the separate text shown to the user.
	 */
	private long   _expirationTS 	= -1;    
	private String _serviceCategory	= null;
	private String _responseType 	= null;   	
	private String _severity 		= null;    	
	private String _urgency 		= null;    	
	private String _certinty 		= null;
	private long   _cmasMessageId 	= -1;
	/**
	 * Holds the SMS message id used for storage lookups and returned by
	 * CMASManager.getCMASConvMsgsIds, which is distinct from _cmasMessageId.
	 */
	private long   _msgId 			= -1;
	private long   _threadId 		= -1;
	private String _alertText 		;

	/**
	 * Display strings built lazily, where null means not yet built. No setter clears them, so
	 * changing a field after the first render leaves the cached text unchanged.
	 */
	private String _convDisplayStr = null;  	
	private String _msgDisplayStr = null;  	

	public String getClassName()
	{
		return _className;
	}

	public void setClassName(String className)
	{
		_className = className;
	}

	public int getClassType()
	{
		return _classType;  
	}

	public void setClassType(int classType)
	{
		_classType = classType;
	}

	public long  getArrivalDate ()
	{
		return _arrivalDate; 
	}

	public void setArrivalDate(long arrivalDate)
	{
		_arrivalDate = arrivalDate;
	}

	public String getExpirationDate()
	{
		return _expirationDate;
	}

	public void setExpirationDate (String expirationDate)
	{
		_expirationDate = expirationDate;
	}

	public long getExpirationTS()
	{
		return _expirationTS;
	}

	public void setExpirationTS(long expirationTS)
	{
		_expirationTS = expirationTS;				 
	}

	public String getServiceCategory(){
		return _serviceCategory;
	}

	public void setServiceCategory(String category){
		_serviceCategory = category;
	}

	public String getResponseType()
	{
		return _responseType;
	}

	public void setResponseType(String responseType)
	{
		_responseType = responseType;
	}

	public String getSeverity()
	{
		return  _severity; 
	}

	public void setSeverity(String severity)
	{
		_severity = severity;
	}

	public String getUrgency()
	{
		return _urgency;
	}

	public void setUrgency(String urgency)
	{
		_urgency = urgency;
	}

	public String getCertinty()
	{
		return _certinty;
	}

	public void setCertinty(String certinty)
	{
		_certinty = certinty;
	}

	public long getCmasMessageId()
	{
		return _cmasMessageId;
	}

	public void setCmasMessageId(long cmasMessageId)
	{
		_cmasMessageId = cmasMessageId;
	}

	public void setMessageId(long msgId)
	{	
		_msgId = msgId;
	}

	public long getMessageId(){

		return _msgId;
	}

	public long getThreadId() {
		return _threadId;
	}

	public void setThreadId(long threadId) {
		_threadId = threadId;
	}

	public String getAlertText() 
	{
		return _alertText;
	}

	public void setAlertText(String alertText) 
	{
		_alertText = alertText;
	}

	/**
	 * These are the key names toJSON writes, so changing a value here changes the serialized
	 * output.
	 */
	public static final String JSON_CMAS_MSG_ID_STR = "CmasMsgID";
	public static final String JSON_MSG_ID_STR = "MsgID"; // This one is for SMS message
	public static final String JSON_THREAD_ID_STR = "ThreadID"; // This one is for SMS message
	public static final String JSON_CLASS_NAME_STR = "ClassName";
	public static final String JSON_ALERT_TEXT_STR = "AlertText"; 

	public static final String JSON_CLASS_TYPE_STR = "ClassType";
	public static final String JSON_ARRIVAL_DATE_STR = "ArrivalDate";
	public static final String JSON_EXPIRATION_DATE_STR = "ExpirationDate";
	public static final String JSON_EXPIRATION_TS_STR = "ExpirationTS";
	public static final String JSON_SERVICE_CATEGORY_STR = "ServiceCategory";
	public static final String JSON_RESPONSE_TYPE_STR = "ResponseType";
	public static final String JSON_SEVERITY_STR = "Severity";
	public static final String JSON_URGENCY_STR = "Urgency";  	  	
	public static final String JSON_CERTINTY_STR = "Certinty";
}
