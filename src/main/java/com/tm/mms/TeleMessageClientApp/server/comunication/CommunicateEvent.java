/*
 * Empty marker event type that carries no data beyond its class.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

public class CommunicateEvent extends BaseEvent{
}
