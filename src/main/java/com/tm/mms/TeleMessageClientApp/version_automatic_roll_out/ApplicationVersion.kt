package com.tm.mms.TeleMessageClientApp.version_automatic_roll_out

import com.google.gson.annotations.SerializedName

/**
 * The versions (version codes) the server rolls out to this user: below minVersion the app is no
 * longer supported; maxVersion is the newest one offered.
 */
data class ApplicationVersion(
    @SerializedName("minVersion")
    val minVersion: Int = 0,
    @SerializedName("maxVersion")
    val maxVersion: Int = 0
)
