/*
 * Feeds a recipient autocomplete list: runQueryOnBackgroundThread builds a cursor of rows matching
 * the typed text, bindView draws each row, and convertToString turns a picked row into a
 * CharSequence token whose Annotation spans carry the recipient's data. The action given to the
 * constructor (all contacts, IP-only or SMS-only), together with settings read through
 * CommonUtils, decides whether rows come from MergeContactManager or from the device contacts
 * provider. Distribution groups can be merged in from the app's content provider. Each step works
 * out the row kind from the cursor's columns: a "title" column marks a list row, more than two
 * columns a contact, and otherwise a group row. Helper methods rebuild device rows into a
 * MatrixCursor with a fixed eight-column layout, dropping numbers already emitted for the same raw
 * contact.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactObject;
import com.tm.mms.TeleMessageClientApp.contacts.PhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactCursorWrapper;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils.ContactStatus;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Cursor adapter for the recipient dropdown; one instance keeps its action and group setting for
 * its whole life, and each filter pass replaces the cursor.
 */
public class RecipientsAdapter extends ResourceCursorAdapter {

    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * Shared instance from TmContacts.getInstance; mergaLocalAndServer asks it whether a device
     * number is known, to pick the row's contact type.
     */
    private TmContacts tmContacts;

    /*Action Constants*/
    public static final int ALL_CONTACTS = 100;
    /**
     * Action values stored in state; runQueryOnBackgroundThread and getServerContacts compare
     * against them to choose which sources and columns to search.
     */
    public static final int IP_ONLY = 101;
    public static final int SMS_ONLY = 102;

    /**
     * Column positions in PROJECTION_PHONE_IP; createContactString reads contact id and number by
     * these positions, so changing the projection order breaks tokens built from these rows.
     */
    public static final int CONTACT_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int NUMBER_INDEX = 3;
    public static final int LABEL_INDEX = 4;
    public static final int NAME_INDEX = 5;

    /**
     * The trailing "limit 50" rides inside the ORDER BY text, so each provider query using it
     * returns at most 50 rows, ranked by contact frequency, then case-insensitive name, then phone
     * type.
     */
    private static final String SORT_ORDER = "times_contacted DESC,"
            + android.provider.ContactsContract.Data.DISPLAY_NAME +
            " COLLATE NOCASE," + android.provider.ContactsContract.CommonDataKinds.Phone.TYPE
            + " limit 50";

    /**
     * Layout of every MatrixCursor built here: index 6 holds a ContactData type constant and index
     * 7 an int flag (0 for device rows, the contact_has_application value for server phone rows).
     */
    private static final String[] PROJECTION_PHONE_IP = {
            Phone._ID,                      //0
            Phone.CONTACT_ID,               //1
            Phone.TYPE,                     //2
            Phone.NUMBER,                   //3
            Phone.LABEL,                    //4
            Phone.DISPLAY_NAME,             //5
            "contact_type",                 //6
            "contact_has_application"       //7
    };

    /**
     * Action chosen at construction; defaults to ALL_CONTACTS and is never changed afterwards.
     */
    private int state = ALL_CONTACTS;
    /**
     * True only when the caller wants groups and SiblingRequestManager.includeGroups is also set;
     * gates the distribution query.
     */
    private boolean _needDistribution;

    /**
     * Starts with no cursor and auto-requery off; rows only arrive once filtering calls
     * runQueryOnBackgroundThread and the adapter swaps the result in.
     */
    public RecipientsAdapter(Context context, int action, boolean needDistribution) {
        super(context, R.layout.recipient_filter_item, null, false /* no auto-requery */);
        mContext = context;
        mContentResolver = context.getContentResolver();
        tmContacts = TmContacts.getInstance(context);
        state = action;
        _needDistribution = needDistribution && SiblingRequestManager.includeGroups;
    }

