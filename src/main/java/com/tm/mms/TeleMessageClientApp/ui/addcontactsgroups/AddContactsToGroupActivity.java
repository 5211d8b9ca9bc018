/*
 * Lets the user pick contacts to add to one group. onCreate reads the group id from the intent,
 * loads the contacts not yet in the group, and builds two maps from contact id to (value, type)
 * pairs, one for phone numbers and one for e-mail addresses; these feed the list adapter alongside
 * the cursor. Checkbox changes arrive through onContactSelected and collect in _selectedContacts,
 * and a contact with several phones first goes through a managed dialog where numbers are picked.
 * Nothing is saved until back is pressed, when the whole selection goes to
 * ContactsGroupsDataManager.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneDetailsListAdapter;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * class AddContactsToGroupActivity
 * 
 * Manage Contacts in Groups. Edit or Add Contacts to specific Group.
 * 
 * 
 */
public class AddContactsToGroupActivity extends Activity 
										implements AddContactsListener {
	
	
	/*GUI objects and properties*/
	private ListView _contactsListView;
	/**
	 * Bound to the adapter only at the end of onCreate; the pause and destroy handlers check it
	 * for null.
	 */
	private SearchContactsEditText _searchContact;
	public static final String TAB_ACTIVITY_CODE = "AddContactsToGroupActivity";
	/**
	 * Managed dialog id; onCreateDialog builds this dialog and it is removed after each OK or
	 * cancel.
	 */
	public static final int MULTI_NUMBER_CHOICE = 1;
	/**
	 * Contacts chosen so far, matched by contact id; written to the group only in onBackPressed.
	 */
	private ArrayList<ContactsListItem> _selectedContacts = new ArrayList<ContactsListItem>();
	/**
	 * Keyed by contact id as a decimal string; each value holds that contact's phone numbers with
	 * their ContactsContract type codes, in cursor order.
	 */
	private HashMap<String, ArrayList<Pair<String, Integer>>> _dataToAdapterPhone = new HashMap<String, ArrayList<Pair<String,Integer>>>();
	private HashMap<String, ArrayList<Pair<String, Integer>>> _dataToAdapterMail = new HashMap<String, ArrayList<Pair<String,Integer>>>();
	/**
	 * The contact whose checkbox changed last; onCreateDialog and its OK handler read it, so it
	 * must be set before showDialog.
	 */
	private ContactsListItem _currectContactSelected;
	
	/*Data objects and properties*/
	private long _groupId; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //	Set theme from the skin preference
        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String appType = CommonUtils.getAppType(getBaseContext());
        int resID = getResources().getIdentifier("AndroidTheme."+skinStyle+"."+appType, "style", getPackageName());
        
        Log.d("AddContactToGroup", "skinStyle: "+skinStyle);
        Log.d("AddContactToGroup", " resID: "+resID);

        // Set before setContentView so the layout inflates with it; the style name joins skin and
        // app type, as AndroidTheme.<skin>.<type>.
        setTheme(resID);
        setContentView(R.layout.show_contact_list);
		
		// getLong yields 0 when the extras lack this key.
		_groupId = getIntent().getExtras().getLong("CONTACTS_GROUP_ID_KEY");

		ArrayList<ContactsListItem> groupContacts = ContactsGroupsDataManager.getInstance().getGroupsContacts(_groupId);
		Cursor contactsCursor = getAllNotBelongContacts(groupContacts);

		_contactsListView = (ListView) findViewById(R.id.ListViewContactList);
		_contactsListView.setEmptyView(findViewById(R.id.emptyContactList));
		int contactID = -1;
		ArrayList<Pair<String, Integer>> columns = null;
		boolean isTheFirstColumn = true;
		// Sorting by contact id makes each contact's rows contiguous, which the grouping loop
		// depends on.
		String orderBy = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC ";
		Cursor additionalCursor = SqliteWrapper.query(this, this.getContentResolver(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, orderBy );
		//for phone
		while((additionalCursor != null) && additionalCursor.moveToNext())
		{
			String phoneNumber = additionalCursor.getString(additionalCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			int numberType = additionalCursor.getInt(additionalCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			int curID = additionalCursor.getInt(additionalCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			// Groups runs of equal ids: rows (5,a),(5,b),(7,c) start a list for 5, append b, then
			// on 7 store 5→[a,b] and start 7→[c].
			if(curID != contactID)
			{
				if(isTheFirstColumn)
				{
					columns = new ArrayList<Pair<String, Integer>>();
					columns.add(new Pair<String, Integer>(phoneNumber, numberType));
					contactID = curID;
					isTheFirstColumn = false;
				}
				else
				{
					_dataToAdapterPhone.put(String.valueOf(contactID), columns);
					columns = new ArrayList<Pair<String, Integer>>();
					columns.add(new Pair<String, Integer>(phoneNumber, numberType));
					contactID = curID;
				}
			}
			else
			{
				columns.add(new Pair<String, Integer>(phoneNumber, numberType));
			}
		}
		// Stores the last run; with no rows this puts key "-1" with a null list.
		_dataToAdapterPhone.put(String.valueOf(contactID), columns);
		if(additionalCursor != null)
		{
			additionalCursor.close();
		}
		
		//for e-mail
		contactID = -1;
		columns = null;
		// Same run grouping as the phone pass, over e-mail rows ordered by contact id.
		orderBy = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC ";
		additionalCursor = SqliteWrapper.query(this, this.getContentResolver(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, orderBy );
		while((additionalCursor != null) && additionalCursor.moveToNext())
		{
			String phoneNumber = additionalCursor.getString(additionalCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			int numberType = additionalCursor.getInt(additionalCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			int curID = additionalCursor.getInt(additionalCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			if(curID != contactID)
			{
				if(isTheFirstColumn)
				{
					columns = new ArrayList<Pair<String, Integer>>();
					columns.add(new Pair<String, Integer>(phoneNumber, numberType));
					contactID = curID;
					isTheFirstColumn = false;
				}
				else
				{
					_dataToAdapterMail.put(String.valueOf(contactID), columns);
					columns = new ArrayList<Pair<String, Integer>>();
					columns.add(new Pair<String, Integer>(phoneNumber, numberType));
					contactID = curID;
				}
			}
			else
			{
				columns.add(new Pair<String, Integer>(phoneNumber, numberType));
			}
		}
		_dataToAdapterMail.put(String.valueOf(contactID), columns);
		if(additionalCursor != null)
		{
			additionalCursor.close();
		}
		
		AddContactsListAdapter adapter = new AddContactsListAdapter(this, contactsCursor, true, this, _dataToAdapterPhone, _dataToAdapterMail);
		
		_contactsListView.setAdapter(adapter);
		_contactsListView.setDivider(getResources().getDrawable(R.drawable.separator_list));
				
		_searchContact = (SearchContactsEditText) findViewById(R.id.SearchContactET);
		_searchContact.init(adapter);
	}

	
	@Override
	protected void onPause() {
		// Hides the soft keyboard tied to the search box's window, only while the box is visible.
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
		if (null != _searchContact && _searchContact.getVisibility() == View.VISIBLE) {
			imm.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0);
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
		if (null != _searchContact && _searchContact.isShown()) {
			imm.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0);
		}
		super.onDestroy();
	}
	
	/**
	 * For numOfEmails 2 this gives has_phone_number = '1' OR _id = ? OR _id = ?; for 0 only the
	 * phone condition remains.
	 */
	private String getEmailAndPhoneWhereString(int numOfEmails) {
		StringBuilder sb = new StringBuilder();
		sb.append(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER ).append(" = '1'");
		for(int i=0;i<numOfEmails;i++)
			sb.append(" OR _id = ?");
		
		return sb.toString();
	}
	
	/**
	 * Returns contacts that have a phone number or an e-mail address, minus names matching current
	 * group members. It never returns null; an empty MatrixCursor stands in when the query gives
	 * none.
	 */
	private Cursor getAllNotBelongContacts(ArrayList<ContactsListItem> groupContacts) {

		Cursor allContacts = null;

		String[] projectionEmails =	new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, };

		Cursor e = SqliteWrapper.query(this, this.getContentResolver(), 
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				projectionEmails, 
				null,
				null,
				null);
		int c=0;
		// One slot per e-mail row, so a contact with several addresses contributes its id several
		// times, which only repeats an OR test.
		String[] emailStrings=new String[e == null ? 0 : e.getCount()];
		while((e!=null) && e.moveToNext()){
			long contactId = e.getLong(e.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));  
			emailStrings[c]=Long.toString(contactId);
			c++;
		}
		if (e != null) {
			e.close();
		}
		
		// The parentheses make the NOT LIKE terms below apply to the whole OR list: two e-mail
		// rows and one member give (… OR _id = ? OR _id = ?) AND display_name NOT LIKE ? with args
		// [id1, id2, name].
		String selection = "(" + getEmailAndPhoneWhereString(emailStrings.length) + ")";
		String[] projection = {ContactsContract.Contacts._ID,					
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER
		};
		
		// Group contact names are bound as arguments after the e-mail ids
		String[] selectionArgs = new String[emailStrings.length + groupContacts.size()];
		System.arraycopy(emailStrings, 0, selectionArgs, 0, emailStrings.length);
		int argIndex = emailStrings.length;
		for(ContactsListItem contact : groupContacts) {
			// Exclusion is by name, so any contact sharing a member's name is left out too; SQLite
			// LIKE ignores ASCII case, and a % or _ inside a name acts as a wildcard.
			selection = selection + " AND " + ContactsContract.Data.DISPLAY_NAME + " NOT LIKE ?";
			selectionArgs[argIndex++] = String.valueOf(contact.getContactName());
		}
		
		allContacts = SqliteWrapper.query(this, this.getContentResolver(), ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC");
		
		if (allContacts == null) {
			String[] cols = {ContactsContract.Data._ID};
			allContacts = new MatrixCursor(cols);
		}
		return allContacts;
	}


	@Override
	public void onBackPressed() {
		
		Log.d("onBackPressed", ""+_selectedContacts.size());
		// Only contacts still in the selection list are passed to the data manager for this group.
		ContactsGroupsDataManager.getInstance().addContactsToGroup(_selectedContacts, _groupId);
		super.onBackPressed();
	}

	@Override
	public void onContactSelected(CheckBox cb, ContactsListItem contactItem) {
		// Recorded first so that onCreateDialog, triggered below, knows which contact to show.
		_currectContactSelected = contactItem;
		if(!cb.isChecked())
		{
			// Unchecking clears that contact's phone choices and removes the first entry with the
			// same id.
			contactItem.unselectAllPhones();
			for(int i = 0; i< this._selectedContacts.size();i++){
				if(_selectedContacts.get(i).getContactId()==contactItem.getContactId()){
					this._selectedContacts.remove(i);
					break;
				}
			}
		}
		else
		{
			// Several numbers: the contact is added only by the dialog's OK handler. One number:
			// it is selected and added at once. No numbers: nothing is added.
			if(contactItem.getPhones().size() > 1)
			{ 	
				Log.d("Creating Dialog", "pre");
				// Since the dialog is removed after OK or cancel, each showDialog builds a fresh
				// one for the current contact instead of reusing a cached one.
				this.showDialog(MULTI_NUMBER_CHOICE);
			}
			else
			{
				if(contactItem.getPhones().size() == 1)
				{
					_currectContactSelected.getPhones().get(0).setIsSelected(true);
					this._selectedContacts.add(_currectContactSelected);
					Log.d("selected Contacts 0 ","selected Contacts size : " + _selectedContacts.size());
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Log.d("Creating Dialog", "on create dialog");
		switch(id)
		{
		case MULTI_NUMBER_CHOICE:
		{	
			Log.d("Creating Dialog", "case 1");
			ArrayList<PhoneNumberDetails> numberAddressArray = _currectContactSelected.getPhones();
			// Built on the parent activity's context; item taps have no builder listener, so the
			// OK handler reads choices back from each phone's isSelected flag.
			dialog = new AlertDialog.Builder(getParent()).setAdapter(new PhoneDetailsListAdapter(this, android.R.layout.simple_list_item_1,numberAddressArray), null)
			.setTitle(_currectContactSelected.getContactName())
			.setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,	int which) 
				{
						// Set once any phone is selected; with none selected the contact is not
						// added.
						boolean flag=false;
						for(int j = 0; j< _currectContactSelected.getPhones().size(); j++)
							
						{
							Log.d("selected", "selected? " + _currectContactSelected.getPhones().get(j).getIsSelected());
							if(_currectContactSelected.getPhones().get(j).getIsSelected())
							{
								flag=true;
							}
						}
						if(flag)
						{
							
							_selectedContacts.add(_currectContactSelected);
							Log.d("selected Contacts 1","selected Contacts size : " + _selectedContacts.size());
						}
					// Removing rather than dismissing drops the managed dialog, so the next
					// contact gets a new one.
					removeDialog(MULTI_NUMBER_CHOICE);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					Log.d("TAG","need to cancel pick");
					// Cancel adds nothing to the selection.
					removeDialog(MULTI_NUMBER_CHOICE);
				}
			}).create();	
			IdleTimeManager.getInstance().setDialogCallback((AlertDialog)dialog);
		}
		}
		return dialog;
	}

	@Override
	public boolean isContactSelected(long contactId) {
		for(int i=0;i<_selectedContacts.size();i++)
			if(_selectedContacts.get(i).getContactId()==contactId)
				return true;
		return false;
}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Returning false keeps the options menu from showing.
		return false; 
	}
}
