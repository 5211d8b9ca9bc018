/*
 * Reuses ContactsSpinnerActivity's contact tabs as a browse-only list. The two selection buttons
 * are hidden after the base setup, isSelected always answers false, and a tap opens the contact's
 * info window. When a background event reports that device contacts changed, the visible tab is
 * reloaded.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.os.Bundle;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * "My contacts" from the conversation list menu: the contact lists without selection; tapping a
 * contact opens its details.
 */
public class ContactsDetailListActivity extends ContactsSpinnerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactsButton.setVisibility(View.GONE);
        distributionButton.setVisibility(View.GONE);
    }

    @Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contact_list);
    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    @Override
    public void handleBackgroundEvent(int message, Bundle data) {
        // 7: device contacts changed
        if (message == 7) {
            forceReloadTab(getCurrentTabTag());
        }
    }

    @Override
    public void onContactSelected(String phone, String name, long rawId, int type, boolean isLocalContact, long threadId) {
        Contact contact = Contact.get(phone, true);
        // Company rows carry the server id; device rows are found by number.
        CommonUtils.startContactInfoWindow(this, contact, contact.existsInDatabase(), isLocalContact ? 0 : rawId);
    }

    @Override
    public boolean isSelected(String phone, String name, long rawId, boolean mustBeOnApp) {
        // No row is ever marked selected, because this screen only browses.
        return false;
    }
}
