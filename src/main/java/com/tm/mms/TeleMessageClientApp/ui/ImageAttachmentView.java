/*
 * Preview view for an image attachment in the SlideViewInterface contract. setImage shows the
 * given bitmap, or a placeholder when it is null, plus a GIF overlay for GIF content. reset clears
 * the preview and setVisibility(boolean) maps onto view visibility; the video, audio, text, vCard
 * and vCalendar methods do nothing. Child views are looked up in onFinishInflate, so the view must
 * be inflated from a layout before setImage or reset.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.Map;

/**
 * Used for image attachments, showing a preview image.
 * Methods of {@link SlideViewInterface} not needed for images are left empty.
  */
public class ImageAttachmentView extends LinearLayout implements SlideViewInterface {

    private ImageView mImageView;
    private ImageView mImageType;
    /**
     * Context kept from the constructor and used to load the overlay drawable.
     */
    private Context mContext;
    public ImageAttachmentView(Context context) {
        super(context);
        mContext = context;
    }

    public ImageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        mImageView = (ImageView) findViewById(R.id.image_content);
        mImageType = (ImageView) findViewById(R.id.iv_image_type);
    }

    @Override
    public void setImage(String src, Bitmap b, String contentType) {
        // A null bitmap is replaced by the missing-thumbnail drawable, which is decoded again on
        // each such call.
        Bitmap realBitmap = b == null
                ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture) : b;

        mImageView.setImageBitmap(realBitmap);

        setContentTypeOverlay(contentType);

    }

    private void setContentTypeOverlay(String contentType) {
        // Only content matching the GIF special type gets the overlay; every other type hides it.
        // A null contentType throws here.
        if (contentType.equals(ESpecialImageType.GIF.getContentType())) {
            mImageType.setVisibility(VISIBLE);
            mImageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.gif_overlay_icon));
        } else {
            mImageType.setVisibility(GONE);
        }
    }

    @Override
    public void setImageRegionFit(String fit) {

    }

    @Override
    public void setImageVisibility(boolean visible) {

    }

    @Override
    public void reset() {
        mImageView.setImageDrawable(null);
    }

    @Override
    public void setVideo(String contentType, Uri uri) {

    }

    @Override
    public void setVideoVisibility(boolean visible) {

    }

    @Override
    public void stopVideo() {

    }

    @Override
    public void pauseVideo() {

    }

    @Override
    public void seekVideo(int seekTo) {

    }

    @Override
    public void startVideo() {

    }

    @Override
    public void setAudio(Uri audio, String contentType,
                         Map<String, ?> extras) {

    }

    @Override
    public void setText(String contentType, String text) {

    }

    @Override
    public void setTextVisibility(boolean visible) {

    }

    @Override
    public void pauseAudio() {

    }

    @Override
    public void seekAudio(int seekTo) {

    }

    @Override
    public void startAudio() {

    }

    @Override
    public void stopAudio() {

    }

    @Override
    public void setVisibility(boolean visible) {
        // This calls the View setVisibility(int) overload, not this method, so it does not
        // recurse.
        this.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setVcal(Uri vcal, String contentType) {

    }

    @Override
    public void setVcard(Uri vcard, String contentType) {

    }
}
