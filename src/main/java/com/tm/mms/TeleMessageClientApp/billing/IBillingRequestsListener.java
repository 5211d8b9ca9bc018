/*
 * Callbacks through which BillingManager delivers each parsed BillingResponseObj, one method per
 * request outcome. They are called only when a listener was passed to the constructor.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;

public interface IBillingRequestsListener {

	public void onBillingSignUpFinished(BillingResponseObj responseObj);

	public void onBillingCheckLoginFinished(BillingResponseObj responseObj);

	public void onBillingUpdateFinished(BillingResponseObj responseObj);

	public void onBillingSilentUpdatePasswordFinished(BillingResponseObj responseObj);

	public void onBillingActivateUserFinished(BillingResponseObj responseObj);

	public void onBillingResetPasswordFinished(BillingResponseObj responseObj);

}
