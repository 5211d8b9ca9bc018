/*
 * Builds the JSON array body for user-authenticated calls. Construction puts a credentials object
 * first, holding username, password, device identifier and a "class" of cStart + cAuthDetails.
 * Callers append their parameters after it and then take the array from getRequest. Unlike
 * JsonIPRequestBuilder, it adds no appIdentifier and has no static helpers.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRequestBuilder{
	
	private JSONArray mJsonRequest;
	private Context mContext;
	private HashMap mParams;
	
	public JsonRequestBuilder(Context context, HashMap params)
	{
		mJsonRequest = new JSONArray();
		mParams = params;
		mContext = context;
		buildRequest();
	}
	
	public JsonRequestBuilder(Context context)
	{
		mJsonRequest = new JSONArray();
		mContext = context;
		buildRequest();
	}
	
	public void put(JSONArray param)
	{
		mJsonRequest.put(param);
	}
	public void put(JSONObject param)
	{
		mJsonRequest.put(param);
	}
	
	
	public void put(Object param)
	{
		mJsonRequest.put(param);
	}
	
	/**
	 * Each call appends a separate one-key object rather than adding a key to a shared object.
	 */
	public void AddParam(String name , String value)
	{
		try
		{
			mJsonRequest.put(new JSONObject().put(name,  value));
		}
		catch (Exception e)
		{
			Log.e("JsonRequestBuilder", "Exception in AddParam: " + e.toString());
		}
	}
	
	/**
	 * A failure while reading credentials is only logged and leaves the array empty, so caller
	 * parameters then start at index 0.
	 */
	private void buildRequest()
	{
		try
		{
			String username = TMCredentialsStore.getInstance().userName(mContext);
			String password = TMCredentialsStore.getInstance().password(mContext);
			
			JSONObject jCredentials = new JSONObject();
			jCredentials.put("username", username);
			jCredentials.put("password", password);
			jCredentials.putOpt("class", Definitions.cStart + Definitions.cAuthDetails );
			jCredentials.put("identifier", CommonUtils.getIdentifier(mContext));
			mJsonRequest.put(jCredentials);
		
		}
		catch (Exception e)
		{
			Log.e("JsonRequestBuilder", "Exception in buildRequest: " + e.toString());
		}
			
	}
	
	public JSONArray getRequest()
	{
		return mJsonRequest;
	}
	
	
}
