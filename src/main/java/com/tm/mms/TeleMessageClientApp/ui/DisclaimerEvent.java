/*
 * Event type with no fields of its own, extending BaseEvent.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

public class DisclaimerEvent extends BaseEvent {
}
