/*
 * Maps a presenter name to a Presenter for a slide view. Only "MmsThumbnailPresenter" is known;
 * any other name throws. Its presenter reads only the first slide of a SlideshowModel and shows a
 * single medium from it.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.Model;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;

/**
 * Creates the presenter that shows an MMS slideshow in a slide view. "MmsThumbnailPresenter" shows
 * the first slide's picture, video or audio as the message thumbnail.
 */
public class PresenterFactory {

    public static Presenter getPresenter(String className, Context context, ViewInterface view, Model model) {
        if ("MmsThumbnailPresenter".equals(className)) {
            return new ThumbnailPresenter(context, view, model);
        }
        // Unknown names fail fast instead of returning null.
        throw new IllegalArgumentException("Unknown presenter " + className);
    }

    private static class ThumbnailPresenter extends Presenter {

        ThumbnailPresenter(Context context, ViewInterface view, Model model) {
            super(context, view, model);
        }

        @Override
        public void present() {
            // Any other model or view type is ignored silently.
            if (!(mModel instanceof SlideshowModel) || !(mView instanceof SlideViewInterface)) {
                return;
            }
            SlideshowModel slideshow = (SlideshowModel) mModel;
            if (slideshow.size() == 0) {
                return;
            }
            SlideViewInterface view = (SlideViewInterface) mView;
            SlideModel slide = slideshow.get(0);
            // Image takes priority over video, and video over audio, so only one medium is shown
            // even if the slide has several.
            if (slide.hasImage()) {
                ImageModel image = slide.getImage();
                view.setImage("", image.getBitmap(), null);
            } else if (slide.hasVideo()) {
                view.setVideo("", slide.getVideo().getUri());
            } else if (slide.hasAudio()) {
                view.setAudio(slide.getAudio().getUri(), "", null);
            }
        }

        @Override
        public void presentAsync() {
            // There is no background work here; the async path presents synchronously on the
            // caller's thread.
            present();
        }

        @Override
        public void onModelChanged(Model model, boolean dataChanged) {
            // Changes without data changes are ignored.
            if (dataChanged) {
                present();
            }
        }
    }
}
