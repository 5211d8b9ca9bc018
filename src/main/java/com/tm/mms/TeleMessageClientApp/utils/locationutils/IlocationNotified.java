/*
 * Callback contract for receiving each location fix and the signal that no enabled providers
 * remain.
 */
package com.tm.mms.TeleMessageClientApp.utils.locationutils;

import android.location.Location;

public interface IlocationNotified {
	
	public void notifyLocationChanged (Location location);
	public void notifyAllProvidersAreDisabled ();

}
