/*
 * Wraps the Android LocationManager to request fixes from every enabled provider except the
 * passive one, giving GPS a 10-second head start before the others are asked. Fixes arrive through
 * the LocationListener callbacks and are forwarded to every registered IlocationNotified listener.
 * The first fix sets a flag that cancels the delayed non-GPS requests if they have not run yet.
 * Callers register listeners, call startGettingLocation or the single-provider variant, and later
 * call stopGettingLocation to remove all updates.
 */
package com.tm.mms.TeleMessageClientApp.utils.locationutils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationFetcher implements LocationListener {
	
	private Context _context;
	/**
	 * CopyOnWriteArrayList lets listeners register or unregister while a notification loop is
	 * iterating, without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList <IlocationNotified> _notifyLocationTo;
	private LocationManager _locationManager;
	/**
	 * Cached enabled-provider list, replaced on each getAllAvailableProviders call; the delayed
	 * runnable in startGettingLocation reads whichever list is cached when it runs.
	 */
	private List<String> _providers;
	/**
	 * Set by stopGettingLocation or by the first fix, and cleared on each start; the delayed
	 * runnable checks it and skips requesting the non-GPS providers.
	 */
	private boolean _locationIsNotNeeded;
	
	//waiting 10 seconds for the GPS for getting an accurate coordinates
	private final static int GPS_DELAY = 10000;
	
	public LocationFetcher(Context context) {
		this._context = context;
		_notifyLocationTo = new CopyOnWriteArrayList <IlocationNotified> ();
		
		_locationManager = (LocationManager)_context.getSystemService(_context.LOCATION_SERVICE);
		_providers = _locationManager.getProviders(true); //enabled providers only
		// The passive provider only relays fixes that other requests produce, so it is dropped
		// from the providers this class requests.
		if (_providers.contains(LocationManager.PASSIVE_PROVIDER))
			_providers.remove(LocationManager.PASSIVE_PROVIDER);
		_locationIsNotNeeded = false;
	}
		
	public void registerLocationNotify (IlocationNotified notifyLocationTo) {
		_notifyLocationTo.add(notifyLocationTo);
	}
	
	public void unregisterLocationNotify (IlocationNotified notifyLocationTo) {
		_notifyLocationTo.remove(notifyLocationTo);
	}
	
	public List<String> getAllAvailableProviders () {
		_providers = _locationManager.getProviders(true); //enabled providers only
		if (_providers.contains(LocationManager.PASSIVE_PROVIDER))
			_providers.remove(LocationManager.PASSIVE_PROVIDER);
		return _providers;
	}
	
	public int getNumberOfAvailableProviders () {
		getAllAvailableProviders();
		if (_providers != null)
			return _providers.size();
		else
			return 0;
	}
	
	/**
	 * Requests GPS updates at once, then posts the other providers' requests on a Handler bound to
	 * the calling thread's Looper.
	 */
	public void startGettingLocation() {
		int delay = 0;
		_locationIsNotNeeded = false;
		getAllAvailableProviders();
		
		//waiting 10 seconds for the GPS for getting an accurate coordinates
		//validate if GPS is running
		if (_providers.contains(LocationManager.GPS_PROVIDER)) {
			_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			delay = GPS_DELAY;
		}
		
		// With GPS enabled the delay is 10000 ms, so the other providers are asked only if no fix
		// came in that time; without GPS the delay is 0 and they are asked on the next pass of the
		// Looper.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (_locationIsNotNeeded) return;

				for (String provider : _providers) {
					if (provider.equals(LocationManager.GPS_PROVIDER)) continue;
					
					_locationManager.requestLocationUpdates(provider, 0, 0, LocationFetcher.this);
				}
			}
		}, delay);
	
		getAllAvailableProviders();
	}
	
	/**
	 * Returns false when the provider is not currently enabled, and always for the passive
	 * provider, since it is removed from the list.
	 */
	public boolean startGettingLocationFromSpecificProvider (String provider) {
		boolean success;
		
		getAllAvailableProviders();
		if (_providers.contains(provider)) {
			_locationManager.requestLocationUpdates(provider, 0, 0, this);
			success = true;
		}
		else
			success = false;
		
		return success;
	}
	
	public void stopGettingLocation() {
		_locationIsNotNeeded = true;
		_locationManager.removeUpdates(this);
	}
	
	/**
	 * Compares only the GPS and network last fixes and returns the one with the smaller accuracy
	 * radius, using -1 to mark a missing fix. Example: GPS 15 m and network 40 m gives GPS; equal
	 * radii give network; neither gives null.
	 */
	public Location getLastKnownLocation () {
		float gpsAccuracy = -1;
		float networkAccuracy = -1;
		Location gpsLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if (gpsLocation != null)
			gpsAccuracy = gpsLocation.getAccuracy();
		
		if (networkLocation != null)
			networkAccuracy = networkLocation.getAccuracy();
		
		if (gpsAccuracy == -1 && networkAccuracy != -1)
			return networkLocation;
		
		if (networkAccuracy == -1 && gpsAccuracy != -1)
			return gpsLocation;
		
		if (networkAccuracy == -1 && gpsAccuracy == -1)
			return null;
		
		if (gpsAccuracy < networkAccuracy)
			return gpsLocation;
		else
			return networkLocation;
	}	
	
	@Override
	public void onLocationChanged(Location location) {
		// This only cancels the pending delayed request; updates that were already requested keep
		// arriving until stopGettingLocation.
		_locationIsNotNeeded = true;
		
		for (IlocationNotified notifyLocationTo :_notifyLocationTo)
			notifyLocationTo.notifyLocationChanged(location);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		getAllAvailableProviders();
		// Listeners hear only when the last enabled provider goes away; disabling one provider of
		// several is silent.
		if (getNumberOfAvailableProviders() == 0)
			for (IlocationNotified notifyLocationTo : _notifyLocationTo)
				notifyLocationTo.notifyAllProvidersAreDisabled();
	}
	
	@Override
	public void onProviderEnabled(String provider) {	
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {		
	}
}
