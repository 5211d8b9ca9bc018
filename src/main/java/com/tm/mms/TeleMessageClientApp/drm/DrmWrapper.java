/*
 * Holds a DRM item's received and playable bytes and, on demand, writes the playable bytes to a
 * temporary file in the DrmUtils folder, keeping its uri for later calls.
 */
package com.tm.mms.TeleMessageClientApp.drm;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A DRM-protected media item: the original (protected) data as received, its content type and
 * the playable data. A playable copy is written to the app's DRM storage when a model needs a
 * uri for it; DrmUtils.cleanupStorage removes those copies.
 */
public class DrmWrapper {
	private final String mContentType;
	private final byte[] mOriginalData;
	private final byte[] mDecryptedData;
	private Uri mDecryptedUri;

	public DrmWrapper(String contentType, byte[] originalData, byte[] decryptedData) {
		mContentType = contentType;
		mOriginalData = originalData;
		mDecryptedData = decryptedData;
	}

	public String getContentType() {
		return mContentType;
	}

	public byte[] getOriginalData() {
		return mOriginalData;
	}

	public byte[] getDecryptedData() {
		return mDecryptedData;
	}

	/**
	 * Writes the playable data into the DRM storage once and returns the file's uri.
	 */
	public synchronized Uri getDecryptedUri(Context context) throws IOException {
		// Synchronized with this check, so concurrent callers share one file. If creating or
		// writing fails, the uri stays null and the next call writes a new file.
		if (mDecryptedUri == null) {
			File dir = DrmUtils.getStorageDir(context);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			// createTempFile gives a unique name starting with "drm_" and ending in ".tmp"; null
			// playable data yields an empty file.
			File file = File.createTempFile("drm_", null, dir);
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (mDecryptedData != null) {
					out.write(mDecryptedData);
				}
			} finally {
				out.close();
			}
			mDecryptedUri = Uri.fromFile(file);
		}
		return mDecryptedUri;
	}
}
