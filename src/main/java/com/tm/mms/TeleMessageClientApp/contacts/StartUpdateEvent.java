/*
 * An event type that adds no members to BaseEvent.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

public class StartUpdateEvent  extends BaseEvent {
}
