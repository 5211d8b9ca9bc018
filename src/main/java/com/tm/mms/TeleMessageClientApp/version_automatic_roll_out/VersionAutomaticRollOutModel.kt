/*
 * Holds a version rollout response that Gson fills by each field's serialized key, pairing an
 * ApplicationVersion with a result code and description.
 */
package com.tm.mms.TeleMessageClientApp.version_automatic_roll_out

import com.google.gson.annotations.SerializedName

data class VersionAutomaticRollOutModel(
    @SerializedName("applicationVersion")
    val applicationVersion: ApplicationVersion,
    @SerializedName("resultCode")
    val resultCode: Int = 0,
    @SerializedName("resultDescription")
    val resultDescription: String = "",
    @SerializedName("class")
    val className: String = ""
)
