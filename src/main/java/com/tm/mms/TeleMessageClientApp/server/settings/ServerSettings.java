/*
 * Keeps one process-wide, in-memory copy of app settings that are stored as name/value string rows
 * behind the settings content URI. getInstance builds the single object; construction resets most
 * fields to defaults and then overwrites each one from the database row whose name comes from a
 * string resource. Each setter writes to the database first (update, then insert if no row
 * matched) and changes the cached field only when that write reports exactly one row. Getters read
 * only the cached fields; the two was...Set methods query the database directly to learn whether a
 * row exists at all.
 */
package com.tm.mms.TeleMessageClientApp.server.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton; code outside this class gets it through getInstance because the constructor is
 * private.
 */
public class ServerSettings {
	
	private static final String TAG = "ServerSettings";
	/**
	 * One lock per setting; each setter takes its lock inside an already synchronized method,
	 * while wasVoiceCallSet and wasEnterpriseNumberSet take only the per-setting lock, not the
	 * instance lock.
	 */
	private Object lockAppMode = new Object();
	private Object lockEnforcePIN = new Object();
	private Object lockTTL = new Object();
	private Object lockAllowUninstall = new Object();
	private Object lockPINCode = new Object();
	private Object lockHint = new Object();
	private Object lockHintIndex = new Object();
	private Object lockedApplicationObject = new Object();
	private Object lockBillingStatus = new Object();
	private Object lockRegistrationDate = new Object();
	private Object lockManagedStatus = new Object();
	private Object lockHasEnterpriseNumber = new Object();
	private Object lockVoiceCall = new Object();
	private Object lockShortcodes = new Object();
	
	private int chooseHintIndex = 0;
	private long TTLMs;
	private String PINCode;
	private String hint = "";
	private boolean enforcePINCode;
	private boolean lockedApplication;
	private appMode applicationMode;
	private boolean allowUninstall;
	private int billingStatus;
	/**
	 * Construction replaces this -1 with REGISTRATION_DATE_DEF (0) in setDefaultSettings before
	 * any stored value is read.
	 */
	private long registrationDate = -1;
	private boolean managedStatus;
	private boolean hasEnterpriseNumber;
	private boolean hasVoiceCall;
	private String shortcodes;
	
	private final static long TTL_MS_DEF = -1;
	private final static boolean ENFORCE_PIN_DEF = false;
	private final static appMode APP_MODE_DEF = appMode.BASIC;
	private final static boolean ALLOW_UNINSTALL_DEF = true;
	private final static String PIN_CODE_DEF = "";
	private final static int BILLING_STATUS_DEF = 0;
	private final static long REGISTRATION_DATE_DEF = 0;
	private final static boolean MANAGED_STATUS_DEF = false;
	private final static boolean HAS_ENTERPRISE_NUMBER_DEF = false;
	private final static String SHORTCODES_DEF = "";
	
	/**
	 * Maps the names used on the server side to constants; getSettingByServerName returns null for
	 * a name not listed, since it is a plain HashMap lookup.
	 */
	public enum setting {
		APP_MODE("APP_MODE"),
		ENFORCE_PIN_CODE("APP_FORCE_PIN"),
		TTL("APP_MESSAGE_TTL"),
		ALLOW_UNINSTALL("APP_ALLOW_UNINSTALL"),
		BILLING_STATUS("BILLING_ACTIVATE"),
		REGISTRATION_DATE("REGISTRATION_DATE"),		
		MANAGED_STATUS("IS_MANAGED"),
		HAS_ENTERPRISE_NUMBER("ENTERPRISE_SMS_NUMBER"),
		HAS_VOICE_CALL("VOICE_CALL_SUPPORT"),
		SHORTCODES("SHORTCODES");
		
		private final String serverName;

		private static final Map<String, setting> intToTypeMap = new HashMap<String, setting>();
	    static {
	        for (setting type : setting.values()) {
	            intToTypeMap.put(type.serverName, type);
	        }
	    }

	    setting(String serverName) {
	        this.serverName = serverName;
	    }

