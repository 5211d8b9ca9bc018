/*
 * Static helpers with no state of their own, for chat screens that read and open messages;
 * anything they keep goes through content providers or PrefManager preferences. Playing times flow
 * from getDuration through getLongDuration into getLengthFormate, and getMultimediaLength chooses
 * whether the IP or the plain source is read first. Every attachment opener ends in
 * showMultiMedia, which picks a viewer by content type and falls back to a system chooser; the
 * swipe gallery and native MMS paths call it for a single item. Single-message lookups all go
 * through querySms, which returns the newest match. The sign-in helpers parse incoming SMS bodies
 * and write what they find into preferences for the login screen.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Debug;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.vcal.VCalAppointment;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.model.MediaModel;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimediaUri;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaShow;
import com.tm.mms.TeleMessageClientApp.pdu.PduPart;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message helpers shared by the chat screens: media lengths, opening attachments, adding a
 * received contact card, lookups of single messages, and the sign-in PIN SMS.
 */
public class MessageUtils {

    /**
     * Tag for every Log call in this class.
     */
    private static final String TAG = "MessageUtils";

    /**
     * Inbox URIs taken from Telephony, so callers need not reach into that class.
     */
    public static final Uri SMS_INBOX_CONTENT_URI = Telephony.Sms.Inbox.CONTENT_URI;
    public static final Uri MMS_INBOX_CONTENT_URI = Telephony.Mms.Inbox.CONTENT_URI;

    /** Extra under which the swipe gallery (PagerActivity) receives its MultimediaShow. */
    public static final String EXTRA_MULTIMEDIA_SHOW = "multimedia_show";

    /**
     * Length bounds checked by isAlias; both are inclusive.
     */
    private static final int ALIAS_MIN_CHARS = 2;
    private static final int ALIAS_MAX_CHARS = 48;
    /**
     * Bounds for resizeImage: 640 limits the longer side and 480 the shorter, so portrait and
     * landscape pictures are treated alike.
     */
    private static final int IMAGE_MAX_WIDTH = 640;
    private static final int IMAGE_MAX_HEIGHT = 480;
    /**
     * Target JPEG size of 307200 bytes; resizeImage lowers quality to get under it but may still
     * return a larger part.
     */
    private static final int IMAGE_MAX_BYTES = 300 * 1024;
    /** A one-time PIN: 4 to 8 digits standing alone. */
    private static final String PIN_PATTERN = "(?<!\\d)(\\d{4,8})(?!\\d)";

    // ------------------------------------------------------------------ media length

