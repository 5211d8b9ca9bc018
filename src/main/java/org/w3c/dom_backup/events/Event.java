/*
 * Lets SMIL media code read an event's type and, for seeks, the target position.
 */
package org.w3c.dom_backup.events;

/**
 * The app's copy of AOSP's org.w3c.dom.events.Event (SMIL media events): the event type, such as
 * "SmilMediaStart" or "SmilMediaSeek", and the seek position in ms for a seek event.
 */
public interface Event {
    String getType();

    int getSeekTo();
}
