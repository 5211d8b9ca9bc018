/*
 * Holds one selectable contact for the add-contacts screens: its name, numeric id, the group ids
 * it belongs to, and its phone numbers with localized type labels. The item numbers its own
 * phones, and each phone carries its own selection flag, which unselectAllPhones and
 * isAnyPhoneSelected work on.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.provider.ContactsContract;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsListItem implements Serializable {
    private ArrayList<PhoneNumberDetails> _phones = new ArrayList<PhoneNumberDetails>();
    private String _contactName;
    private long _contactId;
    private ArrayList<Long> _groupId = new ArrayList<Long>();

    /**
     * The id string must parse as a long, and a negative number hash does. Anything else throws
     * NumberFormatException.
     */
    public ContactsListItem(String name, String id) {
        setContactName(name);
        setContactId(Long.parseLong(id));
    }

    public void setContactName(String contactName) {
        this._contactName = contactName;
    }

    public String getContactName() {
        return _contactName;
    }

    /**
     * Maps the provider's phone type to a label string from ContactsGroupsDataManager. Type 100
     * gets the TYPE_DC label, and any type not listed gets an empty label. A number added twice
     * becomes two separate entries.
     */
    public void addPhoneNumber(String number, int type) {
        ContactsGroupsDataManager cgdm = ContactsGroupsDataManager.getInstance();
        String stringType = "";

        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                stringType = cgdm.getString(R.string.TYPE_HOME);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                stringType = cgdm.getString(R.string.TYPE_WORK);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                stringType = cgdm.getString(R.string.TYPE_MOBILE);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                stringType = cgdm.getString(R.string.TYPE_PAGER);
                break;
            case 100:
                stringType = cgdm.getString(R.string.TYPE_DC);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                stringType = cgdm.getString(R.string.TYPE_WORK_MOBILE);
                break;

            default:
                break;
        }

        _phones.add(new PhoneNumberDetails(number, stringType, nextPhoneId()));
    }

    /**
     * Returns one more than the highest id present, so an empty list starts at 0, and ids 0 and 2
     * give 3.
     */
    private int nextPhoneId() {
        int result = -1;
        for (PhoneNumberDetails p : _phones) {
            if (p.getId() > result) {
                result = p.getId();
            }
        }
        return result + 1;
    }

    /**
     * Returns the live list, so a caller that changes it or its entries changes this item.
     */
    public ArrayList<PhoneNumberDetails> getPhones() {
        return _phones;
    }

    public void unselectAllPhones() {
        for (PhoneNumberDetails phone : _phones) {
            phone.setIsSelected(false);
        }
    }

    public void setContactId(long _id) {
        this._contactId = _id;
    }

    public long getContactId() {
        return _contactId;
    }

    /**
     * False for an item with no phones.
     */
    public boolean isAnyPhoneSelected() {
        boolean result = false;
        for (PhoneNumberDetails phone : getPhones()) {
            if (phone.getIsSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void addToGroupId(long _groupId) {
        this._groupId.add(_groupId);
    }

    public ArrayList<Long> getGroupId() {
        return this._groupId;
    }
}