    /**
     * Playing time of an audio or video in milliseconds, as text; null when it cannot be read.
     */
    public static String getDuration(Context context, Uri uri) {
        // Without a URI there is no source, so no retriever is created.
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable or unsupported source throws a RuntimeException here, which becomes a
            // null result.
            retriever.setDataSource(context, uri);
            // The value is the duration in milliseconds as a decimal string, or null when the file
            // has none.
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            Log.e(TAG, "getDuration " + uri, e);
            return null;
        } finally {
            // release runs on success and failure alike; its own errors are only logged, so they
            // never replace the returned value.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "release", e);
            }
        }
    }

    /** getDuration for the audio part of a native MMS. */
    public static String getMmsLength(Context context, Uri partUri) {
        return getDuration(context, partUri);
    }

    /** A duration text of getDuration as milliseconds; 0 when empty or not a number. */
    public static int getLongDuration(String duration) {
        // Covers both null and "", which unreadable media produce.
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed first; "95000" gives 95000.
            return (int) Long.parseLong(duration.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "mm:ss" (or "h:mm:ss") for a duration text of getDuration; "00:00" when unknown. */
    public static String getLengthFormate(String duration) {
        // Whole seconds, truncated: "95999" gives 95.
        long seconds = getLongDuration(duration) / 1000;
        long hours = seconds / 3600;
        // Hours appear only when non-zero: "3725000" is 3725 s, giving "1:02:05"; "95000" is 95 s,
        // giving "01:35".
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        // Unknown or zero input arrives here with 0 seconds and gives "00:00".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The formatted playing time of an audio (contentType null or audio/*) or video attachment;
     * null for other types or when it cannot be read. IP attachments are read through the IP store.
     */
    public static String getMultimediaLength(Context context, Uri uri, String contentType, boolean isIP) {
        // A null contentType passes this test, so an untyped attachment is still probed as audio
        // or video; images and other types stop here.
        if (uri == null || (contentType != null && !contentType.startsWith("audio") && !contentType.startsWith("video"))) {
            return null;
        }
        // IP attachments are first read with the IP parameter appended.
        Uri source = isIP ? CommonUtils.appendIPParameter(uri) : uri;
        String duration = getDuration(context, source);
        // If that read fails, the plain URI is tried once more; for non-IP URIs a null is final.
        if (duration == null && isIP) {
            duration = getDuration(context, uri);
        }
        // An empty duration counts as unreadable, so callers never get "00:00" for a missing
        // value.
        return TextUtils.isEmpty(duration) ? null : getLengthFormate(duration);
    }

    // ------------------------------------------------------------------ opening attachments

    /**
     * Opens one attachment: pictures in Viewer, videos in VideoViewer, anything else in an app
     * chosen by the system.
     */
    public static void showMultiMedia(Context context, Uri uri, String contentType) {
        // Nothing is shown for a null URI, and no toast is raised.
        if (uri == null) {
            return;
        }
        // a stored part (content://mms/part/N) is read through the app's message store
        uri = IPMultimedia.getMultimediaUri(uri);
        Intent intent;
        // Lower-cased once so "IMAGE/JPEG" and "image/jpeg" take the same branch; a null type
        // becomes "" and ends in the chooser.
        String type = contentType == null ? "" : contentType.toLowerCase();
        // Images and videos are tested before the "vcard" and "calendar" substrings, so those
        // substrings only decide for other types.
        if (type.startsWith("image")) {
            intent = new Intent(context, Viewer.class);
            intent.putExtra("uri", uri);
            intent.putExtra(Viewer.TYPE, type);
        } else if (type.startsWith("video")) {
            intent = new Intent(context, VideoViewer.class);
            intent.putExtra("uri", uri);
        } else if (type.contains("vcard") && (intent = contactCardIntent(context, uri)) != null) {
            // a contact card opens in ShowContactActivity
        } else if (type.contains("calendar") && (intent = appointmentIntent(context, uri)) != null) {
            // an appointment (vCalendar / iCalendar) opens in ShowAppointmentActivity
        } else {
            // Reached for unknown types and also when the contact card or calendar helper returned
            // null, so an unreadable card or appointment still gets a generic viewer.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, TextUtils.isEmpty(type) ? "*/*" : type);
            // Lets the chosen app read the content URI without holding its own permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A chooser is shown even when only one app matches; the chooser intent is the one
            // that gets the NEW_TASK flag below.
            intent = Intent.createChooser(intent, null);
        }
        // Needed because context may be an application or service context, and starting an
        // activity from one without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "showMultiMedia " + contentType, e);
            // With no app for the type, the user gets a toast instead of a crash.
            CommonUtils.makeToast(context, null, R.string.cant_open_document);
        }
    }

    /** ShowContactActivity for the contact card at uri; null when it cannot be read. */
    private static Intent contactCardIntent(Context context, Uri uri) {
        try {
            // Any parsing error is caught below and becomes null, which sends showMultiMedia on to
            // the chooser.
            List<VCardContact> info = new VCardAttachmentModel(context, uri).getContactInfo();
            if (info == null || info.isEmpty()) {
                return null;
            }
            // The list is copied into an ArrayList for the extra.
            return new Intent(context, ShowContactActivity.class)
                    .putExtra(ShowContactActivity.VCARD_LIST, new ArrayList<>(info));
        } catch (Exception e) {
            Log.e(TAG, "contactCardIntent " + uri, e);
            return null;
        }
    }

    /**
     * ShowAppointmentActivity for the first event of the calendar file at uri: its properties as
     * VCAL_LIST and the event's own lines (inside BEGIN/END:VCALENDAR) as VCAL_DATA, which the
     * screen imports; null when the file holds no event.
     */
    private static Intent appointmentIntent(Context context, Uri uri) {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Line ends are folded to "\n" and then widened to "\r\n", so files with LF, CRLF or
            // mixed endings all end up with CRLF only, as iCalendar expects, and no "\r\r\n"
            // appears.
            String text = new String(readAll(in), "UTF-8").replace("\r\n", "\n").replace("\n", "\r\n");
            net.fortuna.ical4j.model.Calendar calendar = new net.fortuna.ical4j.data.CalendarBuilder()
                    .build(new java.io.StringReader(text));
            // Only the first VEVENT is used; a file that holds only other components yields null.
            net.fortuna.ical4j.model.Component event = calendar.getComponent(net.fortuna.ical4j.model.Component.VEVENT);
            if (event == null) {
                return null;
            }
            ArrayList<VCalAppointment> list = new ArrayList<>();
            // Properties keep the file's order, so the screen lists them in that order.
            for (Object o : event.getProperties()) {
                net.fortuna.ical4j.model.Property p = (net.fortuna.ical4j.model.Property) o;
                String label = appointmentLabel(context, p.getName());
                if (label != null) { // technical properties (UID, DTSTAMP, ...) are not shown
                    list.add(new VCalAppointment(p.getName(), label, p.getValue()));
                }
            }
            // indexOf finds the first BEGIN and END markers, which belong to the same first event
            // that getComponent returned.
            int start = text.indexOf("BEGIN:VEVENT"), end = text.indexOf("END:VEVENT");
            // The raw lines are kept verbatim plus a closing "\r\n"; if either marker is missing
            // from the text, ical4j's own serialisation of the event is used instead.
            String data = start < 0 || end < 0 ? event.toString() : text.substring(start, end + "END:VEVENT".length()) + "\r\n";
            return new Intent(context, ShowAppointmentActivity.class)
                    .putExtra(ShowAppointmentActivity.VCAL_LIST, list)
                    .putExtra(ShowAppointmentActivity.VCAL_DATA, data);
        } catch (Exception e) {
            // Any failure, from opening the stream to parsing, yields null and therefore the
            // generic chooser.
            Log.e(TAG, "appointmentIntent " + uri, e);
            return null;
        }
    }

    /**
     * Only these five properties get a label; null hides the property from VCAL_LIST. Labels come
     * from string resources, so they follow the device language.
     */
    private static String appointmentLabel(Context context, String property) {
        switch (property) {
            case "SUMMARY": return context.getString(R.string.appointment_summary);
            case "DTSTART": return context.getString(R.string.appointment_start);
            case "DTEND": return context.getString(R.string.appointment_end);
            case "LOCATION": return context.getString(R.string.appointment_location);
            case "DESCRIPTION": return context.getString(R.string.appointment_description);
            default: return null;
        }
    }

    /**
     * Copies the whole stream into memory in 8 KB chunks.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // A null stream gives an empty array rather than an exception; the calendar parser then
        // reports the error.
        while (in != null && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Opens the thread's pictures and videos in the swipe gallery at the show's start item; without
     * a gallery screen, that item alone.
     */
    public static void showSwipeGalleryMultimedia(Context context, MultimediaShow show) {
        // A null or empty show opens nothing.
        if (show == null || show.getList() == null || show.getList().isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, PagerActivity.class);
        intent.putExtra(EXTRA_MULTIMEDIA_SHOW, show);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting only after a successful resolve avoids an ActivityNotFoundException when
        // PagerActivity cannot be resolved.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
        } else {
            // The start index is clamped into the list: start 5 in a list of 3 opens item 2, and a
            // negative start opens item 0.
            int index = Math.max(0, Math.min(show.getStartIndex(), show.getList().size() - 1));
            IPMultimediaUri item = show.getList().get(index);
            // The fallback goes through showMultiMedia, so the item still gets its type-specific
            // viewer.
            showMultiMedia(context, item.getUri(), item.getContentType());
        }
    }

    /**
     * Opens the first picture, video, audio or contact card of a native MMS.
     */
    public static void viewMmsMessageAttachment(Context context, Uri msgUri, SlideshowModel slideshow) {
        // A slideshow passed in is used as is; otherwise it is loaded from the message, and a load
        // failure leaves it null so nothing opens.
        if (slideshow == null && msgUri != null) {
            try {
                slideshow = SlideshowModel.createFromMessageUri(context, msgUri);
            } catch (Exception e) {
                Log.e(TAG, "viewMmsMessageAttachment " + msgUri, e);
            }
        }
        if (slideshow == null) {
            return;
        }
        // Slides are scanned in order and the first slide with any media wins.
        for (int i = 0; i < slideshow.size(); i++) {
            SlideModel slide = slideshow.get(i);
            // Within a slide the order is image, video, audio, then contact card; a slide with
            // both an image and audio opens the image.
            MediaModel media = slide.hasImage() ? slide.getImage() : slide.hasVideo() ? slide.getVideo()
                    : slide.hasAudio() ? slide.getAudio() : slide.hasVcard() ? slide.getVcard() : null;
            if (media != null) {
                showMultiMedia(context, media.getUri(), media.getContentType());
                // Only one attachment is ever opened per call.
                return;
            }
        }
    }

    /**
     * Adds a received contact card to the address book: a new contact, or (newContact false) one
     * the user picks. Name, phones, e-mails, company, title, note, address and photo are prefilled.
     */
    public static void addAsContactConfirmed(Context context, List<VCardContact> info, byte[] photo, boolean newContact) {
        // ACTION_INSERT opens an empty new contact; ACTION_INSERT_OR_EDIT lets the user pick an
        // existing one, which is why it gets the contact item type below.
        Intent intent = new Intent(newContact ? Intent.ACTION_INSERT : Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(newContact ? ContactsContract.RawContacts.CONTENT_TYPE : ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        ArrayList<ContentValues> data = new ArrayList<>();
        if (info != null) {
            for (VCardContact c : info) {
                String key = c.getKey();
                String value = c.getValue();
                // Entries without a key or value are skipped, and so are image entries, because
                // the picture arrives separately as photo.
                if (key == null || TextUtils.isEmpty(value) || c.isImage()) {
                    continue;
                }
                // Keys are compared with localized string resources, so they must carry the same
                // labels the vCard parsing produced on this device.
                if (c.isFullName() || key.equals(context.getString(R.string.vcard_name))) {
                    // Single-valued fields go in as plain extras, so a second value under the same
                    // key overwrites the first.
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, value);
                } else if (key.equals(context.getString(R.string.vcard_phone))) {
                    // Phones, e-mails and websites become separate data rows, so a card with
                    // several of each keeps them all.
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
                    row.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType(c.getType()));
                    data.add(row);
                } else if (key.equals(context.getString(R.string.vcard_email))) {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, value);
                    data.add(row);
                } else if (key.equals(context.getString(R.string.vcard_organization))) {
                    intent.putExtra(ContactsContract.Intents.Insert.COMPANY, value);
                } else if (key.equals(context.getString(R.string.vcard_organization_location))) {
                    intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, value);
                } else if (key.equals(context.getString(R.string.vcard_notes))) {
                    intent.putExtra(ContactsContract.Intents.Insert.NOTES, value);
                } else if (key.equals(context.getString(R.string.vcard_address))) {
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, value);
                } else if (key.equals(context.getString(R.string.vcard_url))) {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Website.URL, value);
                    data.add(row);
                }
            }
        }
        // The photo is added as raw bytes in its own data row; an empty array is ignored.
        if (photo != null && photo.length > 0) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            data.add(row);
        }
        // The DATA extra is attached only when there is at least one row.
        if (!data.isEmpty()) {
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no contacts app the failure is only logged; the user sees nothing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "addAsContactConfirmed", e);
        }
    }

    private static int phoneType(String vcardType) {
        // Matching is case-insensitive and by substring, in the order CELL, HOME, WORK, FAX:
        // "WORK;FAX" gives TYPE_WORK, "fax" alone gives TYPE_FAX_WORK, and null or anything else
        // gives TYPE_OTHER.
        String type = vcardType == null ? "" : vcardType.toUpperCase();
        if (type.contains("CELL")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (type.contains("HOME")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (type.contains("WORK")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (type.contains("FAX")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    /**
     * Returns the URLs in span order; a null array gives an empty list, never null.
     */
    public static ArrayList<String> extractUris(URLSpan[] spans) {
        ArrayList<String> uris = new ArrayList<>();
        if (spans != null) {
            for (URLSpan span : spans) {
                uris.add(span.getURL());
            }
        }
        return uris;
    }

    // ------------------------------------------------------------------ single messages

    /**
     * Adds the "new chat" note to an empty conversation, so the thread has content when it opens.
     */
    public static void insertNewChatMessage(Context context, Conversation conversation) {
        // The note is written into the sent box as an IP message.
        Uri.Builder sent = Uri.parse("content://sms/sent").buildUpon();
        // Called on the builder before build(), so any parameter it adds is part of the URI used
        // below.
        CommonUtils.appendIPParameter(sent);
        // The conversation's local thread id passes through revertOffsetID before the insert.
        long localThreadId = CommonUtils.revertOffsetID(conversation.getLocalThreadId());
        // The note is stamped with the server time and carries the localized new_chat text with
        // type MessageItem.TM_MSG_TYPE_LABEL.
        Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), sent.build(),
                conversation.getDisplayNames(), context.getString(R.string.new_chat), null,
                ServerTimeManager.get(context).getAsyncServerTime(), true, false, localThreadId,
                MessageItem.TM_MSG_TYPE_LABEL, 0, 0L);
        // Sent after the insert, so whatever reacts to the event already sees the new row.
        CommonUtils.sendObserverEvent(context);
    }

    /** The IP SMS with the given id, or null. */
    public static MessageItem getIPMsgById(Context context, String id) {
        // Same lookup as getSmsMsgById, but through the IP variant of the SMS URI; the id is
        // already text.
        return querySms(context, CommonUtils.appendIPParameter(Telephony.Sms.CONTENT_URI), "_id=?", new String[]{id});
    }

    /** The SMS with the given id, or null. */
    public static MessageItem getSmsMsgById(Context context, long id) {
        return querySms(context, Telephony.Sms.CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * The newest SMS with this body from this address, in the given box (0 = any box), or null.
     */
    public static MessageItem getSmsMsgByBodyAndAdress(Context context, String body, String address, int box) {
        // A box of 0 or below searches all boxes; a positive value must match the type column
        // exactly.
        if (box > 0) {
            return querySms(context, Telephony.Sms.CONTENT_URI, "body=? AND address=? AND type=?",
                    new String[]{body, address, String.valueOf(box)});
        }
        return querySms(context, Telephony.Sms.CONTENT_URI, "body=? AND address=?", new String[]{body, address});
    }

    /**
     * Rows come newest first ("date DESC") and only the first one is turned into a MessageItem;
     * further matches are ignored.
     */
    private static MessageItem querySms(Context context, Uri uri, String where, String[] args) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, null, where, args, "date DESC");
        // A null cursor from SqliteWrapper is treated as no match.
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return new MessageItem(context, "sms", cursor, new ColumnsMap(cursor), null);
            }
        } catch (Exception e) {
            // A failure while building the item is logged, and the result is null.
            Log.e(TAG, "querySms " + where, e);
        } finally {
            // The cursor is closed on every path, including the return above.
            cursor.close();
        }
        return null;
    }

    /**
     * Records the read status (e.g. 129, deleted without being read) on an MMS that asked for a
     * read report and is unread, then runs callback. Other messages only run callback.
     */
    public static void handleReadReport(Context context, long msgId, int status, Runnable callback) {
        // Targets a single MMS row by its id.
        Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, String.valueOf(msgId));
        ContentValues values = new ContentValues(1);
        values.put("read_status", status);
        try {
            // The where clause limits the update to a message with rr 128 and read 0; any other
            // message matches no row and stays as it was.
            SqliteWrapper.update(context, context.getContentResolver(), uri, values, "rr=? AND read=?",
                    new String[]{"128", "0"});
        } catch (Exception e) {
            Log.e(TAG, "handleReadReport " + msgId, e);
        }
        // The callback runs whether a row was updated, no row matched or the update threw.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * "msgId threadId" of the just received inbox SMS from address (null: the message's sender)
     * with this body, or null while it is not stored yet.
     */
    public static String getMsgAndThreadId(Context context, SmsMessage msg, String address, long timestamp,
                                           String body, String smsc) {
        // Only the inbox is searched, newest first, by exact address and body; msg is read only
        // when address is null.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{"_id", "thread_id"}, "address=? AND body=?",
                new String[]{address != null ? address : msg.getDisplayOriginatingAddress(), body}, "date DESC");
        if (cursor == null) {
            return null;
        }
        try {
            // For example, id 42 in thread 7 gives "42 7".
            return cursor.moveToFirst() ? cursor.getLong(0) + " " + cursor.getLong(1) : null;
        } finally {
            // Closed whether or not a row was found.
            cursor.close();
        }
    }

    // ------------------------------------------------------------------ addresses

    /** A letters-and-digits name starting with a letter, 2 to 48 characters long. */
    public static boolean isAlias(String string) {
        // "a" and any name over 48 characters are rejected; "ab" passes this check.
        if (string == null || string.length() < ALIAS_MIN_CHARS || string.length() > ALIAS_MAX_CHARS) {
            return false;
        }
        // A name starting with a digit, such as "1ab", is rejected.
        if (!Character.isLetter(string.charAt(0))) {
            return false;
        }
        for (int i = 1; i < string.length(); i++) {
            // After the first character '.' is also accepted, so "j.doe" passes while "j_doe" and
            // "j doe" fail.
            if (!Character.isLetterOrDigit(string.charAt(i)) && string.charAt(i) != '.') {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidMmsAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // Accepted if it is well formed as an SMS address or looks like an e-mail address.
        return PhoneNumberUtils.isWellFormedSmsAddress(address) || Telephony.Mms.isEmailAddress(address);
    }

    /** The numbers without a leading '+' (CDMA networks reject it in MMS addresses). */
    public static String[] removePlusPrefix(String[] numbers) {
        if (numbers == null) {
            return null;
        }
        // A new array is returned and the input is left unchanged; null entries stay null.
        String[] result = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            String n = numbers[i];
            // Only one leading '+' is removed: "+123" gives "123", and "123" stays as it is.
            result[i] = n != null && n.startsWith("+") ? n.substring(1) : n;
        }
        return result;
    }

    // ------------------------------------------------------------------ images

    /**
     * The picture scaled into 640x480 and JPEG compressed under 300 KB, as an MMS part.
     */
    public static PduPart resizeImage(Context context, Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only width and height, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        // The sample grows by powers of two until the decoded size is at most twice the target:
        // 4000x3000 at sample 2 is 2000x1500, still too wide, so sample 4 gives 1000x750.
        int sample = 1;
        while (bounds.outWidth / sample > IMAGE_MAX_WIDTH * 2 || bounds.outHeight / sample > IMAGE_MAX_HEIGHT * 2) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            // The second pass needs a fresh stream, since the first one was consumed and closed.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // A null bitmap means the data could not be decoded as an image.
        if (bitmap == null) {
            throw new Exception("cannot decode " + uri);
        }
        // The longer side is compared with 640 and the shorter with 480: the 1000x750 bitmap gives
        // min(0.64, 0.64) = 0.64 and so 640x480, and a 750x1000 portrait becomes 480x640. The cap
        // at 1 keeps small pictures from being enlarged.
        float scale = Math.min(1f, Math.min((float) IMAGE_MAX_WIDTH / Math.max(bitmap.getWidth(), bitmap.getHeight()),
                (float) IMAGE_MAX_HEIGHT / Math.min(bitmap.getWidth(), bitmap.getHeight())));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        byte[] data;
        int quality = 90;
        // Quality starts at 90 and drops by 10 while the JPEG is over 300 KB, with 30 as the last
        // try, so there are at most seven passes and the final bytes are used even if they are
        // still too large.
        do {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            data = os.toByteArray();
            quality -= 10;
        } while (data.length > IMAGE_MAX_BYTES && quality >= 30);
        // The part holds the JPEG bytes in memory and is typed image/jpeg whatever the source
        // format was.
        PduPart part = new PduPart();
        part.setContentType("image/jpeg");
        part.setData(data);
        return part;
    }

    /**
     * Writes a heap dump to the app's files folder after an OutOfMemoryError, for diagnosis.
     */
    public static void writeHprofDataToFile() {
        try {
            // The dump goes into the app's private files folder; the timestamp in the name keeps
            // earlier dumps from being overwritten.
            File dir = com.tm.mms.TeleMessageClientApp.TeleMessageAppBase.getTeleMessageAppContext().getFilesDir();
            File file = new File(dir, "oom_" + System.currentTimeMillis() + ".hprof");
            // Dumping may itself fail or run out of memory; catching Throwable below keeps that
            // from escaping to the caller.
            Debug.dumpHprofData(file.getAbsolutePath());
            Log.e(TAG, "heap dump written to " + file.getAbsolutePath());
        } catch (Throwable e) {
            Log.e(TAG, "writeHprofDataToFile failed", e);
        }
    }

    // ------------------------------------------------------------------ sign-in SMS

    /**
     * During sign-up (a phone number entered, not yet signed in), stores the one-time PIN of the
     * PIN SMS for the login screen and returns true; any other SMS returns false.
     */
    public static boolean storeIpSigninPassword(Context context, SmsMessage msg) {
        // Nothing is stored once sign-in is active, or while no phone number has been entered.
        if (msg == null || PrefManager.getBooleanPref(context, R.string.signin_is_activated_key, false)
                || TextUtils.isEmpty(PrefManager.getStringPref(context, R.string.phone_number_from_user, ""))) {
            return false;
        }
        String body = msg.getMessageBody();
        if (body == null) {
            return false;
        }
        // The first standalone run of 4 to 8 digits wins: "Code 123456." gives "123456", while a
        // 10-digit run has no match at all because of the lookarounds.
        Matcher matcher = Pattern.compile(PIN_PATTERN).matcher(body);
        if (!matcher.find()) {
            return false;
        }
        // The PIN goes into the same signin_sms_password_key preference that
        // storeSEMSigninPassword writes.
        PrefManager.setStringPref(context, R.string.signin_sms_password_key, matcher.group(1));
        return true;
    }

    /**
     * Stores the user name and password of a secure-messaging sign-in SMS ("User Name: ..."
     * and "Password: ..." lines).
     */
    public static void storeSEMSigninPassword(Context context, SmsMessage msg) {
        String body = msg.getMessageBody();
        if (body == null) {
            return;
        }
        // Each value is the first non-blank token after its label; matching is case-sensitive, so
        // "user name:" is not found.
        Matcher user = Pattern.compile("User Name:\\s*(\\S+)").matcher(body);
        Matcher password = Pattern.compile("Password:\\s*(\\S+)").matcher(body);
        // Both labels must be present; if only one is found, nothing is stored.
        if (user.find() && password.find()) {
            PrefManager.setStringPref(context, R.string.signin_username_key, user.group(1));
            PrefManager.setStringPref(context, R.string.signin_sms_password_key, password.group(1));
        }
    }
}
