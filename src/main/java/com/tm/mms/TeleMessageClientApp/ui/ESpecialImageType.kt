/*
 * Pairs each special image kind with its MIME content type string.
 */
package com.tm.mms.TeleMessageClientApp.ui

enum class ESpecialImageType(var contentType: String) {
    GIF("image/gif"),
    NONE("")
}
