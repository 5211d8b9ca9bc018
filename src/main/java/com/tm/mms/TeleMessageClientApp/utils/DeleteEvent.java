/*
 * Defines an empty class with a no-argument constructor and no fields or behavior.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class DeleteEvent {

    public DeleteEvent() {
    }
}
