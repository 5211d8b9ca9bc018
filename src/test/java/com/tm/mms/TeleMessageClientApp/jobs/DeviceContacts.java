/*
 * Keeps contacts in an in-memory SQLite database and answers resolver calls by matching the URI to
 * a table or view plus a filter of its own, then adding the caller's selection, arguments and
 * order. Two views build the contact and data shapes from raw_contacts and data, so there is no
 * contacts table. Every insert, update and delete recomputes display names where needed and then
 * notifies observers; every query cursor watches the contacts URI. install must run before add or
 * addGroup, because they go through the application's ContentResolver and need the provider
 * registered.
 */
package com.tm.mms.TeleMessageClientApp.jobs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's contacts provider (com.android.contacts), which Robolectric lacks: raw
 * contacts, their data rows and contact groups in SQLite, served through the ContactsContract
 * URIs the app queries (contacts, raw_contacts, data, data/phones, data/emails, phone_lookup,
 * groups, with their filters; contacts/as_vcard/<lookup> serves a contact as a vCard). Each raw
 * contact is its own contact. Changes notify the observers of the contacts, raw contacts, data and
 * groups URIs, as the real provider's notification of its whole authority does.
 */
public class DeviceContacts extends ContentProvider {
    /**
     * Match codes from MATCHER; URIs that differ only by an optional filter segment share one
     * code.
     */
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_FILTER = 3, RAW = 4, RAW_ID = 5, DATA = 6,
            DATA_ID = 7, PHONES = 8, PHONE_ID = 9, PHONE_FILTER = 10, EMAILS = 11, EMAIL_FILTER = 12,
            PHONE_LOOKUP = 13, GROUPS = 14, GROUP_ID = 15, AS_VCARD = 16;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/filter", CONTACT_FILTER);
        MATCHER.addURI(a, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(a, "contacts/as_vcard/*", AS_VCARD);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE_ID);
        MATCHER.addURI(a, "data/phones/filter", PHONE_FILTER);
        MATCHER.addURI(a, "data/phones/filter/*", PHONE_FILTER);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/filter/*", EMAIL_FILTER);
        MATCHER.addURI(a, "data/emails/lookup/*", EMAIL_FILTER);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP_ID);
    }

    /**
     * An in-memory database, so contacts last only as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider for com.android.contacts in this test's Android. */
    public static DeviceContacts install() {
        // Creating the provider with the authority registers it with Robolectric's resolver, so
        // calls for that authority reach this instance.
        return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    /**
     * Adds a device contact (a raw contact of the phone owner's Google account, with a name and
     * phone numbers); returns its contact id.
     */
    public static long add(String name, String... phones) {
        // Each raw contact gets a fixed account name and type, which the data view passes on.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.ACCOUNT_NAME, "owner@example.com");
        v.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        // No contact_id is given, so insert sets contact_id to the new raw id; that is why the raw
        // id is returned as the contact id.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        // Splits at the first space: a three-word name gives the first word as given name and the
        // rest as family name; a single word leaves the family name null.
        String[] parts = name.split(" ", 2);
        v.put(StructuredName.GIVEN_NAME, parts[0]);
        v.put(StructuredName.FAMILY_NAME, parts.length > 1 ? parts[1] : null);
        // Each data insert recomputes the raw contact's display name.
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        for (String phone : phones) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, phone);
            // Every number is stored as a mobile number.
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return raw;
    }

