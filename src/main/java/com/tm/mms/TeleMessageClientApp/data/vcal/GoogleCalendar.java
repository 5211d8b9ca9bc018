/*
 * Returns the Calendar provider's URI of the device's calendars, the same on every call.
 */
package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The device's calendars (Calendar provider).
 */
public class GoogleCalendar {
    public static Uri getContentURI() {
        return CalendarContract.Calendars.CONTENT_URI;
    }
}
