/*
 * Event type with no members of its own beyond those of BaseEvent.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

public class EndUpdateEvent extends BaseEvent {
}
