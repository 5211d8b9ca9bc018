/*
 * Switches an attachment row between two view states and relays a tap on the close button to the
 * listener. While a transfer runs, the progress bar and close button are shown and the download
 * icon hidden; when idle, the reverse. createProgressBar starts a transfer at progress 0 and wires
 * the close button, showProgress and setMaximum update it, hideProgress returns to idle, and
 * finishProgress detaches the listener when the row is let go. Every view may be null and is then
 * skipped.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Drives the transfer views of an attachment row: the progress bar, the download icon shown when
 * no transfer runs, and the close button that cancels the running transfer through the listener.
 */
public class TMDownloadProgressBar {
    private final ProgressBar mProgressBar;
    private final ImageView mDownloadImage;
    private final ImageView mCloseButton;
    /**
     * Cleared by finishProgress; the click handler checks it for null before calling it.
     */
    private IDownloadProgressBarListener mListener;

    public TMDownloadProgressBar(ProgressBar progressBar, ImageView downloadImage, ImageView closeButton,
                                 IDownloadProgressBarListener listener) {
        mProgressBar = progressBar;
        mDownloadImage = downloadImage;
        mCloseButton = closeButton;
        mListener = listener;
    }

    /** Shows the bar with the listener's current progress and arms the close button. */
    public void createProgressBar(Context context) {
        if (mProgressBar != null) {
            // Determinate and starting at 0; the maximum is left to setMaximum.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (mDownloadImage != null) {
            mDownloadImage.setVisibility(View.GONE);
        }
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.VISIBLE);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The listener is told first, then the views switch to idle, so the row
                        // looks idle without waiting for the transfer to stop.
                        mListener.onCloseProgress();
                    }
                    hideProgress();
                }
            });
        }
    }

    public void setMaximum(int maximum) {
        if (mProgressBar != null) {
            mProgressBar.setMax(maximum);
        }
    }

    public void showProgress(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
        }
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.VISIBLE);
        }
        if (mDownloadImage != null) {
            mDownloadImage.setVisibility(View.GONE);
        }
    }

    /** No transfer running: bar and close button hidden, download icon shown. */
    public void hideProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.GONE);
        }
        if (mDownloadImage != null) {
            mDownloadImage.setVisibility(View.VISIBLE);
        }
    }

    /** The row is unbound: bar and close button are hidden and no longer call back. */
    public void finishProgress() {
        // Unlike hideProgress, this leaves the download icon's visibility unchanged.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.GONE);
            // Removing the click listener also drops the anonymous handler's reference to this
            // object.
            mCloseButton.setOnClickListener(null);
        }
        mListener = null;
    }
}
