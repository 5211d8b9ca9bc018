/*
 * Built from an existing Contact through the superclass constructor, it reports being an admin and
 * being removable.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import com.tm.mms.TeleMessageClientApp.data.Contact;

public class GroupAdmin extends Contact{
    public GroupAdmin(Contact contact) {
        super(contact);
    }
    @Override
    public boolean isAdmin() {
        return true;
    }
    @Override
    public boolean canRemoved() {
        return true;
    }
}
