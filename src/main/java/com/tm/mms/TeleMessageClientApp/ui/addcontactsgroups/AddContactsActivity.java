/*
 * Lets the user pick contacts and returns the chosen ContactsListItem objects as the
 * "selected_contacts" extra when Confirm is pressed. There are two modes: all contacts that have a
 * phone number or an email address, or the 20 newest conversations that have a single recipient.
 * onCreate shows a progress dialog and starts a thread whose run only posts a message.
 * handleMessage then runs the queries, builds per-contact phone and email maps, attaches the
 * adapter and removes the dialog. The adapter calls back through AddContactsListener:
 * onContactSelected keeps _selectedContacts in step with the check boxes, and isContactSelected
 * restores check marks when rows are rebound.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneDetailsListAdapter;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class AddContactsActivity extends Activity implements Runnable, AddContactsListener{

	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG_KEY = 0;
	private static final int CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY = 1;
	private ListView _contactListView;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Entries are added only after at least one of their numbers has been marked selected, and
	 * they are matched by contact id when removed.
	 */
	private ArrayList<ContactsListItem> _selectedContacts = new ArrayList<ContactsListItem>();
	/**
	 * Contact and check box of the latest tap; the phone-choice dialog and
	 * checkAndAddCurrentSelectedContactToResultList read them after the dialog closes.
	 */
	private ContactsListItem _currentClickedContact;
	private CheckBox _currentClickedContactView;
	public static final String INPUT_CONTACTS_COMPONENT = "input contacts component";
	public static final String MODE_RECENT_CONTACTS ="mode recent contacts";
	/**
	 * Set from the MODE_RECENT_CONTACTS extra; true switches handleMessage to the
	 * recent-conversations list and hides the search box.
	 */
	private boolean _showRecentes = false;
	private Button _cancel;
	private Button _confirm; 
	private SearchContactsEditText _searchContact;
	/**
	 * Phone and email entries as (value, type) pairs, grouped under the contact id written as
	 * decimal text; handleMessage fills them and the adapter looks them up by the same string key.
	 */
	private HashMap<String, ArrayList<Pair<String, Integer>>> _dataToAdapterPhone = new HashMap<String, ArrayList<Pair<String, Integer>>>();
	private HashMap<String, ArrayList<Pair<String, Integer>>> _dataToAdapterMail = new HashMap<String, ArrayList<Pair<String, Integer>>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature has to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		tracker.startNewSession("UA-XXXXXXXX-X", this);
		tracker.trackPageView("/AddContactsActivity");
		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String detailsKey = CommonUtils.getAppType(getBaseContext());
		// The style name is built as AndroidTheme.<skin>.<app type>, and getIdentifier yields 0
		// when no such style exists; setTheme runs before setContentView so the layout inflates
		// with that theme.
		int resID = this.getResources().getIdentifier("AndroidTheme." + skinStyle + "." + detailsKey, "style", this.getPackageName());
		Log.d("AddContactsActivity","skinStyle: " + skinStyle);
		Log.d("AddContactsActivity"," resID: " + resID);
		setTheme(resID);
		setContentView(R.layout.show_contact_list);
		// The progress dialog stays up until handleMessage finishes and calls removeDialog, in
		// either mode.
		showDialog(PROGRESS_DIALOG_KEY);
		_showRecentes = getIntent().getBooleanExtra(MODE_RECENT_CONTACTS,false);
		_contactListView = (ListView) findViewById(R.id.ListViewContactList);
		_contactListView.setEmptyView(findViewById(R.id.emptyContactList));
        _contactListView.setDivider(getResources().getDrawable(R.drawable.separator_list));
		_searchContact = (SearchContactsEditText) findViewById(R.id.SearchContactET);
		
		_confirm = (Button)findViewById(R.id.buttonConfirm_contact);
		_cancel = (Button)findViewById(R.id.buttonCancel_contact);
		_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Commas are stripped from the selected items themselves before they are returned,
				// so "Doe, Jane" becomes "Doe Jane".
				for (ContactsListItem cList : _selectedContacts){
					if (cList.getContactName().contains(",")){
						String contactName = cList.getContactName();
						cList.setContactName(contactName.replace(",", ""));
					}
				}
				// When this screen is hosted inside a parent activity, the result is set on the
				// parent so that it reaches the parent's caller.
				if (AddContactsActivity.this.getParent() != null) {
            		AddContactsActivity.this.getParent().setResult(Activity.RESULT_OK,new Intent().putExtra("selected_contacts", _selectedContacts));
            	} else {
            		AddContactsActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("selected_contacts", _selectedContacts));
            	}
				// Leaving through onBackPressed finishes the activity, carrying the result that
				// was just set.
				AddContactsActivity.this.onBackPressed();
			}
		});  
		
		_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddContactsActivity.this.onBackPressed();
			}
		}); 
		
		_contactListView.requestFocus();
		// run only posts an empty message to _contactHandler, so all loading in handleMessage runs
		// on the looper of the thread that constructed this activity.
		new Thread(this).start();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard opened from the search box when the screen loses focus.
		InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(_searchContact != null && _searchContact.getVisibility() == View.VISIBLE)
			inputMethodManager.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0); 
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (_searchContact != null && _searchContact.isShown()) {
		inputMethodManager.hideSoftInputFromWindow(_searchContact.getWindowToken(), 0);
		}
		// Sends queued tracking events and ends the session begun in onCreate.
		tracker.dispatch();
		tracker.stopSession();
		super.onDestroy();
	}
	
	private Handler _contactHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			// Recent mode lists the 20 newest conversations by date, using the LIMIT appended to
			// the sort clause.
			if(_showRecentes){
				
					Cursor cs = SqliteWrapper.query(AddContactsActivity.this,
							AddContactsActivity.this.getContentResolver(),
							Uri.parse("content://mms-sms/conversations?simple=true"),
							null,
							null,
							null,
							"date DESC LIMIT 20");
					
					String[] columns = cs.getColumnNames();
					// Conversations with more than one recipient id are dropped before the adapter
					// is built.
					MatrixCursor filteredCursorNormalNumber = newCursorWithTerms(cs, columns);
					
					AddRecentsListAdapter  ad = new AddRecentsListAdapter(AddContactsActivity.this, 
							filteredCursorNormalNumber, true);
				
				_contactListView.setAdapter(ad);
				_searchContact.setVisibility(View.GONE);
			}else{
				// Contacts mode first gathers the contact id of every email row, so contacts with
				// only an email address can still be listed.
				final String[] projectionEmail = new String[] {
					    ContactsContract.CommonDataKinds.Email.CONTACT_ID
					};
					
				Cursor contactCursorEmail = SqliteWrapper.query(AddContactsActivity.this,
															AddContactsActivity.this.getContentResolver(),
															ContactsContract.CommonDataKinds.Email.CONTENT_URI,
															projectionEmail,
															null,
															null, 
															null);
				// There is one slot per email row rather than per contact, so a contact with two
				// addresses appears twice; the OR clauses make the repeat harmless.
				String [] contactEmailIDS = new String[contactCursorEmail.getCount()];
				int i =0;
				while (contactCursorEmail != null && contactCursorEmail.moveToNext()) {
					long contactId = contactCursorEmail.getLong(contactCursorEmail.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
					contactEmailIDS[i] =  Long.toString(contactId);
					i++;
				}
				
				// With n ids this yields HAS_PHONE_NUMBER = '1' followed by n clauses of the form
				// OR _ID = ?, which are bound in order to contactEmailIDS.
				String emailAndPhoneSelection = getEmailAndPhoneWhereString(contactEmailIDS.length);
				final String[] projection = new String[] {
						ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
				};
				
				final Cursor contacts = SqliteWrapper.query(
						AddContactsActivity.this,
						AddContactsActivity.this.getContentResolver(),
						ContactsContract.Contacts.CONTENT_URI,
						projection,
						emailAndPhoneSelection,
						contactEmailIDS,
						ContactsContract.Contacts.DISPLAY_NAME
								+ " COLLATE NOCASE ASC");
				
				// All phone rows are sorted by CONTACT_ID so that each contact's numbers arrive
				// consecutively, which the grouping loop below depends on.
				Cursor contactCursor = SqliteWrapper.query(AddContactsActivity.this,
						AddContactsActivity.this.getContentResolver(),
						Phone.CONTENT_URI,
						null,
						null,
						null, 
						Phone.CONTACT_ID + " ASC ");
				
				//phone loop: group phone numbers by contact id
				String number = null;
				int type;
				int idContact;
				int MYidContact = -1;
				int prevCpyIdContact = -1;	
				ArrayList<Pair<String,Integer>> listP = null;
				boolean firstP = true;
				while (contactCursor!=null && contactCursor.moveToNext())
				{
					number = contactCursor.getString(contactCursor.getColumnIndex(Phone.NUMBER));
					type = contactCursor.getInt(contactCursor.getColumnIndex(Phone.TYPE));
					idContact = contactCursor.getInt(contactCursor.getColumnIndex(Phone.CONTACT_ID));
					MYidContact = idContact;
					// A new id closes the previous group: its list is stored under the previous id
					// and a fresh list starts, while the first row only starts a list. Example:
					// with ids 4, 4, 9, "4" is stored with two pairs when 9 arrives, and "9" is
					// stored after the loop.
					if(MYidContact != prevCpyIdContact){
						if(firstP){
							 listP= new ArrayList<Pair<String,Integer >>();
							listP.add(new Pair<String, Integer>(number, type));
							firstP = false;
						}
						else{
							_dataToAdapterPhone.put(String.valueOf(prevCpyIdContact) , listP);
							listP = new ArrayList<Pair<String,Integer >>();
							listP.add(new Pair<String, Integer>(number, type));
						}
						prevCpyIdContact = idContact;
					}else{
						listP.add(new Pair<String, Integer>(number, type));
					}
				}//end phone loop
				// Stores the last open group, which the loop itself never stores.
				_dataToAdapterPhone.put(String.valueOf(prevCpyIdContact) , listP);
				if (contactCursor != null) {
					contactCursor.close();
				}
				
				
				//mail loop
				Cursor contactCursorM = SqliteWrapper.query(AddContactsActivity.this,
						AddContactsActivity.this.getContentResolver(),
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						null,
						null, 
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC ");
				
				// Email rows are grouped into _dataToAdapterMail by contact id in the same
				// consecutive-run manner, relying on the CONTACT_ID ascending sort.
				String mail = null;
				int idContactM;
				int MYidContactM = -1;
				int prevCpyIdContactM = -1;	
				ArrayList<Pair<String,Integer>> listM = null;
				while (contactCursorM!=null && contactCursorM.moveToNext())
				{
					mail = contactCursorM.getString(contactCursorM.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					type = contactCursorM.getInt(contactCursorM.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					idContactM = contactCursorM.getInt(contactCursorM.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
					MYidContactM = idContactM;
					if(MYidContactM != prevCpyIdContactM){
						if(firstP){
							listM = new ArrayList<Pair<String,Integer >>();
							listM.add(new Pair<String, Integer>(mail, type));
							firstP = false;
						}
						else{
							_dataToAdapterMail.put(String.valueOf(prevCpyIdContactM) , listM);
							listM = new ArrayList<Pair<String,Integer >>();
							listM.add(new Pair<String, Integer>(mail, type));
						}
						prevCpyIdContactM = idContactM;
					}else{
						listM.add(new Pair<String, Integer>(mail, type));
					}
				}//end mail loop
				_dataToAdapterMail.put(String.valueOf(prevCpyIdContactM) , listM);
				if (contactCursorM != null) {
					contactCursorM.close();
				}
				
				// The adapter binds the contacts cursor and looks up each row's phone and email
				// lists by id; this activity serves as its AddContactsListener.
				AddContactsListAdapter adapter = 
					new AddContactsListAdapter(AddContactsActivity.this, contacts, true,AddContactsActivity.this,_dataToAdapterPhone,_dataToAdapterMail);
				_contactListView.setAdapter(adapter);
				adapter.setFilterQueryProvider(new FilterQueryProvider() {
		            public Cursor runQuery(CharSequence constraint) {
		            	// Search keeps the base selection and adds a name match. For the
		            	// constraint "ann" the extra argument is "%ann%", placed after the email
		            	// ids so it fills the final placeholder.
		            	String select = "(" + emailAndPhoneSelection + ") AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
		            	String[] selectArgs = new String[contactEmailIDS.length + 1];
		            	System.arraycopy(contactEmailIDS, 0, selectArgs, 0, contactEmailIDS.length);
		            	selectArgs[contactEmailIDS.length] = "%" + constraint + "%";
		                return managedQuery(ContactsContract.Contacts.CONTENT_URI,
		                		projection, 
		                		select,
		                		selectArgs,
		                		ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		            }
		        });
				// The search box drives filtering through this adapter's FilterQueryProvider.
				_searchContact.init(adapter);
			}//end got contacts
    		removeDialog(PROGRESS_DIALOG_KEY);
        }
				
	};
	
	/**
	 * Copies every column of each row as a string into a MatrixCursor and keeps only rows whose
	 * recipient_ids text has no space, so "3" is kept and "3 7" is dropped; it then closes the
	 * source cursor.
	 */
	public MatrixCursor newCursorWithTerms(Cursor cursor, String [] columnNames)
	{
		MatrixCursor filteredCursor = new MatrixCursor(columnNames);
    	while (cursor.moveToNext())
    	{			
    		Object[] newRow = new Object[columnNames.length];
    		for (int i = 0; i < columnNames.length; i++)
    		{
    			newRow[i] = cursor.getString(cursor.getColumnIndex(columnNames[i]));
    		}
    		String recipient = cursor.getString(cursor.getColumnIndex("recipient_ids"));
    		if (!recipient.contains(" "))
    			filteredCursor.addRow(newRow);	
    	}
    	if (cursor!=null)
    		cursor.close();	
    	return filteredCursor;
		
	}


	/**
	 * 
	 * @param numPhone - number of ids to match, so the selection will look like:
	 * 					 HAS_PHONE_NUMBER = '1' OR _ID = ? ... (repeated numPhone times)
	 */
	private String getEmailAndPhoneWhereString(int numPhone) {
		// With numPhone 0 only the HAS_PHONE_NUMBER test remains, so only contacts with a number
		// are listed.
		StringBuilder sb = new StringBuilder();
		sb.append(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		sb.append(" = '1'");
		for(int i = 0; i<numPhone;i++){
			sb.append(" OR "+ ContactsContract.Contacts._ID + " = ?");
		}
		return sb.toString();
		
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	


	/**
	 * showDialog calls this only when no dialog exists for the id. removeDialog discards the
	 * dialog, so each later showDialog rebuilds it for the current contact.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String title;
		AlertDialog.Builder builder;
		Dialog d = null;
		switch (id) {
			case PROGRESS_DIALOG_KEY :
				ProgressDialog  progressDialog = new ProgressDialog(this);  
				progressDialog.setMessage(getString(R.string.fetching_contacts_message));
				progressDialog.setIndeterminate(true);  
				progressDialog.setCancelable(true);
				d = progressDialog;
				break;
			case CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY :
				
				// The list shows the clicked contact's numbers, with a null item click listener on
				// the builder.
				ArrayList<PhoneNumberDetails> phoneNumbers = _currentClickedContact.getPhones();
				PhoneDetailsListAdapter contactPhoneNumbersAdapter = new PhoneDetailsListAdapter(this, android.R.layout.simple_list_item_1, phoneNumbers);
				builder = new AlertDialog.Builder(this);
				builder.setAdapter(contactPhoneNumbersAdapter, null);
				title = _currentClickedContact.getContactName();
				builder.setTitle(title);
				// OK and cancel both remove the dialog, so the next contact gets a fresh one, and
				// then decide whether this contact is kept.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	removeDialog(CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY);
	                	checkAndAddCurrentSelectedContactToResultList();
	                }
                });
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY);
						checkAndAddCurrentSelectedContactToResultList();
					}
				});
				AlertDialog alertDialog = builder.create();
				IdleTimeManager.getInstance().setDialogCallback(alertDialog);
				d = alertDialog;
				break;
			default :
		}
	    return d;
	}
	
	/**
	 * Keeps the contact only if at least one number was chosen; otherwise the row's check box is
	 * cleared so that it matches _selectedContacts.
	 */
	protected void checkAndAddCurrentSelectedContactToResultList() {
		boolean isLeastOnePhoneSelected = _currentClickedContact.isAnyPhoneSelected();
		if (isLeastOnePhoneSelected)
			_selectedContacts.add(_currentClickedContact);
		else
			_currentClickedContactView.setChecked(false);
	}
	
	/**
	 * Linear scan by contact id; the adapter calls it while binding to restore each row's check
	 * mark.
	 */
	@Override
	public boolean isContactSelected(long contactId) {
		for (int i=0; i<_selectedContacts.size(); i++)
			if (_selectedContacts.get(i).getContactId() == contactId)
				return true;
		return false;
	}

	/**
	 * When checked with several numbers, it opens the choice dialog and defers adding; with
	 * exactly one number, that number is selected and the contact is added at once; with none,
	 * nothing is added. When unchecked, it clears the contact's numbers and removes the first
	 * entry with the same id.
	 */
	@Override
	public void onContactSelected(CheckBox cBox, ContactsListItem contactItem) {
		_currentClickedContact = contactItem;
		_currentClickedContactView = cBox;
		if (_currentClickedContactView.isChecked()) {
			if (contactItem.getPhones().size() > 1) {
				showDialog(CONTACT_PHONES_MULTIPLE_CHOICE_DIALOG_KEY);
			} else if (contactItem.getPhones().size() != 0){
				((PhoneNumberDetails)_currentClickedContact.getPhones().get(0)).setIsSelected(true);
				_selectedContacts.add(_currentClickedContact);
			}
		} else {
			_currentClickedContact.unselectAllPhones();
			for (int i=0; i<_selectedContacts.size(); i++)
				if (_selectedContacts.get(i).getContactId() == _currentClickedContact.getContactId()) {
					_selectedContacts.remove(i);
					return;
				}
		}
	}

	@Override
	public void run() {
		_contactHandler.sendEmptyMessage(0);
	}
	
	@Override
	public boolean onSearchRequested() {
		ActivityHelper.showSearch(this);
		return false;
	}
}
