package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pdu.PduBody;
import com.tm.mms.TeleMessageClientApp.pdu.PduPart;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The slides a composed or received multimedia message is made of, and their conversion to and
 * from the message parts (PduBody) kept in the message store.
 */
public class SlideshowModel extends Model {
	private static final String TAG = "Mms/slideshow";

	private final LayoutModel mLayout;
	private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();
	private long mCurrentMessageSize;

	private SlideshowModel(LayoutModel layout) {
		mLayout = layout;
	}

	public static SlideshowModel createNew(Context context) {
		return new SlideshowModel(new LayoutModel());
	}

	/**
	 * Loads the parts of a stored message into slides.
	 */
	public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
		return createFromPduBody(context, PduPersister.getPduPersister(context).load(uri).getBody());
	}

	/**
	 * Puts each text, image, video, audio and vCard part on the current slide, and starts a new
	 * slide when the current one already holds that kind of media, or audio for a video. Other
	 * parts (SMIL) are skipped.
	 */
	public static SlideshowModel createFromPduBody(Context context, PduBody body) throws MmsException {
		SlideshowModel slideshow = createNew(context);
		SlideModel slide = null;
		int count = body == null ? 0 : body.getPartsNum();
		for (int i = 0; i < count; i++) {
			PduPart part = body.getPart(i);
			MediaModel media = createMedia(context, slideshow.mLayout, part);
			if (media == null) {
				continue;
			}
			if (slide == null || hasKind(slide, media)) {
				slide = new SlideModel(slideshow);
				slideshow.add(slide);
			}
			slide.add(media);
		}
		return slideshow;
	}

	private static MediaModel createMedia(Context context, LayoutModel layout, PduPart part) throws MmsException {
		String type = part.getContentType();
		if (TextUtils.isEmpty(type)) {
			return null;
		}
		String src = part.generateLocation();
		Uri uri = part.getDataUri();
		if (MultimediaSupportedTypes.isVcardType(type) || "text/vcard".equalsIgnoreCase(type)) {
			return new VCardModel(context, type, src, uri);
		} else if (type.startsWith("text/")) {
			byte[] data = part.getData();
			return new TextModel(context, type, src, data != null ? data : new byte[0], layout.getTextRegion());
		} else if (uri == null) {
			return null;
		} else if (MultimediaSupportedTypes.isImageType(type)) {
			return new ImageModel(context, type, src, uri, layout.getImageRegion());
		} else if (MultimediaSupportedTypes.isVideoType(type)) {
			return new VideoModel(context, type, src, uri, layout.getImageRegion());
		} else if (MultimediaSupportedTypes.isAudioType(type)) {
			return new AudioModel(context, type, src, uri);
		}
		Log.v(TAG, "skipping part of type " + type);
		return null;
	}

	private static boolean hasKind(SlideModel slide, MediaModel media) {
		if (media instanceof TextModel) {
			return slide.hasText();
		} else if (media instanceof ImageModel || media instanceof VideoModel) {
			return slide.hasImage() || slide.hasVideo() || (media instanceof VideoModel && slide.hasAudio());
		} else if (media instanceof AudioModel) {
			return slide.hasAudio() || slide.hasVideo();
		}
		return slide.hasVcard();
	}

	public void add(SlideModel slide) {
		// The slide reports its size to this slideshow itself, as media are added to it.
		mSlides.add(slide);
		for (IModelChangedObserver observer : mModelChangedObservers) {
			slide.registerModelChangedObserver(observer);
		}
		notifyModelChanged(true);
	}

	public SlideModel get(int location) {
		return mSlides.get(location);
	}

	public int size() {
		return mSlides.size();
	}

	public LayoutModel getLayout() {
		return mLayout;
	}

	public long getCurrentMessageSize() {
		return mCurrentMessageSize;
	}

	void changeMessageSize(int delta) {
		mCurrentMessageSize += delta;
	}

	/**
	 * One part per media, in slide order. Text goes inline as UTF-8; other media point at their
	 * uri, which the persister copies from.
	 */
	public PduBody toPduBody() {
		PduBody body = new PduBody();
		for (SlideModel slide : mSlides) {
			for (MediaModel media : slide.getMedia()) {
				PduPart part = new PduPart();
				part.setContentType(media.getContentType());
				String location = media.getSrc();
				if (TextUtils.isEmpty(location)) {
					location = media.getTag() + "_" + body.getPartsNum();
				}
				part.setContentLocation(location);
				int dot = location.lastIndexOf('.');
				part.setContentId("<" + (dot > 0 ? location.substring(0, dot) : location) + ">");
				if (media instanceof TextModel) {
					part.setCharset(TextModel.CHARSET_UTF_8);
					part.setData(((TextModel) media).getText().getBytes(StandardCharsets.UTF_8));
				} else if (media.getUri() != null) {
					part.setDataUri(media.getUri());
				} else {
					part.setData(media.getData());
				}
				body.addPart(part);
			}
		}
		return body;
	}

	/**
	 * After the body made by toPduBody has been persisted, points each media at its stored part.
	 */
	public void sync(PduBody body) {
		int index = 0;
		for (SlideModel slide : mSlides) {
			for (MediaModel media : slide.getMedia()) {
				if (index >= body.getPartsNum()) {
					return;
				}
				Uri stored = body.getPart(index++).getDataUri();
				if (stored != null && !(media instanceof TextModel)) {
					media.setUri(stored);
				}
			}
		}
	}

	/**
	 * A new body with its own parts, for saving the same content as another message.
	 */
	public PduBody makeCopy(Context context) {
		return toPduBody();
	}

	@Override
	protected void registerModelChangedObserverInDescendants(IModelChangedObserver observer) {
		for (SlideModel slide : mSlides) {
			slide.registerModelChangedObserver(observer);
		}
	}

	@Override
	protected void unregisterModelChangedObserverInDescendants(IModelChangedObserver observer) {
		for (SlideModel slide : mSlides) {
			slide.unregisterModelChangedObserver(observer);
		}
	}
}
