/*
 * A VideoView that reports start() and pause() to an optional VideoViewListener and turns a
 * finished tap, meaning a down then an up, into onTouch. isPause() starts out true and stays true
 * until start() runs, and pause() sets it true again. The class also stores a time value for
 * callers, but playback itself never uses it.
 */
package com.tm.mms.TeleMessageClientApp.ui.compound_views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.VideoView

class CustomVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {
    var listener: VideoViewListener? = null
    private var time:Long = 0
    private var isNeedToPlay = true

    fun setPlayPauseListener(listener: VideoViewListener?) {
        this.listener = listener
    }

    override fun pause() {
        super.pause()
        isNeedToPlay = true
        listener?.onPause()
    }

    override fun start() {
        super.start()
        isNeedToPlay = false
        listener?.onPlay()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // ACTION_DOWN must be consumed, or the view never gets the matching ACTION_UP; every other
        // action goes to VideoView.
        return if (event?.action == MotionEvent.ACTION_DOWN) {
            true
        } else if (event?.action == MotionEvent.ACTION_UP) {
            listener?.onTouch()
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    fun getTime(): Long {
        return time
    }

    fun setTime(time: Long) {
        this.time = time
    }

    fun isPause(): Boolean = isNeedToPlay
}
