/*
 * Event subclass of BaseEvent that adds no fields or behavior of its own.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

public class CloseEvent extends BaseEvent {
}
