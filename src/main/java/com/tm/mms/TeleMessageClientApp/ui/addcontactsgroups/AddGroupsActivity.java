package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ShowDialogsHandler;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents the "Show Groups" tab
 * It shows the contact groups list
 */
public class AddGroupsActivity extends Activity implements Runnable
{
	/** Options menu item IDs */
	private final static int MENU_ADD_NEW_GROUP = 0;
	public final static int MENU_DELETE_SELECTED = 4;

	/** Groups list long press menu item IDs */
	private static final int GROUP_MENU_DELETE_SELECTED = 0;
	private static final int GROUP_MENU_EDIT_SELECTED = 1;

	private static final int EMPTY_POSITION = -1;

	/** Dialog IDs */
	private static final int ADD_NEW_GROUP_DIALOG_KEY = 0;
	private static final int EDIT_GROUP_DIALOG_KEY = 1;
	private static final int DELETE_GROUP_DIALOG_KEY = 2;
	private static final int PROGRESS_DIALOG_KEY = 3;
	private static final int DELETE_SELECTED_GROUP_DIALOG_KEY = 4;


	/** The key of the "Show Groups" tab activity */
	public static final String TAB_ACTIVITY_KEY = "Show Groups Activity";

	/** The ListView that presents all the contacts groups */
	private ListView _contactGroupListView;

	private Handler _groupHandler;

	private AddGroupTabGroupActivity _parentTabGroupActivity;
	private AddContactsMainTabActivity _parentTabActivity;

	/** A handler to send messages or other runnables on the UI thread */
	private ShowDialogsHandler _showDialogsHandler = ShowDialogsHandler.getInstance();
	private ProgressDialog _pd;

	/** The Groups List Data Structure */
	private HashMap<Long, GroupListItem> _contactsGroupList = new HashMap<Long, GroupListItem>();
	/**
	 * EMPTY_POSITION (-1) means no group has been long-pressed. It is never reset, so it keeps the
	 * id of the last pressed group.
	 */
	private long _idOfLongPressedGroup = EMPTY_POSITION;

