/*
 * Event whose visible flag shows or hides the wizard's progress overlay.
 */
package com.tm.mms.TeleMessageClientApp.voiceOnly;

public class ProgressEvent {

    public boolean visible = true;

    public ProgressEvent(boolean _visible){
        visible = _visible;
    }
}
