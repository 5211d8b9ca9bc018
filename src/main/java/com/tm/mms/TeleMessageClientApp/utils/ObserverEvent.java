package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

/**
 * Posted on the EventBus when the stored messages changed, so open lists reload; only its type
 * carries meaning.
 */
public class ObserverEvent extends BaseEvent {
}
