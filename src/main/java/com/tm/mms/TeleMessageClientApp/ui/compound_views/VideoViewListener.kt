/*
 * Callbacks that CustomVideoView fires after start(), after pause() and when a touch ends.
 */
package com.tm.mms.TeleMessageClientApp.ui.compound_views

interface VideoViewListener {
    fun onPlay()
    fun onPause()
    fun onTouch()
}
