/*
 * Models a vCard attachment. When it is built from a content URI, it copies the decoded card text
 * into the app's files directory and picks a content type. Later, on demand, it re-reads the URI
 * and parses the card into a list of labelled contact entries. Both reads pass the raw stream
 * through UriChooser.getDecipheredInStream and decode the bytes as UTF-8. Parsing is lazy and
 * cached in two fields: getVcardName triggers it, while getContactInfo only returns what an
 * earlier getVcardName call filled in, so it returns null before that. Errors are printed rather
 * than thrown.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcard.PropertyNode;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardException;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardParser;
import com.tm.mms.TeleMessageClientApp.data.vcard.VDataBuilder;
import com.tm.mms.TeleMessageClientApp.data.vcard.VNode;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom_backup.events.Event;

public class VCardModel extends MediaModel {
	/**
	 * Entries built from recognised vCard properties, one per property; null until a parse reaches
	 * the point where the list is created.
	 */
	private List<VCardContact> _contactInfo;
	/**
	 * Value of the last FN property seen while parsing; stays null for a card without FN.
	 */
	private String _contactName;

	public VCardModel(Context context, Uri uri) throws MmsException {
		this(context, null, uri);
	}

	public VCardModel(Context context, String contentId, Uri uri) throws MmsException {
		super(context, "vcard", contentId, uri);
		initModelFromUri(uri);
	}

	/**
	 * Builds a model from an existing source name without copying or parsing anything; contact
	 * data is parsed later on demand.
	 */
	public VCardModel(Context context, String contentId, String src, Uri uri)
			throws MmsException {
		super(context, "vcard", contentId, src, uri);
	}

	/**
	 * Parses only while the name is null; because setContactInfo skips its work once the list
	 * exists, a card without FN is parsed once and then keeps returning null.
	 */
	public String getVcardName() {
		if (_contactName == null)
			setContactInfo();
		return _contactName;
	}

	public List<VCardContact> getContactInfo() {
		return _contactInfo;
	}
	/**
	 * Copies the vCard at {@code uri} into a file in the app's files directory.
	 * Afterwards {@code mSrc} is set to the path of {@code uri}.
	 *
	 * @param uri
	 */
	private void initModelFromUri(Uri uri) {
		Cursor cat = null;
		InputStream is = null;
		FileOutputStream os = null;
		OutputStreamWriter fw = null;
		try {
			// The cursor is only used for the display name below; a null cursor or an empty result
			// leaves the default file name.
			cat = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, null, null, null, null);
			is = mContext.getContentResolver().openInputStream(uri);
			// reading the string from the file
			InputStream decipheredIs = UriChooser.getDecipheredInStream(is, mUri);
			byte[] bytesRead = new byte[1000];
			StringBuilder contactsString = new StringBuilder();
			ByteArrayOutputStream allBytes = new ByteArrayOutputStream();
			int numReadBytes = 0;
			// read returns -1 at end of stream; each chunk is copied into an array of exactly the
			// bytes read, so bytes left from an earlier, longer chunk are not written.
			while ((numReadBytes = decipheredIs.read(bytesRead)) >= 0) {
				byte[] newData = new byte[numReadBytes];
				for (int i = 0; i < newData.length; i++)
					newData[i] = bytesRead[i];
				allBytes.write(newData, 0, newData.length);
			}
			// Decodes all bytes at once, so multi-byte UTF-8 characters split across chunk
			// boundaries stay intact.
			contactsString.append(allBytes.toString("UTF-8"));

			// creating the file for writing the temporary string
			String path = mContext.getFilesDir().getAbsolutePath();
			if (!path.endsWith("/"))
				path = path + "/";
			String fileName = "contact.vcard";
			if (cat != null && cat.moveToNext()) {
				try {
					String fn = cat.getString(cat.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
					if (!TextUtils.isEmpty(fn)) {
						// Keeps only the last path element of the display name and rejects . and
						// .., so the copy lands directly in the files directory; for example
						// a/b/card.vcf becomes card.vcf.
						String name = new File(fn).getName();
						if (!TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name))
							fileName = name;
					}
				} catch (Exception ex) {

				}
			}
			String filePath = path + fileName;
			File vcardFile;
			vcardFile = new File(filePath);
			// An earlier copy with the same name is replaced, so two cards with the same display
			// name share one file.
			if (vcardFile.exists()) {
				vcardFile.delete();
			}
			vcardFile.createNewFile();
			os = new FileOutputStream(filePath);
			// writing the string to the new file
			fw = new OutputStreamWriter(os, "UTF-8");
			fw.write(contactsString.toString());
			fw.flush();
			mSrc = filePath;
			try {
				String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
				mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			} catch (Exception ex) {
			}
			// Falls back to text/x-vcard when MimeTypeMap has no mapping for the extension or the
			// lookup threw.
			if (TextUtils.isEmpty(mContentType)) {
				mContentType = "text/x-vcard";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (cat != null)
				cat.close();
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mSrc = uri.getPath();
	}

	private void setContactInfo() {
		// The whole body runs only while no list exists. A failed parse leaves the list null, so a
		// later call tries again, while an exception midway through the loop leaves a partial
		// list.
		if (_contactInfo == null) {
			InputStream is = null;
			try {
				is = mContext.getContentResolver().openInputStream(getUri());
				// Reads from getUri() again rather than from the copy written by initModelFromUri.
				InputStream decipheredIs = UriChooser.getDecipheredInStream(is, getUri());
				StringBuilder sb = new StringBuilder();
				ByteArrayOutputStream allBytes = new ByteArrayOutputStream();
				byte[] bytesRead = new byte[1024];
				int numReadBytes = 0;
				while ((numReadBytes = decipheredIs.read(bytesRead)) >= 0) {
					byte[] newData = new byte[numReadBytes];
					for (int i = 0; i < newData.length; i++)
						newData[i] = bytesRead[i];
					allBytes.write(newData, 0, newData.length);
				}
				sb.append(allBytes.toString("UTF-8"));
				String contactsString = sb.toString();
				System.out.println(contactsString);
				// parsing the vCard string
				VCardParser parser = new VCardParser();
				VDataBuilder builder = new VDataBuilder();
				// parse returns false when the text is not a valid vCard; the exception is caught
				// below, so the caller just sees null results.
				if (!parser.parse(contactsString, "UTF-8", builder)) {
					throw new VCardException("Could not parse vCard file: ");
				}
				List<VNode> pimContacts = builder.vNodeList;
				_contactInfo = new ArrayList<VCardContact>();
				// Each property of each card becomes at most one entry, labelled with a localized
				// resource string; unknown properties are skipped by setting extracted to false.
				for (VNode contact : pimContacts) {
					ArrayList<PropertyNode> props = contact.propList;
					for (PropertyNode node : props) {
						VCardContact c = new VCardContact();
						boolean extracted = true;
						if ("FN".equals(node.propName)) {
							// FN also sets the name field; with several FN properties or several
							// cards, the last one wins.
							_contactName = node.propValue;
							c.setKey(mContext.getString(R.string.vcard_name));
							c.setFullName(true);
						} else if ("TEL".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_phone));
						} else if ("EMAIL".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_email));
						} else if ("URL".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_url));
						} else if ("ADR".equals(node.propName)) {
							// Joins the semicolon-separated ADR parts with spaces and drops empty
							// ones. Trace for a;;Main St;City: a is appended, the empty part
							// between ;; is skipped, Main St follows, and the tail after the last
							// ; is appended, giving a Main St City.
							String temp = node.propValue;
							int previousIndex = 0;
							int nextIndex = temp.indexOf(';', previousIndex);
							StringBuffer sb2 = new StringBuffer();
							while (nextIndex != -1) {
								String value = temp.substring(previousIndex, nextIndex);
								if (!TextUtils.isEmpty(value)) {
									sb2.append(value);
									sb2.append(" ");
								}
								previousIndex = nextIndex + 1;
								// A trailing semicolon ends the loop here without appending an
								// empty tail.
								if (previousIndex >= temp.length())
									break;
								nextIndex = temp.indexOf(';', previousIndex);
								if (nextIndex == -1) {
									value = temp.substring(previousIndex, temp.length());
									sb2.append(value);
								}
							}
							node.propValue = sb2.toString();
							c.setKey(mContext.getString(R.string.vcard_address));
						} else if ("ORG".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_organization));
						} else if ("X-NICKNAME".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_nickname));
						} else if ("TITLE".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_organization_location));
						} else if ("PHOTO".equals(node.propName)) {
							c.setImage(true);
							c.setKey(mContext.getString(R.string.vcard_image));
						} else if ("NOTE".equals(node.propName)) {
							c.setKey(mContext.getString(R.string.vcard_notes));
						} else {
							extracted = false;
						}
						if (extracted) {
							c.setValue(node.propValue);
							// Only the first TYPE parameter is used, except that a leading voice
							// is replaced: VOICE,CELL gives CELL, VOICE alone gives OTHER, and
							// HOME stays HOME.
							if (node.paramMap_TYPE != null) {
								Iterator<String> it = node.paramMap_TYPE.iterator();
								if (it.hasNext()) {
									String type = it.next();
									if (type.toLowerCase().equals("voice") && it.hasNext())
										type = it.next();
									else if (type.toLowerCase().equals("voice") && !it.hasNext())
										type = "OTHER";
									c.setType(type);
								} else
									c.setType(null);
							} else
								c.setType(null);
							_contactInfo.add(c);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * vCards react to no media events.
	 */
	@Override
	public void handleEvent(Event evt) {}
}
