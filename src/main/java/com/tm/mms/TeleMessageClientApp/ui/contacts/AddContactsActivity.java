/*
 * Activity for picking recipients for a new message, group, broadcast or invite, shown as chips in
 * a RecipientsEditor above the inherited contact tabs. Selection callbacks from the contact
 * fragments add ContactData to _namesAndNumbers and append a chip whose Annotation spans carry
 * name, number and rowId, or globalGroupId. Removals find the chip again by those spans. A
 * TextWatcher treats the text after the last separator as the search term that reloads the list.
 * When text shrinks, it compares the saved _currentSpans with the editor's spans to report chips
 * the user deleted. _state selects the title, the visible buttons and the filtering.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.ui.RecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.TMChip;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

public class AddContactsActivity extends ContactsSpinnerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRecipientsEditor();
        initTofeild();

        // && binds tighter than ||, so the buttons hide unless the state is 1 or 4 and groups are
        // included. For example, state 2 hides them, and state 1 with includeGroups false also
        // hides them.
        if (_state != 1
                && _state != 4
                || !SiblingRequestManager.includeGroups) {
            distributionButton.setEnabled(false);
            distributionButton.setVisibility(View.INVISIBLE);
            contactsButton.setEnabled(false);
            contactsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Initialize the {@link RecipientsEditor} variable and appropriate
     * parameters for this variable
     */
    private void initRecipientsEditor() {
        View addEditor = findViewById(R.id.addEditor);
        addEditor.setVisibility(View.VISIBLE);

        mRecipientsEditor = findViewById(R.id.recipients_editor_stub);
        // Without the editor view, the listener, focus, line limit and watcher setup are all
        // skipped.
        if (mRecipientsEditor == null)
            return;

        mRecipientsEditor.setListner(this);
        mRecipientsEditor.requestFocus();
        mRecipientsEditor.setMaxLines(3);
        mRecipientsEditor.setOnCreateContextMenuListener(null);
        mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);
        // The text is aligned to the start side of the current layout direction.
        mRecipientsEditor.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * Initialize the text field of the recipients title according to the state
     */
    private void initTofeild() {
        TextView to = findViewById(R.id.add);
        // Any state other than -1 labels the field "add"; -1 labels it "to".
        if (_state != -1) {
            to.setText(R.string.add);
        } else {
            to.setText(R.string.to);
        }
    }

    @Override
    public void handleActionBar() throws Exception{
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeBackButtonColor("#000000");
        String actionBarText;

        // Title by state: 2 new group, 3 add to group, 1 new broadcast, 4 add to broadcast, 5
        // invite coworkers, any other value new message.
        if (_state == 2) {
            actionBarText =  getString(R.string.menu_new_group);
        } else if (_state == 3) {
            actionBarText =  getString(R.string.add_to_group);
        } else if (_state == 1) {
            actionBarText =  getString(R.string.menu_new_broadcast);
        } else if (_state == 4) {
            actionBarText =  getString(R.string.add_to_broadcast);
        } else if (_state == 5) {
            actionBarText =  getString(R.string.invite_cowokers);
        } else {
            actionBarText =  getString(R.string.new_message_conversation_list_menu);
        }

        getSupportActionBar().setTitle(actionBarText);

        if (mRecipientsEditor != null) {
            // The count subtitle appears only when at least one number is already in the editor.
            if (mRecipientsEditor.getNumbers().size() > 0) {
                String subTitle = getString(R.string.selected_add_contacts_button, mRecipientsEditor.getNumbers().size());
                getSupportActionBar().setSubtitle(subTitle);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.new_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The accept item shows only while the editor holds at least one Annotation span, that is,
        // at least one chip. showSelectSubTitle re-runs this check through invalidateOptionsMenu.
        boolean isContacts = mRecipientsEditor != null && mRecipientsEditor.getText()
                .getSpans(0, mRecipientsEditor.length(), Annotation.class).length > 0;
        menu.findItem(R.id.contactlist_accept).setVisible(isContacts);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        if (selectedItem == R.id.contactlist_accept) {
            returnToCompose();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactSelected(String number, String name, long contact_id, int mainContact, boolean pickedFromCompany, long groupID) {
        // Selected contacts are recorded in the list first, then rendered as a chip. The subtitle
        // and menu are refreshed afterwards.
        ContactData cd = new ContactData(name, number, contact_id, mainContact);
        Log.d("AddContactsActivity", "onContactSelected: contactId =" + contact_id + " name:" + name);
        _namesAndNumbers.add(cd);

        setSpannableToEditor(name, number, Long.toString(contact_id), mainContact);

        showSelectSubTitle();
    }

    @Override
    public void onContactSelected(Uri contact) {
        // ignore this event since for add contact activity we use different event
    }

    @Override
    public void onNewContactCreated(Spannable text, int start, int end) {
        // not supported at this point
    }

    @Override
    public void onNewDiscoveryRequest(CharSequence text) {
        // not supported at this point
    }

    public ArrayList<ContactData> getNamesAndNumbers() {
        return _namesAndNumbers;
    }

    @Override
    public void onGroupSelectionCleared() {

    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public int getFragmentCallingActivity() {
        return 0;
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
    public boolean registerBackgroundEvent() {
        return true;
    }

    @Override
    public Spannable contactToToken(Contact contact) {
        return null;
    }

    @Override
    public void handleBackgroundEvent(int eventId, Bundle bundle) {
        // Event 7 forces the currently shown tab to reload its contents.
        if (eventId == 7) {
            String tabTag = getCurrentTabTag();
            forceReloadTab(tabTag);
        }
    }

    /**
     * Called to notify parent activity that a certain contact was removed from the list
     */
    @Override
    public void onContactRemoved(String number, String name, long contact_id) {
        for (int i = 0; i < _namesAndNumbers.size(); ++i) {
            ContactData cd = _namesAndNumbers.get(i);
            // A match needs the same number, name and row id, and the entry must not come from a
            // group. Each match also removes its chip, looked up by rowId.
            if (cd.getNumber().equals(number) && cd.getName().equals(name)
                    && !cd.isFromGroup() && cd.getRowId() == contact_id) {
                _namesAndNumbers.remove(cd);
                removeSpannableFromEditor(Long.toString(contact_id), true);
            }
        }

        showSelectSubTitle();
    }

    @Override
    public void onGroupSelected(long id) {
        // _groups prevents adding the same group's contacts twice; removal below mirrors this.
        if (!_groups.contains(id)) {
            _groups.add(id);
            addContactsOfGroup(id);
        }
    }

    @Override
    public void onGroupRemoved(long id) {
        if (_groups.contains(id)) {
            _groups.remove(id);
            removeContactsOfGroup(id);
        }
    }

    @Override
    public boolean isGroupSelected(long id) {
        return _groups.contains(id);
    }

    @Override
    public void onGlobalGroupSelected(long groupId, String groupName) {
        // A global group is stored with an empty number and its id as both row and group id.
        // setSpannableToEditor gives it a globalGroupId chip instead of number and rowId.
        ContactData cd = new ContactData(groupName, "", groupId, groupId, ContactData.GLOBAL_GROUP_CONTACT);
        _namesAndNumbers.add(cd);

        setSpannableToEditor(groupName, null, Long.toString(groupId), ContactData.GLOBAL_GROUP_CONTACT);

        showSelectSubTitle();

    }

    @Override
    public void onGlobalGroupRemoved(long groupId, String groupName) {
        for (int i = 0; i < _namesAndNumbers.size(); ++i) {
            ContactData cd = _namesAndNumbers.get(i);
            // Global groups are matched by name and row id, and their chip is removed through its
            // globalGroupId annotation.
            if (cd.getName().equals(groupName) && cd.getRowId() == groupId) {
                _namesAndNumbers.remove(cd);
                removeSpannableFromEditor(Long.toString(groupId), false);
            }
        }

        showSelectSubTitle();
    }

    private void showSelectSubTitle() {
        // The count is read from the editor's numbers, not from _namesAndNumbers. An empty editor
        // clears the subtitle.
        if (mRecipientsEditor.getNumbers().size() > 0) {
            String subTitle = getString(R.string.selected_add_contacts_button, mRecipientsEditor.getNumbers().size());
            getSupportActionBar().setSubtitle(subTitle);
        } else {
            getSupportActionBar().setSubtitle("");
        }

        invalidateOptionsMenu();
    }

    /**
     * Called to notify Counsumer activity that a certain contact is selected
     */
    @Override
    public boolean isSelected(String num, String name, long contact_id, boolean fromGroup) {
        for (int i = 0; i < _namesAndNumbers.size(); ++i) {
            ContactData cd = _namesAndNumbers.get(i);
            // When fromGroup is true, an entry must match number, name and row id. Otherwise only
            // contact_id is compared with each entry's group id.
            if (fromGroup) {
                if (cd.getNumber().equals(num) && cd.getName().equals(name) && cd.getRowId() == contact_id) {
                    return true;
                }
            } else {
                if (contact_id == cd.getGroupId()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int getGroupContactCount() {
        // A null list counts as 0 rather than failing.
        return _groupContacts != null ? _groupContacts.size() : 0;
    }

    @Override
    public int getContactCount() {
        return _namesAndNumbers != null ? _namesAndNumbers.size() : 0;
    }

    @Override
    public boolean showOnlyIpContacts() {
        // Only states 2 and 3, the group states, restrict the list to IP contacts.
        return _state == 2
                || _state == 3;
    }

    @Override
    public boolean isGroupMemberAlready(String number, String groupName) {
        boolean verifyContact = false;

        if (_groupContacts != null && _groupContacts.size() > 0) {
            for (int i = 0; i < _groupContacts.size(); i++) {
                // PhoneNumberUtils.compare tolerates formatting differences between two writings
                // of the same number. The loop stops at the first match.
                if (PhoneNumberUtils.compare(_groupContacts.get(i).getNumber(), number)) {
                    verifyContact = true;
                    break;
                }
            }
        }

        return verifyContact;
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public boolean isSelectedFromCompany(String number, String name) {
        for (int i = 0; i < _namesAndNumbers.size(); ++i) {
            // Only the number is compared; the name argument does not affect the result.
            if (_namesAndNumbers.get(i).getNumber().equals(number)) {
                return true;
            }
        }

        return false;
    }

    public void setSpannableToEditor(String name, String number, String row, int type) {
        // The typed search term is measured with its doubled quotes undone, so the chip span
        // starts where the typing began. Example: the editor holds "Bob, jo" (length 7) with term
        // "jo" (2). Selecting "John" gives start 5, span length 4+2=6, and appends "John, ". The
        // annotations then cover positions 5 to 11.
        int contactInterval = TextUtils.isEmpty(mSearchTerm)
                ? 0
                : mSearchTerm.replace("''", "'").length();
        int previousTextLength = name.length() + contactInterval;
        int contatcStartSpan = mRecipientsEditor.getText().length() - contactInterval;
        mRecipientsEditor.append(name + ", ");
        Spannable nameSpannable = mRecipientsEditor.getText();
        Annotation nameanotation = new Annotation("name", name);
        nameSpannable.setSpan(nameanotation, contatcStartSpan, contatcStartSpan + previousTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Ordinary contacts get AUTHORIZED status plus number and rowId annotations. Global groups
        // get GLOBAL_GROUP status and a globalGroupId annotation.
        if (type != ContactData.GLOBAL_GROUP_CONTACT) {
            CommonUtils.setContactStatus(nameSpannable, contatcStartSpan, contatcStartSpan + previousTextLength, CommonUtils.ContactStatus.AUTHORIZED);
            Annotation numberanotation = new Annotation("number", number);
            nameSpannable.setSpan(numberanotation, contatcStartSpan, contatcStartSpan + previousTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Annotation rowanotation = new Annotation("rowId", row);
            nameSpannable.setSpan(rowanotation, contatcStartSpan, contatcStartSpan + previousTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            CommonUtils.setContactStatus(nameSpannable, contatcStartSpan, contatcStartSpan + previousTextLength, CommonUtils.ContactStatus.GLOBAL_GROUP);
            Annotation rowanotation = new Annotation("globalGroupId", row);
            nameSpannable.setSpan(rowanotation, contatcStartSpan, contatcStartSpan + previousTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The end is one past the annotation range, so this span also covers the comma appended
        // after the name.
        CommonUtils.setSpan(this, nameSpannable, name, contatcStartSpan, contatcStartSpan + previousTextLength + 1, true, false);

        // This snapshot of spans is what the watcher later compares against to detect deleted
        // chips.
        _currentSpans = mRecipientsEditor.getText().
                getSpans(0, mRecipientsEditor.length(), Annotation.class);
    }

    public void removeSpannableFromEditor(String row, boolean isNotGlobalGroup) {
        // The search refreshes _currentSpans and takes the first rowId or globalGroupId annotation
        // whose value equals row. With no match nothing is removed.
        Spannable spannable = mRecipientsEditor.getText();
        Annotation token = null;
        Annotation[] spans = spannable.getSpans(0, mRecipientsEditor.length(), Annotation.class);
        _currentSpans = spans;
        for (int counter = 0; counter < spans.length; ++counter) {

            if (isNotGlobalGroup) {
                if (_currentSpans[counter].getKey().equals("rowId") && _currentSpans[counter].getValue().equals(row)) {
                    token = _currentSpans[counter];
                    break;
                }
            } else {
                if (_currentSpans[counter].getKey().equals("globalGroupId") && _currentSpans[counter].getValue().equals(row)) {
                    token = _currentSpans[counter];
                    break;
                }
            }

        }

        if (token != null) {
            Spannable text2 = mRecipientsEditor.getText();
            int spanStart = text2.getSpanStart(token);
            // The chip is found by the annotation's start offset and removed through the editor.
            TMChip chip = mRecipientsEditor.findChip(spanStart);

            mRecipientsEditor.removeChip(chip);
        }
    }

    private final TextWatcher mRecipientsWatcher = new TextWatcher() {
        // Length before each change; a larger value than the new length means text was deleted.
        private int charCount;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            charCount = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The search term is whatever follows the last comma or semicolon, skipping one space.
            // Example: in "Bob, jo" the comma is at 3, searchStart becomes 4 and then 5 for the
            // space, giving "jo".
            int index = s.toString().lastIndexOf(",");
            int index2 = s.toString().lastIndexOf(";");

            index = index > index2 ? index : index2;

            int searchStart = 0;
            if (index > -1) {
                searchStart = ++index;
                if (s.length() > index && s.charAt(index) == ' ') {
                    ++searchStart;
                }
            }

            String oldSearch = mSearchTerm;
            mSearchTerm = s.subSequence(searchStart, s.length()).toString();

            if (mSearchTerm.contains("\'")) {
                // Single quotes are doubled here; setSpannableToEditor undoes this when measuring
                // the term's length.
                mSearchTerm = mSearchTerm.replaceAll("'", "''");
            }

            String tabTag = getCurrentTabTag();

            mContactsListFragment = (ContactsFragmentBase) getFragmentManager().findFragmentByTag(tabTag);
            // The loader restarts only when the previous term was non-empty and the term changed.
            // The Company tab reloads without the READ_CONTACTS permission check.
            if (mContactsListFragment != null && mSearchTerm != null && oldSearch != null && !oldSearch.equals("") && !mSearchTerm.equals(oldSearch)) {
                if (tabTag.equals("Company") || CommonUtils.checkPermission(AddContactsActivity.this, Manifest.permission.READ_CONTACTS)) {
                    mContactsListFragment.restartLoader(11, null, mContactsListFragment);
                }
            }

            // text was deleted: notify about contacts whose chips are gone
            if (charCount > s.length() && _currentSpans != null) {
                // Spans remaining after the change, compared against the _currentSpans snapshot.
                Annotation[] spans = mRecipientsEditor.getText()
                        .getSpans(0, mRecipientsEditor.length(), Annotation.class);

                String tempName = "";
                String tempRowId = "-1";
                String tempNumber = "-1";

                // Name and number values are carried forward as the loop reads them. Each rowId in
                // the snapshot is then checked against the current rowIds.
                for (int i = 0; i < _currentSpans.length; i++) {
                    String key = _currentSpans[i].getKey();
                    String value = _currentSpans[i].getValue();

                    if (key.equals("name")) {
                        tempName = value;
                    }

                    if (key.equals("rowId")) {
                        tempRowId = value;
                    }

                    if (key.equals("number")) {
                        tempNumber = value;
                    }

                    if (key.equals("rowId")) {
                        boolean exists = false;
                        for (int j = 0; j < spans.length; j++) {
                            String key2 = spans[j].getKey();
                            String value2 = spans[j].getValue();

                            if (key2.equals("rowId")) {
                                if (value.equals(value2)) {
                                    exists = true;
                                }
                            }
                        }
                        // A rowId missing from the editor means its chip was deleted. The contact
                        // is reported using the latest name and number read before that rowId.
                        if (!exists) {
                            onContactRemoved(tempNumber, tempName, Integer.valueOf(tempRowId));
                            if (mContactsListFragment != null) {
                                // The list is reloaded so the removed contact no longer appears
                                // selected.
                                mContactsListFragment.reloadListView();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing.
        }

    };
}
