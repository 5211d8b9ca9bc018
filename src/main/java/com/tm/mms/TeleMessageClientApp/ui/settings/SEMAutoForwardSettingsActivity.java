/*
 * Auto-forward settings screen whose isValid accepts a target that is a valid MMS address, a
 * well-formed SMS address or an email address; all other behaviour comes from
 * AutoForwardSettingsActivity.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;

public class SEMAutoForwardSettingsActivity extends AutoForwardSettingsActivity {
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);   
    }
    
    @Override
    protected boolean isValid(String data) {
		return (MessageUtils.isValidMmsAddress(data) || PhoneNumberUtils.isWellFormedSmsAddress(data) || Telephony.Mms.isEmailAddress(data));
    }   
}
