/*
 * Reports device restriction flags; each query always returns false, and getInstance builds a new
 * object on every call.
 */
package com.tm.mms.TeleMessageClientApp.airwatch;

public class AWData {
    public static synchronized AWData getInstance() {
        return new AWData();
    }

    public boolean isCopyDisabled() {return false;}

    public boolean isCameraDisabled() {return false;}

    public boolean isNetworkDisabled() {return false;}

}