	/** Shows the parent tab's dialog for the contact passed in the message */
	Handler _uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ContactsListItem cli = (ContactsListItem) msg.obj;
			// Message code 1 shows the given dialog and code 2 dismisses it, the same way onCreate
			// uses them for the progress dialog.
			_showDialogsHandler.createAndSendMessage(1, _parentTabActivity.createDialog(1, null, null, cli));
		}
	};


	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must be called before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String appTheme = CommonUtils.getAppType(getBaseContext());
		// The style name is built from skin and app type, e.g. skin "A" and type "B" give
		// "AndroidTheme.A.B". getIdentifier returns 0 when no such style exists. setTheme must run
		// before setContentView to affect the inflated layout.
		int resId = getResources().getIdentifier("AndroidTheme."+skinStyle+"."+appTheme, "style", getPackageName());
		Log.d("AddGroupsActivity","skinStyle: "+skinStyle);
		Log.d("AddGroupsActivity"," resID: "+resId);
		setTheme(resId);

		setContentView(R.layout.show_contacts_group_list);

		//set the parent activity and it's reference to the activity group
		_parentTabActivity = (AddContactsMainTabActivity) getParent().getParent();
		_parentTabGroupActivity = (AddGroupTabGroupActivity)getParent();

		//Init the dialogs
		_pd = (ProgressDialog) createDialog(PROGRESS_DIALOG_KEY);

		//show the progress dialog
		_showDialogsHandler.createAndSendMessage(1, _pd);

		// Init Views
		_contactGroupListView = (ListView) findViewById(R.id.ListViewContactsGroupList);
		_contactGroupListView.setDivider(this.getResources().getDrawable(R.drawable.separator_list));
		
		//Init ContactsGroupsDataManager
		ContactsGroupsDataManager.getInstance().checkAndInit();

		//Handler that queries the contact groups and fills the list
		_groupHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				/** Query only the visible, non-deleted groups */
				String where = ContactsContract.Groups.GROUP_VISIBLE + " = ?" + " AND "
				+ ContactsContract.Groups.DELETED + " = ?";
				// Bound to the two placeholders in order: visible = 1, deleted = 0.
				String[] selectionArgs = { "1" , "0" };
				Cursor groupsCursor = SqliteWrapper.query(getApplicationContext(), getApplicationContext().getContentResolver(),
						ContactsContract.Groups.CONTENT_URI, null, where, selectionArgs, ContactsContract.Groups.TITLE + " ASC");

				//if there are groups - the list is shown
				if(groupsCursor != null && groupsCursor.getCount() != 0){
					_contactGroupListView.setVisibility(View.VISIBLE);
					_contactGroupListView.setAdapter(new AddGroupsListAdapter(AddGroupsActivity.this, groupsCursor, _contactsGroupList));}
				//Else the list is hidden
				else{
					_contactGroupListView.setVisibility(View.GONE);
					// An adapter is set even when there are no groups or the cursor is null,
					// because the dialogs later cast getAdapter() and call notifyDataSetChanged on
					// it.
					_contactGroupListView.setAdapter(new AddGroupsListAdapter(AddGroupsActivity.this, groupsCursor, _contactsGroupList));}

				//dismiss the progress dialog
				_showDialogsHandler.createAndSendMessage(2, _pd);
			}
		};
		// The thread only posts an empty message. _groupHandler was created on the UI thread, so
		// the group query and adapter setup run there, after onCreate has returned.
		new Thread(this).start();
	}

	public void onBackPressed() {
		ArrayList<ContactsListItem> selectedContacts = new ArrayList<ContactsListItem>();
		ArrayList<GroupListItem> selectedGroups = new ArrayList<GroupListItem>();
		// Iterates over a snapshot of the map values. The adapter fills the map only for rows it
		// has bound.
		Object[] groups = _contactsGroupList.values().toArray();
		Log.d("AddGroups", " group size " + groups.length);
		for (int i = 0; i < groups.length; i++) {
			GroupListItem group = (GroupListItem)groups[i];
			if (group.isSelected()) {
				Log.d("AddGroups", " group selected " + group.getName());
				boolean groupAdded = false;
				// A selected group is reported once, and only when at least one member has a
				// selected phone. A selected group with none is left out. Contacts are not
				// de-duplicated, so a contact in two selected groups is added twice.
				for (ContactsListItem contact : ContactsGroupsDataManager.getInstance().getGroupsContacts(group.getId())) {
					if (contact.isAnyPhoneSelected()) {
						if (groupAdded == false) {
							Log.d("AddGroups", "if isAnyPhoneInGroupSelected ");
							selectedGroups.add(group);
							groupAdded = true;
						}
						Log.d("AddGroups", "selected contacts " + contact.getContactName());
						selectedContacts.add(contact);
					}
				}
			}
		}
		Intent returnIntent = new Intent()
				.putExtra("selected_contacts", selectedContacts)
				.putExtra("groups_names", selectedGroups);
		// Inside the tab host the result goes on the grandparent. When there is no grandparent, it
		// goes on this activity.
		if (getParent() != null && getParent().getParent() != null) {
			getParent().getParent().setResult(RESULT_OK, returnIntent);
		} else {
			setResult(RESULT_OK, returnIntent);
		}

		// Called last so the result is in place before the activity finishes.
		super.onBackPressed();
	}

	/**
	 * The callback for the group selection
	 * 
	 * @param group - the group item
	 * @param selected - the group selection
	 */
	public void onGroupSelected(GroupListItem group, boolean selected) {
		group.setSelected(selected);
	}
	
	/**
	 * The callback for the group open
	 * 
	 * @param group - the group item
	 */
	public void onOpenGroupClicked(GroupListItem group) {
		Intent openShowGroupContactsActivity = new Intent(getParent(), ShowGroupContactsActivity.class);

		openShowGroupContactsActivity.putExtra("CONTACTS_GROUP_ID_KEY", group.getId());
		openShowGroupContactsActivity.putExtra("CONTACTS_GROUP_NAME_KEY", group.getName());
		
		_parentTabGroupActivity.startChildActivity("manage Contact Group Contacts",openShowGroupContactsActivity, true);
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Clearing on every prepare leaves the options menu empty each time it opens.
		menu.clear();
		
		return true;
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){

		case MENU_ADD_NEW_GROUP:
			_showDialogsHandler.createAndSendMessage(1, createDialog(ADD_NEW_GROUP_DIALOG_KEY));
			break;

		case MENU_DELETE_SELECTED:
			_showDialogsHandler.createAndSendMessage(1, createDialog(DELETE_SELECTED_GROUP_DIALOG_KEY));
			break;



		default:
			break;
		}

		return true;
	}

	/**
	 * The callback for a press on the group long press 
	 * 
	 * @param group - the group item
	 */
	public void onGroupLongPressed(GroupListItem group) {
		// This is saved before the dialogs are built, because the edit and delete dialogs look the
		// group up by this id.
		_idOfLongPressedGroup = group.getId();
		AlertDialog.Builder builder = new AlertDialog.Builder(_parentTabGroupActivity);

		final CharSequence[] items = new CharSequence[] {
				getString(R.string.menu_delete_selected_contacts_group), getString( R.string.menu_edit_selected_contacts_group) };

		builder.setTitle(group.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The cases follow the order of items: 0 is delete, 1 is edit.
				switch (item) {
				case 0:
					//Delete action
					_showDialogsHandler.createAndSendMessage(
							1,
							createDialog(DELETE_GROUP_DIALOG_KEY));
					break;
				case 1:
					//Edit action
					_showDialogsHandler.createAndSendMessage(
							1,
							createDialog(EDIT_GROUP_DIALOG_KEY));
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		// The alert is handed to IdleTimeManager and then shown.
		IdleTimeManager.getInstance().setDialogCallback(alert);
		_showDialogsHandler.createAndSendMessage(1, alert);
	}

	public AlertDialog createDialog(int id) 
	{
		AlertDialog ad;

		switch (id) 
		{
			case ADD_NEW_GROUP_DIALOG_KEY:
			final EditText editTextAddNewGroup = new EditText(this);
			editTextAddNewGroup.setText("");

			ad = new AlertDialog.Builder(_parentTabGroupActivity) 
				.setTitle(R.string.add_new_group) 
				.setMessage(R.string.enter_group_name)
				.setView(editTextAddNewGroup)
				.setNegativeButton(R.string.no, null) 
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// Only an empty name is ignored; a name made of spaces is still
								// accepted.
								String newGroupName = editTextAddNewGroup.getText().toString();

								// If the user entered some group name
								if (!newGroupName.equals("")) 
								{
									// Add a new group in the device database and to the local group storage
									ContactsGroupsDataManager.getInstance().addNewGroup(newGroupName);

									//show the list if it was hidden
									if(_contactGroupListView.getVisibility() == View.GONE)
										_contactGroupListView.setVisibility(View.VISIBLE);

									//Update the list
									((CursorAdapter)_contactGroupListView.getAdapter()).notifyDataSetChanged();        
								}
							}
						}) 
						.create();
			IdleTimeManager.getInstance().setDialogCallback(ad);
			return ad;

			case EDIT_GROUP_DIALOG_KEY:
			final EditText editTextEditGroup = new EditText(this);
			// Needs _idOfLongPressedGroup to hold an id that is present in _contactsGroupList.
			// Otherwise get returns null and getName throws.
			editTextEditGroup.setText(_contactsGroupList.get((Long)_idOfLongPressedGroup).getName());

			ad = new AlertDialog.Builder(_parentTabGroupActivity) 
				.setTitle(R.string.edit_group_name)
				.setMessage(R.string.enter_group_name)
				.setView(editTextEditGroup)
				.setNegativeButton(R.string.no, null) 
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								String newGroupName = editTextEditGroup.getText().toString();

								// If the user entered some contacts group name
								if (!newGroupName.equals("")) 
								{
									GroupListItem group = _contactsGroupList.get((Long)_idOfLongPressedGroup);

									ContactsGroupsDataManager.getInstance().changeContactsGroupName(group.getId(), newGroupName);

									group.setName(newGroupName);

									//Update the list
									((AddGroupsListAdapter)_contactGroupListView.getAdapter()).notifyDataSetChanged();        
								}
							}
						}) 
						.create();
			IdleTimeManager.getInstance().setDialogCallback(ad);
			return ad;


			case DELETE_GROUP_DIALOG_KEY:
				
			String deleteMessage = getString(R.string.delete_group_text) + " " +
						_contactsGroupList.get(_idOfLongPressedGroup).getName() + "?";

			ad = new AlertDialog.Builder(_parentTabGroupActivity) 
				.setTitle(R.string.delete_group_title)
				.setMessage(deleteMessage)
				.setNegativeButton(getString(R.string.no), null) 
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// The group leaves the local map before its members are read and
								// deleted. remove returns null if the id is absent, and the next
								// line then throws.
								GroupListItem group = _contactsGroupList.remove((Long)_idOfLongPressedGroup);

								/** get the members of the group */
								ArrayList<ContactsListItem> contactsToDelete = ContactsGroupsDataManager.getInstance().getGroupsContacts(group.getId());

								/** delete the group and its members */
								ContactsGroupsDataManager.getInstance().deleteGroup(group.getId(), contactsToDelete);

								//Update the list
								((AddGroupsListAdapter)_contactGroupListView.getAdapter()).notifyDataSetChanged();
							}
						}) 
						.create();
			IdleTimeManager.getInstance().setDialogCallback(ad);
			return ad;


			case DELETE_SELECTED_GROUP_DIALOG_KEY:
			ad = new AlertDialog.Builder(_parentTabGroupActivity) 
				.setTitle(R.string.delete_groups_title)
				.setMessage(R.string.delete_selected_groups_text)							
				.setNegativeButton(getString(R.string.no), null) 
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								
								// This loops over a snapshot array, so removing entries from the
								// map inside the loop does not cause a
								// ConcurrentModificationException.
								Object[] groups = _contactsGroupList.values().toArray();

								for(int i = 0; i < groups.length; i++){
									GroupListItem group = (GroupListItem)groups[i];

									if(group.isSelected()){

										//remove the selected group from the Groups List
										_contactsGroupList.remove((Long)group.getId());
										
										/** get the members of the group */
										ArrayList<ContactsListItem> contactsToDelete = ContactsGroupsDataManager.getInstance().getGroupsContacts(group.getId());

										/** delete the group and its members */
										ContactsGroupsDataManager.getInstance().deleteGroup(group.getId(), contactsToDelete);
									}
								}

								//Update the list
								((AddGroupsListAdapter) _contactGroupListView.getAdapter()).notifyDataSetChanged();
							}
						}) 
						.create();
			IdleTimeManager.getInstance().setDialogCallback(ad);
			return ad;

			case PROGRESS_DIALOG_KEY:
			ProgressDialog pd = new ProgressDialog(_parentTabGroupActivity);
			pd.setMessage(getString(R.string.fetching_groups_message));
			pd.setIndeterminate(true);
			// Cancelable so the user can back out. Message 2 in _groupHandler dismisses it once
			// the list has been set.
			pd.setCancelable(true);
			return pd;

			default: return null;
		}

	}

	@Override
	public void run() {

		_groupHandler.sendEmptyMessage(0);

	}

}
