/*
 * Adds an "edit profile" entry to the options menu, always placed in the overflow, only when the
 * stored server contact number is 0; an unset value also reads as 0.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

public class PreferencesMainFragment extends PreferencesMainFragmentBase
{
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
	{
		if(PrefManager.getIntPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.server_contact_num,0)==0){						
				MenuItem menuItem=menu.add(getString(R.string.edit_profile));
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

}
