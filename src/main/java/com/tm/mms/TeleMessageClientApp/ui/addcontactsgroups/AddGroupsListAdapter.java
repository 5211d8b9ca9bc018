/*
 * Binds each group row of the groups cursor to a GroupListItem kept in a map shared with
 * AddGroupsActivity, keyed by group id, so selection made here is read back by the activity. Each
 * bind counts the group's members and attaches listeners that route drill-in, selection and
 * long-press events to the activity's callbacks. Two adapter-wide flags coordinate a row tap, a
 * long press and the checkbox's change events.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.GroupStorage;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

/**
 * This is the adapter class for the groups ListView
 */
public class AddGroupsListAdapter extends CursorAdapter
{
	private AddGroupsActivity _listenerActivity;
	private HashMap<Long, GroupListItem> _contactsGroupList;
	/**
	 * Set by a row tap just before it toggles the checkbox, so that only that programmatic change
	 * is forwarded as a selection.
	 */
	private boolean _changedAfterClick = false;
	/**
	 * Set by a long press so the click Android delivers after it does not also toggle selection.
	 */
	private boolean _longPressClock = false;

	/**
	 * Instantiates a new group list adapter.
	 *
	 * @param context the context
	 * @param c the cursor from which to get the data
	 * @param contactsGroupList the groups list data structure
	 */
	public AddGroupsListAdapter(Context context, Cursor c, HashMap<Long,GroupListItem> contactsGroupList) 
	{
		super(context, c);
		// The context must be an AddGroupsActivity; any other context throws ClassCastException
		// here.
		_listenerActivity = (AddGroupsActivity) context;
		_contactsGroupList=contactsGroupList;
	}

	/** (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	public void bindView(final View view, Context context, Cursor cursor) 
	{
		final long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
		GroupListItem gli=null ;
		
		// Reusing the cached item keeps its selected state when the row is rebound after scrolling
		// or notifyDataSetChanged.
		if(_contactsGroupList.containsKey(groupId)){
			gli = _contactsGroupList.get(groupId);
		}
		
		// Get the group name for the Views
		String groupName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
		
		if(gli==null){
			gli = new GroupListItem(groupName, groupId); 
		}
		else{
			gli.setName(groupName);
		}

		//Count the group's members
		String membersWhere = ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "= " + groupId;	
		// Counts every Data row whose DATA1 column equals this group id.
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), ContactsContract.Data.CONTENT_URI,
				null, membersWhere, null, null);
		
		// The local storage size overrides the provider count when nonzero: provider 3 and storage
		// 5 show "(5)", provider 3 and storage 0 show "(3)".
		int tempNoOfMembers = GroupStorage.getInstance().getGroupSize(groupId, context);

		if(c!=null){
			gli.setGroupSize(c.getCount());
			c.close();
		}
		else{
			gli.setGroupSize(0);
		}
		
		//check if the group is in the local storage
		if (tempNoOfMembers != 0)
			gli.setGroupSize(tempNoOfMembers);
		
		// Add the group to the _contactsGroupList HashMap
		_contactsGroupList.put(groupId, gli);
		
		TextView textViewGroupName = (TextView) view.findViewById(R.id.textViewGroupName);

		if (textViewGroupName != null)
			textViewGroupName.setText(gli.getName());
		
		TextView tv = (TextView) view.findViewById(R.id.textViewGroupSize);
		if (tv != null)
			tv.setText("(" + gli.getGroupSize() + ")");
		
		RelativeLayout relativeLayoutDrill = (RelativeLayout) view.findViewById(R.id.relativeLayoutDrill);
			if (relativeLayoutDrill != null) {
			relativeLayoutDrill.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The item is looked up when clicked, not captured, so a later rebind or
					// removal from the map is reflected.
					_listenerActivity.onOpenGroupClicked(_contactsGroupList.get(groupId));
				}
			});
		}

		final CheckBox isSelected = (CheckBox) view.findViewById(R.id.checkBoxSelectGroup);
		if(isSelected != null)
		{
			isSelected.setChecked(gli.isSelected());
			isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// A recycled view still carries the previous listener when setChecked runs
					// during binding; the flag is false then, so that change is ignored.
					if (_changedAfterClick == true) {
						_listenerActivity.onGroupSelected(_contactsGroupList.get(groupId), isChecked);
						_changedAfterClick = false;
					}
				}
			});
			isSelected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// A direct tap on the checkbox reports its new checked state through this
					// click path instead.
					_listenerActivity.onGroupSelected(_contactsGroupList.get(groupId), isSelected.isChecked());
				}
			});
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_longPressClock == true) {
					//next ClickEvent will change the selected state
					_longPressClock = false;

					//do not change the selected state
					return ;					
				}
				//change the selected state after long press
				_changedAfterClick = true;
				isSelected.setChecked(!isSelected.isChecked());
			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				_longPressClock = true;
				_listenerActivity.onGroupLongPressed(_contactsGroupList
						.get(groupId));
				// Returning false lets the click event still fire after the long press, which the
				// flag above swallows.
				return false;
			}
		});
	}

	/** (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.contacts_group_list_item, null);
	}
}
