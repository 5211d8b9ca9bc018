package com.tm.mms.TeleMessageClientApp.server.comunication;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;

/**
 * Listener for sign-up related server requests. Each method receives the BillingResponseObj built
 * from that request's response.
 */
public interface ITMSignUpListener {

	/**
	 * Will be called after response from server received.
	 */
	public void onBillingSignUpFinished(BillingResponseObj i_BillingResponseObj);

	/**
	 * Will be called after response from server received.
	 */
	public void onSilentRetrievePasswordRequest(BillingResponseObj i_BillingResponseObj);

	/**
	 * Will be called after response from server received.
	 */
	public void onRetrieveOneTimePINRequest(BillingResponseObj i_BillingResponseObj);

	/**
	 * Will be called after response from server received.
	 */
	public void onSendAsVoiceRequest(BillingResponseObj i_BillingResponseObj);
}
