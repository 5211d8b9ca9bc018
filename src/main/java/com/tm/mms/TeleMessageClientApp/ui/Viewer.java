/*
 * Shows a full-screen, zoomable image for a Uri passed in the intent's "uri" extra, choosing how
 * to load it from the "type" extra. BMP images are decoded whole into a bitmap, and GIFs load by
 * Uri with tiling disabled. Other images have their EXIF orientation read so they can be decoded
 * and rotated upright, falling back to loading by Uri. decodeUriToBitmap and rotateImage are
 * static helpers for the decoding and rotation, and the window then switches to sticky immersive
 * mode.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Viewer extends Activity {

    /**
     * Intent extra key for the type string. It is matched by substring, so any value containing
     * "gif" or "bmp", such as "image/bmp", selects those paths.
     */
    public final static String TYPE = "type";

    String type;
    SubsamplingScaleImageView img;
    boolean isGif = false;
    boolean isBMPfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer);
        img = (SubsamplingScaleImageView) findViewById(R.id.imageViewer);
        Uri vidUri = getIntent().getParcelableExtra("uri");

        // With no extras, both flags stay false and the image takes the EXIF path.
        if (getIntent().getExtras() != null) {
            type = getIntent().getExtras().getString(TYPE);
            // A type containing both substrings takes the BMP path, because that branch is checked
            // first.
            isGif = type.contains("gif");
            isBMPfile = type.contains("bmp");
        }

        // BMP is decoded fully into memory. When it cannot be decoded, or on OutOfMemoryError, the
        // viewer closes instead of crashing.
        if (isBMPfile) {
            try {
                Bitmap bitmap = decodeUriToBitmap(this, vidUri);
                if (bitmap == null) {
                    finish();
                } else {
                    img.setImage(ImageSource.bitmap(bitmap));
                }
            }
            catch (OutOfMemoryError ex) {
                Log.d("Viewer", "cant load bmp file", ex);
                finish();
            }
        }
        else if (isGif) {
            // Loads by Uri with tiling disabled, so the viewer decodes the image as one piece
            // rather than in tiles.
            img.setImage(ImageSource.uri(vidUri).tilingDisabled());
        }
        else {
            ExifInterface exif = null;
            try {
                // ExifInterface reads from the Uri's path, so this only works for file-backed
                // Uris. On IOException, exif stays null and the image loads by Uri without
                // rotation.
                exif = new ExifInterface(vidUri.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(exif != null) {
                int orientation = exif
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // With a known orientation, the whole bitmap is decoded and rotated here.
                // Orientations other than 90/180/270 are shown as decoded. When decoding fails or
                // runs out of memory, the image loads directly by URI.
                if(orientation != ExifInterface.ORIENTATION_UNDEFINED){
                    Bitmap bmRotated = null;
                    try {
                        Bitmap bitmap = decodeUriToBitmap(this, vidUri);
                        if (bitmap != null) {
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    // For example, ROTATE_90 on a 400x300 bitmap gives a 300x400
                                    // bitmap turned a quarter turn clockwise.
                                    bmRotated = rotateImage(bitmap, 90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    bmRotated = rotateImage(bitmap, 180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    bmRotated = rotateImage(bitmap, 270);
                                    break;
                                default:
                                    bmRotated = bitmap;
                            }
                        }
                    }
                    catch (OutOfMemoryError ex) {
                        Log.d("Viewer", "cant load image file", ex);
                        bmRotated = null;
                    }
                    if (bmRotated != null) {
                        img.setImage(ImageSource.bitmap(bmRotated));
                    } else {
                        img.setImage(ImageSource.uri(vidUri));
                    }
                }
                else{
                    img.setImage(ImageSource.uri(vidUri));
                }
            }
            else {
                img.setImage(ImageSource.uri(vidUri));
            }
        }

        View decorView = getWindow().getDecorView();
        // Sticky immersive fullscreen with a stable, full-screen layout.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Opens the Uri through the content resolver and decodes it at full size. Any exception,
     * including a missing file, is printed and gives null, as does a stream BitmapFactory cannot
     * decode. OutOfMemoryError is an Error rather than an Exception, so it passes through to
     * callers, which catch it.
     */
    public static Bitmap decodeUriToBitmap(Context mContext, Uri uri) {
        Bitmap bitmap = null;
        try {
            try {
                InputStream input = mContext.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(input);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns a bitmap of the whole source rotated by the given degrees with filtering on. The
     * source is not recycled here, so both bitmaps stay in memory until released.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
