/*
 * Callbacks a list adapter uses to query and report contact selection to its host.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.widget.CheckBox;

public interface AddContactsListener {
	public boolean isContactSelected(long contactId);

	public void onContactSelected(CheckBox cBox, ContactsListItem contactItem);
}
