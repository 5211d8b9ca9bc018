/*
 * Represents one participant and resolves its display name and ids from the company contacts
 * table, the device contacts or the user's own number, sharing each resolved object through a
 * static list searched by number. get() searches that list under its lock; otherwise it builds a
 * Contact, runs load() and adds the result. load() tries the own number first, then the company
 * table, then the device contacts, so the earlier sources decide the name and the type. The avatar
 * is loaded lazily from the device contact photo once mPersonId is known. init() should set the
 * context first, though context() falls back to the application's static context.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A message participant: a number (or e-mail address) with the name, avatar and ids found for it
 * in the company address book (tm_contacts), the device contacts, or the user's own number.
 * Contacts are cached by number.
 */
public class Contact {
    private static final String TAG = "Contact";

    /**
     * Where a contact's details came from; UNKNOWN means no source matched, and isAnonymousContact
     * relies on it.
     */
    public static final class ContactType {
        public static final int UNKNOWN = 0;
        public static final int LOCAL = 1;
        public static final int SERVER = 2;
        public static final int YOU = 3;
        public static final int EMG = 4;

        private ContactType() {
        }
    }

    /**
     * Number and name of the placeholder built by getEmgContact; that contact is never added to
     * sCache.
     */
    private static final String EMG_NUMBER = "EMG";
    /**
     * Searched linearly by get(); the list only grows until invalidateCache clears it.
     */
    private static final List<Contact> sCache = new ArrayList<Contact>();
    /**
     * Set by init or lazily by context(). If both give null, load and loadAvatar do nothing.
     */
    private static Context sContext;

    private final String mNumber;
    private String mName;
    private int mPersonId;
    private long mServerId;
    private long mRecipientId;
    private boolean mIsNumberModified;
    private Drawable mAvatar;
    private boolean mAvatarLoaded;
    private int mContactType = ContactType.UNKNOWN;

    private Contact(String number) {
        // A null number is stored as an empty string, so the equals and isEmpty calls on mNumber
        // never see null.
        mNumber = number == null ? "" : number;
    }

    /**
     * Copies every field. The avatar Drawable is the same object in both copies, not a new one.
     */
    public Contact(Contact other) {
        mNumber = other.mNumber;
        mName = other.mName;
        mPersonId = other.mPersonId;
        mServerId = other.mServerId;
        mRecipientId = other.mRecipientId;
        mIsNumberModified = other.mIsNumberModified;
        mAvatar = other.mAvatar;
        mAvatarLoaded = other.mAvatarLoaded;
        mContactType = other.mContactType;
    }

    public static void init(TeleMessageAppBase app) {
        // Uses the application context when one is returned and the given object otherwise;
        // RecipientIdCache is initialised with the same context.
        sContext = app.getApplicationContext() != null ? app.getApplicationContext() : app;
        RecipientIdCache.init(sContext);
    }

    private static Context context() {
        if (sContext == null) {
            sContext = TeleMessageAppBase.getTeleMessageAppContext();
        }
        return sContext;
    }

    /**
     * The contact for number, from the cache or looked up now. canBlock is kept for the callers'
     * contract; the lookup always completes before returning.
     */
    public static Contact get(String number, boolean canBlock) {
        // Null is treated as the empty number, which matches only a cached contact whose number is
        // also empty.
        if (number == null) {
            number = "";
        }
        synchronized (sCache) {
            for (Contact contact : sCache) {
                // An exact match always hits. Otherwise PhoneNumberUtils.compare lets different
                // spellings of one phone number share a contact, but e-mail addresses and the
                // empty string match only exactly.
                if (contact.mNumber.equals(number) || (!Telephony.Mms.isEmailAddress(number)
                        && !TextUtils.isEmpty(number) && PhoneNumberUtils.compare(contact.mNumber, number))) {
                    return contact;
                }
            }
        }
        // The lookup runs outside the lock, so its provider queries do not hold up other threads
        // reading the cache.
        Contact contact = new Contact(number);
        contact.load();
        synchronized (sCache) {
            sCache.add(contact);
        }
        return contact;
    }

    public static Contact getContactWithAvatarControl(String number, boolean canBlock) {
        Contact contact = get(number, canBlock);
        // The avatar is loaded once per contact; a failed load still counts as loaded.
        if (!contact.mAvatarLoaded) {
            contact.loadAvatar();
        }
        return contact;
    }

    /**
     * The single participant shown for the EMG conversation entry.
     */
    public static Contact getEmgContact() {
        // Built fresh on every call and not cached. The avatar is marked as loaded, so getAvatar
        // never queries the device contacts for it.
        Contact contact = new Contact(EMG_NUMBER);
        contact.mName = EMG_NUMBER;
        contact.mContactType = ContactType.EMG;
        contact.mAvatarLoaded = true;
        return contact;
    }

    public static void invalidateCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    public static void updateContactAvatar(Contact contact) {
        if (contact != null) {
            contact.loadAvatar();
        }
    }

