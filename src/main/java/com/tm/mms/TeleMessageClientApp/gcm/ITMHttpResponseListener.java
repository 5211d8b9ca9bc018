package com.tm.mms.TeleMessageClientApp.gcm;

import org.apache.http.HttpResponse;

/**
 * Interface methods are implicitly public and abstract, so the explicit abstract modifier changes
 * nothing.
 */
public interface ITMHttpResponseListener {

	/** will be called when response is ready to be read */
	abstract void onTMGotHttpResponse (HttpResponse aHttpResponse);

	abstract void onTMHttpResponseToStringFinish(String aResult);

}
