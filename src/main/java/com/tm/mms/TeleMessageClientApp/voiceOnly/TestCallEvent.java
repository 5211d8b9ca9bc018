/*
 * Event with no payload; the wizard activity treats its arrival as a successful test call.
 */
package com.tm.mms.TeleMessageClientApp.voiceOnly;

public class TestCallEvent {
    public TestCallEvent(){}

}
