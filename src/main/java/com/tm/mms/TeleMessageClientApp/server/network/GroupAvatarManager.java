/*
 * Sends one avatar request per group, with itself as the listener, and counts the replies. When
 * the count reaches the number of groups, it applies every avatar, marks groups as fetched if
 * asked to, and raises a background update event. Each success fills the image of the matching
 * group from a map keyed by group id.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupAvatarManager implements ITMRequest
{
    private final String TAG = "GroupAvatarManager";
    Context _context;
    boolean isGetGroups;
    boolean viewLabel;
    List<NewGroupObj> groups;
    /**
     * Counts both successes and failures. It is never reset, so one instance serves one batch. An
     * empty group list sends no requests, so the finishing step never runs.
     */
    private int counter = 0;

    public GroupAvatarManager(Context context, List<NewGroupObj> groups, boolean isGetGroups, boolean viewLabel)
    {
        _context = context;
        this.groups = groups;
        this.isGetGroups = isGetGroups;
        this.viewLabel = viewLabel;
    }

    public void executeGroupAvatarRequest()
    {
        Log.d(TAG, "executeGroupAvatarRequest");
        for (NewGroupObj group : groups)
        {
            Log.d(TAG, "executeGroupAvatarRequest group = " + group.getGroupName() + " " + group.getGroupId());
            TMNetworkManager.getInstance().TMGetGroupAvatarRequest(_context, this, group.getGroupId());
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object result)
    {
        Log.d(TAG, "executeGroupAvatarRequest onSuccess");
        Map<String, byte[]> map = (Map<String, byte[]>) CommonUtils.uncheckedCast(result);

        // Map keys are group ids as strings; only the first group whose id matches gets an image,
        // then the loop stops.
        for (NewGroupObj group : groups)
        {
            if (map.containsKey(String.valueOf(group.getGroupId())))
            {
                group.setImage((byte[]) map.get(String.valueOf(group.getGroupId())));
                break;
            }
        }
        checkForUpdate();
    }


    @Override
    public void onFailure(TMRequest request, Object errorCode)
    {
        Log.d(TAG, "executeGroupAvatarRequest onFailure");
        checkForUpdate();
    }

    /**
     * Synchronized so replies arriving together are each counted once before the size check.
     */
    private synchronized void checkForUpdate()
    {
        counter++;
        if (counter == groups.size())
        {
            // The list must be an ArrayList, or this cast throws.
            for (NewGroupObj g : (ArrayList<NewGroupObj>) groups)
            {
                GroupOperationUtils.setAvatar(_context, g, viewLabel);
            }


            // Sets the same get_group preference that GetGroupListener checks, so the group
            // download is not repeated.
            if (isGetGroups)
                PrefManager.setBooleanPref(_context, R.string.get_group, true);

            GroupOperationUtils.updateOnBackgroundEvent();
        }
    }
}
