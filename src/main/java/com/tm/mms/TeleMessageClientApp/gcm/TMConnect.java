/*
 * Runs one prepared HTTP POST in the background with a fresh client and, back on the main thread,
 * passes any response to the listener; when no response arrives, it checks for lost network and
 * may broadcast a settings-changed intent.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TMConnect extends AsyncTask<Void, Void, HttpResponse>{
	
	private static String TAG = "TMConnect";
	private ITMHttpResponseListener listener;
	private HttpPost httpPost;
	private Context context;
	
	public TMConnect(ITMHttpResponseListener l, HttpPost p, Context c) {
		listener = l;
		httpPost = p;
		context = c;
	}
	
	@Override
	protected HttpResponse doInBackground(Void... arg0) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			return httpResponse;
			
		} catch (Exception e) {
			// Any failure, including no network, becomes a null result handled in onPostExecute.
			return null;
		}
	}
	
	@Override
    protected void onPostExecute(HttpResponse result) {
		boolean isEnhancedMode = ServerSettings.getInstance(context).isEnhancedMode();
		// The listener is called only with a response; on failure it receives no callback.
		if (result != null) {
			listener.onTMGotHttpResponse(result);
		} else if (isEnhancedMode && !isDataEnabled()) {
			Log.d("TMConnect", "onPostExecute: Data (WIFI / 3G) is disabled !!!");
			Resources res = context.getResources();
			String isPop = res.getString(R.string.app_enable_ip_data_check);
			// The broadcast needs all of enhanced mode, no connected network, the app in the
			// foreground and the resource string set to "On"; the intent carries the value 4 under
			// "EXTRA".
			if(ActivityHelper.isAppOnForeground && isPop.equals("On")) {
				Log.d(TAG, "App is onForeGround, show Data is disabled popup");
				Intent i = new Intent("com.tm.mms.SETTINGS_CHANGED");
				i.putExtra("EXTRA", 4);
				context.sendBroadcast(i);
			}

		} else {
			Log.d("TMConnect", "onPostExecute: result is null, probably due to network problem");
		}
	}
	
	public boolean isDataEnabled(){
		Context telemeaasageApp = TeleMessageAppBase.getTeleMessageAppContext();
	  	ConnectivityManager conn= (ConnectivityManager)telemeaasageApp.getSystemService(Context.CONNECTIVITY_SERVICE);
	  	NetworkInfo netInfo = conn.getActiveNetworkInfo();
	  	// A network counts as enabled only when an active network exists and reports itself
	  	// connected.
	  	if (netInfo!=null && netInfo.isConnected()) {
	  		return true;
	  	} else {
	  		return false;
	  	}
	 }
		
}
