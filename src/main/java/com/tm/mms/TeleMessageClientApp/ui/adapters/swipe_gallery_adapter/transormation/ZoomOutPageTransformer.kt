package com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.transormation

import android.view.View

import androidx.viewpager2.widget.ViewPager2

private const val MIN_SCALE = 0.85f
private const val MIN_ALPHA = 0.5f

/**
 * isLTR flips the sign of the vertMargin / 2 offset (and, for right-hand pages in left-to-right
 * layouts, of horzMargin too), so the shrunk page shifts the same way
 * in right-to-left layouts.
 */
class ZoomOutPageTransformer(private val isLTR: Boolean) : ViewPager2.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height
        when {
            // Off-screen pages are dimmed to MIN_ALPHA rather than hidden; their scale and
            // translation keep the last values set.
            position <= -1 ->                 // This page is way off-screen to the left.
                view.alpha = MIN_ALPHA

            position <= 1 -> {
                // Modify the default slide transition to shrink the page as well
                val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position))
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                view.translationX = if (isLTR) {
                    if (position < 0) {
                        // Example: a 600x1000 page at scale 0.85 gives horzMargin 45 and
                        // vertMargin 75, so translationX is 7.5 here and -7.5 on the other side.
                        horzMargin - vertMargin / 2
                    } else {
                        -horzMargin + vertMargin / 2
                    }
                } else {
                    if (position < 0) {
                        horzMargin + vertMargin / 2
                    } else {
                        horzMargin - vertMargin / 2
                    }
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor

                view.alpha = 1f
            }

            else ->                 // This page is way off-screen to the right.
                view.alpha = MIN_ALPHA
        }
    }
}