	    public static setting getSettingByServerName(String value) {
	    	return intToTypeMap.get(value);
	    }
	}

	
	/**
	 * The numeric id is what gets stored in the database, as its decimal string.
	 */
	public enum appMode {
		BASIC(0),
		ENHANCED(1),
		UNKNOWN(9);

	    private final int id;

	    private static final Map<Integer, appMode> intToTypeMap = new HashMap<Integer, appMode>();
	    static {
	        for (appMode type : appMode.values()) {
	            intToTypeMap.put(type.id, type);
	        }
	    }

	    appMode(int id) {
	        this.id = id;
	    }
	    
	    public int getID()
	    {
	    	return this.id;
	    }

	    /**
	     * Unknown ids fall back to UNKNOWN instead of null, e.g. 1 gives ENHANCED and 5 gives
	     * UNKNOWN.
	     */
	    public static appMode getAppModeByID(int status) {
	    	appMode setting = intToTypeMap.get(status);
	     	
	    	if (setting == null)
	    	{
	    		setting = appMode.UNKNOWN;
	    	}
	    	
	    	return setting;
	    }
	}
	
	private static ServerSettings instance = null;
	private static Object lock = new Object();

	/**
	 * Reads the database through initSettings, so creating the instance already queries the
	 * content provider.
	 */
	private ServerSettings(Context context) {
		super();
		
		initSettings(context);
	}
	
	public appMode getApplicationMode() {
		return applicationMode;
	}

	/**
	 * Both conditions must hold: a stored flag of true while in BASIC mode still returns false
	 * here, though isEnforcePINCode returns true.
	 */
	public boolean enforcePINCode() {

		//should be enforced only if user is in Enhanced mode
		return (isEnforcePINCode() && getApplicationMode() == appMode.ENHANCED);
	}

	public boolean isEnforcePINCode() {
		return enforcePINCode;
	}

	public long getTTLMs() {

		return TTLMs;
	}

	public long getRegistrationDate() {
		return registrationDate;
	}
	
	public boolean getManagedStatus() {
		return managedStatus;
	}
	
	public int getBillingStatus() {
		return billingStatus;
	}
	
	public boolean isAllowUninstall() {
		return allowUninstall;
	}
	
	public boolean hasEnterpriseNumber() {
		return hasEnterpriseNumber;
	}
	
	public boolean HasVoiceCall()
	{
		return hasVoiceCall;
	}
	
	public String getShortcodes()
	{
		return shortcodes;
	}
	
	public int getChooseHintIndex() {
		return chooseHintIndex;
	}

	public String getPINCode() {
		return PINCode;
	}

	public String getHint() {
		return hint;
	}

	public boolean getLockedApplication() {
		
		return lockedApplication;
	}

	public boolean isEnhancedMode() {
		
		return applicationMode == appMode.ENHANCED;
	}
	
	/**
	 * Booleans are stored via String.valueOf as "true" or "false" so that Boolean.parseBoolean in
	 * initSettings reads them back.
	 */
	public synchronized void setLockedApplication(Context context,boolean value) {

		
		synchronized (lockedApplicationObject) {
			
			if(setSettingInDB(context,R.string.pinlock_application_locked,String.valueOf(value))==1)
				lockedApplication=value;
		}
	}
	
	/**
	 * The index is restored at startup only when a hint row also exists.
	 */
	public synchronized void setChooseHintIndex(Context context,int chooseHintIndex) {
		synchronized (lockHintIndex) {
			if(setSettingInDB(context,R.string.pinlock_hint_index_key,	String.valueOf(chooseHintIndex))==1)
				this.chooseHintIndex=chooseHintIndex;
		}
	}
	
	public synchronized void setHint(Context context,String hint) {
		synchronized (lockHint) {
			if (setSettingInDB(context,R.string.hint_key,	hint)==1)	//if the insertion into the database succeeded
				this.hint=hint;
			
		}
	}
	
	public synchronized void setPINCode(Context context,String uiPINcode) {
		
		synchronized (lockPINCode) {
			if(setSettingInDB(context,R.string.pin_code,uiPINcode)==1)
				PINCode=uiPINcode;
		}
	}
	
