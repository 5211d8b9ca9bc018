/*
 * Shows a do-not-sell web page in a WebView and keeps a local preference in step with it. On
 * create it turns on JavaScript and exposes JavaScriptInterface to the page as "opener". It then
 * posts a form that carries the stored setting. The page calls postMessage to save a new choice
 * through DoNotSellMyDataUtils. When the page closes its window, MyWebChromeClient finishes the
 * activity.
 */
package com.tm.mms.TeleMessageClientApp.ui.doNotSellMyData

import android.os.Bundle
import android.preference.PreferenceManager
import android.webkit.JavascriptInterface
import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.TeleMessageApp
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase

class DoNotSellMyDataActivity : ActivityBase() {
    /**
     * The view is looked up on every access, and the !! throws if the current layout has no
     * R.id.webView, so it is only usable after setContentView.
     */
    private val webView get() = findViewById<android.webkit.WebView>(R.id.webView)!!
    val TAG = "DoNotSellMyDataActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.do_not_sell_my_data_activity)
        initView()
    }

    private fun initView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.addJavascriptInterface(JavaScriptInterface(), "opener")
        webView.webChromeClient = MyWebChromeClient(
                object : EvaluateWebEvents {
                    override fun onDoneButtonClicked() {
                        Log.d(TAG, " onDoneButtonClicked,  DoNotSellMyDataActivity finished ")
                        finish()
                    }
                }
        )

        // The stored choice is sent as "DoNotSell" when the preference is true and as "Sell"
        // otherwise, which includes when it was never set.
        val localDoNotSell =
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_DO_TO_SELL_MY_DATA_KEY, false)) "DoNotSell" else "Sell"
        val postData = "Brand=Sprint" + "&LocaldoNotSellSetting=" + localDoNotSell+ "&Site=Sell_Web" +
                "&Origin_URL=" + applicationContext.packageName

        webView.postUrl("https://www.carrier.example/dns", postData.toByteArray(charset("UTF-8")))
    }

    class JavaScriptInterface { //class for do not sell my data webpage
        @JavascriptInterface
        fun postMessage(
                doNotSell: String,
                domain: String
        ) {
            Log.d("DoNotSellMyDataActivity", domain + " : " + doNotSell)
            // Only the exact string "DoNotSell" stores true; any other value stores false.
            DoNotSellMyDataUtils.setDoNotSellMyData(
                    TeleMessageApp.getTeleMessageAppContext(),
                    doNotSell.equals("DoNotSell")
            )
        }
    }

    interface EvaluateWebEvents {  //listener for webPage events
        fun onDoneButtonClicked()
    }
}
