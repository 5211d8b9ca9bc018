/*
 * Builds JSON request bodies for device-authenticated calls. A new instance starts an array whose
 * first element is a credentials object holding username, password, device identifier, app
 * identifier and a "class" of cStart + cIPDeviceAuthDetails. Callers then append parameters in
 * order with put or AddParam and take the array from getRequest. The static helpers build
 * standalone bodies for WebRTC registration, keep-alive, app version and number blocking.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonIPRequestBuilder{
	
	private JSONArray mJsonRequest;
	private Context mContext;
	private HashMap mParams;
	
	/**
	 * The credentials element is appended during construction, so parameters added later land at
	 * index 1 onward.
	 */
	public JsonIPRequestBuilder(Context context, HashMap params)
	{
		mJsonRequest = new JSONArray();
		mParams = params;
		mContext = context;
		buildRequest();
	}
	
	public JsonIPRequestBuilder(Context context)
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
	/**
	 * Each put overload appends exactly one element. A JSONArray argument is nested as a single
	 * element, not spliced in.
	 */
	public void put(Object param)
	{
		mJsonRequest.put(param);
	}
	
	/**
	 * Wraps each pair in its own one-key object. AddParam("a","1") then AddParam("b","2") gives
	 * [credentials, {"a":"1"}, {"b":"2"}]. If an exception occurs, the pair is logged and skipped.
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
	 * Any exception is only logged and leaves the array without the credentials element, so the
	 * first caller parameter moves to index 0. In org.json, put with a null value removes the key,
	 * so a null username or password yields an object without that key.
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
			jCredentials.putOpt("class", Definitions.cStart + Definitions.cIPDeviceAuthDetails );
			jCredentials.put("identifier", CommonUtils.getIdentifier(mContext));
			jCredentials.put("appIdentifier", Definitions.JSON_ANDROID_PHONE_APP);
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
	
	/**
	 * Uses the same credential fields as buildRequest but without appIdentifier. The object is
	 * returned even if an exception stopped it part way, so it can lack the later keys.
	 */
	public static JSONObject buildAddWebRTcRequest(Context aContext)
	{
		JSONObject jCredentials = new JSONObject();
		try 
		{
			String username = TMCredentialsStore.getInstance().userName(aContext);
			String password = TMCredentialsStore.getInstance().password(aContext);
			jCredentials.put("username", username);
			jCredentials.put("password", password);
			jCredentials.putOpt("class", Definitions.cStart + Definitions.cIPDeviceAuthDetails );
			jCredentials.put("identifier", CommonUtils.getIdentifier(aContext));
		} 		
		catch (Exception ex)
		{
			Log.e("buildAddWebRTcRequest", "Exception in buildRequest: " + ex.toString());
		}
		
		return jCredentials;
	}
	public static JSONObject buildKeppAliveRequest(Context aContext)
	{
		JSONObject commandObj = new JSONObject();
		try
		{

			commandObj.put("appId", Definitions.JSON_ANDROID_PHONE_APP);
		}
			catch (JSONException e) {
			e.printStackTrace();
}
		return commandObj;
	}
	/**
	 * Integer.parseInt turns the app value into a JSON number, so a resource value of "7" yields
	 * [7]. A non-numeric value throws NumberFormatException, which is not caught here.
	 */
	public static JSONArray buildGetAppVersionRequest(Context aContext)
	{
		JSONArray jsonReqArray = new JSONArray();

        jsonReqArray.put(Integer.parseInt(Definitions.JSON_ANDROID_PHONE_APP));
        return jsonReqArray;
	}

	/**
	 * A null or empty list gives {"blockedNumbers":[]}. Numbers keep their list order, and
	 * duplicates are kept.
	 */
	public static JSONObject buildBlockNumberRequest(List<String> numbers) {
		JSONObject commandObj = new JSONObject();
		JSONArray jPhonesArray = new JSONArray();
		if (numbers != null) {
			for (int i = 0; i < numbers.size(); i++) {
				jPhonesArray.put(numbers.get(i));
			}
		}

		try
		{

			commandObj.put("blockedNumbers", jPhonesArray);

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return commandObj;
	}
}
