/*
 * Loads an ImageModel's bitmap on a new background thread, using the bundled missing-thumbnail
 * drawable when the model returns null. It then sends the bitmap to a Handler that hides the
 * progress view and shows the image. setProgressBar must be called before loadTumbnail, because
 * both the start of a load and the handler use that view.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;

public class ThumbnailImageView extends ImageView {
    private View _progressBar;
    /**
     * Created without a Looper, so it runs on the thread that built the view, where view changes
     * are allowed; each finished load replaces the bitmap already shown.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _progressBar.setVisibility(View.GONE);
            Bitmap btm = (Bitmap) msg.obj;
            setBackgroundColor(Color.TRANSPARENT);
            setImageBitmap(btm);
            setVisibility(View.VISIBLE);
        }
    };

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressBar(View progressBar) {
        _progressBar = progressBar;
    }

    public void loadTumbnail(final ImageModel imageModel) {
        _progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap thumbnail = imageModel.getBitmap();
                if(thumbnail == null) {
                    thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
                }

                Message msg = new Message();
                msg.obj = thumbnail;
                _handler.sendMessage(msg);
            }
        }).start();
    }
}
