/*
 * Builds the tabbed screen for adding contacts and creates its dialogs. onCreate sets up the
 * window, points the shared ContactsGroupsDataManager at this activity, then adds a contacts tab,
 * a groups tab only when IP messaging is not supported, and a recent-contacts tab that reuses
 * AddContactsActivity with a boolean extra. createDialog works as a factory: the id picks the
 * dialog kind, and the untyped args carries the data that kind needs.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneDetailsListAdapter;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.TabActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * class AddContactsMainTabActivity
 * 
 * Manage all Contacts. 
 *
 */
public class AddContactsMainTabActivity extends TabActivityBase {

	/**
	 * Dialog id for createDialog; args must then be the String message of an indeterminate,
	 * cancelable progress dialog.
	 */
	public static final int PROGRESS_DIALOG_KEY = 0;
	/**
	 * With this id, args must be a ContactsListItem whose phones are listed; any other type throws
	 * ClassCastException at the cast.
	 */
	public final static int _CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY = 1;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The no-title request below must still come before setContentView, which Android enforces
		// by throwing.
		super.onCreate(savedInstanceState);
		
		//Request for no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		//Set view to the tab activity
		setContentView(R.layout.add_coctacts_tab_host);
		
		// Set the context of the data manager
		ContactsGroupsDataManager.getInstance().setContext(this);
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost

		// Add "Add Contacts" tab
		Intent intent = new Intent().setClass(this, AddContactsActivity.class);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.add_contacts_tab_tag)).setIndicator(getString(R.string.add_contacts_tab_title), res.getDrawable(R.drawable.ic_add_contact)).setContent(intent));
		

		// When IP messaging is supported the groups tab is skipped, so recent contacts moves from
		// index 2 to index 1.
		if (!CommonUtils.getInstance(this).getSupportIpMessaging()) {
		// Add "Add Contacts Groups" tab
		intent = new Intent().setClass(this, AddGroupTabGroupActivity.class);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.add_group_tab_tag)).setIndicator(getString(R.string.add_group_tab_title), res.getDrawable(R.drawable.ic_add_group)).setContent(intent));
		}
		
		// Add "Add Contacts Recent" tab
		intent = new Intent().setClass(this, AddContactsActivity.class).putExtra("mode recent contacts", true);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.add_recent_tab_tag)).setIndicator(getString(R.string.add_recent_tab_title), res.getDrawable(R.drawable.ic_recent)).setContent(intent));
		
		// Index 0 is always Add Contacts, the one tab added unconditionally.
		tabHost.setCurrentTab(0);

	}
	
	
	/**
	 * Returns null for any other id. Only the phone-choice dialog is registered with
	 * IdleTimeManager.
	 */
	public AlertDialog createDialog(int id, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnCancelListener cancelListener, Object args){
		// Handle the event according to the given dialog id
		AlertDialog dialog = null;
		ProgressDialog progressDialog;
		ContactsListItem currentContact;
		
		/**
		 * switch statement to handle the id input.
		 */
		switch (id) {
		case _CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY:
			currentContact = (ContactsListItem)args;
		
			dialog = new AlertDialog.Builder(this).setAdapter(new PhoneDetailsListAdapter(this, android.R.layout.simple_list_item_1,currentContact.getPhones()), null)
											.setTitle(getString(R.string.select) +" "+ currentContact.getContactName()+ " "+ getString(R.string.phone))
											.setPositiveButton(R.string.ok, positiveOnClickListener)											
					.setOnCancelListener(cancelListener)
					
					.create();
			IdleTimeManager.getInstance().setDialogCallback(dialog);
			break;
		
		case PROGRESS_DIALOG_KEY:
			progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage((String)args);
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(true);		        
	        dialog = progressDialog;
		// The progress case has no break and falls into default, which only breaks, so dialog
		// keeps the progress dialog.
		default:
			break;
		}
		
		return dialog;
	}

}
