/*
 * Event with no payload; the wizard's subscriber restores its test controls when it arrives.
 */
package com.tm.mms.TeleMessageClientApp.voiceOnly;

public class CreditEvent {
    public CreditEvent(){}

}
