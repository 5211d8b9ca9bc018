package com.tm.mms.TeleMessageClientApp.transaction;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

/***
 * Posted to let the reminder service finish its pending job.
 */


public class ReminderEvent extends BaseEvent {

}
