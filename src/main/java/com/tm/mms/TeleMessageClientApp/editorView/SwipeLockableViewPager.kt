/*
 * ViewPager whose touch paging can be switched off: while the flag is false it neither intercepts
 * nor consumes touch events, so children still receive them.
 */
package com.tm.mms.TeleMessageClientApp.editorView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwipeLockableViewPager : ViewPager {

    /**
     * Starts false, so swiping stays disabled until setSwipePagingEnabled(true) is called.
     */
    private var swipeEnabled: Boolean = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (swipeEnabled){
            true -> super.onTouchEvent(event)
            false -> false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return when (swipeEnabled)
        {
            true -> super.onInterceptTouchEvent(event)
            false -> false
        }
    }

    fun setSwipePagingEnabled(swipePagingEnabled: Boolean)
    {
        swipeEnabled = swipePagingEnabled
    }

}
