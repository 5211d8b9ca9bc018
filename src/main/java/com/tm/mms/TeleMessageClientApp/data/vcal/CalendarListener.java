package com.tm.mms.TeleMessageClientApp.data.vcal;

import java.util.List;

/**
 * Callback that receives the list of calendar objects once parsing has produced it.
 */
public interface CalendarListener {

    /**
     * Notifies the client of the parsing result: the list of parsed calendar objects.
     * 
     * @param calendars the List<GoogleCalendar> that has been parsed
     *                                      
     */	
    public void setCalendars(List<GoogleCalendar> calendars);

}
