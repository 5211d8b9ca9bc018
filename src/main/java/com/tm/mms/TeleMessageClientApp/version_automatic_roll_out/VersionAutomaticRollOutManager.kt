/*
 * Requests the app's version range from the server and, on a valid answer, stores the minimum
 * version and whether a newer version is offered. On a failed request or an unusable answer
 * nothing is written, so values stored from an earlier answer stay in effect.
 */
package com.tm.mms.TeleMessageClientApp.version_automatic_roll_out

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.tm.logger.Log
import com.tm.mms.TeleMessageClientApp.BuildConfig
import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest

/**
 * Asks the server (getAppVersion) which versions this user should run and stores the answer for
 * the min/max version dialogs that ActivityHelperBase shows on resume.
 */
object VersionAutomaticRollOutManager {
    private const val TAG = "VersionAutomaticRollOutManager"

    fun manageVersions(context: Context) {
        TMNetworkManager.getInstance().getAppVersionRequest(context, object : ITMRequest {
            override fun onSuccess(request: TMRequest?, data: Any?) {
                // A response that is not a String becomes null, which Gson parses to a null model,
                // so it is handled like a missing answer.
                applyVersions(context, data as? String)
            }

            override fun onFailure(request: TMRequest?, data: Any?) {
                Log.d(TAG, "getAppVersion failed: $data")
            }
        })
    }

    private fun applyVersions(context: Context, json: String?) {
        val model = try {
            Gson().fromJson(json, VersionAutomaticRollOutModel::class.java)
        } catch (e: JsonParseException) {
            Log.e(TAG, "applyVersions: bad response", e)
            null
        }
        // Gson leaves a missing applicationVersion null despite the declared type.
        val version: ApplicationVersion? = model?.applicationVersion
        // Only resultCode 0 together with a version object counts as an answer; anything else
        // leaves the stored preferences untouched.
        if (model == null || model.resultCode != 0 || version == null) {
            Log.d(TAG, "applyVersions: no version info")
            return
        }
        Log.d(TAG, "applyVersions: min " + version.minVersion + " max " + version.maxVersion)
        PrefManager.setIntPref(context, R.string.pref_min_app_version, version.minVersion)
        // true when the installed version code is below the newest one offered: with version code
        // 120 and maxVersion 125 the flag is set, and with 125 or higher it is cleared.
        PrefManager.setBooleanPref(context, R.string.is_need_to_show_max_version,
            BuildConfig.VERSION_CODE < version.maxVersion)
    }
}
