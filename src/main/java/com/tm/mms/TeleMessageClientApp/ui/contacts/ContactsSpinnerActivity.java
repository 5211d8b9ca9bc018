/*
 * Holds the selection state for the contact lists it hosts. The list fragments call back through
 * the listener interfaces to add, remove and query entries, and they read the live selection list
 * from here. Three lists are shared across those calls: _namesAndNumbers is the selection that is
 * sent back, _groupContacts holds the numbers to mark as already present, and _groups records
 * which device groups are ticked so that unticking can take their members out again. Only one list
 * fragment sits in R.id.contacts_spinner_list at a time, and showTab keeps mContactsListFragment
 * pointing at the one for mCurrentTab. The recipients-editor hooks return fixed answers.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.ui.IRecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.RecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Contact picker host. A spinner switches between the contacts list ("Contacts") and the company
 * list ("Company"); the contacts button adds a new device contact and the groups button picks
 * device contact groups, whose members are then selected. Started with "state" (the recipients
 * flow, -1 for a new message) and optionally Definitions.NUMBERS_TO_EXCLUDE, numbers already in
 * the conversation, which the lists show as members already. The selection is kept in
 * _namesAndNumbers and returned by returnToCompose() as a ContactData list under
 * "selected_contacts". AddContactsActivity adds the recipients line on top.
 */
