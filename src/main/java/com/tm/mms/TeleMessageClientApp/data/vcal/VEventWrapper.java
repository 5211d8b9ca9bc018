/*
 * Maps one ical4j VEvent to ContentValues for a row of CalendarContract.Events. Text properties
 * are copied when present, and the start decides the all-day flag and the time zone. The end
 * becomes DTEND for a single event, or a DURATION for a repeating one.
 */
package com.tm.mms.TeleMessageClientApp.data.vcal;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;

import java.util.TimeZone;

/**
 * Turns an iCalendar VEVENT into the columns of an event of the device's calendar.
 */
public class VEventWrapper {

    public static Uri getContentURI() {
        return CalendarContract.Events.CONTENT_URI;
    }

    /**
     * Values of a new event in calendar calendarId: title, description, location, start and end
     * (milliseconds), all-day flag, time zone and repeat rule.
     */
    public static ContentValues resolve(VEvent event, int calendarId) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        if (event.getSummary() != null) {
            values.put(CalendarContract.Events.TITLE, event.getSummary().getValue());
        }
        if (event.getDescription() != null) {
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription().getValue());
        }
        if (event.getLocation() != null) {
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation().getValue());
        }

        DtStart start = event.getStartDate();
        // A start that holds a plain Date rather than a DateTime is a date-only value, so the
        // event is all-day; a missing start counts as not all-day.
        boolean allDay = start != null && !(start.getDate() instanceof DateTime);
        String timeZone = timeZoneId(start, allDay);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        if (start != null) {
            // Epoch milliseconds taken from the ical4j date.
            values.put(CalendarContract.Events.DTSTART, start.getDate().getTime());
        }

        Property rrule = event.getProperty(Property.RRULE);
        // With true, ical4j derives the end from DURATION when DTEND is absent.
        DtEnd end = event.getEndDate(true);
        if (rrule != null) {
            values.put(CalendarContract.Events.RRULE, rrule.getValue());
            // a repeating event is stored with its length, not an end time
            if (start != null && end != null) {
                // E.g. a 90-minute event gives 5400 seconds, stored as "P5400S"; a two-day all-day
                // event gives 172800 seconds, stored as "P2D", and the integer division drops any
                // partial day.
                long seconds = (end.getDate().getTime() - start.getDate().getTime()) / 1000L;
                values.put(CalendarContract.Events.DURATION, allDay ? "P" + (seconds / 86400L) + "D" : "P" + seconds + "S");
            }
        } else if (end != null) {
            values.put(CalendarContract.Events.DTEND, end.getDate().getTime());
        }
        return values;
    }

    /**
     * Checked in this order: UTC for all-day events, UTC for a UTC start, the start property's
     * zone, the zone of its DateTime, and last the device's default zone.
     */
    private static String timeZoneId(DateProperty start, boolean allDay) {
        if (allDay) {
            return "UTC";
        }
        if (start != null) {
            if (start.isUtc()) {
                return "UTC";
            }
            if (start.getTimeZone() != null) {
                return start.getTimeZone().getID();
            }
            Date date = start.getDate();
            if (date instanceof DateTime && ((DateTime) date).getTimeZone() != null) {
                return ((DateTime) date).getTimeZone().getID();
            }
        }
        return TimeZone.getDefault().getID();
    }
}