    /**
     * Builds the recipient token for a contact row: the visible text is the cleaned name (or the
     * number when there is no name) and name, person_id, number and a contact status are attached
     * as spans over the whole text. Reads columns by fixed position, so the cursor must follow the
     * PROJECTION_PHONE_IP order. A null or empty number yields "" and no token.
     */
    public CharSequence createContactString(Cursor cursor) {
        String name = getName(cursor);
        cursor.getInt(2);
        String number = cursor.getString(3);

        if (number == null || number.length() == 0)
            return "";

        number.trim();
        // A missing name falls back to the number, so the token text is never empty once a number
        // exists.
        if (TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(number)) {
                name = number;
            }
        } else {
            // Commas and semicolons become spaces, then the ends are trimmed; for example "Doe,
            // John" turns into "Doe John" after the first replace.
            name = name.replace(", ", " ").replace(",", " ").replace("; ", " ")
                    .replace(";", " ").trim();
            // A name made only of separators, such as ";", trims to empty and also falls back to
            // the number.
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
                name = number;
            }
        }

        try {
            // Encodes with the platform default charset and decodes the bytes as UTF-8; the
            // checked exception has to be caught even though UTF-8 is always available on Android.
            name = new String(name.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Create span with the properties: name, contact id and number.
        SpannableStringBuilder builder = new SpannableStringBuilder(name);

        // Every annotation below spans 0..nameLen, so all of them cover exactly the whole visible
        // text.
        int nameLen = builder.length();

        if (!TextUtils.isEmpty(name)) {
            builder.setSpan(new Annotation("name", name), 0, nameLen,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(new Annotation("name", number), 0, nameLen,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // contactID
        String contactId = cursor.getString(CONTACT_ID_INDEX);
        // The contact id is read as a string from CONTACT_ID_INDEX; for server rows built here
        // that column holds 0.
        builder.setSpan(new Annotation("person_id", contactId), 0, nameLen,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // number
        builder.setSpan(new Annotation("number", number), 0, nameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The status stays NOT_AUTHORIZED_ATTACHMENTS unless CommonUtils.isTmNumber accepts the
        // number, which makes it AUTHORIZED; setContactStatus attaches it over the same range as
        // the annotations.
        ContactStatus contactStatus = ContactStatus.NOT_AUTHORIZED_ATTACHMENTS;
        if (CommonUtils.isTmNumber(mContext, number)) {
            contactStatus = ContactStatus.AUTHORIZED;
        }
        CommonUtils.setContactStatus(builder, 0, nameLen, contactStatus);

        return builder;
    }

    /**
     * Builds the token for a group row that has distribution_name and _id columns: the name is the
     * text, and the _id goes into a globalGroupId annotation as a decimal string, so _id 42
     * becomes "42". The status is always GLOBAL_GROUP.
     */
    private CharSequence createDistributionString(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("distribution_name"));
        long globalId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        // Create span with the properties: name and global group id.
        SpannableStringBuilder builder = new SpannableStringBuilder(name);

        int nameLen = builder.length();

        {
            builder.setSpan(new Annotation("name", name), 0, nameLen,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // globalGroupId
        builder.setSpan(new Annotation("globalGroupId", java.lang.Long.toString(globalId)), 0, nameLen,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ContactStatus contactStatus = ContactStatus.GLOBAL_GROUP;
        CommonUtils.setContactStatus(builder, 0, nameLen, contactStatus);

        return builder;
    }

    /**
     * Picks the token builder by the cursor's columns: a "title" column means a list row, more
     * than two columns a contact row, and two or fewer a distribution group row.
     */
    @Override
    public final CharSequence convertToString(Cursor cursor) {
        int outputColaumnIndex = cursor.getColumnIndex("title");
        boolean isDistributionList = outputColaumnIndex != -1;

        if (!isDistributionList) {
            if (cursor.getColumnNames().length > 2)
                return createContactString(cursor);

            else
                return createDistributionString(cursor);
        }
        // List rows become plain text with no annotations; commas are turned into spaces in two
        // passes, so "A, B,C" becomes "A B,C" and then "A B C".
        String result = cursor.getString(outputColaumnIndex);

        if (result != null && result.length() > 0) {

            result = result.replace(", ", " ").replace(",", " ");
            try {
                result = new String(result.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return new SpannableString(result);

        }
        // A null or empty title gives an empty string, so the chosen row adds no token.
        return "";
    }

    /**
     * Fills one dropdown row. The ViewHolder is rebuilt with findViewById on every bind rather
     * than being stored on the view. The row kind is found from the cursor columns in the same way
     * as convertToString.
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = new ViewHolder();
        holder.contactPhone = (TextView) view.findViewById(R.id.contact_group_phone);
        holder.contactName = (TextView) view.findViewById(R.id.contact_group_name);
        holder.contactColor = (ImageView) view.findViewById(R.id.avatar_color);
        holder.letters = (TextView) view.findViewById(R.id.senderInitials2);
        holder.tmIcon = (ImageView) view.findViewById(R.id.conversation_type_icon);

        // In RTL layouts both lines are right-aligned, but the phone line keeps LTR text direction
        // so digits and a leading + still show in order.
        if (CommonUtils.isRTL()) {
            holder.contactName.setGravity(Gravity.RIGHT);
            holder.contactPhone.setGravity(Gravity.RIGHT);
            holder.contactPhone.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else {
            holder.contactName.setGravity(Gravity.LEFT);
            holder.contactPhone.setGravity(Gravity.LEFT);
        }

        int outputColaumnIndex = cursor.getColumnIndex("title");
        boolean isDistributionList = outputColaumnIndex != -1;

        String name = "";
        String displayText = "";

        // List rows show the title, contact rows the display or first name, and group rows the
        // distribution_name with the phone line hidden.
        if (isDistributionList) {
            name = cursor.getString(outputColaumnIndex);
            isDistributionList = true;

        } else if (cursor.getColumnNames().length > 2) {
            name = getName(cursor);
            holder.contactPhone.setVisibility(View.VISIBLE);
            isDistributionList = false;

        } else {
            name = cursor.getString(cursor.
                    getColumnIndex("distribution_name"));
            holder.contactPhone.setVisibility(View.GONE);
        }

        displayText = name;

        holder.contactName.setText(displayText);

        // List rows only get the "(Group)" caption; avatar, icon and phone visibility are left as
        // they are.
        if (isDistributionList) {
            holder.contactPhone.setText("(Group)");

        } else {
            if (cursor.getColumnNames().length > 2) {
                cursor.getInt(TYPE_INDEX);
                // The caption is "<type label>: <number>"; for example the label "Work" and the
                // number "555" give "Work: 555".
                String recipientNumber = getPhoneNumber(cursor);
                String label = "";
                label = label + generatePhoneNumberType(cursor) + ": " + recipientNumber;
                holder.contactPhone.setText(label);

                boolean haveTeleMessageApp = false;
                int contactTypeInteger = ContactData.DEVICE_ONLY;
                // When a contact_type column exists, the app icon shows for any type other than
                // DEVICE_ONLY and SERVER_CONTACT. Otherwise the row must have an ip_capabilty
                // column, and a value of 1 means the contact has the app.
                int contactTypePosition = cursor.getColumnIndex("contact_type");

                if (contactTypePosition != -1) {
                    contactTypeInteger = cursor.getInt(cursor.getColumnIndex("contact_type"));
                }

                if (contactTypePosition != -1) {
                    int contactTypeCheck = cursor.getInt(cursor.getColumnIndex(
                            "contact_type"));
                    haveTeleMessageApp = contactTypeCheck != ContactData.DEVICE_ONLY && contactTypeCheck != ContactData.SERVER_CONTACT;
                } else {
                    int ackHasApp = cursor.getInt(cursor.getColumnIndex("ip_capabilty"));
                    haveTeleMessageApp = ackHasApp == 1;
                }
                // INVISIBLE rather than GONE keeps the icon's space, so names stay lined up across
                // rows.
                if (!haveTeleMessageApp) {
                    holder.tmIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.tmIcon.setImageResource(R.drawable.ic_ab_sslogocompany);
                    holder.tmIcon.setVisibility(View.VISIBLE);
                }
                // Runs after the app-icon choice, so an email address always shows the email icon
                // in place of the app logo.
                if (Telephony.Mms.isEmailAddress(recipientNumber)) {
                    holder.tmIcon.setVisibility(View.VISIBLE);
                    holder.tmIcon.setImageResource(R.drawable.email);
                }
                // Rows with an exist_duplicate column are parsed by
                // MergeContactManager.readContact. When both the local id and the raw id are
                // positive, the local id is passed so a device photo can be used; otherwise 0 is
                // passed with the first name and the first data value.
                if (cursor.getColumnIndex("exist_duplicate") != -1) {
                    MergeContactObject c =
                            MergeContactManager.getInstance().readContact(cursor);
                    boolean connected = c.getLocalId() > 0 && c.getRawId() > 0;
                    if (connected) {
                        CommonUtils.setLettersAndImage(mContext, true,
                                c.getLocalId(), c.getFirst(), (String) c.getData().get(0),
                                holder.letters, holder.contactColor);
                    } else {
                        CommonUtils.setLettersAndImage(mContext, false,
                                0, c.getFirst(), (String) c.getData().get(0),
                                holder.letters, holder.contactColor);
                    }
                } else {
                    // Other rows look up the cached Contact by number (the true flag is passed
                    // through to Contact.get) to choose initials or a photo.
                    setLettersAndImage(Contact.get(recipientNumber, true), holder);
                }
            } else {
                // Group rows with two or fewer columns get the app logo and the fixed initials
                // "GG".
                holder.tmIcon.setImageResource(R.drawable.ic_ab_sslogocompany);
                holder.tmIcon.setVisibility(View.VISIBLE);
                holder.letters.setVisibility(View.VISIBLE);
                holder.letters.setText("GG");
            }
            // Applies to every non-list row after the branches above, so the mobile flag decides
            // the final phone-line visibility and overrides the GONE set for group rows.
            if (CommonUtils.getMobileFlag(context)) {
                holder.contactPhone.setVisibility(View.VISIBLE);
            } else {
                holder.contactPhone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prefers the Contacts DISPLAY_NAME column and otherwise reads first_name, so the cursor must
     * have one of the two.
     */
    public String getName(Cursor cursor) {

        if (cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME) > -1) {
            return cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        } else {
            return cursor.getString(cursor.getColumnIndex("first_name"));
        }

    }

    /**
     * Tries columns in a fixed order: "data", then Phone.NUMBER (falling back to Phone.LABEL when
     * the number is empty), then "mobile", and finally "email" when mobile is empty.
     */
    private String getPhoneNumber(Cursor cursor) {

        String phoneNumber;

        if (cursor.getColumnIndex("data") != -1) {
            phoneNumber = cursor.getString(cursor.getColumnIndex("data"));

        } else if (cursor.getColumnIndex(Phone.NUMBER) != -1) {
            phoneNumber = cursor.getString(cursor.getColumnIndex(
                    Phone.NUMBER));
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = cursor
                        .getString(cursor
                                .getColumnIndex(Phone.LABEL));
            }
        } else {
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobile")))) {
                phoneNumber = cursor.getString(cursor.getColumnIndex("mobile"));
            } else {
                phoneNumber = cursor.getString(cursor.getColumnIndex("email"));
            }
        }

        return phoneNumber;
    }

    /**
     * Returns the text shown before the number. Without a Phone.TYPE column, the label is email or
     * mobile depending on whether the "data" column holds an email address. With a type, an email
     * in Phone.NUMBER wins first; otherwise the integer type picks a string resource. Type 0 uses
     * the row's own Phone.LABEL, unknown non-negative types fall to the mobile label, and a
     * negative type returns "".
     */
    private String generatePhoneNumberType(Cursor cursor) {

        int recipientType;

        if (cursor.getColumnIndex(Phone.TYPE) != -1) {
            recipientType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
        } else {
            return UriDeclarationsMsg.TMMms.isEmailAddress(cursor.getString(
                    cursor.getColumnIndex("data"))) ? mContext.getString(R.string
                    .email_base_contact_details_activity) : mContext.getString(R.string.phone_mobile
            );
        }

        String label = "";

        if (UriDeclarationsMsg.TMMms.isEmailAddress(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)))) {
            label = mContext.getString(R.string.email_base_contact_details_activity);
        } else if (recipientType > -1) {
            switch (recipientType) {
                case 7:
                    label = mContext.getString(R.string.phone_other);
                    break;
                case 14:
                    label = mContext.getString(R.string.phone_radio);
                    break;
                case 1:
                    label = mContext.getString(R.string.phone_home);
                    break;
                case 2:
                    label = mContext.getString(R.string.phone_mobile);
                    break;
                case 3:
                    label = mContext.getString(R.string.phone_work);
                    break;
                case 4:
                    label = mContext.getString(R.string.phone_fax_work);
                    break;
                case 5:
                    label = mContext.getString(R.string.phone_fax_home);
                    break;
                case 6:
                    label = mContext.getString(R.string.phone_pager);
                    break;
                case 0:
                    // A null custom label falls back to checking the number, which shows either
                    // the email or the mobile text.
                    String tmBaseLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    if (tmBaseLabel == null) {
                        tmBaseLabel = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        label = UriDeclarationsMsg.TMMms.isEmailAddress(tmBaseLabel) ? mContext
                                .getString(
                                        R.string.email_base_contact_details_activity) : mContext
                                .
                                        getString(R.string.mobile_base_contact_details_activity);
                    } else {
                        label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    }
                    break;
                case 12:
                    label = mContext.getString(R.string.phone_main);
                    break;
                default:
                    label = mContext.getString(R.string.mobile_base_contact_details_activity);
                    break;
            }
        }

        return label;
    }

    /**
     * Runs the search for one filter pass. A null constraint returns null, giving an empty list.
     * Which source is used depends on state and settings; when a group cursor exists, the contact
     * cursor and the group cursor are joined with a MergeCursor and returned at once.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (constraint != null) {

            String constraintTrim = constraint.toString().trim();

            // An apostrophe is never accepted by usefulAsDigits, so any constraint holding one
            // gets each apostrophe doubled for use inside SQL string literals; "O'Brien" becomes
            // "O''Brien".
            boolean isNumeral = usefulAsDigits(constraintTrim);

            if (isNumeral || !constraintTrim.contains("'")) {
                //continue
            } else {
                constraintTrim = constraintTrim.replaceAll("'", "''");
            }

            boolean isEnterpriseEnabledStatus = CommonUtils.hasEnterpriseNumber(mContext);

            // Email addresses are searched in IP-only mode, or when IP-only messaging is set and
            // there is no enterprise number.
            boolean includeEmail = state == IP_ONLY || (CommonUtils.getInstance(mContext)
                    .onlyIpMessaing() && !isEnterpriseEnabledStatus);

            Cursor distributionCursor = null;

            if (_needDistribution) {
                distributionCursor = getTMDistribution(constraintTrim);
            }
            Cursor overridePhonesServer = null;
            Cursor phonesSms = null;
            Cursor phonesCursor = null;
            // Email path: MergeContactManager.mergeQuery with this flag set, merged with groups
            // when present.
            if (includeEmail) {
                phonesCursor = MergeContactManager.getInstance().
                        mergeQuery(mContext, null, constraintTrim, true,
                                false, null, null, true);
                if (distributionCursor != null) {
                    return new MergeCursor(new Cursor[]{phonesCursor, distributionCursor});
                }
            } else if (state != SMS_ONLY) {
                // Return IP Contacts
                overridePhonesServer = MergeContactManager.getInstance().
                        mergeQuery(mContext, null, constraintTrim, false,
                                true, null, null, false);
                if (distributionCursor != null) {
                    return new MergeCursor(new Cursor[]{overridePhonesServer, distributionCursor});
                }
            } else {
                // SMS Contacts
                phonesSms = getSmsContacts(constraintTrim, true);

                // The wrapped device cursor is copied into a new MatrixCursor by
                // arrangLocalDevices, so the source can be closed right after.
                if (phonesSms != null) {
                    Cursor smsSource = phonesSms;
                    phonesSms = arrangLocalDevices(smsSource);
                    smsSource.close();
                }
            }
            // Fallback order when no groups were merged: the email-path cursor if present;
            // otherwise the SMS cursor (which may be null) when the ALL_CONTACTS cursor is null or
            // empty; otherwise the ALL_CONTACTS cursor, after closing any SMS cursor.
            if (phonesCursor != null) {
                return phonesCursor;
            } else if (overridePhonesServer == null || overridePhonesServer.getCount() == 0) {
                return phonesSms;
            } else {
                if (phonesSms != null) {
                    phonesSms.close();
                }
                return overridePhonesServer;
            }
        }

        return null;
    }

    /**
     * True when every character is a digit, an ASCII letter, a space or one of - ( ) . + # *; an
     * empty string gives true. "+1 (555) 0100" passes, while "O'Brien" fails at the apostrophe.
     */
    private boolean usefulAsDigits(CharSequence cons) {
        int constraintMatchSize = cons.length();
        for (int i = 0; i < constraintMatchSize; i++) {
            char b = cons.charAt(i);
            if ((b < '0' || b > '9') && b != ' ' &&
                    b != '-' && b != '(' && b != ')' &&
                    b != '.' && b != '+' && b != '#' &&
                    b != '*' && (b < 'A' || b > 'Z') && (b < 'a' || b > 'z'))
                return false;
        }
        return true;
    }

    /**
     * Caps merged results: true only for a non-empty constraint once more than 400 rows exist, so
     * the 401st row is the last one added. An empty constraint is never capped.
     */
    protected boolean limitResults(String constraintStr, int counCursor) {

        if (TextUtils.isEmpty(constraintStr)) {
            return false;
        }

        if (counCursor > 400) {
            return true;
        }
        return false;
    }

    // Interleaves device and server contacts by display name, skipping numbers already listed.
    private Cursor mergaLocalAndServer(Cursor localCursor, Cursor serverCursor, boolean includeDeviceContacts, String constraint) {

        // Output follows PROJECTION_PHONE_IP; device rows carry isOpenedChat 0 in the last column,
        // and server phone rows carry contact_has_application.
        MatrixCursor mergedCursor = new MatrixCursor(PROJECTION_PHONE_IP);

        // When device-only dedup is on, each raw contact gets a list of the numbers already
        // emitted for it; rows are then skipped when their number loosely matches one in their own
        // list.
        Hashtable<Long, ArrayList<String>> map = new Hashtable<Long, ArrayList<String>>();
        // Distinct device numbers under PhoneNumberUtils.compare; server rows whose mobile matches
        // any of these are left out, so a contact on both sides shows as the device row.
        List<String> original = new ArrayList<String>();
        while (localCursor.moveToNext()) {
            PhoneNumberUtils.formatNumber(localCursor.getString(localCursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER)));
            String arabicNum = localCursor.getString(localCursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER));

            boolean insertIproduct = true;
            for (String existingPhone : original) {
                if (PhoneNumberUtils.compare(existingPhone, arabicNum)) {
                    insertIproduct = false;
                    break;
                }
            }

            if (insertIproduct) {
                original.add(localCursor.getString(localCursor.getColumnIndex
                        (ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
            if (!includeDeviceContacts) {
                Long rawId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                        .RAW_CONTACT_ID));
                if (!map.containsKey(rawId)) {
                    map.put(rawId, new ArrayList<String>());
                }
            }
        }
        // The first pass left the local cursor after its last row, so both cursors are rewound
        // before merging.
        localCursor.moveToFirst();
        serverCursor.moveToFirst();
        ArrayList<String> tempNumbers = null;

        // Interleaves two cursors already sorted by name, like the merge step of a merge sort. It
        // stops as soon as either cursor runs out or the cap is reached; the loops below drain
        // what remains.
        while (true) {
            boolean isLimited = limitResults(constraint, mergedCursor.getCount());
            if (!isLimited && !localCursor.isAfterLast() && !serverCursor.isAfterLast()) {

                String localDisplayName = localCursor.getString(localCursor
                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                String serverDispayName = CommonUtils.getServerDisplayName(serverCursor);

                // String.compareTo is case-sensitive and takes the local row on ties; "Anna" is
                // emitted before "Ben", while "ben" sorts after "Zoe".
                if (localDisplayName.compareTo(serverDispayName) <= 0) {

                    Long rawId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                            .CommonDataKinds.Phone.RAW_CONTACT_ID));
                    if (!includeDeviceContacts) {
                        tempNumbers = map.get(rawId);
                    }

                    String recipientNumber = localCursor.getString(localCursor
                            .getColumnIndex(Phone.NUMBER));

                    // A device row is emitted when dedup is off or its number is new for its raw
                    // contact, and the number is non-empty. The user's own number is skipped
                    // unless the context is a ComposeMessageActivityBase.
                    if ((includeDeviceContacts || !isExsit(tempNumbers, recipientNumber))
                            && !TextUtils.isEmpty(recipientNumber)
                            && !(CommonUtils.isEqualToMyNum(recipientNumber) && !(mContext instanceof
                            ComposeMessageActivityBase))) {

                        Integer isOpenedChat = 0;

                        Long id = localCursor.getLong(localCursor.getColumnIndex(BaseColumns._ID));
                        Long contactId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.CONTACT_ID));
                        Long recipientType = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.TYPE));
                        String recipientLabel = localCursor.getString(localCursor.getColumnIndex(Phone.LABEL));

                        Object[] recipientObject = new Object[]{
                                id,
                                contactId,
                                recipientType,
                                recipientNumber,
                                recipientLabel,
                                localDisplayName,
                                tmContacts.contains(localCursor.getString
                                        (localCursor.getColumnIndex
                                                (Phone.NUMBER))) ? ContactData.DEVICE_SYNCED_CONTACT : ContactData.DEVICE_ONLY,
                                isOpenedChat};
                        mergedCursor.addRow(recipientObject);
                        if (!includeDeviceContacts) {
                            tempNumbers.add(recipientNumber);
                        }
                    }

                    localCursor.moveToNext();

                } else {
                    // One server row can add two entries: one for its mobile number, unless that
                    // matches a device number, and a separate one for its email.
                    String tmPhones = serverCursor.getString(serverCursor
                            .getColumnIndex("mobile"));
                    if (!TextUtils.isEmpty(tmPhones) && !CommonUtils.isListOfPhonesContainsNumber
                            (original, tmPhones)) {

                        int contactHasApplication = serverCursor.getInt(serverCursor.getColumnIndex
                                ("contact_has_application"));
                        boolean haveTeleMessageApp = contactHasApplication > 0;
                        Object[] recipientObject = new Object[]{
                                serverCursor.getLong(serverCursor.getColumnIndex(BaseColumns._ID)),
                                0,
                                0,
                                tmPhones,
                                null,
                                serverDispayName,
                                haveTeleMessageApp ? ContactData.SERVER_TM_CONTACT : ContactData
                                        .SERVER_CONTACT,
                                serverCursor.getInt(serverCursor.getColumnIndex
                                        ("contact_has_application"))
                        };

                        mergedCursor.addRow(recipientObject);
                    }

                    // Email entries are typed DEVICE_ONLY with flag 0, so bindView shows no app
                    // icon for them and shows the email icon instead.
                    String tmEmails = serverCursor.getString(serverCursor
                            .getColumnIndex("email"));
                    if (!TextUtils.isEmpty(tmEmails)) {
                        Object[] recipientObject = new Object[]{
                                serverCursor.getLong(serverCursor.getColumnIndex(BaseColumns._ID)),
                                0,
                                0,
                                tmEmails,
                                null,
                                serverDispayName,
                                ContactData.DEVICE_ONLY,
                                0
                        };

                        mergedCursor.addRow(recipientObject);
                    }
                    serverCursor.moveToNext();
                }
            } else {
                break;
            }
        }

        // addedNumbers only holds numbers from this tail loop, so numbers emitted during the
        // interleave are not checked against it; per-raw-contact dedup still applies through
        // tempNumbers.
        List<String> addedNumbers = new ArrayList<String>();

        while (true) {
            boolean isLimited = limitResults(constraint, mergedCursor.getCount());
            if (!isLimited && !localCursor.isAfterLast()) {

                Long rawId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.Phone.RAW_CONTACT_ID));
                if (!includeDeviceContacts) {
                    tempNumbers = map.get(rawId);
                }

                String recipientNumber = localCursor.getString(localCursor
                        .getColumnIndex(Phone.NUMBER));

                boolean insertIproduct = true;
                for (String existingPhone : addedNumbers) {
                    // The empty-number test sits inside the loop, so it only blocks a row once at
                    // least one number has been added here.
                    if (TextUtils.isEmpty(recipientNumber) || PhoneNumberUtils.compare(existingPhone, recipientNumber)) {
                        insertIproduct = false;
                        break;
                    }
                }

                if (insertIproduct) {
                    addedNumbers.add(recipientNumber);

                    if ((includeDeviceContacts || !isExsit(tempNumbers, recipientNumber))
                            && !(CommonUtils.isEqualToMyNum(recipientNumber) && !(mContext instanceof
                            ComposeMessageActivityBase))) {
                        Integer isOpenedChat = 0;

                        Long id = localCursor.getLong(localCursor.getColumnIndex(BaseColumns._ID));
                        Long contactId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.CONTACT_ID));
                        Long recipientType = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.TYPE));
                        String recipientLabel = localCursor.getString(localCursor.getColumnIndex(Phone.LABEL));

                        Object[] recipientObject = new Object[]{
                                id,
                                contactId,
                                recipientType,
                                recipientNumber,
                                recipientLabel,
                                localCursor.getString(localCursor
                                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME)),
                                tmContacts.contains(localCursor.getString
                                        (localCursor.getColumnIndex
                                                (Phone.NUMBER))) ? ContactData.DEVICE_SYNCED_CONTACT : ContactData.DEVICE_ONLY,
                                isOpenedChat
                        };
                        mergedCursor.addRow(recipientObject);
                        if (!includeDeviceContacts) {
                            tempNumbers.add(recipientNumber);
                        }
                    }
                }

                localCursor.moveToNext();
            } else {
                break;
            }
        }

        // Drains the remaining server rows; unlike the interleave step, it also drops a mobile
        // that equals the user's own number.
        while (true) {
            boolean isLimited = limitResults(constraint, mergedCursor.getCount());
            if (!isLimited && !serverCursor.isAfterLast()) {

                String tmPhones = serverCursor.getString(serverCursor
                        .getColumnIndex("mobile"));

                if (!TextUtils.isEmpty(tmPhones) && !CommonUtils.isEqualToMyNum(tmPhones)
                        && !CommonUtils.isListOfPhonesContainsNumber(original, tmPhones)) {

                    int contactHasApplication = serverCursor.getInt(serverCursor.getColumnIndex
                            ("contact_has_application"));
                    boolean haveTeleMessageApp = contactHasApplication > 0;
                    String displayName = CommonUtils.getServerDisplayName(serverCursor);
                    Object[] recipientObject = new Object[]{
                            serverCursor.getLong(serverCursor.getColumnIndex(BaseColumns._ID)),
                            0,
                            0,
                            tmPhones,
                            null,
                            displayName,
                            haveTeleMessageApp ? ContactData.SERVER_TM_CONTACT : ContactData
                                    .SERVER_CONTACT,
                            serverCursor.getInt(serverCursor.getColumnIndex
                                    ("contact_has_application"))
                    };

                    mergedCursor.addRow(recipientObject);
                }

                String tmEmails = serverCursor.getString(serverCursor
                        .getColumnIndex("email"));

                if (!TextUtils.isEmpty(tmEmails)) {
                    String displayName = CommonUtils.getServerDisplayName(serverCursor);
                    Object[] recipientObject = new Object[]{
                            serverCursor.getLong(serverCursor.getColumnIndex(BaseColumns._ID)),
                            0,
                            0,
                            tmEmails,
                            null,
                            displayName,
                            ContactData.DEVICE_ONLY,
                            0
                    };
                    mergedCursor.addRow(recipientObject);
                }

                serverCursor.moveToNext();
            } else {
                break;
            }
        }

        return mergedCursor;
    }

    /**
     * Loose match with PhoneNumberUtils.compare, so the same number written with different
     * separators, such as "050-1234567" and "0501234567", counts as already present.
     */
    private boolean isExsit(ArrayList<String> podList, String val) {
        for (String podListValue : podList) {

            if (PhoneNumberUtils.compare(podListValue, val)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queries the Contacts Data table for phone rows, plus email rows when includeEmail is set.
     * Returns null on Android M and above when READ_CONTACTS is not granted. At most 50 rows come
     * back, ordered by SORT_ORDER.
     */
    private Cursor getDeviceContacts(String constraintStr, boolean includeEmail) {
        String permission = Manifest.permission.READ_CONTACTS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor phonesCursor;
        Uri phoneUri = ContactsContract.Data.CONTENT_URI;

        StringBuilder sb = new StringBuilder();

        // A constraint that looks like a phone number is normalized by CommonUtils; if that leaves
        // nothing, the text search below is used instead.
        boolean isDialpadSearch = CommonUtils.isPhoneNumberSearch(constraintStr);
        String prepareConstraint;
        if (isDialpadSearch) {
            prepareConstraint = CommonUtils.preparedNumberForSearch(constraintStr);
            isDialpadSearch = !TextUtils.isEmpty(prepareConstraint);
        } else {
            prepareConstraint = "";
        }

        // PhoneIDCache returns two id lists, local at index 0 and server at index 1; only the
        // local ids form the _ID filter.
        if (isDialpadSearch) {
            List<List<Long>> rawPhoneIdsLocalServer = PhoneIDCache.getInstance().getRawIds(mContext,
                    prepareConstraint);
            List<Long> rawPhoneIdsLocal = rawPhoneIdsLocalServer.get(0);
            List<Long> rawPhoneIdsServer = rawPhoneIdsLocalServer.get(1);

            String localIdsCsv = CommonUtils.toCSV(rawPhoneIdsLocal);
            CommonUtils.toCSV(rawPhoneIdsServer);

            sb.append(BaseColumns._ID + " in (" + localIdsCsv + ") ");
        } else {
            // Text search matches a display-name prefix, the start of any later word in the name,
            // a number prefix, or a label prefix; "jo" matches "John" and "Mary Jones".
            sb.append(ContactsContract.Data.DISPLAY_NAME + " LIKE '" + constraintStr + "%' OR " +
                    ContactsContract.Data.DISPLAY_NAME + " LIKE '% " + constraintStr + "%' OR "
                    + Phone.NUMBER + " LIKE '" + constraintStr + "%' OR " +
                    Phone.LABEL + " LIKE '" +
                    constraintStr + "%'");
        }

        if (includeEmail) {
            // Email matching adds a prefix on data1, a domain match after "@", and a prefix on
            // data4, joined by OR to the whole clause built above.
            sb.append(" OR (data1 LIKE '" + constraintStr + "%' OR data1 LIKE '%" + "@" + constraintStr
                    + "%' OR data4 LIKE '" + constraintStr + "%')");

        }
        String selWhere = sb.toString();

        // The mimetype values are bound as selection arguments, and the built clause is wrapped in
        // parentheses so its ORs stay inside the mimetype filter.
        if (includeEmail) {

            phonesCursor = mContentResolver.query(phoneUri, null, "( mimetype="
                            + "? OR " +
                            "mimetype=?" +
                            ") AND (" + selWhere + ")",
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    },
                    SORT_ORDER);
        } else {

            phonesCursor = mContentResolver.query(phoneUri, null, "( mimetype=?)"
                    + " AND (" + selWhere + ")",
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    }, SORT_ORDER);

        }

        return phonesCursor;
    }

    /**
     * Wraps the device query in ContactCursorWrapper with SMS_ONLY; returns null when the query
     * returned null, for example without permission, so the caller skips the rebuild.
     */
    private Cursor getSmsContacts(String constraintStr, boolean includeEmail) {

        ContactCursorWrapper contactCursorWrapper = null;

        Cursor phonesCursor = getDeviceContacts(constraintStr, includeEmail);

        if (phonesCursor != null) {
            contactCursorWrapper =
                    new ContactCursorWrapper(phonesCursor, mContext, SMS_ONLY);
        }

        return contactCursorWrapper;
    }

    /**
     * Searches device phone rows. Phone-like input selects rows whose Phone._ID or RAW_CONTACT_ID
     * is among the ids returned by TmContacts search and searchRaw. Other input uses the name,
     * number and label LIKE patterns. The result is wrapped with IP_ONLY using the app context,
     * sorted by display_name, limited to 50, and null without READ_CONTACTS on M and above.
     */
    private Cursor getTmContacts(String constraintStr) {
        String permission = Manifest.permission.READ_CONTACTS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor phonesCursor = null;
        Uri phoneUri = ContactsContract.Data.CONTENT_URI;

        boolean isDialpadSearch = CommonUtils.isPhoneNumberSearch(constraintStr);
        String prepareConstraint;
        if (isDialpadSearch) {
            prepareConstraint = CommonUtils.preparedNumberForSearch(constraintStr);
            isDialpadSearch = !TextUtils.isEmpty(prepareConstraint);
        } else {
            prepareConstraint = "";
        }

        String selWhere;

        if (isDialpadSearch) {
            List localIds = TmContacts.getInstance(mContext).search(prepareConstraint);
            List rawIds = TmContacts.getInstance(mContext).searchRaw(prepareConstraint);

            selWhere = " AND (" + Phone._ID + " in (" + CommonUtils.toCSV(localIds) + ")  OR "
                    + Phone.RAW_CONTACT_ID + " in (" + CommonUtils.toCSV(rawIds) + " ) ) ";
        } else {
            selWhere = " AND (" + ContactsContract.Data.DISPLAY_NAME + " LIKE '" + constraintStr
                    + "%' OR " +
                    ContactsContract.Data.DISPLAY_NAME + " LIKE '% " + constraintStr + "%' OR " +
                    Phone.NUMBER + " LIKE '" + constraintStr + "%' OR " +
                    ContactsContract.CommonDataKinds.Phone.LABEL
                    + " LIKE '" + constraintStr + "%')";
        }

        String selection = "( mimetype=? )"
                + selWhere;

        String orderby = "display_name limit 50";

        phonesCursor = mContentResolver.query(
                phoneUri,
                null,
                selection,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                }, orderby
        );

        ContactCursorWrapper cursor = new ContactCursorWrapper(phonesCursor,
                TeleMessageAppBase.getTeleMessageAppContext(), IP_ONLY);
        return cursor;
    }

    /**
     * Searches the app's distribution table. The last pattern matches the constraint anywhere in
     * the name, so "am" matches "Team A"; results are sorted by name with a limit of 50.
     */
    private Cursor getTMDistribution(String constraintStr) {

        Uri distributionUri = TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI;

        String selWhere;

        selWhere = "distribution_name LIKE '" + constraintStr + "%' OR " +
                "distribution_name LIKE '% " + constraintStr + "%' OR " +
                "distribution_name LIKE '" + constraintStr + "%' OR " +
                "distribution_name LIKE '%" + constraintStr + "%' ";

        String selection = selWhere;

        String orderby = "distribution_name ASC limit 50";

        Cursor distributionCursor = mContentResolver.query(distributionUri, null, selection, null, orderby);

        return distributionCursor;
    }

    /**
     * Queries the app's contacts table, always filtered by contact_type=1. An empty constraint
     * returns every such row; otherwise the filter matches a number or the name, mobile and email,
     * and results are sorted by first and last name with a limit of 50.
     */
    private Cursor getServerContacts(String constraintStr) {

        Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;

        String selection;

        if (TextUtils.isEmpty(constraintStr)) {
            selection = "contact_type=1";
        } else {
            boolean isEnterpriseEnabledStatus = CommonUtils.hasEnterpriseNumber(mContext);

            // Unlike runQueryOnBackgroundThread, this flag ignores the enterprise check: IP-only
            // mode or IP-only messaging alone turns it on.
            boolean includeEmail = state == IP_ONLY || CommonUtils.getInstance(mContext).
                    onlyIpMessaing();

            StringBuilder sb = new StringBuilder();

            boolean isDialpadSearch = CommonUtils.isPhoneNumberSearch(constraintStr);
            String prepareConstraint;
            if (isDialpadSearch) {
                prepareConstraint = CommonUtils.preparedNumberForSearch(constraintStr);
                isDialpadSearch = !TextUtils.isEmpty(prepareConstraint);
            } else {
                prepareConstraint = "";
            }

            // Phone-like input searches tm_noraml_mobile_number for the normalized digits
            // anywhere; other input matches a display-name prefix, a word prefix, or a prefix or
            // substring of mobile.
            if (isDialpadSearch) {
                sb.append("contact_type=1 AND (tm_noraml_mobile_number LIKE " + "'%"
                        + prepareConstraint + "%' ");
            } else {
                sb.append("contact_type=1 AND (display_name LIKE '" + constraintStr + "%' OR "
                        + "display_name LIKE '% " + constraintStr + "%' OR " +
                        "mobile LIKE '" + constraintStr + "%' OR " +
                        "mobile LIKE '%" + constraintStr + "%' ");
            }

            // With the flag set, the OR group is closed and a non-empty mobile is required; the
            // app flag must also be 1 unless an enterprise number exists and the mode is not
            // IP_ONLY. Without the flag, email prefix and domain matches join the OR group before
            // it closes.
            if (includeEmail) {
                sb.append(" ) AND (mobile IS NOT NULL AND mobile <> '' )");
                if (!isEnterpriseEnabledStatus || state == IP_ONLY) {
                    sb.append(" AND contact_has_application == 1");
                }

            } else {
                sb.append(" OR email LIKE '" + constraintStr + "%' OR email LIKE '%" + "@"
                        + constraintStr + "%')");

            }

            selection = sb.toString();
        }

        String orderby = "first_name ASC" + " ," + "last_name" + " ASC" + " limit 50";

        Cursor cursor = mContentResolver.query(uri, null, selection, null, orderby);

        return cursor;
    }

    /**
     * Holds the row's views for a single bindView call.
     */
    public class ViewHolder {
        TextView contactPhone;
        TextView contactName;
        ImageView contactColor;
        ImageView tmIcon;
        TextView letters;
    }

    /**
     * Picks a row's avatar in four cases: stored contact without a photo (initials on a name-based
     * color), stored contact with a photo (rounded photo, or the color if rounding returns null),
     * system thread (logo), a name starting with + or a digit (generic user icon), or otherwise
     * initials on a color.
     */
    private void setLettersAndImage(Contact avatarContact, ViewHolder holder) {

        if (avatarContact.existsInDatabase()) {
            // if user is in Local contacts
            if (avatarContact.getAvatar(null) == null) {
                holder.letters.setVisibility(View.VISIBLE);
                holder.letters.setText(CommonUtils.getInstance(mContext).getTwoLettersName(avatarContact.getName()));
                // The color resource comes from getCircleHashBased on the name, so the same name
                // always gets the same circle.
                int circleColor = InfoListActivity.getCircleHashBased(avatarContact.getName());
                holder.contactColor.setImageResource(circleColor);

            } else {
                holder.letters.setVisibility(View.INVISIBLE);
                BitmapDrawable circleDrawable = CommonUtils.getInstance(mContext).loadAvatarById(
                        avatarContact.getParticipantPersonId(), mContext);
                RoundedDrawable avatarDrawable = CommonUtils.getInstance(mContext).
                        createRoundedDrawable(circleDrawable.getBitmap());
                if (avatarDrawable != null)
                    holder.contactColor.setImageDrawable(avatarDrawable);
                else {
                    int circleColor = InfoListActivity.getCircleHashBased(avatarContact.getName());
                    holder.contactColor.setImageResource(circleColor);
                }
            }
            // System Threads
        } else if (CommonUtils.getInstance(mContext).isSystemThread(avatarContact.getNumber(), mContext)) {
            holder.letters.setVisibility(View.INVISIBLE);
            holder.contactColor.setImageResource(R.drawable.button_infocontact_logo);
            // name starts with '+' or a digit
        } else if (avatarContact.getName().startsWith("+") || Character
                .isDigit(avatarContact.getName().charAt(0))) {
            // Numeric-looking names hide the initials, because two characters of a number would
            // mean nothing as letters.
            holder.letters.setVisibility(View.INVISIBLE);
            holder.contactColor.setImageResource(R.drawable.button_infocontact_user);
        } else {
            holder.letters.setVisibility(View.VISIBLE);
            holder.letters.setText(CommonUtils.getInstance(mContext).getTwoLettersName(avatarContact.getName()));
            int circleColor = InfoListActivity.getCircleHashBased(avatarContact.getName());
            holder.contactColor.setImageResource(circleColor);
        }

    }

    /**
     * Copies device phone rows into a PROJECTION_PHONE_IP MatrixCursor, keeping the source order
     * but dropping a row whose number loosely matches one already emitted for the same raw
     * contact. The same number under two raw contacts still gives two rows. The source must start
     * before its first row, since the first pass begins with moveToNext.
     */
    private Cursor arrangLocalDevices(Cursor localCursor) {

        MatrixCursor mergedCursor = new MatrixCursor(PROJECTION_PHONE_IP);

        Hashtable<Long, ArrayList<String>> map = new Hashtable<Long, ArrayList<String>>();
        List<String> original = new ArrayList<String>();
        // First pass: records every number and creates an empty list per raw contact, so that
        // map.get in the second pass always finds one.
        while (localCursor.moveToNext()) {

            String arabicNum = localCursor.getString(localCursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER));

            PhoneNumberUtils.formatNumber(arabicNum);
            original.add(localCursor.getString(localCursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER)));
            Long rawId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                    .RAW_CONTACT_ID));
            if (!map.containsKey(rawId)) {
                map.put(rawId, new ArrayList<String>());
            }
        }
        // Rewinds for the emitting pass after the first loop ran past the end.
        localCursor.moveToFirst();

        ArrayList<String> tempNumbers;

        while (!localCursor.isAfterLast()) {

            Long rawId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                    .CommonDataKinds.Phone.RAW_CONTACT_ID));
            tempNumbers = map.get(rawId);
            String recipientNumber = localCursor.getString(localCursor
                    .getColumnIndex(Phone.NUMBER));

            Object[] recipientObject = null;

            // Adding the number to its raw contact's list right after emitting it is what lets
            // later rows with a matching number be skipped.
            if (!isExsit(tempNumbers, recipientNumber)) {

                Long id = localCursor.getLong(localCursor.getColumnIndex(BaseColumns._ID));
                Long contactId = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.Phone.CONTACT_ID));
                Long recipientType = localCursor.getLong(localCursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.Phone.TYPE));
                String recipientLabel = localCursor.getString(localCursor.getColumnIndex(Phone.LABEL));
                // The contact type here comes from CommonUtils.isTmNumber rather than tmContacts,
                // and the last column is always 0.
                recipientObject = new Object[]{
                        id,
                        contactId,
                        recipientType,
                        recipientNumber,
                        recipientLabel,
                        localCursor.getString(localCursor
                                .getColumnIndex(ContactsContract.Data.DISPLAY_NAME)),
                        CommonUtils.isTmNumber(mContext, localCursor.getString(localCursor.getColumnIndex
                                (Phone.NUMBER))) ? ContactData.DEVICE_SYNCED_CONTACT : ContactData.DEVICE_ONLY,
                        0
                };
                tempNumbers.add(recipientNumber);
            }

            if (recipientObject != null) {
                mergedCursor.addRow(recipientObject);
            }
            localCursor.moveToNext();
        }


        return mergedCursor;
    }

}
