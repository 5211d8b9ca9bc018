/*
 * Estimates server time from one pair of readings, a wall time and the elapsedRealtime at which it
 * held, by adding the time elapsed since. Until a server reply arrives, the pair comes from the
 * device clock, so the estimate equals device time. Each getAsyncServerTime call starts a new
 * request while no reply has succeeded and none is in flight. One instance, built with the first
 * context passed to get, is shared.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 *
 * This class is a singleton that uses _timeSinceLastBoot and _serverTime to compute the server time based on
 * device elapsedTime.
 * In case that all calls to the get offset time fail, it falls back to sync with device time
 *
 */
public class ServerTimeManager implements ITMRequest
{

  private static ServerTimeManager instance = null;

  private long _serverTime = -1;
  private long _timeSinceLastBoot = -1;
  private boolean _updatedServerTime = false;
  private long _serverOffset = -1;
  private TMRequest serverTimeRequest;

  private Context _context;

  private ServerTimeManager(){}

  private ServerTimeManager(Context context)
  {
    // No initial request is made when tokens are used and sign-in is not yet activated;
    // getAsyncServerTime starts one later.
    if (!FlavorConfig.instance()
            .useToken() ||
            PrefManager.getBooleanPref(context, R.string.signin_is_activated_key, false)) {
      this.serverTimeRequest = TMNetworkManager.getInstance()
              .getCurrentTimeRequest(context, this);
    }

    _timeSinceLastBoot = SystemClock.elapsedRealtime();
    _serverTime        = System.currentTimeMillis();

    this._context = context;
  }

  public static synchronized ServerTimeManager get(Context context)
  {
    if( instance == null )
      instance = new ServerTimeManager(context);

    return instance;
  }

  @Override
  public void onSuccess(TMRequest request, Object message) 
  {
    try
    {
      this.serverTimeRequest = null;
        Long[] res = (Long[]) message;

      // The reply is read as a Long array with elapsed time at index 0 and server time at index 1;
      // any other shape is caught, keeps the old pair and leaves the flag false, so a later call
      // requests again.
      _serverTime        = res[1];
      _timeSinceLastBoot = res[0];

      _updatedServerTime = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onFailure(TMRequest request, Object message) 
  {
    this.serverTimeRequest = null;
  }

  public long getAsyncServerTime()
  {
    if(!_updatedServerTime && this.serverTimeRequest == null) {
      this.serverTimeRequest = TMNetworkManager.getInstance().getCurrentTimeRequest(_context ,this);
    }

    // Example: server time 1,000,000 read at elapsed 5,000 gives 1,003,000 at elapsed 8,000.
    return _serverTime + SystemClock.elapsedRealtime() - _timeSinceLastBoot;
  }

  public long getServerOffsetTime() {
    // The result is positive when the server clock is ahead of the device clock.
    return getAsyncServerTime() - System.currentTimeMillis();
  }
}