	/**
	 * Stores the mode id, so ENHANCED is written as "1" and mapped back through getAppModeByID on
	 * load.
	 */
	public synchronized void setApplicationMode(Context context,appMode mode) {
		
		synchronized (lockAppMode) {
			//only update if the change in the DB succeded
			if(setSettingInDB(context,R.string.application_mode,	String.valueOf(mode.getID() ))==1)
				applicationMode = mode;
		}
	}
	
	public synchronized void setBillingStatus(Context context,int newStatus) {
		
		synchronized (lockBillingStatus) {
			//only update if the change in the DB succeded
			if(setSettingInDB(context,R.string.billing_Status,String.valueOf(newStatus))==1)
				billingStatus=newStatus;
		}
	}
	
	public synchronized void setRegistrationDate(Context context,long newDate) {
		
		synchronized (lockRegistrationDate) {
			//only update if the change in the DB succeded
			if(setSettingInDB(context,R.string.registration_Date,String.valueOf(newDate))==1)
				registrationDate=newDate;
		}
	}
	
	public synchronized void setManagedStatus(Context context,boolean newStatus) {
		
		synchronized (lockManagedStatus) {
			//only update if the change in the DB succeded
			if(setSettingInDB(context,R.string.managed_Status,String.valueOf(newStatus))==1)
				managedStatus=newStatus;
		
		}
	}
	
	public synchronized void setEnforcePINCode(Context context,boolean enforcePINCode) {

		synchronized (lockEnforcePIN) {
			if(setSettingInDB(context,R.string.enforce_pin_code,String.valueOf(enforcePINCode))==1)
				this.enforcePINCode=enforcePINCode;
		}
	}

	public synchronized void setTTLMs(Context context,long ttlMs) {
		
		synchronized (lockTTL) {
			// The value in milliseconds is written unchanged under the name from the ttl_minutes
			// resource, and is read back from that same row.
			if(setSettingInDB(context,R.string.ttl_minutes,String.valueOf(ttlMs))==1)
				TTLMs = ttlMs;

		}
	}

	public synchronized void setAllowUninstall(Context context,boolean allowed)
	{
		synchronized (lockAllowUninstall) {
			if(setSettingInDB(context,R.string.allow_uninstall,String.valueOf(allowed))==1)
				this.allowUninstall=allowed;

		}
	}
	
	public synchronized void setVoiceCall(Context context,boolean hasVoiceCall)
	{
		synchronized (lockVoiceCall) {
			
			if (setSettingInDB(context,R.string.has_voice_call,	String.valueOf(hasVoiceCall))==1) {
				this.hasVoiceCall = hasVoiceCall;
			}
			
		}
	}
	
	/**
	 * setDefaultSettings gives hasVoiceCall no default, so this tells a stored false apart from no
	 * row; it also returns false when the query fails or several rows share the name, because
	 * getSettingFromDB yields null then.
	 */
	public boolean wasVoiceCallSet(Context context) {
		
		synchronized (lockVoiceCall) {
			
			return getSettingFromDB(context,R.string.has_voice_call)!=null;
		}
	}
	
	public synchronized void setHasEnterpriseNumber(Context context,boolean hasEnterpriseNumber)
	{
		synchronized (lockHasEnterpriseNumber) {
			
			if (setSettingInDB(context,R.string.has_enterprise_number,	String.valueOf(hasEnterpriseNumber))==1) {
				this.hasEnterpriseNumber = hasEnterpriseNumber;
			}
			
		}
	}
	
	/**
	 * Same check as wasVoiceCallSet, for the enterprise number row.
	 */
	public boolean wasEnterpriseNumberSet(Context context) {
		
		synchronized (lockHasEnterpriseNumber) {
			
			return getSettingFromDB(context,R.string.has_enterprise_number)!=null;
		}
	}
	
	public synchronized void setShortcodes(Context context,String shortcodes)
	{
		synchronized (lockShortcodes) {
			
			if (setSettingInDB(context,
					R.string.list_of_enterprise_numbers,
					shortcodes) == 1) {
				this.shortcodes = shortcodes;
			}
		}
	}
	
