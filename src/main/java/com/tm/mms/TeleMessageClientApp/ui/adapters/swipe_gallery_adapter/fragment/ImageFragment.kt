/*
 * Shows one image from a URI in a zoomable TouchImageView, inside the host PagerActivity.
 * onViewCreated reads the URI and content type from the arguments, classifies the type with
 * EImageFragmentType and sends it to one of three draw methods. GIFs load animated through Glide,
 * and BMPs load through Glide. Other images go through Glide unless their EXIF orientation is set,
 * in which case the bitmap is decoded and rotated here. After drawing, a touch listener toggles
 * the activity toolbar on each ACTION_UP and keeps the parent from intercepting while the image is
 * zoomed, pinched or scrollable.
 */
package com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ortiz.touchview.TouchImageView
import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.ui.PagerActivity
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * custom fragment for image
 */
class ImageFragment : Fragment(R.layout.item_gallery_image) {
    /**
     * Stays OTHER until onViewCreated has read a content type from the arguments.
     */
    private var mImageFragmentType: EImageFragmentType = EImageFragmentType.OTHER

    //region LifeCycle
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If either argument is missing, this returns before drawing and before the touch setup,
        // so the view stays blank and taps do not toggle the toolbar.
        val uriImagePath = arguments?.getString(IMAGE_URI_KEY) ?: return
        val imageContentType = arguments?.getString(IMAGE_CONTENT_TYPE_KEY) ?: return
        val uriImage = Uri.parse(uriImagePath)

        // For example, "image/gif" gives GIF, while "image/jpeg" gives OTHER and goes through the
        // EXIF orientation handling in drawOtherFile.
        this.mImageFragmentType = EImageFragmentType.getEImageFragmentTypeByValue(imageContentType)

        when (this.mImageFragmentType) {
            EImageFragmentType.GIF -> {
                drawGifFile(uriImage)
            }
            EImageFragmentType.BMP -> {
                drawBMPFile(uriImage)
            }
            EImageFragmentType.OTHER -> {
                drawOtherFile(uriImage)
            }

        }


