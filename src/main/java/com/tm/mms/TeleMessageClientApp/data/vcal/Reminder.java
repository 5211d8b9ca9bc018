/*
 * Returns the Calendar provider's URI of event reminders, the same on every call.
 */
package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Event reminders of the device's calendars.
 */
public class Reminder {
    public static Uri getContentURI() {
        return CalendarContract.Reminders.CONTENT_URI;
    }
}
