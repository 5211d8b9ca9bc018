/*
 * Builds vCard text for a contact and schedules contact synchronization. createVcfFile picks one
 * of two sources for the contact's fields: the system contacts Data table when the contact exists
 * there, or the app's own contacts provider otherwise. Both sources return lists of
 * VCFContactDetails entries (key, optional type, value). createVcfFile writes that list as one
 * vCard 3.0 file with an optional base64 JPEG photo. startSyncContacts decides whether to schedule
 * SyncContactJob, and calculteDuration supplies the delay; all methods are static and share no
 * mutable state.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.contacts.SyncContactJob;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.VCFContactDetails;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ContactUtils {
	/**
	 * Milliseconds in seven days: 7*24*3600*1000 = 604,800,000, which still fits in int arithmetic
	 * before being widened to long.
	 */
	public static final long week = 7*24*3600*1000;
	/**
	 * Collects vCard entries from system Data rows whose display name matches the contact's name
	 * through LIKE, so wildcard characters in the name widen the match. Returns an empty list when
	 * the query yields a null cursor, and two placeholder entries when it yields no rows.
	 */
	public static ArrayList<VCFContactDetails> getDBContactsArrayList(Context context, Contact contact) {
		ArrayList<VCFContactDetails> contactsList = new ArrayList<VCFContactDetails>();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String selection = "(" + ContactsContract.Contacts.DISPLAY_NAME
				+ " LIKE ?)";
		String[] selectionArgs = new String[]{ String.valueOf(contact.getName()) };
		String[] projection = new String[]{ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		String sortOrder = ContactsContract.Data.DATA2  ;
		// A null projection returns every Data column, which getColumnValueByMimetype needs (DATA1
		// to DATA10 and MIMETYPE).
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, null, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				while (true) {
					Log.d("CommonUtils", "cursor.getCount()" + cursor.getCount());
					String value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
					int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
					String appolat_type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
					CommonUtils.isValidEmail(value);
					// Rows whose MIME type the switch does not handle come back with a null key
					// and are dropped by the check below.
					VCFContactDetails details = getColumnValueByMimetype(context, cursor, appolat_type);
					boolean isNotDuplicate = true;
					// Each value is checked with PhoneNumberUtils.compare against every entry
					// already kept, so a number stored twice in different formats is written once;
					// the first row in DATA2 order wins.
					for (VCFContactDetails detail : contactsList) {
						if (PhoneNumberUtils.compare(detail.getValue(), details.getValue())) {
							isNotDuplicate = false;
							break;
						}
					}

					if (isNotDuplicate && details.getKey() != null && details.getValue() != null) {
						contactsList.add(details);
					}
					if (!cursor.moveToNext()) break;
				}
			}else{
				// No matching Data row, so the Contact object itself supplies a TEL entry with the
				// mobile label and an FN entry with an empty type.
				VCFContactDetails numberDetails = new VCFContactDetails();
				VCFContactDetails nameDetails = new VCFContactDetails();
				String value = contact.getNumber();
				// need to fake these fields
				numberDetails.setKey("TEL");
				numberDetails.setValue(value);
				numberDetails.setType(context.getString(R.string.mobile_base_contact_details_activity));
				contactsList.add(numberDetails);
				String name = contact.getName();
				nameDetails.setKey("FN");
				nameDetails.setValue(name);
				nameDetails.setType("");
				contactsList.add(nameDetails);
			}
			cursor.close();
		}
		return contactsList;
	}

	/**
	 * Maps one Data row to a single vCard entry according to its MIME type, with keys named after
	 * vCard properties. MIME types outside the cases leave key, value and type null.
	 */
	private static VCFContactDetails getColumnValueByMimetype(Context context, Cursor cursor, String mimeType){
		VCFContactDetails details = new VCFContactDetails();
		String value;

		switch (mimeType) {
			case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
				// Passing null as the custom label makes getTypeLabel return the standard
				// localized label for the DATA2 type code.
				CharSequence customLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, null);
				details.setKey("TEL");
				details.setValue(value);
				details.setType(customLabel.toString());
				break;
			case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)) ;
				details.setKey("FN");
				details.setValue(value);
				break;
			case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
				customLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, null);
				details.setKey("EMAIL");
				details.setType(customLabel.toString());
				details.setValue(value);
				break;
			// Joins DATA1, DATA4, DATA9, DATA6 and DATA5 with single spaces and skips nulls,
			// except that a null DATA6 appends a semicolon. Example: DATA1 "Acme", DATA4
			// "Engineer" and the rest null go "Acme" -> "Acme Engineer" -> "Acme Engineer;".
			case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
				//org, data1, data4, data9, data6, data5
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)) ;
				String data5 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
				String data4 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
				String data6 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6));
				String data9 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9));
				if (value != null) {
					value = value + "";
				}else{
					value = "";
				}
				if (data4 != null) {
					value = value + " " + data4;
				}else{
					value = value + "";
				}
				if (data9 != null) {
					value = value + " "+data9;
				}else{
					value = value + "";
				}

				if (data6 != null){
					value = value + " " + data6;
				}else {
					value = value + ";";
				}
				if (data5 != null){
					value = value + " " + data5;
				}

				details.setKey("ORG");
				details.setValue(value);
				break;
			case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				details.setKey("NOTE");
				details.setValue(value);
				break;
			case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				details.setKey("URL");
				details.setValue(value);
				break;
			case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
				value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				details.setKey("NICKNAME");
				details.setValue(value);
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
				String pobox = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA10)) ;
				String city = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7)) ;
				String region = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8)) ;
				String street = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)) ;
				String postcode = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9)) ;
				type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
				customLabel = ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(context.getResources(), type, null);
				// Starts with two semicolons, then appends street, city, region, postcode and PO
				// box, each preceded by a space when not null. Example: only street "1 Main St"
				// and city "Springfield" give ";; 1 Main St Springfield".
				value = ";;";
				if(street != null){
					value = value + " " + street;
				}
				if(city != null){
					value = value + " " +city;
				}
				if(region != null){
					value = value + " "+region;
				}
				if(postcode != null){
					value = value + " "+postcode;
				}
				if(pobox != null){
					value = value + " "+pobox;
				}

				details.setKey("ADR");
				details.setValue(value);
				details.setType(customLabel.toString());
				break;
		}
		return details;
	}

	/**
	 * Builds entries from the app's own contacts provider, matching local_raw_id to the server id
	 * or its negation, so id 42 selects local_raw_id 42 or -42. Each row yields an EMAIL entry
	 * when mobile is empty and a TEL entry otherwise, and one FN entry is appended last. Returns
	 * an empty list when the cursor is null or has no rows.
	 */
	public static ArrayList<VCFContactDetails> getLocalContactsArrayList(Context context, Contact contact){
		ArrayList<VCFContactDetails> localContactsList = new ArrayList<VCFContactDetails>();
		Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
		String numberSelection = "( contact_type=1 ) AND (local_raw_id = "+contact.getServerId() + " OR "
				+"local_raw_id = " +(-1l* contact.getServerId())+")";
		String sortOrder = "contact_type DESC ,local_raw_id";
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, null, numberSelection, null, sortOrder);
		if (cursor != null && cursor.getCount() > 0) {
			boolean moveToFirst = false;
			// Positions the cursor on the first row with contact_type 1 and records that one was
			// found; the selection already limits rows to contact_type 1, so this stops on the
			// first row.
			while (cursor.moveToNext() && !cursor.isAfterLast()) {
				if (cursor.getInt(cursor.getColumnIndex("contact_type")) == 1){
					moveToFirst = true;
					break;
				}
			}
			VCFContactDetails details;
			// When no such row was found the cursor is past the end, so it is rewound and, with
			// moveToFirst still false, only the first row is read.
			if (cursor.isAfterLast()){
				cursor.moveToFirst();
			}

			String contactType;
			do {
				// contactType holds the display name of the row last read and feeds the FN value
				// for the YOU contact below.
				contactType = cursor.getString(cursor.getColumnIndex("display_name"));
				String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				details = new VCFContactDetails();
				if (TextUtils.isEmpty(mobile)) {
					String email = cursor.getString(cursor.getColumnIndex("email"));
					details.setKey("EMAIL");
					details.setType(context.getString(R.string.email_base_contact_details_activity));
					details.setValue(email);
				} else {
					details.setKey("TEL");
					details.setType(context.getString(R.string.mobile_base_contact_details_activity));
					details.setValue(mobile);
				}
				localContactsList.add(details);

				if (!moveToFirst){
					break;
				}

				if (!cursor.moveToNext() || cursor.isAfterLast()){
					break;
				}

			} while (true);
			cursor.close();
			details = new VCFContactDetails();
			details.setKey("FN");
			// For the YOU contact the provider's display name is used instead of the Contact's own
			// name.
			if (contact.getContactType() != Contact.ContactType.YOU){
				details.setValue(contact.getName());
			}else{
				details.setValue(contactType);
			}
			localContactsList.add(details);
		}
		return localContactsList;
	}

	/**
	 * Writes the contact as a vCard 3.0 file named android_<current millis>.vcf in the app's data
	 * directory and returns it. Each line is KEY;TYPE:VALUE, or KEY:VALUE when the type is null,
	 * ending in CRLF. Returns null if the package info lookup fails; an IOException after the File
	 * is created is only printed, so a partly written file may be returned.
	 */
	public static File createVcfFile(Context context, Contact contact){
		Contact.updateContactAvatar(contact);
		Drawable avatar = contact.getAvatar(null);

		ArrayList<VCFContactDetails> contactInfoList;
		// Contacts present in the system database use the Data table; all others use the app
		// provider.
		if (contact.existsInDatabase()){
			contactInfoList =  getDBContactsArrayList(context, contact);
		}else {
			contactInfoList = getLocalContactsArrayList(context, contact);
		}

		File folder = null;
		File file = null;
		try {
			PackageManager m = TeleMessageAppBase.getTeleMessageAppContext().getPackageManager();
			String s = TeleMessageAppBase.getTeleMessageAppContext().getPackageName();
			PackageInfo p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
			folder = new File(s);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			Calendar cal = Calendar.getInstance();
			file = new File(folder, "android" + "_" + cal.getTimeInMillis() + ".vcf");
			FileWriter fw = new FileWriter(file);
			fw.write("BEGIN:VCARD" + "\r\n");
			fw.write("VERSION:3.0" + "\r\n");

			for (VCFContactDetails contactInfo : contactInfoList) {
				if (contactInfo.getType() != null) {
					fw.write(contactInfo.getKey()
							+ ";" + contactInfo.getType()
							+ ":" + contactInfo.getValue() + "\r\n");
				} else {
					fw.write(contactInfo.getKey()
							+ ":" + contactInfo.getValue() + "\r\n");

				}
			}
			if (avatar != null) {
				Bitmap bitmapAvatar = drawableToBitmap(avatar);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 100 plus NO_WRAP keeps the whole base64 photo on a single PHOTO line.
				bitmapAvatar.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				final String photoString = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
				fw.write("PHOTO;ENCODING=BASE64;JPEG:"
						+ photoString
						+ "\r\n");
			}

			fw.write("END:VCARD" + "\r\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Returns the drawable's own bitmap when it is a BitmapDrawable holding one; otherwise it
	 * renders the drawable into a new ARGB_8888 bitmap. A drawable reporting a non-positive
	 * intrinsic width or height is drawn into a 1x1 bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable){
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the canvas, or draw() would paint at whatever bounds the drawable had
		// before.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Schedules SyncContactJob about 12 hours ahead. Flavors that sync periodically always
	 * schedule. Other flavors schedule only when the last recorded sync is over a week old; a
	 * missing preference reads as 0, so their first call always schedules.
	 */
	public static void startSyncContacts(Context context) {
		if (FlavorConfig.instance().syncContactPeriodically()) {
			Log.d("Contacts utils", "startSyncContacts");
			SyncContactJob.scheduleJob(context, calculteDuration());
		} else{
			long lastTimeSynced = PrefManager.getLongPref(context, R.string.last_sync_contact, 0L);
			if (System.currentTimeMillis() - lastTimeSynced > week) {
				SyncContactJob.scheduleJob(context, calculteDuration());
			}
		}
	}

	/**
	 * Returns the delay to the current time plus 12 hours, normally 43,200,000 ms. curTime is read
	 * before the Calendar is built, so the result can exceed that by the milliseconds in between.
	 */
	private static long calculteDuration() {
		long curTime = System.currentTimeMillis();

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.HOUR_OF_DAY, 12);
		long timeToSchedule = cal.getTimeInMillis() - curTime;
		Log.d("Contacts utils", "next time:" + cal.getTime().toString());
		return timeToSchedule;
	}
}
