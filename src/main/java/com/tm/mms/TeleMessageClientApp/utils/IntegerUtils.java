package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.logger.Log;

public class IntegerUtils {
    private static final String TAG = "IntegerUtils";
    /**
     * parses numStr into Integer type and return a ref to Integer type
     * @param numStr the text to parse
     * @return the parsed value, or null if it could not be parsed
     */
	public static Integer Str2Int(String numStr) {
		Integer numInt = null;
		try{
			numInt = Integer.parseInt(numStr);
		} catch (Exception e) {
			Log.w(TAG,"Failed to parse Integer, numStr: "+numStr);
		}
		return numInt;
	};
    
}
