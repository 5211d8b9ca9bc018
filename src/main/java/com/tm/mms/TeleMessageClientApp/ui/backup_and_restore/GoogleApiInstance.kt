/*
 * Keeps one shared GoogleApi that is created on first use.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Context

import com.tm.logger.Log

/**
 * Single instance for keeping GoogleApi object
 */
object GoogleApiInstance {
    val TAG: String = "GoogleApiInstance"
    var googleApi: GoogleApi? = null

    /**
     * Each call rebinds the given context, so the latest caller's context replaces the one held.
     */
    fun getGoogleApiInstance(context: Context): GoogleApi {
        com.tm.logger.Log.d(TAG, "getGoogleApiInstance")
        if (googleApi == null)
            googleApi = GoogleApi(context)
        googleApi!!.setContext(context)
        return googleApi!!
    }
}
