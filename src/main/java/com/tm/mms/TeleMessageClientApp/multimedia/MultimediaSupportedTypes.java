/*
 * Classifies MIME content-type strings. Constants name the recognised types, and a static
 * initializer fills a master supported list plus per-category lists once at class load. The query
 * methods combine a case-sensitive prefix test for the category with an exact-match lookup in the
 * master list, and every query returns false for null.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import java.util.ArrayList;

public class MultimediaSupportedTypes {

	/**
	 * Image types; all seven go into both the master list and supportedImageTypes.
	 */
	public static final String IMAGE_JPEG = "image/jpeg";
	public static final String IMAGE_PJPEG = "image/pjpeg";
	public static final String IMAGE_PNG = "image/png";
	public static final String IMAGE_GIF = "image/gif";
	public static final String IMAGE_JPG = "image/jpg";
	public static final String IMAGE_BMP = "image/bmp";
	public static final String IMAGE_MICROSOFT_BMP = "image/x-ms-bmp";
	
	/**
	 * Audio types; all fifteen go into both the master list and supportedAudioTypes.
	 */
	public static final String AUDIO_MPEG3 = "audio/mpeg3";
	public static final String AUDIO_XMPEG3 = "audio/x-mpeg-3";
	public static final String AUDIO_M4A = "audio/m4a";
	public static final String AUDIO_XM4A = "audio/x-m4a";
	public static final String AUDIO_WAV = "audio/wav";
	public static final String AUDIO_XWAV = "audio/x-wav";
	public static final String AUDIO_AMR = "audio/amr";
	public static final String AUDIO_AMR_WB = "audio/amr-wb";
	public static final String AUDIO_AMR_WB_P = "audio/amr-wb+";
	public static final String AUDIO_3GPP = "audio/3gpp";
	public static final String AUDIO_3GPP2 = "audio/3gpp2";
	public static final String AUDIO_MIDI = "audio/midi";
	public static final String AUDIO_MP4 =  "audio/mp4";
	public static final String AUDIO_MPEG =  "audio/mpeg";
	public static final String AUDIO_AC3 =  "audio/ac3";
	
	public static final String VIDEO_MP4 = "video/mp4";
	public static final String VIDEIO_MPEG4 = "video/mpeg4";
	public static final String VIDEO_XM4V = "video/x-m4v";
	public static final String VIDEO_3GPP = "video/3gpp";
	public static final String VIDEO_3GP = "video/3gp";
	/**
	 * The only constant in this class not added to supportedMultimediaTypes; isVideoType also
	 * rejects it by name, so isSupportedType and isSupportedVideoType both return false for it.
	 */
	public static final String VIDEO_MPEG = "video/mpeg";
	public static final String VIDEO_MP4V_ES = "video/mp4v-es";
	
	/**
	 * Office, PDF and generic binary types; all fourteen go into the master list and
	 * supportedApplicationTypes. None has a supported-type wrapper, so callers combine
	 * isApplicationType with isSupportedType.
	 */
	public static final String APPLICATION_MSWORD = "application/msword";
	public static final String APPLICATION_EXCEL = "application/excel";
	public static final String APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";
	public static final String APPLICATION_X_EXCEL = "application/x-excel";
	public static final String APPLICATION_X_MS_EXCEL = "application/x-msexcel";
	public static final String APPLICATION_MSPOWERPOINT = "application/mspowerpoint";
	public static final String APPLICATION_POWERPOINT = "application/powerpoint";
	public static final String APPLICATION_VND_MS_POWERPOINT = "application/vnd.ms-powerpoint";
	public static final String APPLICATION_X_MS_POWERPOINT = "application/x-mspowerpoint";
	public static final String APPLICATION_PDF = "application/pdf";
	public static final String APPLICATION_DOC = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String APPLICATION_SHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String APPLICATION_PRESENTATION = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	public static final String APPLICATION_OCTET = "application/octet-stream";
	
	/**
	 * Text types; all three are in the master list, so isSupportedTextType accepts each, including
	 * text/html.
	 */
	public static final String TEXT_PLAIN = "text/plain";
	public static final String TEXT_VCARD = "text/x-vcard";
	public static final String TEXT_HTML = "text/html";
	
	/**
	 * Master list consulted by isSupportedType; it holds every constant above except VIDEO_MPEG.
	 * It is filled once in the static block and never changed afterwards by code here.
	 */
	private static final ArrayList<String> supportedMultimediaTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedImageTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedAudioTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedVideoTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedApplicationTypes = new ArrayList<String>();
	
	static {
		// Runs once at class load, before any static method can execute, so the lists are complete
		// by the first query. Insertion order only affects the linear search in contains, not
		// results.
		supportedMultimediaTypes.add(IMAGE_JPEG);
		supportedMultimediaTypes.add(IMAGE_PJPEG);
		supportedMultimediaTypes.add(IMAGE_PNG);
		supportedMultimediaTypes.add(IMAGE_GIF);
		supportedMultimediaTypes.add(IMAGE_JPG);
		supportedMultimediaTypes.add(IMAGE_BMP);
		supportedMultimediaTypes.add(IMAGE_MICROSOFT_BMP);
		
		supportedMultimediaTypes.add(AUDIO_MPEG3);
		supportedMultimediaTypes.add(AUDIO_XMPEG3);
		supportedMultimediaTypes.add(AUDIO_M4A);
		supportedMultimediaTypes.add(AUDIO_XM4A);
		supportedMultimediaTypes.add(AUDIO_WAV);
		supportedMultimediaTypes.add(AUDIO_XWAV);
		supportedMultimediaTypes.add(AUDIO_AMR);
		supportedMultimediaTypes.add(AUDIO_AMR_WB);
		supportedMultimediaTypes.add(AUDIO_AMR_WB_P);
		supportedMultimediaTypes.add(AUDIO_3GPP);
		supportedMultimediaTypes.add(AUDIO_3GPP2);
		supportedMultimediaTypes.add(AUDIO_MIDI);
		supportedMultimediaTypes.add(AUDIO_MP4);
		supportedMultimediaTypes.add(AUDIO_MPEG);
		supportedMultimediaTypes.add(AUDIO_AC3);
		
		// Master video entries: six of the seven video constants, with VIDEO_MPEG skipped.
		supportedMultimediaTypes.add(VIDEO_MP4);
		supportedMultimediaTypes.add(VIDEIO_MPEG4);
		supportedMultimediaTypes.add(VIDEO_XM4V);
		supportedMultimediaTypes.add(VIDEO_3GPP);
		supportedMultimediaTypes.add(VIDEO_3GP);
		supportedMultimediaTypes.add(VIDEO_MP4V_ES);
		
		supportedMultimediaTypes.add(APPLICATION_MSWORD);
		supportedMultimediaTypes.add(APPLICATION_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_VND_MS_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_X_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_X_MS_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_MSPOWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_POWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_VND_MS_POWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_X_MS_POWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_PDF);
		supportedMultimediaTypes.add(APPLICATION_DOC);
		supportedMultimediaTypes.add(APPLICATION_SHEET);
		supportedMultimediaTypes.add(APPLICATION_PRESENTATION);
		supportedMultimediaTypes.add(APPLICATION_OCTET);
		
		supportedMultimediaTypes.add(TEXT_PLAIN);
		supportedMultimediaTypes.add(TEXT_VCARD);
		supportedMultimediaTypes.add(TEXT_HTML);
		
		supportedImageTypes.add(IMAGE_JPEG);
		supportedImageTypes.add(IMAGE_PJPEG);
		supportedImageTypes.add(IMAGE_PNG);
		supportedImageTypes.add(IMAGE_GIF);
		supportedImageTypes.add(IMAGE_JPG);
		supportedImageTypes.add(IMAGE_BMP);
		supportedImageTypes.add(IMAGE_MICROSOFT_BMP);
		
		supportedAudioTypes.add(AUDIO_MPEG3);
		supportedAudioTypes.add(AUDIO_XMPEG3);
		supportedAudioTypes.add(AUDIO_M4A);
		supportedAudioTypes.add(AUDIO_XM4A);
		supportedAudioTypes.add(AUDIO_WAV);
		supportedAudioTypes.add(AUDIO_XWAV);
		supportedAudioTypes.add(AUDIO_AMR);
		supportedAudioTypes.add(AUDIO_AMR_WB);
		supportedAudioTypes.add(AUDIO_AMR_WB_P);
		supportedAudioTypes.add(AUDIO_3GPP);
		supportedAudioTypes.add(AUDIO_3GPP2);
		supportedAudioTypes.add(AUDIO_MIDI);
		supportedAudioTypes.add(AUDIO_MP4);
		supportedAudioTypes.add(AUDIO_MPEG);
		supportedAudioTypes.add(AUDIO_AC3);
		
		// Unlike the master list, this list omits VIDEO_3GPP as well as VIDEO_MPEG;
		// isSupportedVideoType uses the master list, so it still accepts video/3gpp.
		supportedVideoTypes.add(VIDEO_MP4);
		supportedVideoTypes.add(VIDEIO_MPEG4);
		supportedVideoTypes.add(VIDEO_XM4V);
		supportedVideoTypes.add(VIDEO_3GP);
		supportedVideoTypes.add(VIDEO_MP4V_ES);
		
		supportedApplicationTypes.add(APPLICATION_MSWORD);
		supportedApplicationTypes.add(APPLICATION_EXCEL);
		supportedApplicationTypes.add(APPLICATION_VND_MS_EXCEL);
		supportedApplicationTypes.add(APPLICATION_X_EXCEL);
		supportedApplicationTypes.add(APPLICATION_X_MS_EXCEL);
		supportedApplicationTypes.add(APPLICATION_MSPOWERPOINT);
		supportedApplicationTypes.add(APPLICATION_POWERPOINT);
		supportedApplicationTypes.add(APPLICATION_VND_MS_POWERPOINT);
		supportedApplicationTypes.add(APPLICATION_X_MS_POWERPOINT);
		supportedApplicationTypes.add(APPLICATION_PDF);
		supportedApplicationTypes.add(APPLICATION_DOC);
		supportedApplicationTypes.add(APPLICATION_SHEET);
		supportedApplicationTypes.add(APPLICATION_PRESENTATION);
		supportedApplicationTypes.add(APPLICATION_OCTET);
		
		// TEXT_HTML is also filed under application types here, on top of its entry in the master
		// list.
		supportedApplicationTypes.add(TEXT_HTML);
	}

	/**
	 * Private constructor: the class only offers static members and cannot be instantiated from
	 * outside.
	 */
	private MultimediaSupportedTypes() {
	}
	
	/**
	 * Exact, case-sensitive match through String.equals, so case changes or parameters fail:
	 * image/jpeg is true, while IMAGE/JPEG or image/jpeg; name=a are false.
	 */
	public static boolean isSupportedType(String contentType)
	{
		return ((contentType != null) && (supportedMultimediaTypes.contains(contentType)));
	}
	
	/**
	 * Both checks must pass: the image/ prefix and an exact master-list entry. image/png is true;
	 * image/webp has the prefix but no entry, so it is false.
	 */
	public static boolean isSupportedImageType(String contentType)
	{
		return isImageType(contentType) && isSupportedType(contentType);
	}

	/**
	 * Same pattern for audio: audio/amr-wb+ is true, audio/ogg is false.
	 */
	public static boolean isSupportedAudioType(String contentType)
	{
		return isAudioType(contentType) && isSupportedType(contentType);
	}

	/**
	 * Relies on isVideoType and the master list, not supportedVideoTypes: video/3gpp is true here
	 * although that category list lacks it, while video/mpeg fails isVideoType.
	 */
	public static boolean isSupportedVideoType(String contentType)
	{
		return isVideoType(contentType) && isSupportedType(contentType);
	}
	
	/**
	 * text/plain, text/x-vcard and text/html return true; any other text/ type is false.
	 */
	public static boolean isSupportedTextType(String contentType)
	{
		return isTextType(contentType) && isSupportedType(contentType);
	}
	
	/**
	 * Prefix tests are case-sensitive and ignore the master list, so image/webp counts as an image
	 * type though unsupported, and Image/png does not count at all.
	 */
	public static boolean isImageType(String type) {
		return type != null && type.startsWith("image/");
	}
	
	public static boolean isAudioType(String type) {
		return type != null && type.startsWith("audio/");
	}
	
	public static boolean isVideoType(String type) {
		// The prefix must match exactly, but the video/mpeg exclusion ignores case: video/MPEG is
		// rejected, while VIDEO/mpeg already fails the prefix.
		if (type != null && type.startsWith("video/")&& (!type.equalsIgnoreCase(VIDEO_MPEG))) {
			return true;
		}
		return false;
	}
	
	public static boolean isApplicationType(String type) {
		// Accepts any application/ subtype, including ones absent from the lists, such as
		// application/zip.
		return type != null && type.startsWith("application/");
	}
	
	public static boolean isTextType(String type) {
		// Any text/ subtype passes, for example text/csv, even though it is not supported.
		return type != null && type.startsWith("text/");
	}
	
	/**
	 * Matches vcard anywhere in the string, case-sensitively and without needing a text/ prefix:
	 * text/x-vcard and text/vcard are true, text/x-VCARD is false.
	 */
	public static boolean isVcardType(String type) {
		return type != null && type.contains("vcard");
	}
}