public class ContactsSpinnerActivity extends ActivityBase implements
        ContactsFragmentBase.OnContactsInteractionListener,
        ContactsFragmentBase.OnContactClickedListener, IRecipientsEditor {

    private static final String TAG = "ContactsSpinnerActivity";
    public static final String TAB_CONTACTS = "Contacts";
    public static final String TAB_COMPANY = "Company";
    public static final String SELECTED_CONTACTS = "selected_contacts";

    protected int _state = -1;
    /**
     * The selection sent back by returnToCompose; getInitializedSelectedContacts hands out this
     * same list object.
     */
    protected ArrayList<ContactData> _namesAndNumbers = new ArrayList<>();
    /** Members the conversation already has (the excluded numbers). */
    protected ArrayList<ContactData> _groupContacts = new ArrayList<>();
    /** Selected device contact group ids. */
    protected ArrayList<Long> _groups = new ArrayList<>();
    protected Annotation[] _currentSpans;
    protected View contactsButton;
    protected View distributionButton;
    protected ContactsFragmentBase mContactsListFragment;
    protected RecipientsEditor mRecipientsEditor;
    protected String mSearchTerm = "";
    /**
     * Starts as Contacts, but the first showTab call still builds a fragment because
     * mContactsListFragment is null.
     */
    private String mCurrentTab = TAB_CONTACTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _state = getIntent().getIntExtra("state", -1);
        String[] exclude = getIntent().getStringArrayExtra(Definitions.NUMBERS_TO_EXCLUDE);
        if (exclude != null) {
            for (String number : exclude) {
                // Each excluded number becomes an entry with no name and row id -1; only
                // isGroupMemberAlready reads it, and only its number.
                _groupContacts.add(new ContactData("", number, -1, ContactData.DEVICE_ONLY));
            }
        }

        setContentView(R.layout.contacts_spinner_activity);
        mToolbar = (Toolbar) findViewById(R.id.contacts_spinner_toolbar);
        setSupportActionBar(mToolbar);

        contactsButton = findViewById(R.id.contacts_spinner_contacts_button);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_INSERT on the Contacts URI asks for the editor for a new contact; the
                    // catch keeps the screen alive when no app can handle it.
                    startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
                } catch (Exception e) {
                    Log.e(TAG, "no contacts editor", e);
                }
            }
        });
        distributionButton = findViewById(R.id.contacts_spinner_distribution_button);
        distributionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupsPicker();
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.contacts_spinner_tabs);
        ArrayAdapter<String> tabs = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.contacts), getString(R.string.contacts_tab_company)});
        tabs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(tabs);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the first adapter item (Contacts); any other position is Company.
                showTab(position == 0 ? TAB_CONTACTS : TAB_COMPANY);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the contacts list at once; when the spinner first reports position 0, showTab
        // finds the same tab and returns early.
        showTab(TAB_CONTACTS);
    }

    /** Shows the list of the tab, creating its fragment when it is not there. */
    protected void showTab(String tag) {
        // Same tab with a fragment already in place: nothing to do.
        if (tag.equals(mCurrentTab) && mContactsListFragment != null) {
            return;
        }
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        // An added fragment with this tag, such as one restored by the FragmentManager, is reused
        // rather than replaced.
        if (fragment == null || !fragment.isAdded()) {
            fragment = TAB_COMPANY.equals(tag) ? new AllContactsNameFragment() : new AllContactsFragment();
            getFragmentManager().beginTransaction().replace(R.id.contacts_spinner_list, fragment, tag).commit();
        }
        mCurrentTab = tag;
        // The cast requires both list fragment classes to extend ContactsFragmentBase.
        mContactsListFragment = (ContactsFragmentBase) fragment;
    }

    public String getCurrentTabTag() {
        return mCurrentTab;
    }

    /** Reloads the list of the tab (after contact changes). */
    public void forceReloadTab(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        // A tab that was never shown, or whose fragment is not added, is skipped.
        if (fragment instanceof ContactsFragmentBase && fragment.isAdded()) {
            ((ContactsFragmentBase) fragment).forceReloadCursor();
        }
    }

    /** Returns the selection to the caller and closes. */
    public void returnToCompose() {
        Intent data = new Intent();
        // ArrayList is Serializable, so this picks the Serializable putExtra overload, and every
        // ContactData must serialize when the intent is delivered.
        data.putExtra(SELECTED_CONTACTS, _namesAndNumbers);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected boolean changeBackButtonColor(String color) {
        if (mToolbar == null || mToolbar.getNavigationIcon() == null) {
            return false;
        }
        // Color.parseColor throws IllegalArgumentException for an unknown format; SRC_ATOP tints
        // the icon while keeping its shape.
        mToolbar.getNavigationIcon().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back.
        onBackPressed();
        return true;
    }

    @Override
    public boolean showSearchScreen() {
        return false;
    }

    /** Device contact groups; checking one selects its members, unchecking removes them. */
    private void showGroupsPicker() {
        // Without READ_CONTACTS the picker does not open.
        if (!CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            return;
        }
        // Only groups not marked deleted are read, sorted by title; column 0 is the id and column
        // 1 the title, in projection order.
        Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                ContactsContract.Groups.DELETED + " = ?", new String[]{"0"}, ContactsContract.Groups.TITLE);
        if (cursor == null) {
            return;
        }
        // The arrays are sized from the count, so index i matches dialog row i and the ids array
        // serves the click listener.
        final long[] ids = new long[cursor.getCount()];
        String[] titles = new String[cursor.getCount()];
        boolean[] checked = new boolean[cursor.getCount()];
        try {
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i] = cursor.getLong(0);
                titles[i] = cursor.getString(1);
                // Groups chosen earlier are pre-ticked, so reopening the dialog shows the current
                // choice.
                checked[i] = isGroupSelected(ids[i]);
                i++;
            }
        } finally {
            cursor.close();
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.contacts_groups_title)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            onGroupSelected(ids[which]);
                        } else {
                            onGroupRemoved(ids[which]);
                        }
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .show();
        IdleTimeManager.getInstance().setDialogCallback(dialog);
    }

    // ---------------------------------------------------------------- device contact groups

    public void onGroupSelected(long id) {
        // Ticking a group already in _groups adds nothing, so its members are not added a second
        // time.
        if (!_groups.contains(id)) {
            _groups.add(id);
            addContactsOfGroup(id);
        }
    }

    protected void addContactsOfGroup(long groupId) {
        // For the group_membership mime type, data1 holds the group row ID.
        String selection = "data1=" + groupId + " AND mimetype='vnd.android.cursor.item/group_membership'";
        // Members come from Data rows of the group_membership type; each row's raw_contact_id then
        // finds that raw contact's phone rows.
        Cursor groupCursor = getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, null, selection, null, "display_name COLLATE LOCALIZED ASC");
        while (groupCursor.moveToNext()) {
            String rawContactId = groupCursor.getString(groupCursor.getColumnIndex("raw_contact_id"));
            Cursor phoneCursor = getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{"data1", "display_name", "_id"}, "raw_contact_id=" + rawContactId, null, null);
            // only the first phone number of each member is added
            if (phoneCursor.moveToNext()) {
                String number = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                String name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
                long rowId = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
                ContactData cd = new ContactData(name, number, rowId, groupId);
                Log.d("AddContactsActivity", "add contacts activity: addContactsOfGroup  rid = " + rowId);
                // There is no check for an existing entry, so a contact in two ticked groups is
                // added once per group, each entry carrying its own group id.
                _namesAndNumbers.add(cd);
            }
            phoneCursor.close();
        }
        groupCursor.close();
    }

    protected void removeContactsOfGroup(long groupId) {
        // Runs the same queries as addContactsOfGroup, so the same members are found.
        String selection = "data1=" + groupId + " AND mimetype='vnd.android.cursor.item/group_membership'";
        Cursor groupCursor = getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, null, selection, null, "display_name COLLATE LOCALIZED ASC");
        while (groupCursor.moveToNext()) {
            String rawContactId = groupCursor.getString(groupCursor.getColumnIndex("raw_contact_id"));
            Cursor phoneCursor = getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{"data1", "display_name", "_id"}, "raw_contact_id=" + rawContactId, null, null);
            // Removal walks every phone row of each member, while adding took only the first. Rows
            // that were never added simply find no match.
            while (phoneCursor.moveToNext()) {
                String number = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                String name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
                long rowId = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
                ContactData cd = new ContactData(name, number, rowId, groupId);
                // Matching uses ContactData equality against an entry rebuilt from the same fields
                // and group id that addContactsOfGroup used.
                if (_namesAndNumbers.contains(cd)) {
                    _namesAndNumbers.remove(cd);
                }
            }
            phoneCursor.close();
        }
        groupCursor.close();
    }

    public void onGroupRemoved(long id) {
        // A long cannot narrow to remove(int), so id is boxed and removed by value, not by index.
        _groups.remove(id);
        removeContactsOfGroup(id);
    }

    public boolean isGroupSelected(long id) {
        return _groups.contains(id);
    }

    public void onGroupSelectionCleared() {
        // Clears only the ticked groups; members already added stay in _namesAndNumbers.
        _groups.clear();
    }

    // ---------------------------------------------------------------- OnContactsInteractionListener

    @Override
    public void onContactSelected(String phone, String name, long rawId, int type, boolean isLocalContact, long threadId) {
        // The entry is appended without any duplicate check.
        _namesAndNumbers.add(new ContactData(name, phone, rawId, type, threadId));
    }

    @Override
    public void onGlobalGroupSelected(long groupId, String groupName) {
        // Stored with an empty number and with groupId passed as both id arguments;
        // onGlobalGroupRemoved finds it by row id and exact name.
        _namesAndNumbers.add(new ContactData(groupName, "", groupId, groupId, ContactData.GLOBAL_GROUP_CONTACT));
    }

    @Override
    public void onContactRemoved(String phone, String name, long rawId) {
        // Walks backwards so removing index i does not shift the entries still to visit, and every
        // match is removed, not just the first.
        for (int i = _namesAndNumbers.size() - 1; i >= 0; i--) {
            ContactData cd = _namesAndNumbers.get(i);
            // PhoneNumberUtils.compare ignores formatting differences, so the same number written
            // with or without separators still matches.
            if (cd.getRowId() == rawId && PhoneNumberUtils.compare(cd.getNumber(), phone)) {
                _namesAndNumbers.remove(i);
            }
        }
    }

    @Override
    public void onGlobalGroupRemoved(long groupId, String groupName) {
        for (int i = _namesAndNumbers.size() - 1; i >= 0; i--) {
            ContactData cd = _namesAndNumbers.get(i);
            if (cd.getRowId() == groupId && cd.getName().equals(groupName)) {
                _namesAndNumbers.remove(i);
            }
        }
    }

    @Override
    public boolean isSelected(String phone, String name, long rawId, boolean mustBeOnApp) {
        for (ContactData cd : _namesAndNumbers) {
            // Unlike onContactRemoved, this needs the same row id and exactly the same number
            // string.
            if (cd.getRowId() == rawId && cd.getNumber().equals(phone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSelectedFromCompany(String phone, String name) {
        for (ContactData cd : _namesAndNumbers) {
            // Company rows are matched on the number string alone.
            if (cd.getNumber().equals(phone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isGroupMemberAlready(String phone, String name) {
        // Checks the excluded numbers from the intent, with the same loose comparison as
        // onContactRemoved.
        for (ContactData cd : _groupContacts) {
            if (PhoneNumberUtils.compare(cd.getNumber(), phone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSearchString() {
        return mSearchTerm;
    }

    /** No SQL exclusion: numbers already in the conversation are marked via isGroupMemberAlready. */
    @Override
    public String getPhonesExculdeIds() {
        return null;
    }

    @Override
    public String getCompanyExculdeIds() {
        // Returns null here as well, so no exclusion list is given.
        return null;
    }

    @Override
    public String getDistributionListExcludeIds() {
        return null;
    }

    @Override
    public ArrayList<ContactData> getInitializedSelectedContacts() {
        // Returns the live list itself, so changes made through it change what returnToCompose
        // sends.
        return _namesAndNumbers;
    }

    @Override
    public int getContactCount() {
        // Counts every entry, including one for each group member that was added.
        return _namesAndNumbers.size();
    }

    @Override
    public int getGroupContactCount() {
        // The number of excluded numbers taken from the intent.
        return _groupContacts.size();
    }

    @Override
    public boolean showOnlyIpContacts() {
        return false;
    }

    @Override
    public void onSelectionCleared() {
        // Leaves _groups ticked even though their members are cleared.
        _namesAndNumbers.clear();
    }

    // ---------------------------------------------------------------- OnContactClickedListener

    @Override
    public void onContactSelected(Uri contactUri) {
    }

    @Override
    public int getFragmentCallingActivity() {
        return 0;
    }

    // ---------------------------------------------------------------- IRecipientsEditor

    @Override
    public int getState() {
        // The "state" extra, or -1 when the intent has none.
        return _state;
    }

    @Override
    public boolean isNeedDiscovery() {
        return false;
    }

    @Override
    public boolean isNeedOnlyIpQuery() {
        return false;
    }

    @Override
    public void onNewDiscoveryRequest(CharSequence constraint) {
    }

    @Override
    public void onNewContactCreated(Spannable item, int startIndex, int endIndex) {
    }

    @Override
    public Spannable contactToToken(Contact contact) {
        return null;
    }
}
