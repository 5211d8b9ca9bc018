/*
 * Event type that adds a public error code, zero unless set.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import com.tm.mms.TeleMessageClientApp.server.comunication.BaseEvent;

public class TokenEvent extends BaseEvent {

    public int error = 0;

}
