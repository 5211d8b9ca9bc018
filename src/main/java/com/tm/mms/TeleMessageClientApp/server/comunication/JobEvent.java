package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Event sent by eventbus to finish the running job in {@link RunServerJob#onMessageEvent(JobEvent event)}
 */
public class JobEvent extends BaseEvent {
}
