/*
 * Adds nothing to WebRtcHelperBase, so every call uses its behavior.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class WebRtcHelper extends WebRtcHelperBase {
}
