/*
 * A text field that refilters an AddContactsListAdapter on every text change by handing it a new
 * contacts cursor. init must be called with the adapter before typing has any effect.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class SearchContactsEditText extends EditText {

    private AddContactsListAdapter _adapter;

    public SearchContactsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(AddContactsListAdapter adapter) {
        _adapter = adapter;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Text changes are ignored until init is called.
        if (_adapter != null) {
            Cursor cursor;
            // Non-empty text on devices that support IP messaging goes through
            // CommonUtils.doContactQuery, and everything else uses the local query below.
            if (!text.toString().isEmpty() && CommonUtils.getInstance(getContext()).getSupportIpMessaging()) {
                cursor = CommonUtils.doContactQuery(getContext(), text);
            } else {
                String[] projection = new String[] {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER
                };
                // Keeps contacts that have a phone number or are in a visible group and whose name
                // contains the text anywhere. Empty text gives the pattern %% and matches every
                // contact with a name, and results are sorted without regard to case.
                final String selection = "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' OR in_visible_group = '1')"
                        + " AND "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " LIKE ?";
                cursor = SqliteWrapper.query(getContext(), getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI,
                        projection, selection, new String[] { "%" + text + "%" },
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            }
            // changeCursor closes the adapter's previous cursor, so that cursor must not be used
            // after this.
            _adapter.changeCursor(cursor);
            _adapter.notifyDataSetChanged();
        }
    }

}
