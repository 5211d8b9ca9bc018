/*
 * Hosts child activities inside one window and keeps a stack of their ids in start order.
 * startChildActivity pushes an id and shows that child's window; finishFromChild pops the top
 * child and restarts the one below it, or finishes the group when no more than one child is left.
 * Back key presses and options-menu calls are forwarded to the child on top of the stack, so that
 * child decides what they do.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.ArrayList;

/**
 * Implements a ActivityGroup on which several activities can be
 * started.
 * 
 */
public class TabGroupActivity extends ActivityGroup {
	private static final String TAG = "TabGroupActivity";

    /**
     * Ids of started children, oldest first; the last entry is the child on screen.
     */
    private ArrayList<String> mIdList;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per instance, since the field starts null.
        if (mIdList == null) mIdList = new ArrayList<String>();

    }

    @Override
    public void finishFromChild(Activity child) {
        LocalActivityManager manager = getLocalActivityManager();
        int index = mIdList.size()-1;
        
        // With ids [A, B], index is 1, so B is destroyed and A is started again with its own
        // intent and shown; with only [A], index is 0 and the whole group finishes.
        if (index < 1) {
        	finish();
        	return;
        }

        manager.destroyActivity(mIdList.get(index), true);
        mIdList.remove(index);
        index--;
        String id = mIdList.get(index);
        Window window = manager.startActivity(id, manager.getActivity(id).getIntent());
        setContentView(window.getDecorView());
    }

    /**
     * Starts a child activity inside this group and shows its window.
     * @param id - the id of the child activity
     * @param intent - the intent that starts the child activity
     * @param clearTop - whether to add FLAG_ACTIVITY_CLEAR_TOP to the intent
     */
    public void startChildActivity(String id, Intent intent , boolean clearTop) {
        if (clearTop) {
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The id is pushed only when a window comes back; starting with an id already in the list
        // adds it a second time.
        Window window = getLocalActivityManager().startActivity(id, intent);
        if (window != null) {
            mIdList.add(id);
            setContentView(window.getDecorView());
        }

    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed on key down and acted on at key up, so it is handled once per
			// press.
			return true; // consume event
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true; // consume event
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public void onBackPressed() {
        int length = mIdList.size();
        // With no children, back does nothing.
        if (length > 0) {
        	LocalActivityManager localActivityManager = getLocalActivityManager();
        	localActivityManager.getActivity(mIdList.get(length-1)).onBackPressed();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();
    	LocalActivityManager localActivityManager = getLocalActivityManager();
    	// Expects at least one started child, whose own onPrepareOptionsMenu decides the menu's
    	// items and return value.
    	return localActivityManager.getActivity(mIdList.get(mIdList.size()-1)).onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LocalActivityManager localActivityManager = getLocalActivityManager();
		localActivityManager.getActivity(mIdList.get(mIdList.size()-1)).onOptionsItemSelected(item);
		// The top child's return value is discarded, and the result comes from the default
		// handling.
		return super.onOptionsItemSelected(item);
	}
}
