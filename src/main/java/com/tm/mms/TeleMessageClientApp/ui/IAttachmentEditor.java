/*
 * Implemented by attachment preview views. The compose screen passes the current WorkingMessage to
 * update and the send permission to setCanSend.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Handler;

import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;

/**
 * An attachment preview inside the compose screen. Messages for the compose screen (such as
 * "remove attachment") go to the handler set with setHandler.
 */
public interface IAttachmentEditor {
    void update(WorkingMessage msg);

    void setHandler(Handler handler);

    void setCanSend(boolean canSend);

    void hideView();
}
