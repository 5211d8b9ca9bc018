/*
 * Default flavor settings, held in one eagerly created instance that overrides the base defaults.
 * It turns off backup, attachments, SMS and rollout support, and shortens the PIN to four digits
 * with a longer timer. It also turns on tokens, disclaimers, periodic contact sync and a custom
 * action bar.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.util.Pair;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Default Flavor Configuration<BR>
 * Singleton
 */
public class FlavorConfig extends FlavorConfigBase{

	/**
	 * Created when the class loads, so instance() never returns null.
	 */
	static FlavorConfig _instance = new FlavorConfig();
	static public FlavorConfig instance() { return _instance; }

    @Override
    public boolean supportBackup() {
        return false;
    }
    @Override
    public boolean supportAttachments() {
        return false;
    }

	/**
	 * The value is in milliseconds, like the base version, whose default is 15 seconds.
	 */
	@Override
	public int getPinCodeTimer() {
		return 30 * 60 * 1000; // 30 minutes
	}

	@Override
	public int getPinLength() {return 4;}

	@Override
	public boolean useToken (){ return true; }

    @Override
    public String baseUrl() {
        // Uses the OAuth URL from Definitions instead of the base REST address.
        return Definitions.oauthUrl;
    }

    @Override
    public String getSendLogUrl(){
        // The base_send_log_url setting, when set, points the upload at another server (a local one).
        return PrefManager.getStringPref(TeleMessageApp.getTeleMessageAppContext(), R.string.base_send_log_url, "https://rest.messaging.example/rest/message/send");
    }

    @Override
    public String getOauthUrl(){
        return "https://oauth.customer.example";
    }

	@Override
	public boolean compayTabDefault() {
		return true;
	}
	
	@Override
	public boolean supportCustomActionbar(){ return true; }
	
	@Override
	public boolean isAllowSms(){ return false; }
	
	@Override
	public int getUniqueBackground(Context context){
		return R.drawable.star_messages_background;
	}

    @Override
    public boolean disableShareAttachment(Context context) { return true; }

	@Override
    public boolean showDisclaimer(){
        return true;
    }

	@Override
	public boolean supportRollOutVersion(){
		return false;
	}

	@Override
	public boolean syncContactPeriodically() {
		return true;
	}

	@Override
	public boolean disableLocalContact(){
		return true;
	}

    @Override
    public Pair<String, String> getlogCredential(Context context) {
        // Returns a fixed name and password pair instead of the stored user credentials that the
        // base class reads.
        String username = "LOG_USERNAME";
        String password = "LOG_PASSWORD";
        return new Pair<>(username, password);
    }

	@Override
	public boolean isShowEnterpriseNumberPromotion() {
		return false;
	}
}