    private void load() {
        Context context = context();
        // Without a context or a number, the contact stays UNKNOWN with no name, so getName
        // returns the number.
        if (context == null || TextUtils.isEmpty(mNumber)) {
            return;
        }
        // The user's own number stops here: no company or device lookup runs, so mServerId and
        // mPersonId stay 0.
        if (CommonUtils.isEqualToMyNum(mNumber)) {
            mContactType = ContactType.YOU;
            mName = context.getString(R.string.you);
            return;
        }
        if (loadServerContact(context)) {
            mContactType = ContactType.SERVER;
        }
        // The device lookup runs even after a company match so that mPersonId is filled for the
        // avatar. LOCAL applies only when no company row matched.
        if (loadDeviceContact(context) && mContactType == ContactType.UNKNOWN) {
            mContactType = ContactType.LOCAL;
        }
    }

    /** Company address book (tm_contacts) entry for this number or e-mail. */
    private boolean loadServerContact(Context context) {
        Cursor cursor = null;
        try {
            // One query matches the value against the mobile, tm_noraml_mobile_number and email
            // columns, and only the first matching row is used.
            cursor = context.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null,
                    "mobile=? OR tm_noraml_mobile_number=? OR email=?", new String[]{mNumber, mNumber, mNumber}, null);
            if (cursor != null && cursor.moveToFirst()) {
                mServerId = cursor.getLong(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                if (TextUtils.isEmpty(name)) {
                    String first = cursor.getString(cursor.getColumnIndex("first_name"));
                    String last = cursor.getString(cursor.getColumnIndex("last_name"));
                    // Fallback name built from first and last names. First "F" with a null last
                    // name gives "F " trimmed to "F". Both null give "", which leaves mName unset
                    // while the row still counts as a match.
                    name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
                }
                if (!TextUtils.isEmpty(name)) {
                    mName = name;
                }
                return true;
            }
        } catch (Exception e) {
            // Any exception is logged and treated as no company match.
            Log.w(TAG, "company contact lookup failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /** Device contact with this phone number or e-mail address. */
    private boolean loadDeviceContact(Context context) {
        Uri uri;
        String idColumn;
        String nameColumn;
        // E-mail addresses use the e-mail lookup with the contact id column; anything else goes
        // through the phone-number filter.
        if (Telephony.Mms.isEmailAddress(mNumber)) {
            uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(mNumber));
            idColumn = ContactsContract.Data.CONTACT_ID;
            nameColumn = ContactsContract.Data.DISPLAY_NAME;
        } else {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
            idColumn = ContactsContract.PhoneLookup._ID;
            nameColumn = ContactsContract.PhoneLookup.DISPLAY_NAME;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{idColumn, nameColumn}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Columns are read by position 0 and 1, in the order of the projection built
                // above.
                mPersonId = cursor.getInt(0);
                String name = cursor.getString(1);
                // A company name found earlier is kept; the device name fills in only when none
                // was found.
                if (TextUtils.isEmpty(mName) && !TextUtils.isEmpty(name)) {
                    mName = name;
                }
                // A row whose id is 0 or less is not counted as a device contact.
                return mPersonId > 0;
            }
        } catch (Exception e) {
            Log.w(TAG, "device contact lookup failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private void loadAvatar() {
        // Marked as loaded before any work, so a contact with no device id, or one whose decode
        // failed, is not retried on every getAvatar call.
        mAvatarLoaded = true;
        Context context = context();
        if (context == null || mPersonId <= 0) {
            return;
        }
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), getUri());
            if (in != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    mAvatar = new BitmapDrawable(context.getResources(), bitmap);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "avatar load failed: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public Drawable getAvatar(Drawable defaultValue) {
        if (!mAvatarLoaded) {
            loadAvatar();
        }
        // Returns defaultValue when no photo was found, so callers always have something to draw.
        return mAvatar != null ? mAvatar : defaultValue;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getName() {
        // A null or empty name falls back to the number, so an unmatched contact shows its number.
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getParticipantName() {
        return getName();
    }

    public int getParticipantPersonId() {
        return mPersonId;
    }

    public long getServerId() {
        return mServerId;
    }

    public boolean isServerContact() {
        // A company match is recognised by a positive _id from tm_contacts, separately from
        // mContactType.
        return mServerId > 0;
    }

    public int getContactType() {
        return mContactType;
    }

    public boolean isEmail() {
        return Telephony.Mms.isEmailAddress(mNumber);
    }

    public boolean existsInDatabase() {
        return mPersonId > 0;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId);
    }

    public long getRecipientId() {
        return mRecipientId;
    }

    void setRecipientId(long recipientId) {
        mRecipientId = recipientId;
    }

    public boolean isNumberModified() {
        return mIsNumberModified;
    }

    public void setIsNumberModified(boolean modified) {
        mIsNumberModified = modified;
    }

    /**
     * A number nobody in the address books answers to (no company, device or own entry; the link
     * actions offer to block such numbers), or no usable address at all (hidden or withheld).
     */
    public boolean isAnonymousContact() {
        // A number with no company, device or own-number match is anonymous because its type is
        // UNKNOWN, even if the number itself is ordinary. The word values are compared
        // case-insensitively.
        return mContactType == ContactType.UNKNOWN
                || TextUtils.isEmpty(mNumber) || "-1".equals(mNumber) || "-2".equals(mNumber)
                || "anonymous".equalsIgnoreCase(mNumber) || "unknown".equalsIgnoreCase(mNumber)
                || "private".equalsIgnoreCase(mNumber);
    }

    public boolean isAdmin() {
        return false;
    }

    public boolean canRemoved() {
        return true;
    }

    @Override
    public String toString() {
        return getName() + " <" + mNumber + ">";
    }
}
