/*
 * Displays a vCard that arrives as a serialized list of fields, and imports it into the device
 * address book. onCreate moves any image entry out of the list into _bitmapBytes and the avatar,
 * records the full name, and gives the remaining entries to ContactAdapter for display. The import
 * button looks for a device contact with the same name; if one exists, the user must confirm
 * replacing it. saveContact then builds one batch that inserts a raw contact plus one data row per
 * recognised field. The two handlers show the result toast and close the screen two seconds later.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ContactsListItem;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class ShowContactActivity extends ActivityBase {

	/**
	 * Extras key under which the caller must put a Serializable List<VCardContact>; onCreate casts
	 * it without checking.
	 */
	public static final String VCARD_LIST = "vcard_list";
	/**
	 * Fields shown in the list and written by saveContact. Image entries are removed from it in
	 * onCreate, so neither the adapter nor the save loop sees them.
	 */
	private List<VCardContact> _contactInfo;
	private ContactAdapter _adapter;
	/**
	 * Value of the last full-name entry, or null if the card has none; used to look for an
	 * existing contact before importing.
	 */
	private String _contactName;
	/**
	 * Base64-decoded photo bytes from the last image entry. It stays null when the card has no
	 * image, and then saveContact skips the photo row.
	 */
	private byte[] _bitmapBytes;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_contact);
		
		ListView contactsInfoListView = (ListView)findViewById(R.id.ContactInfoList);
		
		Bundle extras = getIntent().getExtras();
		
		_contactInfo = (List<VCardContact>)extras.getSerializable(VCARD_LIST);
		
		VCardContact curContact;
		// Removing an image entry shifts the later entries down one slot, so i is decremented to
		// revisit the same index. For example, with [image, name] the name moves to index 0 and is
		// read on the next pass.
		for(int i=0;i < _contactInfo.size();i++){
			curContact = _contactInfo.get(i);
			if(curContact.isImage()){
				_bitmapBytes = Base64.decodeBase64(curContact.getValue().getBytes());
				QuickContactBadge contactBadge = (QuickContactBadge) findViewById(R.id.avatar);
				
				contactBadge.setImageBitmap(BitmapFactory.decodeByteArray(_bitmapBytes, 0, _bitmapBytes.length));
				_contactInfo.remove(i);
				i--;
			}
			
			// curContact still holds the entry read at the top of this pass, so this check also
			// runs right after an image entry was removed.
			if(curContact.isFullName()){
				_contactName = curContact.getValue();
				TextView nameTextView = (TextView)findViewById(R.id.NameTextView);
				nameTextView.setText(_contactName);
			}
		}
		// The adapter is built over the same list object, so it shows the fields with images
		// already stripped.
		_adapter = new ContactAdapter(this,	android.R.layout.simple_list_item_1, _contactInfo);
        
        contactsInfoListView.setAdapter(_adapter);
        Button importButton = (Button)findViewById(R.id.ImportButton);
        
        importButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// Gets the id of the first device contact whose name equals _contactName, or -1. A
				// card with no full name compares against null and so gets -1, which imports
				// straight away.
				final long id = isContactAlreadyExsits(_contactName);
				if(id != -1){
					AlertDialog.Builder dialog = new AlertDialog.Builder(ShowContactActivity.this);
					dialog.setTitle(R.string.contact_alreay_exists);
					dialog.setMessage(R.string.contact_alreay_exists_msg);
					dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The old raw contacts are noted before the insert and deleted only
							// after saveContact succeeds.
							final ArrayList<Long> oldRawIds = getRawContactIds(""+id);
							// On failure oldRawIds are never deleted, so the existing contact
							// survives a failed import. Both outcomes close the screen after the
							// toast.
							if(saveContact(getContentResolver(), null, null)){
								deleteRawContacts(oldRawIds);
								Message message = new Message();
								message.obj = getString(R.string.import_successfully);
								_toastHandler.sendMessage(message);
								// The 2000 ms delay lets the toast appear before finish() closes
								// the activity.
								_finishHandler.sendEmptyMessageDelayed(0, 2000);
							} else{
								Message message = new Message();
								message.obj = getString(R.string.import_failed);
								_toastHandler.sendMessage(message);
								_finishHandler.sendEmptyMessageDelayed(0, 2000);
							}
						}
					});
					
					// A null listener only dismisses the dialog, which keeps the existing contact
					// and skips the import.
					dialog.setNegativeButton(R.string.no, null);
					
					AlertDialog alertDialog = dialog.show();
					// Setting Dialog  
					IdleTimeManager.getInstance().setDialogCallback(alertDialog);
				} else {
					// No name match, so the contact is imported with no confirmation, into a raw
					// contact whose account name and type are both null.
					if(saveContact(getContentResolver(), null, null)){
						Message message = new Message();
						message.obj = getString(R.string.import_successfully);
						_toastHandler.sendMessage(message);
						_finishHandler.sendEmptyMessageDelayed(0, 2000);
					} else{
						Message message = new Message();
						message.obj = getString(R.string.import_failed);
						_toastHandler.sendMessage(message);
						_finishHandler.sendEmptyMessageDelayed(0, 2000);
					}
				}
			}
			
			
		});

	}
	
	/**
	 * Scans every device contact loaded through ContactsGroupsDataManager, after first giving it
	 * this activity as context. The comparison is exact and case-sensitive, so "Ann Lee" does not
	 * match "ann lee".
	 */
	private long isContactAlreadyExsits(String name){
		ContactsGroupsDataManager.getInstance().setContext(this);
		List<ContactsListItem> allContacts = ContactsGroupsDataManager.getInstance().getContactListFromDevice();
		
		for (ContactsListItem contactsListItem : allContacts) {
			if(contactsListItem.getContactName().equals(name))
				return contactsListItem.getContactId();
		}
		
		return -1;
	}
	
	/**
	 * Builds and applies one ContactsContract batch. Operation 0 inserts the raw contact, and
	 * every later insert fills RAW_CONTACT_ID by back reference to operation 0's result, so all
	 * data rows attach to the new raw contact. Returns false if applyBatch throws, and true
	 * otherwise.
	 */
	private boolean saveContact(ContentResolver resolver, String accountName,
			String accountType) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder builder = null;
				builder = ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, accountType)
						.withValue(RawContacts.ACCOUNT_NAME, accountName);
				operationList.add(builder.build());

			VCardContact curContact;
			// Organization and its location are collected across the loop and written afterwards
			// as a single row; if either key repeats, the last value wins.
			String companyName = null;
			String position = null;
			for(int i=0;i<_contactInfo.size();i++){
				curContact  = _contactInfo.get(i);
				// Each entry's key must equal one of these string resources exactly. Entries with
				// any other key add no row.
				if(curContact.getKey().equals(getString(R.string.vcard_name))){
					// Insert Name
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									StructuredName.CONTENT_ITEM_TYPE)
							.withValue(StructuredName.DISPLAY_NAME,
									curContact.getValue());
					operationList.add(builder.build());
				} else if(curContact.getKey().equals(getString(R.string.vcard_email))){
					// Insert email
					String emailType = curContact.getType();
					// The type defaults to other. A null type throws on toLowerCase inside the
					// try, and the exception is swallowed, so the default stays.
					int emailTypeNumber = Email.TYPE_OTHER;
					try {
						if (emailType.toLowerCase().equals("cell")
								|| emailType.toLowerCase().equals("mobile")) {
							emailTypeNumber = Email.TYPE_MOBILE;
						} else if (emailType.toLowerCase().equals("home")) {
							emailTypeNumber = Email.TYPE_HOME;
						} else if (emailType.toLowerCase().equals("work")) {
							emailTypeNumber = Email.TYPE_WORK;
						} else if (emailType.toLowerCase().equals("custom")) {
							emailTypeNumber = Email.TYPE_CUSTOM;
						} else if (emailType.toLowerCase().equals("other")) {
							emailTypeNumber = Email.TYPE_OTHER;
						}
					} catch (Exception e) {
	
					}
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									Email.CONTENT_ITEM_TYPE)
							.withValue(Phone.TYPE, emailTypeNumber)
							.withValue(Phone.NUMBER, curContact.getValue());
					operationList.add(builder.build());
				} else if(curContact.getKey().equals(getString(R.string.vcard_phone))){
					// Insert phone
					String phoneType = curContact.getType();
					// The checks run in order, so the first match wins. For example, "WORK-FAX"
					// lowercases to "work-fax", matches contains("work") and becomes TYPE_WORK,
					// never reaching the fax branch. A null type keeps TYPE_OTHER, as in the email
					// case.
					int phoneTypeNumber = Phone.TYPE_OTHER;
					try {
						if (phoneType.toLowerCase().equals("cell")
								|| phoneType.toLowerCase().equals("mobile")) {
							phoneTypeNumber = Phone.TYPE_MOBILE;
						} else if (phoneType.toLowerCase().equals("home")
								|| phoneType.toLowerCase().equals("voice")) {
							// A "voice" type is stored as a home number.
							phoneTypeNumber = Phone.TYPE_HOME;
						} else if (phoneType.toLowerCase().contains("work")) {
							phoneTypeNumber = Phone.TYPE_WORK;
						} else if (phoneType.toLowerCase().equals("custom")) {
							phoneTypeNumber = Phone.TYPE_CUSTOM;
						} else if (phoneType.toLowerCase().equals("other")) {
							phoneTypeNumber = Phone.TYPE_OTHER;
						} else if (phoneType.toLowerCase().equals("car")) {
							phoneTypeNumber = Phone.TYPE_CAR;
						} else if (phoneType.toLowerCase().equals("company")) {
							phoneTypeNumber = Phone.TYPE_COMPANY_MAIN;
						} else if (phoneType.toLowerCase().contains("fax")){
							// Any type containing "fax" that gets this far is stored as a home
							// fax.
							phoneTypeNumber = Phone.TYPE_FAX_HOME;
						}
					} catch (Exception e) {
	
					}
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.TYPE, phoneTypeNumber)
							.withValue(Phone.NUMBER, curContact.getValue());
					operationList.add(builder.build());
				} else if(curContact.getKey().equals(getString(R.string.vcard_organization))){
					companyName = curContact.getValue();
				} else if(curContact.getKey().equals(getString(R.string.vcard_organization_location))){
					position = curContact.getValue();
				} else if(curContact.getKey().equals(getString(R.string.vcard_notes))){
					// Insert note
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									Note.CONTENT_ITEM_TYPE)
							.withValue(Note.NOTE,
									curContact.getValue());
					operationList.add(builder.build());
				} else if(curContact.getKey().equals(getString(R.string.vcard_nickname))){
					// Insert Nick-name
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									Nickname.CONTENT_ITEM_TYPE)
							.withValue(Nickname.NAME,
									curContact.getValue());
					operationList.add(builder.build());
				} else if(curContact.getKey().equals(getString(R.string.vcard_url))){
					// Insert web site
					String websiteType = curContact.getType();
					// Websites default to homepage rather than other. A type starting with "x-",
					// such as "x-blog", becomes custom.
					int websiteTypeNumber = Website.TYPE_HOMEPAGE;
					try {
						if (websiteType.toLowerCase().equals("home") || websiteType.toLowerCase().equals("voice")) {
							websiteTypeNumber = Website.TYPE_HOME;
						} else if (websiteType.toLowerCase().contains("work")) {
							websiteTypeNumber = Website.TYPE_WORK;
						} else if (websiteType.toLowerCase().equals("custom") || websiteType.toLowerCase().startsWith("x-")) {
							websiteTypeNumber = Website.TYPE_CUSTOM;
						} else if (websiteType.toLowerCase().equals("other")) {
							websiteTypeNumber = Website.TYPE_OTHER;
						}else if (websiteType.toLowerCase().equals("homepage")) {
							websiteTypeNumber = Website.TYPE_HOMEPAGE;
						}else if (websiteType.toLowerCase().equals("profile")) {
							websiteTypeNumber = Website.TYPE_PROFILE;
						}else if (websiteType.toLowerCase().contains("ftp")) {
							websiteTypeNumber = Website.TYPE_FTP;
						}
					} catch (Exception e) {
	
					}
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									Website.CONTENT_ITEM_TYPE)
							.withValue(Website.TYPE, websiteTypeNumber)
							.withValue(Website.URL, curContact.getValue());
					operationList.add(builder.build());
				} else if(curContact.getKey().equals(getString(R.string.vcard_address))) {
					// Insert address
					String addressType = curContact.getType();
					// Address type defaults to other. The whole address text goes into STREET and
					// is not split into city or postcode.
					int addressTypeNumber = StructuredPostal.TYPE_OTHER;
					try {
						if (addressType.toLowerCase().equals("home")
								|| addressType.toLowerCase().equals("voice")) {
							addressTypeNumber = StructuredPostal.TYPE_HOME;
						} else if (addressType.toLowerCase().contains("work")) {
							addressTypeNumber = StructuredPostal.TYPE_WORK;
						} else if (addressType.toLowerCase().equals("custom")) {
							addressTypeNumber = StructuredPostal.TYPE_CUSTOM;
						} else if (addressType.toLowerCase().equals("other")) {
							addressTypeNumber = StructuredPostal.TYPE_OTHER;
						}
					} catch (Exception e) {

					}
					
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(StructuredPostal.TYPE, addressTypeNumber)
							.withValue(StructuredPostal.STREET, curContact.getValue());
					operationList.add(builder.build());
				}
			}
			
			// Company and title share one Organization row, so a location without a company is
			// dropped.
			if(companyName != null){
				// Insert organisation
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								Organization.CONTENT_ITEM_TYPE)
						.withValue(Organization.TYPE, Organization.TYPE_WORK)
						.withValue(Organization.COMPANY, companyName);
				if(position != null)
					builder.withValue(Organization.TITLE, position);
					
				operationList.add(builder.build());
			}
			
			if(_bitmapBytes != null){
				// Insert photo
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, _bitmapBytes);
					
				operationList.add(builder.build());
			}
			
			

		// Every exception from the batch becomes a plain false, and its detail is not kept.
		try {
			resolver.applyBatch(ContactsContract.AUTHORITY,
					operationList);
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * One contact can aggregate several raw contacts, so every raw contact id with this CONTACT_ID
	 * is collected. The id is passed as a string because it goes in as a selection argument.
	 */
	private ArrayList<Long> getRawContactIds(String contactIdString){
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor cursor = SqliteWrapper.query(getApplicationContext(),
				getApplicationContext().getContentResolver(),
				RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + " = ? ", new String[] { contactIdString }, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}
	
	/**
	 * Deletes each raw contact through its own URI, one provider call per id; an empty list
	 * deletes nothing.
	 */
	private void deleteRawContacts(List<Long> rawIds){
		for (Long rawId : rawIds) {
			SqliteWrapper.delete(getApplicationContext(), getApplicationContext()
					.getContentResolver(), ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), null, null);
		}
	}
	
	/**
	 * Reads the contact's lookup key, keeping the last row if several match, then deletes through
	 * the lookup URI, which removes the aggregated contact.
	 */
	private void deleteContactInternal(String contactIdString){
		Cursor cursor = SqliteWrapper.query(getApplicationContext(),
				getApplicationContext().getContentResolver(),
				Contacts.CONTENT_URI, null,
				"_id" + " = ? ", new String[] { contactIdString }, null);
		String lookupKey = null;
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				        lookupKey = cursor
							.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			}
			
		}

		cursor.close();
		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
		SqliteWrapper.delete(getApplicationContext(), getApplicationContext()
				.getContentResolver(), uri, null, null);
	}
	/**
	 * Created while the activity is constructed, so finish() runs on that thread's looper whoever
	 * sends the message. The message contents are ignored.
	 */
	private Handler _finishHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
	
	/**
	 * msg.obj must be a String, which is shown as a short toast.
	 */
	private Handler _toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.makeToast(ShowContactActivity.this, (String)msg.obj, Toast.LENGTH_SHORT);
		}
	};
	// Customized array adapter to display the vCard fields: each row shows
	// the field's key, its type (when present) and its value
	private class ContactAdapter extends ArrayAdapter<VCardContact> {

		public ContactAdapter(Context context, int textViewResourceId,
				List<VCardContact> contacts) {
			super(context, textViewResourceId, contacts);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate a view template
			if (convertView == null) {
                // A recycled row is reused as it is; show_contact_list_item is inflated only when
                // there is no row to reuse.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.show_contact_list_item, parent, false);
            }
			TextView titleTextView = (TextView)convertView.findViewById(R.id.TitleTextVie);
			TextView dataTextView = (TextView)convertView.findViewById(R.id.DataTextView);
			TextView typeTextView = (TextView)convertView.findViewById(R.id.TypeTextView);

			VCardContact  contact = getItem(position);
			titleTextView.setText(contact.getKey());
			// GONE hides an empty type, and also clears a type left in a recycled row by an
			// earlier entry.
			if(!TextUtils.isEmpty(contact.getType())){
				typeTextView.setText(contact.getType());
				typeTextView.setVisibility(View.VISIBLE);
			} else
				typeTextView.setVisibility(View.GONE);

			dataTextView.setVisibility(View.VISIBLE);
			dataTextView.setText(contact.getValue());
			// Long values scroll as a marquee. A limit of -1 repeats it forever, and
			// setSelected(true) is needed because a marquee only runs on a selected view.
			dataTextView.setEllipsize(TruncateAt.MARQUEE);
			dataTextView.setMarqueeRepeatLimit(-1);
			dataTextView.setHorizontallyScrolling(true);
			dataTextView.setSelected(true);
			
			return convertView;
		}
	}
	@Override
	public void handleActionBar() throws Exception {
		// Removes the window title and hides the support action bar, so only the show_contact
		// layout is shown.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSupportActionBar().hide();		
	}

}
