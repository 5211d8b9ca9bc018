/*
 * Holds the recipients of a conversation as Contact objects, built from numbers or from canonical
 * address ids, and gives them back as numbers for sending, comparing and storing. Every factory
 * method gets its entries from Contact.get, so entries may be contacts shared with that cache.
 * getNumbers deduplicates the numbers and can strip their separators, and serialize and
 * hasSameNumbers build on getNumbers and getPosition. Number comparison is exact first, then loose
 * through PhoneNumberUtils.compare.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recipients of a conversation.
 */
public class ContactList extends ArrayList<Contact> {
    private static final String TAG = "ContactList";
    /**
     * Built by appending "canonical-addresses" to Telephony.MmsSms.CONTENT_URI. getByIds reads its
     * id-to-address mapping from here.
     */
    private static final Uri CANONICAL_ADDRESSES_URI =
            Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "canonical-addresses");

    public static ContactList getByNumbers(Iterable<String> numbers, boolean canBlock) {
        ContactList list = new ContactList();
        // Null or empty numbers are skipped. Duplicates are kept, one entry each.
        for (String number : numbers) {
            if (!TextUtils.isEmpty(number)) {
                list.add(Contact.get(number, canBlock));
            }
        }
        return list;
    }

    /**
     * Numbers separated by ';' (or ','); with replaceNumber the cached contact's form of each
     * number is kept.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (semiSepNumbers == null) {
            return list;
        }
        // Both ';' and ',' split the text, so "a; b,c" gives three trimmed numbers. Empty pieces,
        // such as those from ";;", are dropped.
        for (String number : semiSepNumbers.split("[;,]")) {
            number = number.trim();
            if (!TextUtils.isEmpty(number)) {
                Contact contact = Contact.get(number, canBlock);
                // Without replaceNumber, when the cached contact's number differs from the given
                // text, the entry is a new Contact built from the cached one rather than the
                // cached object itself.
                if (!replaceNumber && !number.equals(contact.getNumber())) {
                    contact = new Contact(contact);
                }
                list.add(contact);
            }
        }
        return list;
    }

    /**
     * Recipients from space-separated canonical address ids of the app's message store. isLocal
     * tells the ids come from the local (IP) store, the only one this build keeps.
     */
    public static ContactList getByIds(String spaceSepIds, boolean canBlock, boolean isLocal) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(spaceSepIds)) {
            return list;
        }
        // The whole table is read once into a map, instead of one query per id.
        Map<Long, String> addresses = new HashMap<Long, String>();
        Cursor cursor = null;
        try {
            cursor = TeleMessageAppBase.getTeleMessageAppContext().getContentResolver().query(
                    CANONICAL_ADDRESSES_URI, new String[]{"_id", "address"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                addresses.put(cursor.getLong(0), cursor.getString(1));
            }
        } catch (Exception e) {
            // If the read fails the map stays empty, so every id is then skipped with a warning
            // and the list comes back empty.
            Log.e(TAG, "getByIds: canonical addresses not readable", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The text is split on single spaces. Pieces that do not parse, such as the empty piece
        // between two spaces, are skipped.
        for (String id : spaceSepIds.trim().split(" ")) {
            long recipientId;
            try {
                recipientId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                continue;
            }
            String number = addresses.get(recipientId);
            if (TextUtils.isEmpty(number)) {
                Log.w(TAG, "recipient id " + recipientId + " has no address");
                continue;
            }
            Contact contact = Contact.get(number, canBlock);
            // The recipient id is set on the object Contact.get returned, which may be shared with
            // other lists.
            contact.setRecipientId(recipientId);
            list.add(contact);
        }
        return list;
    }

    public String[] getNumbers() {
        return getNumbers(false);
    }

    /**
     * With scrubForMmsAddress, phone numbers lose their separators (e-mail addresses are kept).
     */
    public String[] getNumbers(boolean scrubForMmsAddress) {
        List<String> numbers = new ArrayList<String>();
        for (Contact c : this) {
            String number = c.getNumber();
            // Only phone numbers are scrubbed. For example, "+1 (555) 010-0199" becomes
            // "+15550100199", while an address that Telephony.Mms.isEmailAddress accepts is kept
            // as it is.
            if (scrubForMmsAddress && !Telephony.Mms.isEmailAddress(number)) {
                number = PhoneNumberUtils.stripSeparators(number);
            }
            // Duplicates are removed after scrubbing, so two contacts that differ only in
            // separators give one number. First-seen order is kept.
            if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    public boolean containsEmail() {
        for (Contact c : this) {
            if (Telephony.Mms.isEmailAddress(c.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Index of the recipient with this number, -1 when none. */
    public int getPosition(String number) {
        for (int i = 0; i < size(); i++) {
            String n = get(i).getNumber();
            // An exact match is tried first, then PhoneNumberUtils.compare unless number is empty.
            // The first matching index wins.
            if (n.equals(number) || (!TextUtils.isEmpty(number) && PhoneNumberUtils.compare(n, number))) {
                return i;
            }
        }
        return -1;
    }

    public String serialize() {
        // The numbers are joined with ';', which getByNumbers(String, ...) splits on, so the text
        // reads back as the same numbers.
        return TextUtils.join(";", getNumbers());
    }

    boolean hasSameNumbers(ContactList other) {
        // The sizes must match, and every number of other must be found here through getPosition,
        // so loose matches count as equal.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (Contact c : other) {
            if (getPosition(c.getNumber()) < 0) {
                return false;
            }
        }
        return true;
    }
}
