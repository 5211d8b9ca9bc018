/*
 * Empty marker event type, identified only by its class.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

public class ServerFinishEvent extends BaseEvent{
}
