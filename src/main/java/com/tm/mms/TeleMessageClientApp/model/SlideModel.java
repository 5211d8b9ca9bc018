package com.tm.mms.TeleMessageClientApp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One slide of a slideshow: at most one text, one image or video, one audio and one vCard.
 * Adding a media of a kind the slide already has replaces the old one; an image and a video
 * exclude each other, and a video also excludes audio.
 */
public class SlideModel extends Model {
	public static final int DEFAULT_SLIDE_DURATION = 5000;

	private final SlideshowModel mParent;
	private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();
	private TextModel mText;
	private ImageModel mImage;
	private VideoModel mVideo;
	private AudioModel mAudio;
	private VCardModel mVcard;
	private int mDuration = DEFAULT_SLIDE_DURATION;
	private int mSlideSize;

	public SlideModel(SlideshowModel slideshow) {
		mParent = slideshow;
	}

	public void add(MediaModel media) {
		if (media == null) {
			return;
		}
		if (media instanceof TextModel) {
			remove(mText);
			mText = (TextModel) media;
		} else if (media instanceof ImageModel) {
			remove(mImage);
			remove(mVideo);
			mImage = (ImageModel) media;
		} else if (media instanceof VideoModel) {
			remove(mVideo);
			remove(mImage);
			remove(mAudio);
			mVideo = (VideoModel) media;
		} else if (media instanceof AudioModel) {
			remove(mAudio);
			remove(mVideo);
			mAudio = (AudioModel) media;
		} else if (media instanceof VCardModel) {
			remove(mVcard);
			mVcard = (VCardModel) media;
		}
		mMedia.add(media);
		changeSize(media.getMediaSize());
		if (media.isPlayable() && media.getDuration() > mDuration) {
			mDuration = media.getDuration();
		}
		for (IModelChangedObserver observer : mModelChangedObservers) {
			media.registerModelChangedObserver(observer);
		}
		notifyModelChanged(true);
	}

	private void remove(MediaModel media) {
		if (media == null || !mMedia.remove(media)) {
			return;
		}
		if (media == mText) {
			mText = null;
		} else if (media == mImage) {
			mImage = null;
		} else if (media == mVideo) {
			mVideo = null;
		} else if (media == mAudio) {
			mAudio = null;
		} else if (media == mVcard) {
			mVcard = null;
		}
		changeSize(-media.getMediaSize());
		media.close();
	}

	private void changeSize(int delta) {
		mSlideSize += delta;
		if (mParent != null) {
			mParent.changeMessageSize(delta);
		}
	}

	/**
	 * The media in the order they were added.
	 */
	public List<MediaModel> getMedia() {
		return mMedia;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getSlideSize() {
		return mSlideSize;
	}

	public boolean hasText() {
		return mText != null;
	}

	public boolean hasImage() {
		return mImage != null;
	}

	public boolean hasVideo() {
		return mVideo != null;
	}

	public boolean hasAudio() {
		return mAudio != null;
	}

	public boolean hasVcard() {
		return mVcard != null;
	}

	public TextModel getText() {
		return mText;
	}

	public ImageModel getImage() {
		return mImage;
	}

	public VideoModel getVideo() {
		return mVideo;
	}

	public AudioModel getAudio() {
		return mAudio;
	}

	public VCardModel getVcard() {
		return mVcard;
	}

	@Override
	protected void registerModelChangedObserverInDescendants(IModelChangedObserver observer) {
		for (MediaModel media : mMedia) {
			media.registerModelChangedObserver(observer);
		}
	}

	@Override
	protected void unregisterModelChangedObserverInDescendants(IModelChangedObserver observer) {
		for (MediaModel media : mMedia) {
			media.unregisterModelChangedObserver(observer);
		}
	}
}
