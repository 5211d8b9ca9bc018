/*
 * Downloads a message's attachment from the server and turns the result into stored message parts.
 * initialize must run first: it reads the first part row whose cid is not '<text_0>', builds the
 * download URL from its cl column, and keeps the content type, file path and target URI in fields.
 * postRun runs after the transfer. If response data came back, it is parsed as JSON and the status
 * is set to 10. Otherwise it adds a preview part for video or image, writes status 12 with the
 * file size, may auto-forward, and may copy the file to the archive. A TMProgress is registered
 * under the message id here and removed on cancel, error or result.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.archive.ArchiveManager;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TMForwardManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class TMDownloadMultimediaRequest extends TMRequest {

	public final String TAG = "TMDownloadMultimediaRequest";
	Uri mMsgUri;
	TMProgress progress;
	Handler handler;
	Runnable runnable;
	String _contentType;
	String mPath;
	String saveFileName = null;

	/**
	 * Registers the progress under the message id so other code can look it up, with 2048000 as a
	 * placeholder maximum until updateDownloadProgress reports the real total; the handler is
	 * bound to the main looper so progress changes run on the UI thread.
	 */
	public TMDownloadMultimediaRequest(Context context, ITMRequest iTmRequest,
			ITMNetorkManager manager, Uri msgUri) {
		super(context, iTmRequest, manager);
		mMsgUri = msgUri;
		handler = new Handler(_context.getMainLooper());
		disableTimeOut = true;
		long id = ContentUris.parseId(mMsgUri);
		progress = new TMProgress(this);
		CommonUtils.getInstance(_context).putProgress(id, progress);
		progress.setMaximum(2048000);
	}

	@Override
	public void cancelRequest() {
		// Writes status 14 to the message row before the progress entry is dropped and the base
		// request cancels.
		updateMessageStatus(14);
		removeProgress();
		super.cancelRequest();
	}

	@Override
	public void updateDownloadProgress(final int downloadSize, final int totalSize) {
		super.updateDownloadProgress(downloadSize, totalSize);

		if(progress != null) {
			// Each call replaces the runnable field, and progress is checked again inside run
			// because removeProgress may null it after posting but before the main thread runs it.
			runnable = new Runnable() {
				@Override public void run() {
					if (progress != null) {
						progress.setCurrent(downloadSize);
						progress.setMaximum(totalSize);
					}
				}
			};
			handler.post(runnable);
		}
	}

	@Override
	protected void preExecute() throws Exception {
	}

	/**
	 * Only the first matching row is used; if the cursor is empty the URL, downloadUri and mPath
	 * stay unset and the status still becomes 11.
	 */
	public void initialize() {
		JsonIPRequestBuilder jsonIPRequestBuilder = new JsonIPRequestBuilder(_context);
		_postString = jsonIPRequestBuilder.getRequest().toString();

		long id = ContentUris.parseId(mMsgUri);
		Uri partUri = Uri.parse("content://mms/" + id + "/part");
		partUri = CommonUtils.appendIPParameter(partUri);
		String selection = null;
		String[] projection = new String[] {"cl", "_id", "_data", "ct"};
		selection = "cid!='<text_0>'";
		Cursor partsCursor = SqliteWrapper.query(_context, _context.getContentResolver(), partUri, projection, selection, null, null);

		if (partsCursor.moveToNext()) {
			_contentType = partsCursor.getString(partsCursor.getColumnIndex("ct"));
			String cl = partsCursor.getString(partsCursor.getColumnIndex("cl"));
			// Only the last path segment is URL-encoded; e.g. cl "files/a/my pic.jpg" gives index
			// 8, saveFileName "my pic.jpg" and a URL path of "files/a/my+pic.jpg".
			int index = cl.lastIndexOf('/') + 1;
			saveFileName = cl.substring(index);
			try {
				cl = cl.substring(0, index) + URLEncoder.encode(cl.substring(index), "utf-8");
			} catch (UnsupportedEncodingException e) {
				 e.printStackTrace();
			}
			setUrl(Definitions.getBase() + "/" + cl);
			long partId = partsCursor.getLong(partsCursor.getColumnIndex("_id"));
			downloadUri = IPMultimedia.getMultimediaUri(Uri.parse("content://mms/part/" + partId));
			mPath = partsCursor.getString(partsCursor.getColumnIndex("_data"));
		}

		partsCursor.close();
		updateMessageStatus(11);
	}
	/**
	 * Converts a small plain-text attachment into the message body: it needs size above 0 and
	 * below 4096 bytes (4095/1024 is 3, 4096/1024 is 4), a text type that is not vCard, and an
	 * empty text in the existing '<text_0>' part.
	 */
	private void convertTextToBody(long size) {
		Log.d(TAG,"convertTextToBody size:" + size);
		if(size <= 0 || (size/1024) >= 4 ||
			!MultimediaSupportedTypes.isTextType(_contentType) ||
			MultimediaSupportedTypes.isVcardType(_contentType))
			return ;
		long id = ContentUris.parseId(mMsgUri);
		Uri partUri = Uri.parse("content://mms/" + id + "/part");

		partUri = CommonUtils.appendIPParameter(partUri);
		String selection = null;
		String[] projection = new String[] {"text"};
		selection = "cid= '<text_0>'";

		boolean textEmpty = true;

		Cursor partsCursor = SqliteWrapper.query(_context, _context.getContentResolver(),
					partUri, projection, selection, null, null);
		while (partsCursor.moveToNext()) {
			String textBody = partsCursor.getString(partsCursor.getColumnIndex("text"));
			if(!TextUtils.isEmpty(textBody)) {
				textEmpty = false;
			}
			// Only the first '<text_0>' row is checked.
			break;
		}
		partsCursor.close();

		if(!textEmpty)
			return;
		Log.d(TAG,"start convert");
		String text = readTextFile();
		//Create a part
		Uri msgUri = Uri.parse("content://mms/" + id + "/part");
		ContentValues values1 = new ContentValues();
		values1.put("text", text);
		values1.put("cl", "text_0.txt");
		values1.put("cid", "<text_0>");
		values1.put("ct", "text/plain");

		SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(msgUri), values1);
		Log.d(TAG,"delete file = " + new File(mPath).delete());
		deletePart(id);
		IPMsgItem msgItem = CommonUtils.getInstance(_context).getIPMsgItem(id);
		msgItem.reBuildMsgItem(_context, mMsgUri);
	}
	private void deletePart(long id) {
		// Matches on both content type and file path, so only part rows pointing at this
		// downloaded file are removed.
		Uri partUri = Uri.parse("content://mms/" + id + "/part");
		int res = SqliteWrapper.delete(_context, _context.getContentResolver(),
		                CommonUtils.appendIPParameter(partUri), "ct = ? AND _data = ?",
				new String[] {_contentType, mPath});
		Log.d(TAG, "deletePart msgId=" + id + " res= " + res);
	}

	/**
	 * Appends '\n' after every line, so the result ends with a newline even when the file does
	 * not; an IOException is swallowed and whatever was read so far (possibly "") is returned.
	 */
	private String readTextFile() {
		File fl = new File(mPath);
		StringBuilder sb = new StringBuilder();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(fl));
			String aux;
			while ((aux = br.readLine()) != null) {
				sb.append(aux);
				sb.append('\n');
			}
			br.close();
		} catch (IOException e) {
		}
		return sb.toString();
	}

	@Override
    protected void postExecute() throws Exception {
    }

    @Override
    protected void postRun() throws Exception {
		if(_messageData != null) {
			getJasonObject();
			updateMessageStatus(10);
		} else {
			File encryptedFile = null;
			long size = 0;
			// With no path, size stays 0, so updateMessageStatus skips both m_size and the text
			// conversion.
			if(!StringUtils.isEmpty(mPath)){
				encryptedFile = new File(mPath);
				size = encryptedFile.length();
			}

			if (MultimediaSupportedTypes.isVideoType(_contentType)) {
				long id = ContentUris.parseId(mMsgUri);
				Uri partUri = Uri.parse("content://mms/" + id + "/part");
				createPreviewPart(partUri);
				// Drops the cached IPMsgItem for this message after the preview part is added.
				CommonUtils.getInstance(_context).removeIPMsgItem(id);
			}
			else if (MultimediaSupportedTypes.isImageType(_contentType)) {
				long id = ContentUris.parseId(mMsgUri);
				Uri partUri = Uri.parse("content://mms/" + id + "/part");
				createImagePreview(partUri);
				CommonUtils.getInstance(_context).removeIPMsgItem(id);
			}
			// Runs convertTextToBody before the status row is written, so a small text attachment
			// is already turned into body text when forwarding starts.
			updateMessageStatus(12,size);
			handleForwardMessage();
			CommonUtils.sendObserverEvent(_context);
			//Copy to AA
			if (ArchiveManager.getInstance(_context).getSaveState(_context)) {
				// Copies the downloaded file into the "aa_archiver" folder under its original
				// name, registers that name with ArchiveManager, then removes the copy through
				// deleteAAfile with the same folder and name.
				File archiveFile = CommonUtils.writeFileOnInternalStorage(_context,"aa_archiver",saveFileName,new FileInputStream(encryptedFile));
				ArchiveManager.updateFilesMms(_context,archiveFile.getName());
				CommonUtils.deleteAAfile(_context,"aa_archiver",saveFileName);
			}
		}
	}

	public void handleForwardMessage() {
		Log.d(TAG,"handleForwardMessage");
		// Forwarding happens only when the auto-forward preference is on and a forward number is
		// set.
		boolean isAutoForwardOn = PrefManager.getBooleanPref(
	    		_context, R.string.pref_key_enable_auto_forward, false);
		String forwardNumber = PrefManager.getStringPref(_context,
				R.string.pref_key_set_auto_forward_number, "");
		if (isAutoForwardOn && !TextUtils.isEmpty(forwardNumber)) {
			final TMForwardManager tmForwardManager = new TMForwardManager(
					_context);
			long msgId = ContentUris.parseId(mMsgUri);
			Cursor cursor = SqliteWrapper.query(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(mMsgUri), null, null, null, null);
			String senderPhoneNumber = "";
			if(cursor!=null)
			{
				if(cursor.moveToFirst())
				{
					// The ct_t column of the message row is used as the sender number for the
					// contact lookup.
					senderPhoneNumber = cursor.getString(cursor.getColumnIndex("ct_t"));
				}
			}
			cursor.close();
			final Contact contact = Contact.get(senderPhoneNumber, true);
			String senderName = contact.getName();

			MessageItem messageItem = new MessageItem(_context, null, msgId, 0,
					senderName, null, 0);

			messageItem.setTmMsgType(2);
			final Contact mContactRecipient = Contact.get(forwardNumber, true);
			ContactList contactList = new ContactList();
			contactList.add(mContactRecipient);
			// The recipient conversation is fetched and the message is reloaded into a new
			// IPMsgItem, which replaces the cached one for this id.
			final Conversation conversationForward = Conversation.get(_context, contactList, true, true);
			Uri msgUri = ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, msgId);
			IPMsgItem item = new IPMsgItem();
			item.load(_context, msgUri);
			CommonUtils.getInstance(_context).putIPMsgItem(msgId, item);

			long localThreadId = conversationForward.getLocalThreadId();
			// Falls back to the conversation's thread id when no local thread id (value 0 or less)
			// exists.
			if (localThreadId <= 0){
				localThreadId = conversationForward.getThreadId();
			}
			messageItem.setThreadId((int) localThreadId);

			String forwardMessage = "";
			// The body is wrapped as e.g. "FW:{ORIGINAL- hi} " for body "hi", or "FW:{ORIGINAL- }
			// " when the body is null.
			forwardMessage += "FW:{";
			forwardMessage += "ORIGINAL- ";
			if( item.body!=null ) {
				forwardMessage += item.body;
			}
			forwardMessage += "} ";

			// no signature for video attachments
			if (item.attachmentType != 3
					&& item.attachmentType != 15) {
				forwardMessage = SignatureUtils.addSignature(_context,
						forwardMessage, conversationForward.getUri(),
						localThreadId);
			}
			tmForwardManager.sendMediaMessage(forwardNumber,
					IPMultimedia.createNewDraftFromMsgItem(_context, messageItem, forwardNumber, ""),
					forwardMessage);
			CommonUtils.sendObserverEvent(_context);
		}
	}

	/**
	 * Inserts a '<video_preview>' part with ct 8, then writes a JPEG thumbnail at quality 50 into
	 * it; a failed write is only printed and the inserted row stays.
	 */
	public void createPreviewPart(Uri partUri) {
        ContentValues values = new ContentValues();
        values = new ContentValues();
        values.put("cl","original file");
        values.put("cid", "<video_preview>");
        values.put("ct", 8);
		Uri previewPartUri = SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), values);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap b = VideoAttachmentView.createVideoThumbnail(_context,downloadUri);
		// When no video frame can be made, a bundled placeholder drawable is used so the preview
		// part is never left empty.
		if(b == null) {
			b = BitmapFactory.decodeResource(_context.getResources(),R.drawable.ic_missing_thumbnail_video);
		}
		// The first conversion gives the width and the second the height: landscape or square
		// frames become 151x115 dp, portrait ones 115x151 dp, e.g. 302x230 px at density 2. Aspect
		// ratio is not kept.
		int logicalSide = 151;
		if(b.getHeight() > b.getWidth()) {
			logicalSide = 115;
		}
		float screenSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logicalSide,_context.getResources().getDisplayMetrics());
		logicalSide = 115;
		if(b.getHeight() > b.getWidth()) {
			logicalSide = 151;
		}
		int x = (int) screenSize;
		screenSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logicalSide,_context.getResources().getDisplayMetrics());
		b = Bitmap.createScaledBitmap(b, x,(int) screenSize, false);
		b.compress(Bitmap.CompressFormat.JPEG, 50, os);
		byte[] buffer = os.toByteArray();

		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		try {
			OutputStream out = _context.getContentResolver().openOutputStream(IPMultimedia.getMultimediaUri(previewPartUri));

			byte[] buf = new byte[100 * 1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same flow as createPreviewPart, but with cid '<image_preview>' and a thumbnail requested at
	 * 200 dp converted to pixels for both width and height.
	 */
	public void createImagePreview(Uri partUri) {
		ContentValues values = new ContentValues();
		values = new ContentValues();
		values.put("cl","original file");
		values.put("cid", "<image_preview>");
		values.put("ct", 8);
		Uri previewPartUri = SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), values);
		float thumbnailSize = CommonUtils.convertDpToPixel(200,_context);
		Bitmap thumbnailBitmap = CommonUtils.convertAndCompressUriToBitmap(downloadUri.toString(), thumbnailSize, thumbnailSize); // create a thumbnail
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 50, os); // compress the thumbnail to be bytes
		byte[] buffer = os.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);

		try {
			OutputStream out = _context.getContentResolver().openOutputStream(IPMultimedia.getMultimediaUri(previewPartUri));
			byte[] buf = new byte[100 * 1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void updateMessageStatus(int status) {
		updateMessageStatus(status, 0);
    }

	/**
	 * Always writes st and notifies observers; a positive size also stores m_size and first runs
	 * the text-to-body conversion. An update that matches no row is only logged.
	 */
	public void updateMessageStatus(int status, long size) {
        ContentValues values = new ContentValues();
        values.put("st", status);
		if (size>0) {
			convertTextToBody(size);
			values.put("m_size", size);
		}
		int res = SqliteWrapper.update(_context, _context.getContentResolver(),
                CommonUtils.appendIPParameter(mMsgUri), values, null, null);
        if (res == 0)
            Log.e(TAG, "failed to update state");
        CommonUtils.sendObserverEvent(_context);
    }

	@Override
    public boolean workSerial() {
        return true;
    }
	@Override
	protected void deleteFile() {
	}
	@Override
	protected Object setError() {
		// Errors write status 10, the same value postRun sets when the response carries data.
		updateMessageStatus(10);
		removeProgress();
		return super.setError();
	}

	@Override
	protected Object setResult() {
		removeProgress();
		CommonUtils.sendObserverEvent(_context);
		return super.setResult();
	}

	/**
	 * Detaches the observer, removes the registry entry and nulls the field, so later calls do
	 * nothing and pending progress runnables skip their update.
	 */
	private void removeProgress() {
		if(progress != null) {
			long id = ContentUris.parseId(mMsgUri);
			progress.registerObserver(null);
			CommonUtils.getInstance(_context).removeProgress(id);
			progress = null;
		}
	}
}
