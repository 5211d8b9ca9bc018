/*
 * Base set of flavor switches and hooks. Each method returns a default behavior, URL, intent or
 * resource, and flavor subclasses override single methods to change it. Most methods are constant
 * flags; a few read preferences, stored credentials or CommonUtils settings. The last activity of
 * the sign-in flow is chosen from a saved preference through the FlavorConfig singleton.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;

/**
 * Base Flavor Configuration<BR>
 * For subclassing
 */
public abstract class FlavorConfigBase {
	
	/**
	 * Opens the compose screen for the given address and thread, as the target of a messaging
	 * notification.
	 */
	public Intent createIntentFromMessagingNotification(Context context, final String address, final long threadId){
		return ComposeMessageActivity.createIntent(context, address, threadId);
	}

	public Intent createIntentFromCongratulationActivity(Context context) {
		return new Intent(context, MainActivity.class);
	}

	/**
	 * Always targets MainActivity. The settings-return flag is copied only when the incoming
	 * extras hold it as true, and the activation-check flag is always written, so a null incoming
	 * intent still yields a usable intent.
	 */
	public Intent createIntentFroActiveUser(Context context, Intent intentIncoming, final boolean checkActivation) {
		Intent intent = null;
		intent = new Intent(context, MainActivity.class);
		// avoid null pointer
		if(intentIncoming != null) {
			Bundle bundle = intentIncoming.getExtras();
			boolean onReturnFromSettings = false;
			if(bundle != null) {
				onReturnFromSettings = bundle.getBoolean("onReturnFromSettingsKey");
			}
			if (onReturnFromSettings) {
				intent.putExtra("onReturnFromSettingsKey", true);
			}
		}
		intent.putExtra("CheckActivationKey", checkActivation);
		return intent;
	}

/**
 * Appends the "send" path to the base REST address held in Definitions.
 */
public String getSendLogUrl(){
        
        return Definitions.uBase3 + "send";
    }

    /**
     * Sending is allowed exactly when the voice-only flag is off.
     */
    public boolean isAllowSending() {
        return !CommonUtils.getVoiceOnlyFlag(TeleMessageAppBase.getInstance());
    }

    /**
     * Reads the user name and password for log upload from the credentials store for the given
     * context.
     */
    public Pair<String, String> getlogCredential(Context context) {
        String username = TMCredentialsStore.getInstance().userName(context);
        String password = TMCredentialsStore.getInstance().password(context);
        return new Pair<>(username, password);
    }
	public String getOauthUrl(){
		return "";
	}
	public String baseUrl() {
		return "https://rest.messaging.example";
	}

    public boolean needKeepAlive(){
        return true;
    }

    public boolean enableInvite(){
        return true;
    }

    public boolean isTMapp(){
        return false;
    }

    public boolean canAnswerThread() {
        return true;
    }

    
    /**
     * Notification content skips the security screen whenever notification preview is turned on.
     */
    public boolean ignoreSecurityForNotification(Context context) {
        return CommonUtils.isShowNotificationPreview(context);
    }

    public int getDefaultPreviewNotification(){
        return 0;
    }

    public boolean isNeedToBeRegister(){
        return false;
    }
    public boolean addLastServerId(){
        return false;
    }

    /**
     * Does nothing by default; a flavor that needs a welcome message overrides it.
     */
    public void insertWelcomeMessageIfNeed(Context context, final String longWelcomeMessage, final String shortWelcomeMessage){
        
    }

    public boolean isDefaultSms(Context context) {
        return false;
    }

    public boolean disableShareAttachment(Context context) {
        return CommonUtils.getDisableSharedMedia(context);
    }

    public boolean supportContacts(){
        return true;
    }

    public boolean supportLocale(){
        return true;          
    }
    
    public String getAppName(Context context){ return context.getString(R.string.app_label); }

    public boolean supportRollOutVersion(){
        return false;
    }
    
    public boolean supportBlockedNumber(){
        return false;
    }

    public boolean allowScreenCapture(){
        return false;
    }
    public boolean selfArchive(){
        return false;
    }
    
    public boolean compayTabDefault(){
        return false;
    }

    public boolean showDNSforTmobile() {
        return false;
    }
    
    public boolean showAccessibilityDialog() {
        return false;
    }
    
    public boolean showPreviewLink() {
        return false;
    }
    
    public boolean supportReplyMessage() {
        return true;
    }
    
    public boolean allowNativeCall() {
    	return true;
    }
    
    public boolean isNeedAppSettings() {
        return false;
    }
    
    
    public boolean isSemOrSEmSecure() {
        return false;
    }
    
    public boolean useToken() {
        return false;
    }

    public boolean getSiblingDefault() {
        return true;
    }
    public boolean trialPopupMaybeNeeded() { return false; }
    public boolean isAllowForward(){return true;}
    public boolean isAllowCopy(){return true;}
    public boolean showCallDisclaimer(){return false;};

    /**
     * Goes through FlavorConfig.instance() rather than this, so the active flavor's congratulation
     * target is used once the congratulation screen is recorded as done. Until then the
     * congratulation screen itself is returned.
     */
    public Intent getLastSignActivity(Context context) {
        Log.d("flavorConfig", "getLastSignActivity");
        if (PrefManager.getBooleanPref(context, R.string.congratulationactivity_done, false)) {
            Log.d("flavorConfig", "getLastSignActivity222");
            return FlavorConfig.instance().createIntentFromCongratulationActivity(context);
        }
        Log.d("flavorConfig", "getLastSignActivity333");
        return new Intent(context, CongratulationActivity.class);
    }

    /**
     * Returns the given thread id unchanged; a flavor can override this to map it to another
     * thread.
     */
    public long getCurrentConversationThreadId(long cuncurrentThreadId) {
        return cuncurrentThreadId;
    }
    
    public boolean showDisclaimer() {
        return false;
    }
    
    /**
     * Fifteen seconds in milliseconds (15 * 1000 = 15000).
     */
    public int getPinCodeTimer() {
        return 15 * 1000;
    }

    public int getPinLength() {
        return 6;
    }

	/**
	 * Picks the portrait or landscape background from the current orientation.
	 */
	public int getUniqueBackground(Context context){
		if (CommonUtils.isPortraitMode(context))
			return R.drawable.app_background;
		else
			return R.drawable.app_background_landscape;
	}

    public boolean isAllowCallMe(){
        return true;
    }

    /**
     * Looks up the call-me view inside the given root, so the root must contain that id or null
     * comes back.
     */
    public View getCallmeView(View rootView){
        return rootView.findViewById(R.id.call_me_in);
    }

    public boolean supportAttachments() {
        return true;
    }

    public boolean supportBackup() {
        return true;
    }

	public boolean isShowEnterpriseNumberPromotion() {
		return false;
	}

	public boolean syncContactPeriodically() {
		return false;
	}

	public boolean disableLocalContact() {
		return false;
	}

    public boolean supportCustomActionbar() {
        return false;
    }
    /**
     * After a restore, clears the saved URI preference by writing an empty string.
     */
    public void resetPrefAfterRestore(Context context) {
        PrefManager.setStringPref(context, R.string.saved_uri,
                "");
    }
    public boolean isShouldUseCallMe(){return false;};
    
    public boolean isAllowSms() {
        return true;
    }
    
    public boolean isCanShowWarningDialog() {
        return false;
    }
}
