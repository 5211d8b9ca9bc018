/*
 * Turns a JSON array, given parsed or as text, into an ArrayList of each element's string form,
 * building the list on first request and caching it for later calls.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import com.tm.logger.Log;

import java.util.ArrayList;

import org.json.JSONArray;

public class JsonResponseParser
{
	private JSONArray mJsonArrayResponse;
	private ArrayList mArrayListResponse = null;

	public JsonResponseParser(JSONArray jsonArrayResponse)
	{
		mJsonArrayResponse = jsonArrayResponse;
	}

	/**
	 * If the text is not a valid JSON array, the error is logged and the array stays null, so
	 * getArrayList later yields an empty list rather than failing.
	 */
	public JsonResponseParser(String jsonStringResonse)
	{

		try
		{
			mJsonArrayResponse = new JSONArray(jsonStringResonse);
		} catch (Exception e)
		{
			com.tm.logger.Log.e("JsonResponseParser", "Exception: " + e.toString());
		}
	}

	// will convert json to arraylist, where each entry is the string form of a json array value.
	public ArrayList getArrayList()
	{
		if (mArrayListResponse != null)
		{ // already created
			return mArrayListResponse;
		}
		try
		{
			mArrayListResponse = new ArrayList();
			if (mJsonArrayResponse != null)
			{
				int len = mJsonArrayResponse.length();

				for (int i = 0; i < len; i++)
				{
					Object val = mJsonArrayResponse.get(i);
					mArrayListResponse.add(val.toString());
				}
			}

		} catch (Exception e)
		{
			com.tm.logger.Log.e("JsonResponseParser", "Exception: " + e.toString());
			return null;
		}

		return mArrayListResponse;
	}

}