	/**
	 * The first caller's context is used for the database read; if construction throws, the stack
	 * trace is printed and null is returned, and the next call tries again.
	 */
	public synchronized static ServerSettings getInstance(Context context) {
		
		if (instance == null) {
			try {
				instance = new ServerSettings(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * Defaults are set first so any setting with no row, or a row that fails to parse, keeps its
	 * default.
	 */
	private void initSettings(Context context) {
		
		setDefaultSettings();
		
		String val = getSettingFromDB(context,R.string.ttl_minutes);
		
		if (val != null) {
			
			try {
				// A non-numeric value is ignored here, so TTLMs stays at -1.
				TTLMs = Long.parseLong(val);
			} catch (NumberFormatException e) {
				//if something went wrong than it's already default
			}
		}
		
		val = getSettingFromDB(context,R.string.enforce_pin_code);
		
		if (val != null) {
			enforcePINCode = Boolean.parseBoolean(val);
		}

		val = getSettingFromDB(context,R.string.pinlock_application_locked);

		if (val != null) {
			lockedApplication = Boolean.parseBoolean(val);
		}
		
		val = getSettingFromDB(context,R.string.allow_uninstall);
		if (val != null) {
			allowUninstall = Boolean.parseBoolean(val);
		}
		
		val = getSettingFromDB(context,R.string.pin_code);

		if (val != null) {
			PINCode = val;
		}
		
		val = getSettingFromDB(context,R.string.hint_key);
		// Kept apart because val is reused for the next lookup, and the hint index depends on
		// whether a hint row existed.
		String storedHint = val;

		if (val != null) {
			
			hint = val;
		}
		
		val = getSettingFromDB(context,R.string.pinlock_hint_index_key);

		//the hint index is only loaded when a hint is stored
		if (storedHint != null
				&& val != null) {
			
			try {
				chooseHintIndex = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				//if something went wrong than it's already default
			}
		}
		
		val = getSettingFromDB(context,R.string.application_mode);
		
		if (val != null) {
			
			try {
				applicationMode = appMode.getAppModeByID( Integer.parseInt(val));
			} catch (NumberFormatException e) {
				//if something went wrong than it's already default
			}
		}

		// An id that getAppModeByID does not know is replaced by BASIC in memory only; the stored
		// row is left as it is.
		if (applicationMode == appMode.UNKNOWN) {
			applicationMode = APP_MODE_DEF;
			Log.e(TAG, "UNKNOWN application mode, setting mode to default: "+ applicationMode.name());
		}
		
		val = getSettingFromDB(context,R.string.managed_Status);
		
		if (val != null) {
			managedStatus = Boolean.parseBoolean(val);
		}
		
		val = getSettingFromDB(context,R.string.billing_Status);
	
		if (val != null) {
			// Unlike the TTL and mode reads, this parse is not wrapped, so a non-numeric stored
			// value throws out of the constructor and getInstance returns null.
			billingStatus = Integer.parseInt(val);
		}
		
		val = getSettingFromDB(context,R.string.registration_Date);
		
		if (val != null) {
			// Same as billing status: a value Long.parseLong cannot read propagates out of
			// construction.
			registrationDate = Long.parseLong(val);
		}
		
		val = getSettingFromDB(context,R.string.has_enterprise_number);
		
		if (val != null) {
			hasEnterpriseNumber = Boolean.parseBoolean(val);
		}
		
		val = getSettingFromDB(context,R.string.has_voice_call);
		
		if (val != null) {
			hasVoiceCall = Boolean.parseBoolean(val);
		}
		
		val = getSettingFromDB(context,R.string.list_of_enterprise_numbers);
		
		if (val != null) {
			shortcodes = val;
		}
		
	}
	
	private void setDefaultSettings()
	{
		TTLMs = TTL_MS_DEF;
		enforcePINCode = ENFORCE_PIN_DEF;
		applicationMode = APP_MODE_DEF;
		allowUninstall = ALLOW_UNINSTALL_DEF;
		PINCode = PIN_CODE_DEF;
		billingStatus = BILLING_STATUS_DEF;
		registrationDate = REGISTRATION_DATE_DEF;
		managedStatus = MANAGED_STATUS_DEF;
		hasEnterpriseNumber = HAS_ENTERPRISE_NUMBER_DEF;
		shortcodes = SHORTCODES_DEF;
	}

	/**
	 * Returns the value of the single row whose name is the resource string, or null when the
	 * cursor is null or the row count is anything other than one, so duplicate rows read as unset.
	 */
	private String getSettingFromDB(Context context, int resId) {

		 Cursor cursor = null;
		 String selection = "name=?";
		 String setting = null;

		 String[] selectionArgs = { context.getString(resId) };
		 String[] projection = { "value" };

		 ContentResolver contentResolver = context.getContentResolver();
		 // Selects only the value column, matching the name through a bound argument rather than
		 // by building the SQL string.
		 cursor = SqliteWrapper.queryFixed(context,contentResolver, TMContentProvider.SETTINGS_CONTENT_URI,
					     projection, selection, selectionArgs, null);
		 
		 if (cursor == null) {
			 
			 Log.e(TAG, "cursor is null, getSettingFromDB");
			return null;
		}
		 else if (cursor.getCount() != 1
				 || cursor.getCount() == 0) {
			
			 Log.i(TAG, "cursor count is " + cursor.getCount() + ", should be 1");
			setting = null;
		}
		 else {
			
			 cursor.moveToFirst();
			 setting = cursor.getString(cursor.getColumnIndex("value"));
		}

		// Closed on both the zero/many-row and single-row paths; the null-cursor path returns
		// before this.
		cursor.close();
		
		 return setting;
	}
	
	/**
	 * Updates the database with the given setting:
	 * updates the existing row or, if doesnt exist (zero rows were updated) inserting the new row into DB
	 * @param context - Context
	 * @param stringResId - resource id of the setting name
	 * @param settingVal - String
	 * @return amount of effected rows
	 */
	private int setSettingInDB(Context context, int stringResId, String settingVal) {
		
		// Example: writing "true" for a name with no row updates zero rows, so the name/value pair
		// is inserted and 1 is returned; if two rows share the name, the update returns 2 and
		// callers leave their field unchanged.
		String settingName = context.getString(stringResId);
		
		 ContentResolver contentResolver = context.getContentResolver();
		 
		 String selection = "name = ?";
		 String[] selectionArgs = { settingName };

		 ContentValues values = new ContentValues();
		 values.put("value", settingVal);
		//first assuming that the settings exist in DB and only needs to be updated
		int affectedRows = SqliteWrapper.updateFixed(context, contentResolver,TMContentProvider.SETTINGS_CONTENT_URI, values, selection, selectionArgs);
		
		if (affectedRows == 0) {
			//insert the new pair settingName, settingVal
			
			values.clear();
			values.put("name", settingName);
			values.put("value", settingVal);
			
			SqliteWrapper.insertFixed(context, contentResolver, TMContentProvider.SETTINGS_CONTENT_URI, values);
			// Set to 1 after the insert without checking its result, so callers treat the insert
			// as successful.
			affectedRows = 1;
		}
		
		
		return affectedRows;
	}
	/**
	 * setDefaultSettings runs first, so each setter below writes the default now held in its
	 * field; because setters change a field only on success, the fields already hold defaults even
	 * if a write fails.
	 */
	public void ResetSettings(Context context )
	{
		setDefaultSettings();
		// Each setter takes the instance lock separately, so the reset is a series of steps rather
		// than one atomic change.
		setTTLMs(context, TTLMs);
		setAllowUninstall(context, ALLOW_UNINSTALL_DEF);
		setEnforcePINCode(context, enforcePINCode);
		setApplicationMode(context, applicationMode);
		setPINCode(context, PINCode);
		setManagedStatus(context,managedStatus);
		setBillingStatus(context, billingStatus);
		setRegistrationDate(context,registrationDate);
		setHasEnterpriseNumber(context, hasEnterpriseNumber);
		// hasVoiceCall is not reset by setDefaultSettings, so its current value is written back
		// rather than a default.
		setVoiceCall(context,hasVoiceCall);
		// Hint, hint index and the locked-application flag are neither reset nor rewritten here.
		setShortcodes(context,shortcodes);
	}
	
}
