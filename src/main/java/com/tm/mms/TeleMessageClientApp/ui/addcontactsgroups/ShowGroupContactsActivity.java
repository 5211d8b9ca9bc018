/*
 * Shows the contacts of one contact group as a checkable list inside a parent group activity, and
 * returns the checked contacts as the activity result when back is pressed. onCreate loads the
 * group's contacts from ContactsGroupsDataManager and seeds _selectedContacts with those that
 * already have a phone selected. The inner adapter binds each row's name, stored number, type and
 * photo, and routes checkbox changes to OnContactSelected, which keeps _selectedContacts free of
 * duplicates. Removal from the group goes through a yes/no dialog, either for all checked contacts
 * from the options menu or for one long-pressed row from the context menu.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.GroupStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ShowDialogsHandler;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShowGroupContactsActivity extends Activity {
	public static final String TAG = "ShowGroupContactsActivity";
	private static final int MENU_ADD_NEW_CONTACT = 0;
	private static final int MENU_DELETE_SELECTED_CONTACTS = 1;
	private static final int CONTEXT_MENU_REMOVE_SELECTED = 0;
	/**
	 * Extra keys: the group id and name are read from the starting intent, and the selected list
	 * is written to the result intent under CONTACTS_GROUP_SELECTED_KEY.
	 */
	public static final String CONTACTS_GROUP_ID_KEY = "CONTACTS_GROUP_ID_KEY";
	public static final String CONTACTS_GROUP_NAME_KEY = "CONTACTS_GROUP_NAME_KEY";
	public static final String CONTACTS_GROUP_SELECTED_KEY = "CONTACTS_GROUP_SELECTED_KEY";
	public static final String TAB_ACTIVITY_CODE = "manage Contact Group Contacts";
	public static final String CONTACTS_GROUP_COMPONENT_KEY = "cotacts component key";
	private GroupContactsListAdapter _contactListAdapter;
	private ListView _contactsListView;
	/**
	 * Adapter position of the row whose context menu was last opened; set in onCreateContextMenu
	 * and read when the remove item is chosen.
	 */
	private int _positionOfLongPressedConatct;
	private AddGroupTabGroupActivity _parentTabGroupActivity;
	/**
	 * Replaced in onCreate by the list from ContactsGroupsDataManager, and that same list object
	 * is handed to the adapter.
	 */
	private ArrayList<ContactsListItem> _contacts = new ArrayList<ContactsListItem>();
	/**
	 * Contacts currently checked; kept duplicate-free by OnContactSelected and sent back as the
	 * result.
	 */
	private ArrayList<ContactsListItem> _selectedContacts = new ArrayList<ContactsListItem>();
	private long _groupId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		//setting the visual originality according to the application type. 
		String skinStyle = PrefManager.getSkinPref(getApplicationContext()); 
		String appType = CommonUtils.getAppType(this.getBaseContext());
		// Builds a style name of the form AndroidTheme.<skin>.<appType>; getIdentifier returns 0
		// when no such style exists.
		int resID = getResources().getIdentifier("AndroidTheme."+skinStyle+"."+appType, "style", this.getPackageName());
		Log.d(TAG, "skinStyle: " + skinStyle);
		Log.d(TAG, " resID: " + resID );

		// Applied before setContentView so the layout is inflated with this theme.
		setTheme(resID);
		
        setContentView(R.layout.manage_group_contacts);
        
        Bundle bundle = this.getIntent().getExtras();
        
        
        // The starting intent must carry extras; a missing group id reads as 0.
        _groupId = bundle.getLong(CONTACTS_GROUP_ID_KEY);
        // The hosting group activity, used to start sibling children and as the context for
        // dialogs.
        _parentTabGroupActivity = (AddGroupTabGroupActivity)getParent();
        
        TextView header = (TextView)this.findViewById(R.id.GroupName);
        header.setText(this.getIntent().getExtras().getString(CONTACTS_GROUP_NAME_KEY));
        
        _contactsListView = (ListView) findViewById(R.id.ListViewContactsGroupContactsList);
        _contactsListView.setEmptyView(findViewById(R.id.emptyContactsGroupContactsList));
        _contacts = ContactsGroupsDataManager.getInstance().getGroupsContacts(_groupId);
        _contactListAdapter = new GroupContactsListAdapter(this, android.R.layout.simple_list_item_1, _contacts, _groupId);
        _contactsListView.setAdapter(_contactListAdapter);
        Drawable drawable = getResources().getDrawable(R.drawable.separator_list);
        _contactsListView.setDivider(drawable);
        
        // Pre-selects contacts that already have a phone chosen; getView later unchecks each row
        // it binds and removes that contact from the selection again.
        ContactsListItem contact;
        for(int i=0;i<_contacts.size();i++){
        	contact = _contacts.get(i);
        	if(contact.isAnyPhoneSelected()){
        		_selectedContacts.add(contact);
        	
        	}
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
    }
    

   @Override
    public void onBackPressed() {
	   // Every contact in the adapter's list is passed to OnContactSelected with its current
	   // selection state, so the result holds only the selected contacts.
	   ContactsListItem contact;
	   for(int i=0; i< _contactListAdapter._contacts.size(); i++)
	   {
		   contact = _contactListAdapter._contacts.get(i);
		   OnContactSelected(isContactSelected(contact.getContactId()), contact);
	   }
	   
	   Intent intent = new Intent().putExtra(CONTACTS_GROUP_SELECTED_KEY, _selectedContacts);
       setResult(RESULT_OK, intent);
       // Because this activity runs inside a parent group, finish() goes through the parent's
       // finishFromChild.
       finish();
    }
    
    
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
          // Clearing and returning true leaves this activity's options menu with no items each
          // time it is prepared.
          menu.clear();
          return true;
   }
 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD_NEW_CONTACT:
                // Opens the add-contacts screen as a child of the parent group with the same group
                // id and clearTop set.
                Intent intent = new Intent(getParent(), AddContactsToGroupActivity.class).putExtra(CONTACTS_GROUP_ID_KEY, _groupId);
                _parentTabGroupActivity.startChildActivity("AddContactsToGroupActivity",intent, true);
                break;
                
            case MENU_DELETE_SELECTED_CONTACTS:
            	// On yes, removes every checked contact from the group in storage and empties the
            	// selection.
            	AlertDialog alert = new AlertDialog.Builder(_parentTabGroupActivity)
            	.setMessage(R.string.remove_selected_contacts_from_group_title)
        		.setNegativeButton(R.string.no, null)
        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        					ContactsListItem selectedContact;
        					for(int i=0;i<_selectedContacts.size();i++){
        						selectedContact = _selectedContacts.get(i);
        						ContactsGroupsDataManager.getInstance().removeContactFromGroup(_groupId, selectedContact.getContactId());
        					}
        					// After clearing, onBackPressed finds no contact selected and returns
        					// an empty list unless rows are checked again.
        					_selectedContacts.clear();
        					_contactListAdapter.notifyDataSetChanged();
        				}
        		}).create();
            	// The dialog is registered with IdleTimeManager and handed to ShowDialogsHandler
            	// with code 1 instead of being shown here.
            	IdleTimeManager.getInstance().setDialogCallback(alert);
            	ShowDialogsHandler.getInstance().createAndSendMessage(1, alert);

            	break; 
            
        }
        
        return true;
        
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// getPositionForView maps the long-pressed row view, registered in getView, to its adapter
    	// position.
    	_positionOfLongPressedConatct = _contactsListView.getPositionForView(v);
    	menu.add(0, CONTEXT_MENU_REMOVE_SELECTED, 0, R.string.remove);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    

    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Choosing a context item counts as user activity for the idle timer.
    	IdleTimeManager.getInstance().resetIdleTime();
    	switch (item.getItemId()) {
	    	case CONTEXT_MENU_REMOVE_SELECTED:
	    		// Looks up the contact by the position saved when the menu opened; the final copy
	    		// lets the dialog's listener reach it.
	    		ContactsListItem selectedItem = _contactListAdapter.getItem(_positionOfLongPressedConatct);
	    		final ContactsListItem contact = selectedItem;
	    		
	    		AlertDialog alert = new AlertDialog.Builder(_parentTabGroupActivity)
				.setTitle(R.string.remove_contact_from_group_title).setMessage(contact.getContactName())
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long selectedId = contact.getContactId(); 
						// Only the stored group membership is removed here; _selectedContacts is
						// left as it is.
						ContactsGroupsDataManager.getInstance().removeContactFromGroup(_groupId, selectedId);
						_contactListAdapter.notifyDataSetChanged();
					}
				}).create();
	    		IdleTimeManager.getInstance().setDialogCallback(alert);
	    	ShowDialogsHandler.getInstance().createAndSendMessage(1, alert);
	            break;
	        default:
	            return super.onContextItemSelected(item);
    	}        
    	return true;
    }
    
    /**
     * check if a contact is selected or not
     * @param contactId - the ID of the contact
     * @return true if it is selected, false if it isn't
     */
    public boolean isContactSelected (long contactId){
    	
    	// Linear search by contact id, so a different ContactsListItem object with the same id
    	// also counts as selected.
    	for(int i=0;i<_selectedContacts.size();i++){
    		if(_selectedContacts.get(i).getContactId() == contactId)
    			return true;
    			
    		
    	}
    	return false;
    }
    
    private class GroupContactsListAdapter extends ArrayAdapter<ContactsListItem> {
        /**
         * Set by a row click just before it toggles the checkbox, so onCheckedChanged can tell
         * that toggle apart from setChecked calls made while binding.
         */
        private boolean _changedAfterClick = false;
        /**
         * Starts as the same list object the activity holds; setContacts replaces only this
         * reference.
         */
        private ArrayList<ContactsListItem> _contacts;
		private Context _context;
		private long _groupId;
		
        public GroupContactsListAdapter(Context _context, int textViewResourceId, ArrayList<ContactsListItem> _contacts, long groupId) {
        	super(_context, textViewResourceId, _contacts);
            this._contacts = _contacts;
            this._context = _context;
            this._groupId = groupId;
        }
        
		public void setContacts(ArrayList<ContactsListItem> contacts) {
			// A null argument becomes an empty list, so getView never reads from a null list.
			this._contacts = (contacts == null) ? new ArrayList<ContactsListItem>() : contacts;
			notifyDataSetChanged();
		}
		
		
		public View getView(int position, View convertView, ViewGroup parent) {
	            
	            View v = convertView;
	            // Reuses convertView when given and inflates a new row only otherwise.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.contact_list_item, null);
	            }
	            
	            final ContactsListItem contact = _contacts.get(position);
	             
	            if (contact != null) {

	            	
	            		//contact name
	            		final TextView nameEntry = (TextView) v.findViewById(R.id.textViewContactName);
		                if (nameEntry != null) {
		                    nameEntry.setText(contact.getContactName());
		                }
		                
		                
	            		
		                
		                //phone number
		                final TextView phoneNumberEntry= (TextView) v.findViewById(R.id.textViewPhoneNumber);
		                String phoneNumber = "";
		                // Shows the first number stored for this contact in this group, or an
		                // empty string when none is stored; the type is then looked up for that
		                // same number.
		                ArrayList<String> numList = GroupStorage.getInstance().getNumberByGroupIdandContactId(_groupId, contact.getContactId(), _context);
		                if (numList.size() > 0) {
		                	phoneNumber = numList.get(0);
		                }
		                
		                if (phoneNumberEntry != null) {
		                    // Text is set only when the contact has at least one phone; otherwise
		                    // a recycled row keeps the text it already had.
		                    if (contact.getPhones().size() > 0) {
		                    	phoneNumberEntry.setText(phoneNumber);
		                    }
		                }
		                
		                //phone number type
		                final TextView phoneNumberTypeEntry = (TextView) v.findViewById(R.id.textViewPhoneNumberType);
		                String phoneNumberType = GroupStorage.getInstance().getTypeByGroupIdandContactIdandChosenNumber(_groupId, contact.getContactId(), phoneNumber, _context);
		                if (phoneNumberEntry != null) {
		                	if (contact.getPhones().size() > 0) {
		                		phoneNumberTypeEntry.setText(phoneNumberType);
		                	}
		                }
		                Log.d(TAG, phoneNumber + " " + phoneNumberType);

		                
		                //contact selection
		                final CheckBox isSelected = (CheckBox) v.findViewById(R.id.checkBoxSelectContact);
		                if (isSelected != null) {
		                		// Each bind unchecks the row and drops the contact from
		                		// _selectedContacts, so a row scrolled back into view starts
		                		// unchecked. This runs before the new listeners are attached, and
		                		// a recycled view's old change listener acts only if
		                		// _changedAfterClick is set.
		                		isSelected.setChecked(false);
		                		ShowGroupContactsActivity.this.OnContactSelected(false, contact);
		                	
		                }
		                isSelected.setOnClickListener(new View.OnClickListener() {

		                    public void onClick(View v) {
		                    	// A direct tap on the checkbox reports its new state here;
		                    	// _changedAfterClick stays false, so the change listener ignores
		                    	// that change.
		                    	ShowGroupContactsActivity.this.OnContactSelected(isSelected.isChecked(), contact);
		                    }
		                });
		                
		                // only react to check changes triggered by a click on the row
		                isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		                	public void onCheckedChanged(CompoundButton buttonView,
		                			boolean isChecked) {
		                		// Fires for setChecked calls and direct taps alike; only the
		                		// row-click path sets the flag, and it is reset after one report.
		                		if (_changedAfterClick) {
		                			ShowGroupContactsActivity.this.OnContactSelected(isSelected.isChecked(), contact);
		                			_changedAfterClick = false;
		                		}
		                	}
		                });
		                
		 
		                //contact photo image view  
		                QuickContactBadge photo = (QuickContactBadge) v.findViewById(R.id.quickContactBadgeForContactList);
		                // The badge opens the system contact by id, and the photo falls back to
		                // the default picture when none can be loaded.
		                photo.assignContactUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId()));
		                BitmapDrawable bitmap = loadAvatarById(contact.getContactId());
		                if (bitmap != null)
		                	photo.setImageDrawable(bitmap);
		                else
		                { // image file not found (contact has no image)- should set default image instead
		                	photo.setImageResource(R.drawable.ic_contact_picture);
		                }
		 
		                
		                //add an OnClickListener to the row view and handle the events individually 
		            	v.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View v) {
		                    		// Flag set first so the toggle below is reported through
		                    		// onCheckedChanged.
		                    		_changedAfterClick = true;
		                    		isSelected.setChecked(!isSelected.isChecked());
		                    }
		                });
		            	
		            	// Registering each row lets onCreateContextMenu receive the row view.
		            	ShowGroupContactsActivity.this.registerForContextMenu(v);	
		            }
	            return v;
	            
	        }
		
		// clamps a long into the int range
		public int safeLongToInt(long l) {
		    // Clamps to the int range: 5,000,000,000 becomes 2,147,483,647, and values already in
		    // range are unchanged.
		    return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
		}
		
		
		
		private BitmapDrawable loadAvatarById(long contactId) {
			final String TAG = "AddContactsListAdapter";
		    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		    // A null stream means the contact has no photo, and null is returned so getView uses
		    // the default picture.
		    InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(), contactUri);
		    if(stream != null) {
		        float mem = Runtime.getRuntime().freeMemory();
		        
		        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		        File file = new File (photoUri.getPath());
		        float size = file.length();

		        // scale the image down when free memory is short
		        float reduction = 1;
		        // With 1,000,000 bytes free and a size of 2,000,000, free memory is below
		        // 3,000,000, so reduction is 2 + 2 = 4 and the bitmap decodes at a quarter of each
		        // dimension; otherwise reduction stays 1 and it decodes at full size.
		        if(mem<(size*1.5))
		        {
		        	reduction = size/mem + 2;
		        }
		        
		        BitmapFactory.Options o = new BitmapFactory.Options();
			    o.inSampleSize = (int) reduction;
			    // inPurgeable lets the system reclaim the decoded pixels under memory pressure.
			    o.inPurgeable = true;

			    try{
			    	Bitmap bm = BitmapFactory.decodeStream(stream, null, o);
			        BitmapDrawable avatar = new BitmapDrawable(_context.getResources(), bm);
			        stream.close();
			        return avatar;
			    }catch (IOException e) {
		        	Log.e(TAG, "catch an IOException");
		        	return null;
		        } catch (OutOfMemoryError e) {
		        	Log.e(TAG, "catch an OutOfMemoryError: bitmap size exceeds VM budget");
		        	return null;
		        }
		    }//if(stream != null)
		    
		    return null;
		}
		

	 }
    
    
    /**
     * on contact checkbox selection - build a list of the currently selected contacts in the case of the "back" button is pressed
     * @param isChecked - whether the checkbox is checked or not
     * @param contact - the current contact that its checkbox was changed
     */
    public void OnContactSelected (boolean isChecked, ContactsListItem contact){
    	// contains guards the add, so checking a contact twice does not duplicate it; removing an
    	// absent contact leaves the list unchanged. Both compare with ContactsListItem.equals.
    	if(isChecked){
    		if(!_selectedContacts.contains(contact))
    			_selectedContacts.add(contact);
    	}
    	else{
    		_selectedContacts.remove(contact);
    	}
    }

    
}
