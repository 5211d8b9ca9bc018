package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * <code>AddGroupTabGroupActivity</code> is a class The tabs
 * groups activity: basically same as the tab activity only some of its methods
 * are overriding to manage all the children activities that are called from the
 * tabs
 * 
 */
public class AddGroupTabGroupActivity extends TabGroupActivity {

    private GoogleAnalyticsTracker tracker;


    private static String GA_ACCOUNT_KEY = "UA-00000000-0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = GoogleAnalyticsTracker.getInstance();

        // Start the tracker in manual dispatch mode...
        tracker.setAnonymizeIp(true);

        // A session starts on each onCreate, and destroy stops it.
        tracker.startNewSession(GA_ACCOUNT_KEY, this);

        // The groups list is the first child activity in this tab.
        startChildActivity("Show Groups Activity", new Intent(this, AddGroupsActivity.class), false);
    }

    @Override
    protected void onResume() {
        tracker.trackPageView("/AddGroupTabGroupActivity");
        super.onResume();
    }

	// Memory leakage fix: removes the destroyed activity from the manager's internal records
	public boolean destroy(String id, LocalActivityManager localActivityManager){
		
		// Pending hits are dispatched and the session is stopped on every call, before the child
		// is destroyed.
		tracker.dispatch();
		tracker.stopSession();
		
		
		boolean flag = false;
		if (localActivityManager != null) {
			flag = true;
			localActivityManager.destroyActivity(id, false);
			try {
				// Reflects into the manager's private mActivities and mActivityArray to drop the
				// record for this id. Any reflective failure is printed and ignored, and true is
				// still returned when a manager was given.
				Field f = LocalActivityManager.class.getDeclaredField("mActivities");
				if (f != null) {
					f.setAccessible(true);
					Map activties = (Map) f.get(localActivityManager);
					if (activties != null) {
						activties.remove(id);
					}

					f = LocalActivityManager.class.getDeclaredField("mActivityArray");
					if (f != null) {
						f.setAccessible(true);
						ArrayList list = (ArrayList) f.get(localActivityManager);
						if (list != null) {
							for (Object activityRecord : list) {
								f = activityRecord.getClass().getDeclaredField("id");
								if (f != null) {
									f.setAccessible(true);
									String _id = (String) f.get(activityRecord);
									// The loop breaks right after removing, because continuing a
									// for-each over a list changed in place throws
									// ConcurrentModificationException.
									if (id.equals(_id)) {
										list.remove(activityRecord);
										break;
									}
								}
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
    
    
	@Override
	public boolean onSearchRequested() {
		ActivityHelper.showSearch(this);
	
		return false;
	}

}
