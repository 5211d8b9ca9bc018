/*
 * A contact-details screen that responds to every SnackBarEvent by showing the permission snackbar
 * on its main layout.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import com.tm.mms.TeleMessageClientApp.ui.SnackBarEvent;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class ContactDetailsActivity extends BaseContactDetailsActivity {

	@Override
	public void onMessageEvent(SnackBarEvent event) {
		CommonUtils.showSnackBarPermission(this, mainLayout);
	}
}
