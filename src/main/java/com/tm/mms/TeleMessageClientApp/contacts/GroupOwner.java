/*
 * Built from an existing Contact like an admin, it reports isAdmin as true but canRemoved as
 * false.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import com.tm.mms.TeleMessageClientApp.data.Contact;

public class GroupOwner extends Contact{
    public GroupOwner(Contact c){
        super(c);
    }
    @Override
    public boolean isAdmin() {
        return true;
    }
    @Override
    public boolean canRemoved() {
        return false;
    }

}
