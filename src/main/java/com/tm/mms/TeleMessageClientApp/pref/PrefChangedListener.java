package com.tm.mms.TeleMessageClientApp.pref;

/**
 * Interface for notifying when preference is changed.
 * 
 */
public interface PrefChangedListener {
	/**
	 * If a change occurs on a preference, this is called
	 * with the preference R.string key value as parameter
	 * 
	 * @param key preference R.string key mapping
	 */
	public void onPrefChange(int key);
}
