/*
 * Downloads all groups once, using a boolean preference as the done flag. The request is sent only
 * while the flag is false. A non-empty result sets the flag, and a failure clears it so a later
 * call retries. The static helpers read and write the same flag.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class GetGroupListener implements ITMRequest
{
    private final static String TAG = "getGroup";

    
    private Context _context;
    
    public GetGroupListener(Context context)
    {
        _context = context;      
    }
    
    public void executeGetGroupIfNeeded()
    {
        boolean getGroups = PrefManager.getBooleanPref(_context,  R.string.get_group, false);
        if(getGroups == false)
        {
            Log.d(TAG, "execute GetGroupRequest");
            TMNetworkManager.getInstance().getAllgroups(_context, this);
        } 
    }

    @Override
    public void onSuccess(TMRequest request, Object result)
    {
        // The result is a Boolean meaning "no groups"; an empty answer leaves the flag unset, so
        // the next executeGetGroupIfNeeded asks again.
        boolean isEmpty = (boolean)CommonUtils.uncheckedCast(result);
        
        if(isEmpty)
            return;
        
        PrefManager.setBooleanPref(_context, R.string.get_group, true);
    }

    @Override
    public void onFailure(TMRequest request, Object errorCode)
    {
        PrefManager.setBooleanPref(_context, R.string.get_group, false);
    }
    
    public static void setGroupsWasDone(Context context, boolean done)
    {
        PrefManager.setBooleanPref(context, R.string.get_group, done);
    }
    
    public static boolean GetGroupsWasDone(Context context)
    {
        return PrefManager.getBooleanPref(context, R.string.get_group, false);  
    }

}
