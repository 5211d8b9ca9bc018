/*
 * Places playable DRM copies in a "drm" folder under the app's cache directory, and empties that
 * folder.
 */
package com.tm.mms.TeleMessageClientApp.drm;

import android.content.Context;

import com.tm.logger.Log;

import java.io.File;

/**
 * Keeps the playable copies of DRM media in one folder of the app's cache, and clears it.
 */
public class DrmUtils {
	private static final String TAG = "DrmUtils";
	private static final String STORAGE_DIR = "drm";

	private DrmUtils() {
	}

	static File getStorageDir(Context context) {
		return new File(context.getCacheDir(), STORAGE_DIR);
	}

	/**
	 * Deletes every copy left in the DRM storage, at start and at termination.
	 */
	public static void cleanupStorage(Context context) {
		// listFiles gives null when the folder does not exist yet, so there is nothing to clear.
		// Only entries directly in it are deleted; a failed delete is logged and the loop goes on.
		File[] files = getStorageDir(context).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.delete()) {
				Log.w(TAG, "cleanupStorage: cannot delete " + file);
			}
		}
	}
}
