/*
 * Wraps one HTTP call to a URL with optional name/value params or a raw string body, runs it on
 * the calling thread or on a new thread with a callback, and stores the outcome in the public
 * result and resultType fields. The body is parsed into the richest form that fits: a JSON object,
 * a JSON array, the last object in a run of concatenated values, or the raw text; failures store
 * the exception. The extract helpers then search a JSON object result depth-first for a named
 * array, object, string, int or boolean.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkRequest 
{
	/**
	 * When set, every request reuses this client; when null, each call creates its own
	 * DefaultHttpClient.
	 */
	public static HttpClient globalHttpClient = null;
	
	static public interface NetworkRequestListner
	{
		public void onRequestDidFinish(NetworkRequest request);
	}
	
	public enum ResultType
	{
		JSONObject, JSONArray, STRING, ERROR, NULL
	}
	
	/**
	 * Left unchanged when the response has no entity, so it keeps its previous value, which is
	 * null on a new request.
	 */
	public ResultType resultType;
	
	public int tag = 0;
	public Object result;
	public String url;
	public String postString;
	public NetworkRequestListner listner;
	
	/**
	 * Sent as the form body for POST or as the query string otherwise; when non-null it takes
	 * precedence over postString.
	 */
	public ArrayList<NameValuePair> params;
	
	public void addParam(String key, String value)
	{
		if (params == null)
			params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair(key, value) );
	}
	
	public NetworkRequest(String url)
	{
		this.url = url;
	}

	public NetworkRequest(String url, ArrayList<NameValuePair> params)
	{
		this.url = url;
		this.params = params;
	}

	/**
	 * Blocks until the response is read, so it has to run off the UI thread; it returns this so
	 * the caller can read result and resultType directly.
	 */
	public NetworkRequest executeSynchroniously(final boolean POST)
	{
		Log.d("APP:Network", String.format("start(%s)", url));

		HttpClient httpClient = globalHttpClient;
		if (httpClient == null)
			httpClient = new DefaultHttpClient();
		
		String newUrl = url;

		if (!POST && params != null)
		{
			String urlParams = "";
			for (NameValuePair urlParam : params)
			{
				urlParams += urlParam.getName() + "=" + Uri.encode(urlParam.getValue()) + "&"; // we use Uri.encode because it does not convert space to a plus
			}
			
			if (urlParams.length() > 0)
				urlParams = urlParams.substring(0, urlParams.length()-1);
			
			if (url.contains("?"))
			{
				newUrl += "&" + urlParams;
			}
			else
			{
				newUrl += "?" + urlParams;
			}
		}
		
		// The request is always an HTTP POST; the flag only decides whether params go into the
		// body or into the URL.
		HttpPost httpPost = new HttpPost(newUrl);

		if (POST)
		{
			// params win over postString; postString is sent as UTF-8 only when there are no
			// params.
			if (params != null)
			{
				try
				{
					httpPost.setEntity(new UrlEncodedFormEntity(params));
				} 
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			else if (postString != null)
			{
				try
				{
					StringEntity stringEntity = new StringEntity(postString, "UTF-8");
					httpPost.setEntity(stringEntity);
				} 
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		try
		{
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				InputStream is = entity.getContent();
				String ret = convertStreamToString(is);
				Log.i("APP:Network", String.format("end(%s):%s", url, result) );
				try
				{
					// Fallback chain: try the whole text as a JSON object, then as a JSON array,
					// then scan for concatenated values, and finally keep the raw text as STRING.
					result = new JSONObject(ret);
					resultType = ResultType.JSONObject;
				} 
				catch (Exception e1)
				{
					try
					{
						result = new JSONArray(ret);
						resultType = ResultType.JSONArray;
					} 
					catch (Exception e2)
					{
						try
						{
							// Read consecutive values and keep the last one that is a JSONObject
							JSONObject jobj = null;
							String brokenWebServiceResponse = ret;
							// Example: for the body "ok"{"a":1}, both whole-text parses fail, the
							// scan skips the string "ok" and keeps {"a":1}, giving a JSONObject
							// result.
							JSONTokener tokener = new JSONTokener(brokenWebServiceResponse);
							while (tokener.more()) 
							{
								try {
									jobj = (JSONObject)tokener.nextValue();
								} catch (ClassCastException e) 
								{
									// skip values that are not JSON objects
								} catch (JSONException e)
								{
									// the tokener does not advance on a syntax error
									break;
								}
							}
							if (jobj != null)
							{
								result = jobj;
								resultType = ResultType.JSONObject;
							}
							else
								throw new JSONException("Not parsable");
						} 
						catch (Exception e3)
						{
							result = ret;
							resultType = ResultType.STRING;
						}
					}
				}
				is.close();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			
			Log.i("APP:Network", String.format("error(%s)", url) );
			// Any failure while executing or reading lands here, with the exception itself stored
			// as the result.
			resultType = ResultType.ERROR;
			result = e;
		}
		
		Log.i("APP:Network", String.format("before return, end(%s):%s", url, result) );

		return this;
	}
	
	public void executeAsynchroniously(final boolean POST, NetworkRequestListner listner)
	{
		this.listner = listner;
		
		final NetworkRequest currentRequest = this; // so we can work inside the handler
		// new Handler() binds to the looper of the thread calling this method, so that thread
		// needs a looper (the UI thread has one) and the listener runs on it.
		final Handler handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// The listener is read when the message arrives, so replacing it before completion
				// changes who is notified; a null listener drops the result.
				if (NetworkRequest.this.listner != null)
				{
					NetworkRequest.this.listner.onRequestDidFinish((NetworkRequest) msg.obj); 				
				}
			}
		};
		
		new Thread(new Runnable()
		{
			public void run() 
			{
				NetworkRequest.this.executeSynchroniously(POST);
				handler.sendMessage( handler.obtainMessage(1, currentRequest) );
			}
		}).start();
	}
	
	/**
	 * Returns null when the URL cannot be opened or decoded, since every exception is swallowed;
	 * it blocks the calling thread while downloading.
	 */
	public static Drawable synchDownloadImageFromURL(String url)
	{
		Drawable d = null;
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(is, "src");
		} catch (Exception e) 
		{
		}
		
		return d;
	}
	
	static public void asynchDownloadImageToImageView(final ImageView imageView, final String url)
	{
		// The handler belongs to the caller's looper, so the ImageView is updated on that thread;
		// a failed download sets a null drawable.
		final Handler handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (imageView != null)
				{
					Drawable d = (Drawable) msg.obj;
					
					imageView.setImageDrawable(d);
				}
			}
		};
		
		new Thread(new Runnable()
		{
			public void run() 
			{
				handler.sendMessage( handler.obtainMessage(1, synchDownloadImageFromURL(url) ) );
			}
		}).start();
	}
	
	/**
	 * Appends a newline after every line, including the last, and closes the stream in all cases;
	 * a read error returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is)
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) 
	        {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Requires result to hold a JSONObject; for any other result the cast throws
	 * ClassCastException to the caller.
	 */
	public JSONArray extractJSONArray()
	{
		return extractJSONArray((JSONObject)result);
	}
	
	/**
	 * Searches keys in iteration order, returning the first array value found, and descends into a
	 * nested object before moving to the next key; arrays inside arrays are not searched.
	 */
	public JSONArray extractJSONArray(JSONObject jobj)
	{
		JSONArray jarr = null;
		try 
		{
			Iterator<String> iterator = jobj.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				jarr = jobj.optJSONArray(key);
				if (jarr != null)
				{
					return jarr;
				}
				JSONObject jobj2 = jobj.optJSONObject(key);
				if (jobj2 != null)
				{
					jarr = extractJSONArray(jobj2);
					if (jarr != null)
						return jarr;
				}
			}
		} catch (Exception e) 
		{
		}

		return null;
	}     
	
	public JSONArray extractJSONArray(String arrName)
	{
		return extractJSONArray((JSONObject)result, arrName);
	}
	
	/**
	 * A key matching arrName returns only if its value is an array; otherwise its object value is
	 * still searched. Example: {"data":{"items":[1,2]}} with "items" returns [1,2].
	 */
	public JSONArray extractJSONArray(JSONObject jobj, String arrName)
	{
		JSONArray jarr = null;
		try 
		{
			Iterator<String> iterator = jobj.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				
				if (key.equals(arrName))
				{
					jarr = jobj.optJSONArray(key);
					if (jarr != null)
					{
						return jarr;
					}
				}
				
				JSONObject jobj2 = jobj.optJSONObject(key);
				if (jobj2 != null)
				{
					jarr = extractJSONArray(jobj2, arrName);
					if (jarr != null)
						return jarr;
				}
			}
		} catch (Exception e) 
		{
		}

		return null;
	}        
	
	public JSONObject extractJSONObject(String objName)
	{
		return extractJSONObject((JSONObject)result, objName);
	}
	
	/**
	 * Only object values are visited, so a matching key whose value is not an object is passed
	 * over.
	 */
	public JSONObject extractJSONObject(JSONObject jobj, String objName)
	{
		JSONObject ret = null;
		try 
		{
			Iterator<String> iterator = jobj.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				JSONObject jobj2 = jobj.optJSONObject(key);
				if (jobj2 != null)
				{
					if (key.equals(objName))
					{
						return jobj2;
					}
					
					ret = extractJSONObject(jobj2, objName);
					if (ret != null)
						return ret;
				}
			}
		} catch (Exception e) 
		{
		}

		return null;
	}        
	
	public String extractString(JSONObject jobj, String objName)
	{
		String ret = null;
		try 
		{
			Iterator<String> iterator = jobj.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();

				// optString converts a matching non-string value, so a number 5 under the key
				// comes back as "5".
				if (key.equals(objName))
				{
					ret = jobj.optString(key);
					if (ret != null)
						return ret;
				}
				
				JSONObject jobj2 = jobj.optJSONObject(key);
				if (jobj2 != null)
				{
					ret = extractString(jobj2, objName);
					if (ret != null)
						return ret;
				}
			}
		} catch (Exception e) 
		{
		}

		return null;
	}        
	
	public int extractInt(JSONObject jobj, String objName)
	{
		try 
		{
			Iterator<String> iterator = jobj.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				if (key.equals(objName))
				{
					return jobj.optInt(objName);
				}
				JSONObject jobj2 = jobj.optJSONObject(key);
				if (jobj2 != null)
				{
					return extractInt(jobj2, objName);
				}
			}
		} catch (Exception e) 
		{
		}

		// -1 is what the search yields when it ends without a match or throws.
		return -1;
	}        
	
	public boolean extractBoolean(JSONObject jobj, String objName)
	{
		// optBoolean returns false when the value cannot be read as a boolean, the same result as
		// a missing key.
		if (jobj.has(objName))
			return jobj.optBoolean(objName);
		try 
		{
			Iterator<String> iterator = jobj.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				if (key.equals(objName))
				{
					return jobj.optBoolean(objName);
				}
				JSONObject jobj2 = jobj.optJSONObject(key);
				if (jobj2 != null)
				{
					return extractBoolean(jobj2, objName);
				}
			}
		} catch (Exception e) 
		{
		}

		return false;
	}

	static public void putAuthDetailsInJSONObject(JSONObject jobj, String username, String password)
	{
		try 
		{
			// putOpt skips null values, so a null username or password leaves that key out.
			jobj.putOpt("class", "telemessage.web.services.AuthenticationDetails");
			jobj.putOpt("username", username);
			jobj.putOpt("password", password);
			
		} catch (Exception e) 
		{
		}
	}
	
	public static JSONObject createUserField(String name, String value)
	{
		JSONObject jobj = new JSONObject();
		
		try 
		{
			jobj.putOpt("class", "telemessage.web.services.UserField");
			jobj.putOpt("date", new Date().getTime());
			jobj.putOpt("name", name);
			jobj.putOpt("value", value);
			
		} catch (Exception e) 
		{
		}
		
		return jobj;
	}

	/**
	 * Wraps obj in a one-element JSON array as the raw POST body; it is sent only when params is
	 * null.
	 */
	public void postObjectInArray(Object obj)
	{
		JSONArray jarr = new JSONArray();
		jarr.put(obj);
		postString = jarr.toString();
	}
	
}
