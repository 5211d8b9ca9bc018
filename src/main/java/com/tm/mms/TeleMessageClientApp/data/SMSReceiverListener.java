/*
 * A single callback, carrying no message data.
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * Told when the wait for the remaining parts of received split messages is over.
 */
public interface SMSReceiverListener {
    void recivedMessageFinished2Minutes();
}
