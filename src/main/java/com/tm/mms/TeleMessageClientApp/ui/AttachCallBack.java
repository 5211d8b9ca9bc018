/*
 * Lets an implementer be told to start adding an attachment by id.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public interface AttachCallBack {

    void startAddAttachment(int id);

}
