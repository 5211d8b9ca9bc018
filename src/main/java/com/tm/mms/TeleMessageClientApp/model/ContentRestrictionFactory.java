/*
 * Lazily creates one shared AppContentRestriction whose checks throw a restriction exception when
 * media breaks a rule and return normally otherwise. The type checks defer to
 * MultimediaSupportedTypes. The size check reads the user's size preference on every call. The
 * resolution check uses fixed bounds.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.ContentRestrictionException;
import com.ExceedMessageSizeException;
import com.UnsupportContentTypeException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Gives the restriction that attached media must meet: the content types this app can show and
 * send, the message size set in the storage settings and the largest image resolution.
 */
public class ContentRestrictionFactory {
	private static ContentRestriction sContentRestriction;

	private ContentRestrictionFactory() {
	}

	public static synchronized ContentRestriction getContentRestriction() {
		if (sContentRestriction == null) {
			sContentRestriction = new AppContentRestriction();
		}
		return sContentRestriction;
	}

	private static class AppContentRestriction implements ContentRestriction {
		/** Used when the size setting is empty or not a number: 300 KB, as carriers commonly allow. */
		private static final int DEFAULT_MAX_MESSAGE_SIZE_KB = 300;
		private static final int MAX_IMAGE_WIDTH = 640;
		private static final int MAX_IMAGE_HEIGHT = 480;

		/**
		 * The limit is the "maximum MMS size" setting, read as kilobytes.
		 */
		@Override
		public void checkMessageSize(int dataSize, int mmsSize, ContentResolver resolver, Context context)
				throws ContentRestrictionException {
			// Either size below zero is rejected before the limit is read.
			if (dataSize < 0 || mmsSize < 0) {
				throw new ContentRestrictionException("Negative message size " + dataSize + " + " + mmsSize);
			}
			int maxKb = DEFAULT_MAX_MESSAGE_SIZE_KB;
			String setting = PrefManager.getStringPref(context, R.string.pref_key_maximum_mms_size_limit, "");
			// An empty setting keeps the 300 KB default; a value such as " 600 " is trimmed and
			// parsed.
			if (!TextUtils.isEmpty(setting)) {
				try {
					maxKb = Integer.parseInt(setting.trim());
				} catch (NumberFormatException e) {
					// A non-numeric setting such as "abc" also falls back to 300.
					maxKb = DEFAULT_MAX_MESSAGE_SIZE_KB;
				}
			}
			// Summed as long so two large ints cannot overflow. With setting "600" the limit is
			// 614400 bytes, so 500000 + 120000 = 620000 fails.
			if ((long) dataSize + mmsSize > maxKb * 1024L) {
				throw new ExceedMessageSizeException("Exceed message size limitation");
			}
		}

		@Override
		public void checkImageContentType(String contentType) throws ContentRestrictionException {
			// A null type is rejected here, before the lookup, with a ContentRestrictionException.
			checkNotNull(contentType);
			if (!MultimediaSupportedTypes.isSupportedImageType(contentType)) {
				throw new UnsupportContentTypeException("Unsupported image content type : " + contentType);
			}
		}

		@Override
		public void checkAudioContentType(String contentType) throws ContentRestrictionException {
			checkNotNull(contentType);
			if (!MultimediaSupportedTypes.isSupportedAudioType(contentType)) {
				throw new UnsupportContentTypeException("Unsupported audio content type : " + contentType);
			}
		}

		@Override
		public void checkVideoContentType(String contentType) throws ContentRestrictionException {
			checkNotNull(contentType);
			if (!MultimediaSupportedTypes.isSupportedVideoType(contentType)) {
				throw new UnsupportContentTypeException("Unsupported video content type : " + contentType);
			}
		}

		/**
		 * Accepts 640x480 in either orientation.
		 */
		@Override
		public void checkResolution(int width, int height) throws ContentRestrictionException {
			// Example: 480x640 fails landscape because 640 exceeds the 480 height but fits
			// portrait and passes; 700x400 fails both because 700 exceeds 640.
			boolean fitsLandscape = width <= MAX_IMAGE_WIDTH && height <= MAX_IMAGE_HEIGHT;
			boolean fitsPortrait = width <= MAX_IMAGE_HEIGHT && height <= MAX_IMAGE_WIDTH;
			if (!fitsLandscape && !fitsPortrait) {
				throw new ContentRestrictionException("Image resolution " + width + "x" + height + " is too large");
			}
		}

		/**
		 * ContentRestrictionException must be unchecked, since this method declares no throws
		 * clause.
		 */
		private static void checkNotNull(String contentType) {
			if (contentType == null) {
				throw new ContentRestrictionException("Null content type to be check");
			}
		}
	}
}
