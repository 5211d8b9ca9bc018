/*
 * Each ImageView's tag holds the one LoadTask allowed to fill it. loadImage cancels the task
 * already on the view, then either serves a cache hit at once or sets a new task as the tag and
 * hands it to a pool shared by all loaders. On a worker thread the task waits while work is
 * paused, calls processBitmap, stores the result in the cache and posts it to the main thread.
 * There it is shown only if the view still carries that task. mPauseWork and the cache are shared
 * between the main thread and the workers.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.tm.logger.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact photos off the main thread into ImageViews. Subclasses decode a photo in
 * processBitmap (on a worker thread); results go to an optional memory cache. A view that is
 * reused for another photo drops the older request, and work can be paused while a list flings.
 */
public abstract class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final int FADE_IN_TIME = 200;
    /**
     * Static, so all loaders share two worker threads and queue their tasks together.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context mContext;
    private final Resources mResources;
    private final int mImageSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseWorkLock = new Object();
    private Drawable mLoadingImage;
    private boolean mFadeInBitmap = true;
    private boolean mPauseWork;
    private LruCache<String, Bitmap> mMemoryCache;

    public ImageLoader(Context context, int imageSize) {
        // Keeps the application context, so a loader that outlives a screen does not hold on to
        // that screen.
        mContext = context.getApplicationContext();
        mResources = context.getResources();
        mImageSize = imageSize;
    }

    /** Target size in pixels the subclass should decode to. */
    public int getImageSize() {
        return mImageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = ContextCompat.getDrawable(mContext, resId);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** While paused, queued loads wait (used during a list fling). */
    public void setPauseWork(boolean pauseWork) {
        // Resuming wakes every task waiting in run(); pausing only affects tasks that reach the
        // wait afterwards.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /** A memory cache of the given share (0.05 to 0.8) of the app's heap. */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        // Example: 0.25 with a 256 MB heap limit gives 0.25 × 268435456 / 1024 = 65536 KB. sizeOf
        // counts in KB to match, with at least 1 per bitmap.
        float percent = Math.max(0.05f, Math.min(0.8f, memCacheSizePercent));
        int sizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(sizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void loadImage(Uri data, ImageView imageView) {
        loadImage(data == null ? null : data.toString(), imageView);
    }

    public void loadImage(String data, ImageView imageView) {
        Object previous = imageView.getTag();
        // Cancelling the earlier request stops it before decoding, or keeps its result off this
        // view.
        if (previous instanceof LoadTask) {
            ((LoadTask) previous).mCancelled = true;
        }
        if (data == null) {
            imageView.setTag(null);
            imageView.setImageDrawable(mLoadingImage);
            return;
        }
        // A cache hit is shown at once, without a fade, and the view then belongs to no task.
        Bitmap cached = mMemoryCache != null ? mMemoryCache.get(data) : null;
        if (cached != null) {
            imageView.setTag(null);
            imageView.setImageDrawable(toDrawable(cached));
            return;
        }
        LoadTask task = new LoadTask(data, imageView);
        // The tag is set before the task is queued, so the task's final check can compare the
        // view's tag with itself.
        imageView.setTag(task);
        imageView.setImageDrawable(mLoadingImage);
        EXECUTOR.execute(task);
    }

    /** Decodes the image for data (a String) on a worker thread; null when there is none. */
    protected abstract Bitmap processBitmap(Object data);

    /** How a loaded bitmap is shown; the rounded loader overrides it. */
    protected Drawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(mResources, bitmap);
    }

    /** Largest power-of-two sample size that keeps the image at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Example: a 1000×800 image with 200×200 requested doubles to 2 (500×400) and then 4
        // (250×200). It stops there because 800/8 = 100 is under 200, so the result is 4. A zero
        // or negative requested size gives 1.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            while ((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void setImage(ImageView imageView, Bitmap bitmap) {
        Drawable drawable = toDrawable(bitmap);
        if (mFadeInBitmap) {
            // Fades from transparent to the photo over FADE_IN_TIME ms; the loading placeholder is
            // not part of the transition.
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), drawable});
            imageView.setImageDrawable(transition);
            transition.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    private class LoadTask implements Runnable {
        private final String mData;
        /**
         * Held weakly, so a queued task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mImageView;
        /**
         * Set on the main thread and read on workers, hence volatile.
         */
        volatile boolean mCancelled;

        LoadTask(String data, ImageView imageView) {
            mData = data;
            mImageView = new WeakReference<>(imageView);
        }

        @Override
        public void run() {
            synchronized (mPauseWorkLock) {
                // Cancelling does not notify the lock, so a cancelled task sleeps until work
                // resumes and then exits at the check below.
                while (mPauseWork && !mCancelled) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (mCancelled) {
                return;
            }
            final Bitmap bitmap;
            try {
                // A runtime exception from the subclass is logged and drops the request, leaving
                // the placeholder in place.
                bitmap = processBitmap(mData);
            } catch (RuntimeException e) {
                Log.e(TAG, "processBitmap failed for " + mData, e);
                return;
            }
            if (bitmap == null) {
                return;
            }
            if (mMemoryCache != null) {
                // The bitmap is cached even if the view has moved on, so a later request for the
                // same data is a cache hit. LruCache methods are synchronized, so workers and the
                // main thread share it.
                mMemoryCache.put(mData, bitmap);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = mImageView.get();
                    // Shows the bitmap only if the task was not cancelled and the view still
                    // exists and still carries this task; clearing the tag marks the view free.
                    if (!mCancelled && imageView != null && imageView.getTag() == LoadTask.this) {
                        imageView.setTag(null);
                        setImage(imageView, bitmap);
                    }
                }
            });
        }
    }
}
