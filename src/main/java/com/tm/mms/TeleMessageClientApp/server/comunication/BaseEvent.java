/*
 * Empty base type that the event classes in this package extend.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

public class BaseEvent {
}
