/*
 * Static helpers answer questions about CMAS alert records held by CMASDataStorage: whether a
 * thread or SMS message id has an alert, whether the user's preferences allow its class to be
 * shown, whether it has expired, and which display text to use. Every lookup by message id goes
 * through getCMASObjByMsgId, and most callers pass the application context from
 * TeleMessageAppBase. The ...ByType methods turn the integer codes declared here into localized
 * strings, and unknown codes fall back to a reserved or test label. The only mutable state is the
 * class description cache, which is filled lazily.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.util.ArrayList;

public class CMASManager {

	private static final String TAG = "CMASManager";

	/**
	 * Alert class codes run consecutively from 0x1000 to 0x1004, and their order matches the slots
	 * of _classDescriptionArray. For example, 0x1002 (severe) reads slot 2.
	 */
	public static final int CMAS_PRESIDENTIAL_ALERT_TYPE = 0x1000;
	public static final int CMAS_EXTREME_ALERT_TYPE = 0x1001;
	public static final int CMAS_SEVERE_ALERT_TYPE = 0x1002;
	public static final int CMAS_AMBER_ALERT_TYPE = 0x1003;
	public static final int CMAS_TEST_ALERT_TYPE = 0x1004;

	/**
	 * Each category code from 0 to 11 maps to one string in getCategoreyByType, and any other
	 * value yields the reserved label.
	 */
	public static final int CMAS_CATEGORY_GEO_TYPE = 0;
	public static final int CMAS_CATEGORY_MET_TYPE = 1;
	public static final int CMAS_CATEGORY_SAFETY_TYPE = 2;
	public static final int CMAS_CATEGORY_SECURITY_TYPE = 3;
	public static final int CMAS_CATEGORY_RESCUE_TYPE = 4;
	public static final int CMAS_CATEGORY_FIRE_TYPE = 5;
	public static final int CMAS_CATEGORY_HEALTH_TYPE = 6;
	public static final int CMAS_CATEGORY_ENV_TYPE = 7;
	public static final int CMAS_CATEGORY_TRANSPORT_TYPE = 8;
	public static final int CMAS_CATEGORY_INFRA_TYPE = 9;
	public static final int CMAS_CATEGORY_CBRNE_TYPE = 10;
	public static final int CMAS_CATEGORY_OTHER_TYPE = 11;

	/**
	 * Response codes 0 to 6 map one-to-one in getResponseByType, and any other value yields the
	 * reserved label.
	 */
	public static final int CMAS_REPONSE_SHELTER_TYPE = 0;
	public static final int CMAS_REPONSE_EVACUATE_TYPE = 1;
	public static final int CMAS_REPONSE_PREPARE_TYPE = 2;
	public static final int CMAS_REPONSE_EXCUTE_TYPE = 3;
	public static final int CMAS_REPONSE_MONITOR_TYPE = 4;
	public static final int CMAS_REPONSE_ASSESS_TYPE = 5;
	public static final int CMAS_REPONSE_NONE_TYPE = 6;

	/**
	 * Severity, urgency and certainty each define only codes 0 and 1. Any other value, such as 2,
	 * is shown with the reserved label.
	 */
	public static final int CMAS_SEVERITY_EXTREME_TYPE = 0;
	public static final int CMAS_SEVERITY_SEVERE_TYPE = 1;

	public static final int CMAS_URGENCY_IMMEDIATE_TYPE = 0;
	public static final int CMAS_URGENCY_EXPECTED_TYPE = 1;

	public static final int CMAS_CERTAINTY_OBSERVED_TYPE = 0;
	public static final int CMAS_CERTAINTY_LIKLEY_TYPE = 1;

	/**
	 * Holds five "class name + alert word" labels. It stays null until the first
	 * getClassDescriptionByType call fills it, and it is then kept for the life of the process.
	 */
	private static String[] _classDescriptionArray;

	/**
	 * Returns true when storage holds any alert record for the thread. The record itself is
	 * discarded.
	 */
	public static boolean isCMASConversation(long threadId, Context context) {
		return CMASDataStorage.getInstance().getCmasObjByThreadId(threadId, context) != null;
	}

	/**
	 * Decides visibility from the alert's class, and a missing record returns false. Each known
	 * class is tied to its own boolean preference, read with a default of true, so an unset
	 * preference shows the alert.
	 */
	public static boolean shouldCMASConvBeDisplayed(long msgId, Context context){
		CMASObject cmasObj = CMASManager.getCMASObjByMsgId(msgId, context);
		if (cmasObj == null)
		{
			Log.d(TAG, "shouldCMASConvBeDisplayed - no! cmasObj is null");
			return false;
		}
		int type = cmasObj.getClassType();		
		Log.d(TAG, "shouldCMASConvBeDisplayed  msgId: " + msgId + " , type: " + type);
		// Each case returns true when its preference is on. Otherwise it breaks to the final
		// return false, so a disabled preference hides the alert.
		switch (type) 
		{
			case CMAS_PRESIDENTIAL_ALERT_TYPE:

				if(PrefManager.getBooleanPref(context, R.string.cmas_presidential_key, true))
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- presidential true");
					return true;
				}
				else
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- presidential false");
				}
				break;

			case CMAS_TEST_ALERT_TYPE:

				if(PrefManager.getBooleanPref(context, R.string.cmas_test_messages_key, true))
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- test true");
					return true;
				}
				else
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- test false");
				}
				break;

			case CMAS_EXTREME_ALERT_TYPE:

				if(PrefManager.getBooleanPref(context, R.string.cmas_extreme_alerts_key, true))
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- extreme true");
					return true;
				}
				else
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- extreme false");
				}
				break;

			case CMAS_SEVERE_ALERT_TYPE:

				if(PrefManager.getBooleanPref(context, R.string.cmas_severe_alerts_key, true))
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- severe true");
					return true;
				}
				else
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- severe false");
				}
				break;

			case CMAS_AMBER_ALERT_TYPE:

				if(PrefManager.getBooleanPref(context, R.string.cmas_amber_alerts_key, true))
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- amber true");
					return true;
				}
				else
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- amber false");
				}
				break;
		
			// Unknown class codes are governed by the test-messages preference. This includes the
			// -1 default of a CMASObject whose class type was never set.
			default:

				if(PrefManager.getBooleanPref(context, R.string.cmas_test_messages_key, true))
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- test true");
					return true;
				}
				else
				{
					Log.d(TAG, "shouldCMASConvBeDisplayed- test false");
				}
				break;
		}
		
		// Should not get here
		
		Log.d(TAG, "shouldCMASConvBeDisplayed- should not get here, will return false by default");
		
		return false;	
	}

	/**
	 * The ids come from the stored CMAS records rather than from the conversation's SMS rows, in
	 * the order storage returns them. Each id is the record's SMS message id.
	 */
	public static ArrayList<Long> getCMASConvMsgsIds(long threadId, Context context)
	{
		ArrayList<Long> retArr = new ArrayList<Long>();

		// msgIds are taken from the cmas data objects and not from the regular conversation SMS messages
		ArrayList<CMASObject> cmasObjArr = CMASDataStorage.getInstance().getAllCmasObjByThreadId(threadId, context);

		for (int i = 0; i < cmasObjArr.size(); i ++)
		{
			Log.d(TAG, "getCMASConvMsgsIds: added " + (cmasObjArr.get(i)).getMessageId());
			retArr.add((cmasObjArr.get(i)).getMessageId());
		}

		return retArr;
	}

	/**
	 * Performs the same lookup as getCMASObjByMsgId but reduces it to a presence check. Only the
	 * positive case is logged.
	 */
	public static boolean isCMASMessage(long msgId, Context context) {
		CMASObject tempObj = CMASManager.getCMASObjByMsgId(msgId, context);

		if(tempObj != null)
		{
			Log.d(TAG, "isCMASMessage true");
			return true;
		}

		return false;
	}

	/**
	 * Compares the stored expiration timestamp with System.currentTimeMillis(), and the alert is
	 * expired only when the timestamp is strictly earlier. For example, ts 1000 with now 1500
	 * gives true, while ts equal to now gives false. A record left with the -1 default timestamp
	 * reads as expired.
	 */
	public static boolean isCmasExpired(long msgId) {

		CMASObject cmasObj = CMASManager.getCMASObjByMsgId(msgId, TeleMessageAppBase.getTeleMessageAppContext());
		long ts = cmasObj.getExpirationTS();
		long currentTS = System.currentTimeMillis();

		if(ts < currentTS)
		{
			Log.d(TAG, "isCmasExpired, msgId: " + msgId + " is true");

			return true;
		}
		else
		{
			Log.d(TAG, "isCmasExpired, msgId: " + msgId + " is false");

			return false;
		}

	}

	/**
	 * A missing record gives false rather than failing, because the null check runs before the
	 * class type is read.
	 */
	public static boolean isPresidential(long msgId) {

		CMASObject cmasObj = CMASManager.getCMASObjByMsgId(msgId, TeleMessageAppBase.getTeleMessageAppContext());

		if ((cmasObj != null) && (cmasObj.getClassType() == CMAS_PRESIDENTIAL_ALERT_TYPE))
		{
			Log.d(TAG, "isPresidential: true");

			return true;
		}
		else
		{
			Log.d(TAG, "isPresidential: false");

			return false;
		}
	}

	/**
	 * When no record exists, logs under the tag "CMAS" and returns null. Otherwise it delegates to
	 * the record, which caches its text from the first alertStr it receives.
	 */
	public static String getConvDisplayStr(long msgId, String alertStr) {
		String displayStr = null;

		CMASObject cmasObj = CMASManager.getCMASObjByMsgId(msgId, TeleMessageAppBase.getTeleMessageAppContext());

		if(cmasObj != null)		
		{
			displayStr = cmasObj.getConversationDisplayStr(alertStr);
		}
		else
		{
			Log.e("CMAS", "CMAS message id could not be retrieved, msgid:" + msgId);
			return null;
		}

		return displayStr;
	}

	/**
	 * Delegates to the record's message text, which the record builds and caches on the first
	 * call.
	 */
	public static String getMsgDisplayStr(long msgId, String msgStr) {
		CMASObject cmasObj = CMASManager.getCMASObjByMsgId(msgId, TeleMessageAppBase.getTeleMessageAppContext());

		return cmasObj.getMsgDisplayStr(msgStr);
	}

	/**
	 * Every message-id lookup in this class reaches CMASDataStorage through this method, which
	 * passes the caller's context through.
	 */
	public static CMASObject getCMASObjByMsgId(long msgId, Context context)
	{
		return CMASDataStorage.getInstance().getCmasObjByMsgId(msgId,context);
	}

	/**
	 * Maps severity codes 0 and 1 to their string resources. Every other value gets the shared
	 * reserved label.
	 */
	public static String getSeverityByType(int type, Context context)
	{
		String str;
		switch(type)
		{
			case CMAS_SEVERITY_EXTREME_TYPE:

				str = context.getString(R.string.CMAS_SEVERITY_EXTREME_TYPE);
				break;

			case CMAS_SEVERITY_SEVERE_TYPE:

				str = context.getString(R.string.CMAS_SEVERITY_SEVERE_TYPE);
				break;

			default:

				str = context.getString(R.string.CMAS_RESERVED_TYPE);
				break;
		}	

		return str;
	}

	/**
	 * Follows the same pattern for urgency: 0 is immediate, 1 is expected, and anything else is
	 * reserved.
	 */
	public static String getUrgencyByType(int type, Context context)
	{
		String str;
		switch(type)
		{
			case CMAS_URGENCY_IMMEDIATE_TYPE:

				str = context.getString(R.string.CMAS_URGENCY_IMMEDIATE_TYPE);
				break;

			case CMAS_URGENCY_EXPECTED_TYPE:

				str = context.getString(R.string.CMAS_URGENCY_EXPECTED_TYPE);
				break;

			default:

				str = context.getString(R.string.CMAS_RESERVED_TYPE);
				break;
		}	

		return str;
	}

	/**
	 * Follows the same pattern for certainty: 0 is observed, 1 is likely, and anything else is
	 * reserved.
	 */
	public static String getCertaintyByType(int type, Context context)
	{
		String str;
		switch(type)
		{
			case CMAS_CERTAINTY_OBSERVED_TYPE:

				str = context.getString(R.string.CMAS_CERTAINTY_OBSERVED_TYPE);
				break;

			case CMAS_CERTAINTY_LIKLEY_TYPE:

				str = context.getString(R.string.CMAS_CERTAINTY_LIKLEY_TYPE);
				break;

			default:

				str = context.getString(R.string.CMAS_RESERVED_TYPE);
				break;
		}	

		return str;
	}

	/**
	 * Unlike the severity, urgency, certainty, response and category lookups, an unknown class
	 * code falls back to the test class name instead of the reserved label. For example, -1 yields
	 * the same text as 0x1004.
	 */
	public static String getClassNameByType(int type, Context context)
	{
		String str;
		Log.d(TAG, "getClassNameByType -  type: " + type);
		switch(type)
		{
			case CMAS_PRESIDENTIAL_ALERT_TYPE:

				str = context.getString(R.string.cmas_presidential);
				break;

			case CMAS_EXTREME_ALERT_TYPE:

				str = context.getString(R.string.cmas_extreme);
				break;

			case CMAS_SEVERE_ALERT_TYPE:

				str = context.getString(R.string.cmas_severe);
				break;

			case CMAS_AMBER_ALERT_TYPE:

				str = context.getString(R.string.cmas_amber);
				break;

			case CMAS_TEST_ALERT_TYPE:

				str = context.getString(R.string.cmas_test);
				break;

			default:

				str = context.getString(R.string.cmas_test);

				break;
		}	

		return str;
	}

	/**
	 * On first use, fills the static cache with each class name, a space and the generic alert
	 * word, using that call's context. Later calls ignore their context and return the cached
	 * entries, so the text stays in the language of the first call.
	 */
	public static String getClassDescriptionByType(int type, Context context)
	{
		if(_classDescriptionArray == null)
		{	
			_classDescriptionArray = new String[5];
			
			_classDescriptionArray[0] = context.getString(R.string.cmas_presidential) + " " + context.getString(R.string.alert_str);
			_classDescriptionArray[1] = context.getString(R.string.cmas_extreme) + " " + context.getString(R.string.alert_str);
			_classDescriptionArray[2] = context.getString(R.string.cmas_severe) + " " + context.getString(R.string.alert_str);
			_classDescriptionArray[3] = context.getString(R.string.cmas_amber) + " " + context.getString(R.string.alert_str);
			_classDescriptionArray[4] = context.getString(R.string.cmas_test) + " " + context.getString(R.string.alert_str);
		}

		String str;
		Log.d(TAG, "getClassNameByType -  type: " + type);
		switch(type)
		{
			case CMAS_PRESIDENTIAL_ALERT_TYPE:

				str = _classDescriptionArray[0];
				break;

			case CMAS_EXTREME_ALERT_TYPE:

				str = _classDescriptionArray[1];
				break;

			case CMAS_SEVERE_ALERT_TYPE:

				str = _classDescriptionArray[2];
				break;

			case CMAS_AMBER_ALERT_TYPE:

				str = _classDescriptionArray[3];
				break;

			case CMAS_TEST_ALERT_TYPE:

				str = _classDescriptionArray[4];
				break;

			// Unknown codes reuse the test description in slot 4, which matches the fallback in
			// getClassNameByType.
			default:

				str = _classDescriptionArray[4];

				break;
		}	

		return str;
	}

	/**
	 * Maps response codes 0 to 6 to their string resources. Any other value gets the reserved
	 * label.
	 */
	public static String getResponseByType(int type, Context context)
	{
		String str;

		switch(type)
		{
			case CMAS_REPONSE_SHELTER_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_SHELTER_TYPE);
				break;

			case CMAS_REPONSE_EVACUATE_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_EVACUATE_TYPE);
				break;

			case CMAS_REPONSE_PREPARE_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_PREPARE_TYPE);
				break;

			case CMAS_REPONSE_EXCUTE_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_EXCUTE_TYPE);
				break;

			case CMAS_REPONSE_MONITOR_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_MONITOR_TYPE);
				break;

			case CMAS_REPONSE_ASSESS_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_ASSESS_TYPE);
				break;

			case CMAS_REPONSE_NONE_TYPE:

				str = context.getString(R.string.CMAS_REPONSE_NONE_TYPE);
				break;

			default:

				str = context.getString(R.string.CMAS_RESERVED_TYPE);
				break;
		}	

		return str;
	}

	/**
	 * Maps category codes 0 to 11 to their string resources. Any other value gets the reserved
	 * label.
	 */
	public static String getCategoreyByType(int type, Context context)
	{
		String str;

		switch(type)
		{
			case CMAS_CATEGORY_GEO_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_GEO_TYPE);
				break;

			case CMAS_CATEGORY_MET_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_MET_TYPE);
				break;

			case CMAS_CATEGORY_SAFETY_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_SAFETY_TYPE);
				break;

			case CMAS_CATEGORY_SECURITY_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_SECURITY_TYPE);
				break;

			case CMAS_CATEGORY_RESCUE_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_RESCUE_TYPE);
				break;

			case CMAS_CATEGORY_FIRE_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_FIRE_TYPE);
				break;

			case CMAS_CATEGORY_HEALTH_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_HEALTH_TYPE);
				break;

			case CMAS_CATEGORY_ENV_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_ENV_TYPE);
				break;

			case CMAS_CATEGORY_TRANSPORT_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_TRANSPORT_TYPE);
				break;

			case CMAS_CATEGORY_INFRA_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_INFRA_TYPE);
				break;

			case CMAS_CATEGORY_CBRNE_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_CBRNE_TYPE);
				break;

			case CMAS_CATEGORY_OTHER_TYPE:

				str = context.getString(R.string.CMAS_CATEGORY_OTHER_TYPE);
				break;

			default:

				str = context.getString(R.string.CMAS_RESERVED_TYPE);
				break;
		}	

		return str;
	}

}
