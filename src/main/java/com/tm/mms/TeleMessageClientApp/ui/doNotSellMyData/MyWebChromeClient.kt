/*
 * Turns the web page closing its own window into an onDoneButtonClicked call, which
 * DoNotSellMyDataActivity answers by finishing. The callback runs before WebChromeClient's default
 * handling.
 */
package com.tm.mms.TeleMessageClientApp.ui.doNotSellMyData

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.tm.logger.Log

/**
 * chromeBrowser Client for WebView
 */
class MyWebChromeClient(var evaluateWebEvents: DoNotSellMyDataActivity.EvaluateWebEvents) : WebChromeClient() {
    val TAG = "MyWebChromeClient"

    override fun onCloseWindow(window: WebView?) {
        Log.d(TAG, "onCloseWindow")
        evaluateWebEvents.onDoneButtonClicked()
        super.onCloseWindow(window)
    }
}
