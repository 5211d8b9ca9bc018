/*
 * Binds each row of a contacts cursor to a list item showing the name, the first entry with its
 * type, a selection check box and a contact badge with a photo. Phone and email entries come from
 * the two maps the activity passes in, keyed by contact id as text, and are copied into a fresh
 * ContactsListItem on every bind. Selection changes go back through AddContactsListener, whether
 * the user taps the check box or the row.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AddContactsListAdapter extends CursorAdapter {
	
	private AddContactsListener _listenerActivity;
	private Context _context;
	/**
	 * A row tap sets this just before toggling the check box, so onCheckedChanged forwards only
	 * row-initiated changes. Direct box taps reach the listener through onClick, and setChecked
	 * during binding finds the flag false.
	 */
	private boolean _changedAfterClick = false;
	private HashMap<String, ArrayList<Pair<String, Integer>>> _dataP = new HashMap<String, ArrayList<Pair<String, Integer>>>(); 
	private HashMap<String, ArrayList<Pair<String, Integer>>> _dataM = new HashMap<String, ArrayList<Pair<String, Integer>>>();
	
	public AddContactsListAdapter(Context context, Cursor c, boolean autoRequery, AddContactsListener listenerActivity,HashMap<String, ArrayList<Pair<String, Integer>>> dataP,HashMap<String, ArrayList<Pair<String, Integer>>> dataM) {
		super(context, c, autoRequery);
		_listenerActivity = listenerActivity;
		_context = context;
		_dataP = dataP;
		_dataM = dataM;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.contact_list_item, parent, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The base and filtered cursors may differ in columns: getColumnIndex returns -1 when
		// CONTACT_ID is absent, and _ID is read instead.
		int idColumnIndx = cursor.getColumnIndex(ContactsContract.Contacts.Entity.CONTACT_ID);
		String contactId = cursor.getString(idColumnIndx==-1?cursor.getColumnIndex(ContactsContract.Contacts._ID):idColumnIndx);
		String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		// The item is rebuilt on every bind, so the check state comes from the listener's list
		// rather than from the item.
		ContactsListItem contact = new ContactsListItem(contactName, contactId);
		
		if(_dataP.get(contactId) != null){
			for(int i =0; i< _dataP.get(contactId).size(); i++){		
					contact.addPhoneNumber(_dataP.get(contactId).get(i).first, _dataP.get(contactId).get(i).second);
				}
		}
		
		if(_dataM.get(contactId) != null){
			for(int i =0; i< _dataM.get(contactId).size(); i++){		
					// Email addresses also go through addPhoneNumber, so they are shown and chosen
					// like numbers.
					contact.addPhoneNumber(_dataM.get(contactId).get(i).first, _dataM.get(contactId).get(i).second);
				}
		}
		
		setContactInView(contact, view); 
	}
	
	private void setContactInView(final ContactsListItem contact, View view) {
		if (contact != null) {
			final CheckBox isSelected;
	        TextView contactNameTV = (TextView)view.findViewById(R.id.textViewContactName);
	        if (contactNameTV != null) {
	        	contactNameTV.setText(contact.getContactName());
	        }
	        TextView contactPhoneNumbersTV = (TextView)view.findViewById(R.id.textViewPhoneNumber);
	        if (contactPhoneNumbersTV != null) {
	        	if (contact.getPhones() != null && contact.getPhones().size() > 0) {
	        		// The row shows only the first entry and its type; an empty list blanks both.
	        		contactPhoneNumbersTV.setText(((PhoneNumberDetails) contact.getPhones().get(0)).getContactPhoneNumber());
	        	} else {
	        		contactPhoneNumbersTV.setText("");
	        	}
	        }
	        TextView contactPhoneNamberTypeTV = (TextView)view.findViewById(R.id.textViewPhoneNumberType);
	        if (contactPhoneNumbersTV != null) {
	        	if (contact.getPhones() != null && contact.getPhones().size() > 0) {
	        		contactPhoneNamberTypeTV.setText(((PhoneNumberDetails) contact.getPhones().get(0)).getContactPhoneNumberType());
	        	} else {
	        		contactPhoneNamberTypeTV.setText("");
	        	}
	        }
	        isSelected = (CheckBox)view.findViewById(R.id.checkBoxSelectContact);
	        if (isSelected != null) {
	        	// Asking the listener makes recycled views show the correct mark for the contact
	        	// now bound.
	        	isSelected.setChecked(_listenerActivity.isContactSelected(contact.getContactId()));
	        }
	        
	        isSelected.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_listenerActivity.onContactSelected(isSelected, contact);
				}

			});
	        isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (_changedAfterClick){
						_listenerActivity.onContactSelected(isSelected, contact);
						_changedAfterClick = false;
					}
				}

			});
	        
	        QuickContactBadge  quickContactBadge = (QuickContactBadge)view.findViewById( R.id.quickContactBadgeForContactList);
	        quickContactBadge.setContentDescription(contactNameTV.getText());
            // The badge opens the contact by its content URI, and the default picture is used when
            // no photo loads.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
            quickContactBadge.assignContactUri(uri);
            
            BitmapDrawable avatarDrawable = loadAvatarById(contact.getContactId());
            if (avatarDrawable != null)
            	quickContactBadge.setImageDrawable(avatarDrawable);
            else
            	quickContactBadge.setImageResource(R.drawable.ic_contact_picture);
	             
	        view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						_changedAfterClick = true;
						isSelected.setChecked(!(isSelected.isChecked()));
				}
			});
		}
	}
	
	/**
	 * Clamps to the int range, so 3000000000 becomes 2147483647 and -3000000000 becomes
	 * -2147483648.
	 */
	public static int safeLongToInt(long l) {
		return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
	}
	
    /**
     * Loads the contact photo by contact Id
     * 
     * @param id the contact Id
     * @return the contact photo, or null if there is no photo or it could not be loaded.
     */
    private BitmapDrawable loadAvatarById(long id) {
    	final Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    	// A null stream means the contact has no photo.
    	InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(), photoUri);
        BitmapDrawable openPhotoBmp = null;
        if (null == in) {
            return null;
        }
        try {
        	// If free heap is below 1.5 times the size read for the photo, inSampleSize becomes
        	// size/free + 2, truncated; for example, size 3000 and free 1000 give 5. Otherwise it
        	// stays 1.
        	final float availableMemory = Runtime.getRuntime().freeMemory();
        	final Uri imageFile = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        	File photo = new File(imageFile.getPath());
        	float fileSize = photo.length();
        	final float memoryToRequire = (float)(fileSize *1.5);
        	float inSampleSize = 1;
        	
        	// downsample when free memory looks too small for the photo
        	if(availableMemory < memoryToRequire){
        		final float reduce = fileSize/availableMemory;
        		inSampleSize=reduce+2;
        	}
    		final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
    		sampleOptions.inSampleSize = (int)inSampleSize;
    		sampleOptions.inPurgeable = true;
    		Bitmap bmp = BitmapFactory.decodeStream(in, null, sampleOptions);
    		openPhotoBmp = new BitmapDrawable(_context.getResources(), bmp);
    		in.close();
        } catch (IOException e) {
        	Log.e(this.getClass().getSimpleName(), "catch an IOException");
        	return null;
        }catch (OutOfMemoryError e) {
			Log.e(this.getClass().getSimpleName(), "catch an OutOfMemoryError: bitmap size exceeds VM budget");
			return null;
		}
        return openPhotoBmp;
    }
}