        initTouchViewParam()
    }
    //endregion

    /**
     * Touch events hooking logic , for ability to swipe or touch image
     */
    private fun initTouchViewParam() {
        // The layout params are replaced with MATCH_PARENT on both axes, so the view fills its
        // FrameLayout parent.
        val touchImageView: TouchImageView = requireView().findViewById(R.id.iv_touch_image_view)!!
        touchImageView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        touchImageView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // Returning true consumes the event before TouchImageView's own zoom and pan
                // handling sees it; false lets that handling run.
                var handled = true
                // This fires at the end of every gesture, including drags and pinches, so the
                // toolbar toggles on each of them, not only on taps.
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    updateToolbarBehavior()
                }
                // Multi-touch or horizontally scrollable image: keep the event in the view
                if (motionEvent.pointerCount >= 2 ||
                    (view.canScrollHorizontally(1) && touchImageView.canScrollHorizontally(-1))
                ) {
                    // Other action values, such as ACTION_POINTER_DOWN, match no branch and leave
                    // handled unchanged.
                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            touchImageView.parent
                                .requestDisallowInterceptTouchEvent(true)
                            handled = false
                        }
                        MotionEvent.ACTION_UP ->  {
                            touchImageView.parent
                                .requestDisallowInterceptTouchEvent(false)
                            handled = true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            touchImageView.parent
                                .requestDisallowInterceptTouchEvent(true)
                            handled = false
                        }
                    }
                }
                // The zoom check comes last, so it overrides the branches above, even on
                // ACTION_UP: the pager cannot take the gesture while the image is zoomed.
                if ((view as TouchImageView).isZoomed) {
                    touchImageView.parent.requestDisallowInterceptTouchEvent(true)
                    handled = false
                }

                return handled
            }

        })
    }

    //region :: Draw Images logic

    fun updateToolbarBehavior() {
        // The cast throws if the host activity is not a PagerActivity.
        val toolbar: Toolbar = (requireActivity() as PagerActivity).findViewById(R.id.toolbar)!!
        // INVISIBLE keeps the toolbar's layout space, so the image does not shift when it hides.
        if (toolbar.visibility == View.VISIBLE){
            toolbar.visibility = View.INVISIBLE
        }else{
            toolbar.visibility = View.VISIBLE
        }
    }

    private fun drawGifFile(imageUri: Uri) {
        // The black placeholder shows until Glide delivers the first frame.
        Glide.with(this)
            .asGif()
            .load(imageUri)
            .apply(
                RequestOptions()
                    .placeholder(ColorDrawable(Color.BLACK))
            )
            .into(requireView().findViewById<TouchImageView>(R.id.iv_touch_image_view)!!)
    }


    private fun drawBMPFile(imageUri: Uri) {
        // An OutOfMemoryError thrown by this call is logged at debug level and swallowed.
        try {
            Glide.with(this)
                .load(imageUri)
                .apply(
                    RequestOptions()
                        .placeholder(ColorDrawable(Color.BLACK))
                )
                .into(requireView().findViewById<TouchImageView>(R.id.iv_touch_image_view)!!)
        } catch (e: OutOfMemoryError) {
            Log.d("Viewer", "cant load bmp file", e)
        }
    }


    /**
     * draw files like : jpeg/png
     */
    private fun drawOtherFile(imageUri: Uri) {
        var exif: ExifInterface? = null

        try {
            // The URI path is used as a file path. Only IOException is caught here, so for a URI
            // with a null path the NullPointerException propagates.
            exif = ExifInterface(imageUri.path ?: throw NullPointerException())
        } catch (e1: IOException) {
            e1.printStackTrace()
        }

        if (exif != null) {
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )

            // if no rotation needed , draw the image
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                Glide.with(this)
                    .load(imageUri)
                    .apply(
                        RequestOptions()
                            .placeholder(ColorDrawable(Color.BLACK))
                    )
                    .into(requireView().findViewById<TouchImageView>(R.id.iv_touch_image_view)!!)
            } else { // image contain rotation , rotate it and then draw it

                // load bitmap from uri
                val mBmp = decodeUriToBitmap(requireContext(), imageUri)
                // The bitmap starts unrotated, so orientations other than 90, 180 and 270 (for
                // example the flipped ones) are shown as decoded.
                var mChangedBitmap = mBmp

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        // If decoding failed for a rotated image, this throws
                        // NullPointerException.
                        mChangedBitmap = rotateImage( mBmp ?: throw NullPointerException() , 180f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        mChangedBitmap = rotateImage( mBmp ?: throw NullPointerException() , 270f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_90 -> { mChangedBitmap =
                        rotateImage(
                            mBmp ?: throw NullPointerException(),
                            90f)
                    }
                }

                // The bitmap is null when decoding failed for an orientation with no rotation; the
                // view is then left empty.
                if (mChangedBitmap != null) {
                    // This is set directly rather than through Glide, so no placeholder is shown,
                    // and the decoding and rotation above run on the calling thread.
                    requireView().findViewById<TouchImageView>(R.id.iv_touch_image_view)!!
                        .setImageBitmap(mChangedBitmap)
                }


            }
        } else { // Failed to get exif orientation data , draw image without handling
            // Fallback when EXIF data could not be read: the image is drawn with no orientation
            // correction.
            Glide.with(this)
                .load(imageUri)
                .apply(
                    RequestOptions()
                        .placeholder(ColorDrawable(Color.BLACK))
                )
                .into(requireView().findViewById<TouchImageView>(R.id.iv_touch_image_view)!!)
        }
    }

    //endregion

    /**
     * decode the given Uri to a bitmap
     * @param mContext : context used to open the uri
     * @param sendUri : the uri of the file we want to decode
     */
    private fun decodeUriToBitmap(
        mContext: Context,
        sendUri: Uri
    ): Bitmap? {
        var getBitmap: Bitmap? = null
        try {
            val image_stream: InputStream?
            try {
                image_stream = mContext.contentResolver.openInputStream(sendUri)
                // decodeStream returns null for data it cannot decode, so the caller must handle a
                // null bitmap.
                getBitmap = BitmapFactory.decodeStream(image_stream)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            // Any other exception is also swallowed, and the method returns null.
            e.printStackTrace()
        }
        return getBitmap
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        // Rotates clockwise by the angle in degrees. createBitmap over the full source applies it,
        // so 90 or 270 swaps the dimensions, e.g. 4000x3000 becomes 3000x4000, and the true flag
        // filters the result.
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }
    var scale = 0f
    companion object {
        /**
         * Argument keys: the creator must put both the URI string and the content type, or nothing
         * is drawn.
         */
        const val IMAGE_URI_KEY = "IMAGE_URI_KEY"
        const val IMAGE_CONTENT_TYPE_KEY ="IMAGE_CONTENT_TYPE_KEY"
    }
}