    /** Adds a device contact group with these contacts as members; returns the group id. */
    public static long addGroup(String title, long... contactIds) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues g = new ContentValues();
        g.put(ContactsContract.Groups.TITLE, title);
        long group = ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, g));
        for (long contact : contactIds) {
            ContentValues v = new ContentValues();
            // Membership rows are keyed by raw contact id; ids from add work because each raw
            // contact's contact_id equals its _id.
            v.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
            v.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            v.put(GroupMembership.GROUP_ROW_ID, group);
            resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return group;
    }

    @Override
    public boolean onCreate() {
        // A null path gives a new empty in-memory database on each create.
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder(), dataCols = new StringBuilder();
        // Builds the fifteen generic columns data1..data15 for the table and, with the d. prefix,
        // for the data view.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
            dataCols.append(", d.data").append(i);
        }
        // deleted and contact_id drive the views; the other columns exist so that caller
        // projections and selections on them do not fail.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT,"
                + " sync3 TEXT, sync4 TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, display_name TEXT,"
                + " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1, aggregation_mode INTEGER DEFAULT 0,"
                + " custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                + " last_time_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0"
                + data + ", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
                + " account_type TEXT, data_set TEXT, sourceid TEXT, notes TEXT, system_id TEXT, deleted INTEGER DEFAULT 0,"
                + " group_visible INTEGER DEFAULT 1, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0,"
                + " favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1,"
                + " version INTEGER DEFAULT 1, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, title_res INTEGER,"
                + " res_package TEXT)");
        // Contact columns derived from one raw contact: its name stands in for the alternates and
        // sort keys, the lookup key is contact_id as text, photo and presence columns are null or
        // 0, and has_phone_number is 1 when at least one phone row exists.
        String contactCols = "r.display_name AS display_name, r.display_name AS display_name_alt,"
                + " r.display_name AS sort_key, r.display_name AS sort_key_alt, CAST(r.contact_id AS TEXT) AS lookup,"
                + " NULL AS photo_uri, NULL AS photo_thumb_uri, CAST(0 AS INTEGER) AS photo_id, NULL AS photo_file_id,"
                + " CAST(1 AS INTEGER) AS in_visible_group, CAST(1 AS INTEGER) AS in_default_directory,"
                + " CAST(0 AS INTEGER) AS is_user_profile, CAST(0 AS INTEGER) AS pinned,"
                + " r.starred AS starred, r.times_contacted AS times_contacted, r.last_time_contacted AS last_time_contacted,"
                + " r.custom_ringtone AS custom_ringtone, r.send_to_voicemail AS send_to_voicemail,"
                + " NULL AS contact_presence, NULL AS contact_status, 40 AS display_name_source, NULL AS phonebook_label,"
                + " 0 AS contact_last_updated_timestamp, r._id AS name_raw_contact_id,"
                + " CAST((SELECT COUNT(*) > 0 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number";
        // Grouping by contact_id gives one row per contact; as each raw contact is its own
        // contact, that is one row per raw contact not marked deleted.
        db.execSQL("CREATE VIEW v_contacts AS SELECT r.contact_id AS _id, " + contactCols
                + " FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id");
        // Joins each data row to its raw contact and repeats the contact columns, so name, phone
        // and e-mail rows can be filtered by display_name or lookup; data of deleted raw contacts
        // is left out.
        db.execSQL("CREATE VIEW v_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary, d.is_super_primary, d.data_version"
                + dataCols + ", d.data_sync1, d.data_sync2, d.data_sync3, d.data_sync4, r.account_name AS account_name,"
                + " r.account_type AS account_type, r.data_set AS data_set, r.sourceid AS sourceid, NULL AS group_sourceid,"
                + " " + contactCols + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        int match = MATCHER.match(uri);
        // where is the provider's own filter and extra holds its bound arguments, which come
        // before the caller's because where comes before selection.
        String table, where = null;
        String[] extra = new String[0];
        switch (match) {
            case CONTACTS: table = "v_contacts"; break;
            case CONTACT: table = "v_contacts"; where = "_id = " + ContentUris.parseId(uri); break;
            case CONTACT_FILTER: {
                table = "v_contacts";
                // The query is the last segment only when one follows "filter"; "contacts/filter"
                // alone gives an empty query, which matches every contact that has a name.
                String q = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                where = "display_name LIKE ? OR display_name LIKE ?";
                // A name that starts with the query or has a later word that starts with it: with
                // the query "ro", "Robin" matches the first pattern and "Ann Ross" the second.
                extra = new String[]{q + "%", "% " + q + "%"};
                break;
            }
            case RAW: table = "raw_contacts"; break;
            case RAW_ID: table = "raw_contacts"; where = "_id = " + ContentUris.parseId(uri); break;
            case DATA: table = "v_data"; break;
            case DATA_ID: table = "v_data"; where = "_id = " + ContentUris.parseId(uri); break;
            case PHONES: table = "v_data"; where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"; break;
            case PHONE_ID: table = "v_data"; where = "_id = " + ContentUris.parseId(uri); break;
            case PHONE_FILTER: {
                table = "v_data";
                // More than three segments means data, phones, filter and a query.
                String q = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND (display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?)";
                // Matches a name prefix or word prefix as above, or the query anywhere in the
                // number.
                extra = new String[]{q + "%", "% " + q + "%", "%" + q + "%"};
                break;
            }
            case EMAILS: table = "v_data"; where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'"; break;
            case EMAIL_FILTER: {
                table = "v_data";
                where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "' AND (data1 LIKE ? OR display_name LIKE ?)";
                // Matches an address or display name that starts with the last segment.
                extra = new String[]{uri.getLastPathSegment() + "%", uri.getLastPathSegment() + "%"};
                break;
            }
            // Phone lookup skips SQL filtering and the caller's selection and order; numbers are
            // compared in phoneLookup.
            case PHONE_LOOKUP: return phoneLookup(uri.getLastPathSegment(), projection);
            case AS_VCARD: {
                MatrixCursor card = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                String name = displayName(uri.getLastPathSegment());
                // Gives one row of file name and size: spaces in the name become underscores,
                // ".vcf" is appended, and the size is the card's length; an unknown lookup key
                // gives an empty cursor.
                if (name != null) card.addRow(new Object[]{name.replace(' ', '_') + ".vcf", vCard(uri.getLastPathSegment()).length()});
                return card;
            }
            case GROUPS: table = "groups"; break;
            case GROUP_ID: table = "groups"; where = "_id = " + ContentUris.parseId(uri); break;
            // Unmatched URIs return null instead of throwing, unlike insert, update and delete.
            default: return null;
        }
        // With no own filter the caller's selection is used as it is; with no caller selection the
        // own filter is used alone; otherwise both are wrapped and joined with AND. For example,
        // contact 7 with "starred = 1" gives "(_id = 7) AND (starred = 1)".
        String all = where == null ? selection : selection == null || selection.isEmpty() ? where : "(" + where + ") AND (" + selection + ")";
        // Own arguments first and the caller's after, in the order of their placeholders.
        String[] allArgs = concat(extra, args);
        // A null projection selects every column; an empty WHERE or ORDER BY is left out.
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + table
                + (all == null || all.isEmpty() ? "" : " WHERE " + all) + (order == null || order.isEmpty() ? "" : " ORDER BY " + order);
        Cursor c = db.rawQuery(sql, allArgs);
        // Every cursor watches the contacts URI, which changed always notifies, so any write
        // reaches open cursors.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    private String displayName(String lookup) {
        // The lookup key is contact_id as text; null means no such contact, which the vCard paths
        // treat as absent.
        try (Cursor c = db.rawQuery("SELECT display_name FROM v_contacts WHERE lookup = ?", new String[]{lookup})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The contact (by lookup key) as the vCard 2.1 text the real provider serves at contacts/as_vcard. */
    private String vCard(String lookup) {
        // vCard 2.1 lines end in CRLF.
        StringBuilder v = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        // Rows come in data table order, so for contacts made by add the name lines come first.
        try (Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM v_data WHERE lookup = ?", new String[]{lookup})) {
            while (c.moveToNext()) {
                if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    // N holds family;given followed by three empty parts, with a missing part left
                    // empty; FN is the full display name.
                    v.append("N:").append(c.isNull(3) ? "" : c.getString(3)).append(';').append(c.isNull(2) ? "" : c.getString(2))
                            .append(";;;\r\nFN:").append(c.getString(1)).append("\r\n");
                } else if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    // Every phone is written as a cell number, whatever its stored type.
                    v.append("TEL;CELL:").append(c.getString(1)).append("\r\n");
                } else if (Email.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    v.append("EMAIL;INTERNET:").append(c.getString(1)).append("\r\n");
                }
            }
        }
        return v.append("END:VCARD\r\n").toString();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only as_vcard URIs of an existing contact open, in any mode; anything else is not found.
        if (MATCHER.match(uri) != AS_VCARD || displayName(uri.getLastPathSegment()) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // Writes the card to a new temporary file in the cache directory and opens it
            // read-only; each call makes another file.
            File file = File.createTempFile("as_vcard", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(vCard(uri.getLastPathSegment()).getBytes(StandardCharsets.UTF_8));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // An IOException is passed on as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(e.toString());
        }
    }

    private Cursor phoneLookup(String number, String[] projection) {
        // Without a projection, the usual PhoneLookup columns are returned.
        String[] cols = projection != null ? projection : new String[]{"_id", "display_name", "lookup", "number", "type", "label",
                "normalized_number", "photo_uri", "photo_thumb_uri", "photo_id", "has_phone_number", "in_visible_group",
                "custom_ringtone", "send_to_voicemail", "starred", "times_contacted", "last_time_contacted", "contact_id"};
        MatrixCursor out = new MatrixCursor(cols);
        // Every phone row is read and compared in Java, because matching uses
        // PhoneNumberUtils.compare rather than SQL text equality.
        try (Cursor c = db.rawQuery("SELECT * FROM v_data WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                String stored = c.getString(c.getColumnIndex("data1"));
                if (!PhoneNumberUtils.compare(stored, number)) continue;
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    // PhoneLookup names map onto data columns: _id is the contact id, number is
                    // data1, type data2, label data3 and normalized_number data4; other names are
                    // read as they are.
                    String col = cols[i].equals("_id") ? "contact_id" : cols[i].equals("number") ? "data1"
                            : cols[i].equals("type") ? "data2" : cols[i].equals("label") ? "data3"
                            : cols[i].equals("normalized_number") ? "data4" : cols[i];
                    int index = c.getColumnIndex(col);
                    // Columns the view lacks come back null, and every value is returned as a
                    // string.
                    row[i] = index < 0 ? null : c.getString(index);
                }
                // A contact with two matching numbers gives two rows.
                out.addRow(row);
            }
        }
        return out;
    }

    private static String[] concat(String[] a, String[] b) {
        // With no caller arguments, the own array is returned as it is, even when empty.
        if (b == null || b.length == 0) return a;
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // A null set of values still inserts a row of defaults.
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        Uri out;
        switch (MATCHER.match(uri)) {
            case RAW: {
                // "deleted" is the null-column hack, so that empty values still insert a row.
                long id = db.insertOrThrow("raw_contacts", "deleted", v);
                // A raw contact without contact_id becomes its own contact, with contact_id set to
                // its new _id.
                if (!v.containsKey("contact_id")) {
                    ContentValues c = new ContentValues();
                    c.put("contact_id", id);
                    db.update("raw_contacts", c, "_id = " + id, null);
                }
                out = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
                break;
            }
            case DATA: case PHONES: case EMAILS: {
                // data, data/phones and data/emails all insert into the data table; the mimetype
                // must be in the values, since the URI does not add it.
                long id = db.insertOrThrow("data", null, v);
                // The name is recomputed for the row's raw contact; a row without raw_contact_id
                // is skipped.
                updateDisplayName(v.getAsLong("raw_contact_id"));
                out = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            }
            case GROUPS:
                out = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, v));
                break;
            default:
                throw new IllegalArgumentException("insert not supported: " + uri);
        }
        // Observers are notified only after a successful insert, because failed inserts throw
        // first.
        changed();
        return out;
    }

    /** Display name of a raw contact: its name row, else its first phone number, else its first e-mail. */
    private void updateDisplayName(Long raw) {
        if (raw == null) return;
        // COALESCE takes the first non-null value: the name row's data1 unless empty, else given
        // and family name joined and trimmed, then the first phone number, then the first e-mail;
        // ?1 is bound once and reused. A name row with an empty data1, given name "Ann" and no
        // family name gives "Ann".
        db.execSQL("UPDATE raw_contacts SET display_name = COALESCE("
                + "(SELECT COALESCE(NULLIF(data1, ''), TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, ''))) FROM data"
                + " WHERE raw_contact_id = ?1 AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1),"
                + " (SELECT data1 FROM data WHERE raw_contact_id = ?1 AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' LIMIT 1),"
                + " (SELECT data1 FROM data WHERE raw_contact_id = ?1 AND mimetype = '" + Email.CONTENT_ITEM_TYPE + "' LIMIT 1))"
                + " WHERE _id = ?1", new Object[]{raw});
    }

    private String tableOf(Uri uri, StringBuilder where) {
        int match = MATCHER.match(uri);
        // Only id URIs add an _id filter; collection URIs leave where empty.
        if (match == RAW_ID || match == DATA_ID || match == PHONE_ID || match == GROUP_ID) {
            where.append("_id = ").append(ContentUris.parseId(uri));
        }
        switch (match) {
            case RAW: case RAW_ID: return "raw_contacts";
            case DATA: case DATA_ID: case PHONES: case PHONE_ID: case EMAILS: return "data";
            case GROUPS: case GROUP_ID: return "groups";
            // Filter, lookup and vCard URIs cannot be updated or deleted through here.
            default: throw new IllegalArgumentException("not supported: " + uri);
        }
    }

    private static String and(StringBuilder where, String selection) {
        if (selection == null || selection.isEmpty()) return where.length() == 0 ? null : where.toString();
        // Id 5 with "deleted = 0" gives "_id = 5 AND (deleted = 0)"; no id and no selection gives
        // null, which affects every row.
        return where.length() == 0 ? selection : where + " AND (" + selection + ")";
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        StringBuilder where = new StringBuilder();
        String table = tableOf(uri, where);
        int n = db.update(table, values, and(where, selection), args);
        // Recomputes every raw contact's display name, since an update to data rows may change any
        // of them; this runs even when no row changed.
        try (Cursor c = db.rawQuery("SELECT _id FROM raw_contacts", null)) {
            while (c.moveToNext()) updateDisplayName(c.getLong(0));
        }
        changed();
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        StringBuilder where = new StringBuilder();
        String table = tableOf(uri, where);
        int n = db.delete(table, and(where, selection), args);
        // Deleting raw contacts also removes their data rows; deleting groups leaves membership
        // rows that point at a missing group.
        if (table.equals("raw_contacts")) {
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        }
        changed();
        return n;
    }

    /** The real provider notifies its whole authority; observers here listen on its collections. */
    private void changed() {
        // Notifying the four collection URIs reaches observers of any of them or of their
        // descendants, including every cursor from query.
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : new Uri[] {ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.Data.CONTENT_URI, ContactsContract.Groups.CONTENT_URI}) {
            resolver.notifyChange(uri, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Types are given only for contact, phone and group URIs; all others, raw contacts and
        // data among them, get null.
        switch (MATCHER.match(uri)) {
            case CONTACTS: case CONTACT_FILTER: return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case PHONES: case PHONE_FILTER: return Phone.CONTENT_TYPE;
            case PHONE_ID: return Phone.CONTENT_ITEM_TYPE;
            case GROUPS: return ContactsContract.Groups.CONTENT_TYPE;
            default: return null;
        }
    }
}
