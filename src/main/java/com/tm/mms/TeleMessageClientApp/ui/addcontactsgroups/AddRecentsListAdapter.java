/*
 * Turns rows of a recents cursor into selectable contact rows. For each row, bindView resolves the
 * first recipient into a ContactsListItem and fills in its group ids and phone numbers from the
 * contacts provider. setContactInView then shows the name, first phone, checkbox state and avatar.
 * Selection changes go to the hosting AddContactsActivity, which the constructor takes from the
 * context, so the adapter only works inside that activity. Row taps and checkbox taps share the
 * _changedAfterClick flag, so only user actions, not rebinding, notify the activity.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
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
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AddRecentsListAdapter extends CursorAdapter {
    private AddContactsActivity _listenerActivity;

    /**
     * A row tap sets this just before it toggles the checkbox in code. The checked-change listener
     * reports to the activity only while it is set, then clears it, so setChecked calls made
     * during binding stay silent.
     */
    private boolean _changedAfterClick = false;

    private Context _context;

    public AddRecentsListAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        // The cast throws ClassCastException if the adapter is built with any other context.
        _listenerActivity = (AddContactsActivity) context;
        _context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.contact_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // Rows with a null or empty recipient list are not bound, so the view keeps whatever it
        // showed before.
        String recipients = cursor.getString(cursor.getColumnIndex("recipient_ids"));
        if (!TextUtils.isEmpty(recipients)) {
            // The row's own _ID decides the flag passed to ContactList.getByIds, and only the
            // first contact of the result is used.
            boolean canRead = CommonUtils.isOffsetID(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
            ContactList contacts = ContactList.getByIds(recipients, true, canRead);
            Contact c = contacts.get(0);
            String contactId = "" + c.getParticipantPersonId();
            String contactName = c.getName();

            // Contacts not in the address book are keyed by the hash of their number
            if (contactId.equals("0")) {
                // The hash can be negative, which later makes setContactInView skip the photo
                // lookup. A name that matches an entry of ShortCodesList is replaced by the stored
                // short-code name, and the original name is kept if none is stored.
                contactId = c.getNumber().hashCode() + "";
                String[] items = context.getResources().getStringArray(R.array.ShortCodesList);
                for (int i = 0; i < items.length; i++) {
                    if (contactName.equals(items[i])) {
                        contactName = PrefManager.getStringPref(context,
                                R.string.pref_edit_short_code_key,
                                contactName);
                    }
                }
            }

            final ContactsListItem contact = new ContactsListItem(contactName, contactId);
            // Collects the id of every group the contact belongs to by reading the
            // group-membership data rows for that contact id. A hash id that matches no contact
            // yields no groups.
            Cursor groups = SqliteWrapper.query(
                    context,
                    context.getContentResolver(),
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                    },
                    ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " = ? "
                            + "AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
                            + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                            + "'",
                    new String[] {
                            contactId
                    },
                    null);

            while (groups != null && groups.moveToNext()) {
                int id = groups.getInt(groups.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                contact.addToGroupId(id);
            }

            if (groups != null) {
                groups.close();
            }

            Cursor phoneCur = SqliteWrapper.query(
                    context,
                    context.getContentResolver(),
                    Phone.CONTENT_URI,
                    null,
                    Phone.CONTACT_ID + " = ?",
                    new String[] {
                            contactId
                    },
                    null);
            // With no phone rows, as for a number not in the address book, the recipient's own
            // number is added and labelled as mobile. Otherwise every stored number of the contact
            // is added with its own type.
            if (phoneCur == null || phoneCur.getCount() == 0) {
                contact.addPhoneNumber(c.getNumber(), Phone.TYPE_MOBILE);
            } else {
                while (phoneCur != null && phoneCur.moveToNext()) {
                    String number = phoneCur.getString(phoneCur.getColumnIndex(Phone.NUMBER));
                    int type = phoneCur.getInt(phoneCur.getColumnIndex(Phone.TYPE));
                    contact.addPhoneNumber(number, type);
                }
            }

            if (phoneCur != null) {
                phoneCur.close();
            }

            setContactInView(contact, view);
        }
    }

    /**
     * Fills one row from the item, using the first phone for the number and its label. Listeners
     * are attached again on every bind because list views reuse rows, and each closure captures
     * the current item.
     */
    private void setContactInView(final ContactsListItem contact, final View view) {
        if (contact != null) {
            // set name
            TextView textViewContactName = (TextView) view.findViewById(R.id.textViewContactName);
            if (textViewContactName != null) {
                textViewContactName.setText(contact.getContactName());
            }
            TextView textViewPhoneNumber = (TextView) view.findViewById(R.id.textViewPhoneNumber);
            if (textViewPhoneNumber != null) {
                if (contact.getPhones() == null || contact.getPhones().size() <= 0) {
                    textViewPhoneNumber.setText("");
                } else {
                    textViewPhoneNumber.setText(contact.getPhones().get(0).getContactPhoneNumber());
                }
            }

            TextView textViewPhoneNumberType = (TextView) view.findViewById(R.id.textViewPhoneNumberType);
            if (textViewPhoneNumber != null) {
                if (contact.getPhones() == null || contact.getPhones().size() <= 0) {
                    textViewPhoneNumberType.setText("");
                } else {
                    textViewPhoneNumberType.setText(contact.getPhones().get(0).getContactPhoneNumberType());
                }
            }

            final CheckBox isSelected = (CheckBox) view.findViewById(R.id.checkBoxSelectContact);
            if (isSelected != null) {
                // The checked state comes from the activity's selection, not from the reused view.
                // Any listener left over from an earlier bind sees the flag cleared and does not
                // report.
                isSelected.setChecked(_listenerActivity.isContactSelected(contact.getContactId()));
            }
            // A direct tap on the checkbox reports here while the flag is false, so the
            // checked-change listener below does not report it a second time.
            isSelected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _listenerActivity.onContactSelected(isSelected, contact);
                }
            });

            isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (_changedAfterClick) {
                        _listenerActivity.onContactSelected(isSelected, contact);
                        _changedAfterClick = false;
                    }
                }
            });

            QuickContactBadge contactBadge = (QuickContactBadge) view.findViewById(R.id.quickContactBadgeForContactList);
            Log.d("THISONE name", contact.getContactName());
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    contact.getContactId());
            Log.d("THISONE", contactUri.toString());
            contactBadge.assignContactUri(contactUri);
            Log.d("THISONE", Long.toString(contact.getContactId()));
            // Ids below zero, such as a negative number hash, get the default picture without
            // querying the provider.
            if (contact.getContactId() >= 0) {
                BitmapDrawable drawableToSet = loadAvatarById(contact.getContactId());
                if (drawableToSet != null) {
                    contactBadge.setImageDrawable(drawableToSet);
                } else {
                    contactBadge.setImageResource(R.drawable.ic_contact_picture);
                    Log.d("THISONE", "NO LOAD");
                }
            } else {
                Log.d("THISONE", "NO LOAD2");
                contactBadge.setImageResource(R.drawable.ic_contact_picture);
            }

            // Tapping anywhere in the row sets the flag and flips the checkbox, which then reaches
            // onContactSelected through the checked-change listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _changedAfterClick = true;
                    isSelected.setChecked(!isSelected.isChecked());
                }
            });
        }
    }

    /**
     * Clamps a long into int range instead of wrapping around: 3000000000 gives 2147483647, and
     * -3000000000 gives -2147483648.
     */
    public static int safeLongToInt(long l) {
        return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
    }

    /**
     * Returns the contact's photo as a drawable. It returns null when the contact has no photo
     * stream or decoding throws IOException or OutOfMemoryError.
     */
    private BitmapDrawable loadAvatarById(long id) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        InputStream in = Contacts.openContactPhotoInputStream(
                _context.getContentResolver(), uri);
        if (in != null) {
            float freeMemory = Runtime.getRuntime().freeMemory();
            Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);
            File imageFile = new File(photoUri.getPath());
            // Get the size of the file in bytes
            float fileSize = imageFile.length();
            float scale = 1;
            // Downsamples when free heap is less than 1.5 times the file size. With 200 bytes free
            // and a 300-byte file, scale is 300/200 + 2 = 3.5, cut to inSampleSize 3. A
            // zero-length file keeps scale 1.
            if (freeMemory < (float) (1.5 * fileSize)) {
                scale = (fileSize / freeMemory) + 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = (int) scale;
            options.inPurgeable = true;

            try {
                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                BitmapDrawable drawable = new BitmapDrawable(_context.getResources(), bmp);
                in.close();
                return drawable;
            } catch (IOException e) {
                Log.e("AddContactsListAdapter", "catch an IOException");
            } catch (OutOfMemoryError e) {
                Log.e("AddContactsListAdapter",
                        "catch an OutOfMemoryError: bitmap size exceeds VM budget");
            }
        }
        return null;
    }

}
