package com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.transormation

import android.os.Build
import android.view.View

import androidx.annotation.RequiresApi
import androidx.viewpager2.widget.ViewPager2

private const val MIN_SCALE = 0.75f

/**
 * translationZ needs API 21, which is why this transformer is limited to Lollipop and above.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class DepthPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        when {
            position < -1 -> // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f

            position <= 0 -> {
                // [-1,0]
                // Use the default slide transition when moving to the left page
                view.alpha = 1f
                // Pages are reused, so every property is reset here; a page that was on the right
                // may still carry a fade, offset, scale or lowered Z.
                view.translationX = 0f
                view.translationZ = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }

            position <= 1 -> {
                // (0,1]
                // Fade the page out.
                view.alpha = 1 - position
                // Counteract the default slide transition
                view.translationX = pageWidth * -position
                // Move it behind the left page
                view.translationZ = -1f
                // Scale the page down (between MIN_SCALE and 1)
                val scaleFactor = (MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position)))
                // Example: at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875.
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }

            else -> // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 0f
        }
    }
}
