/*
 * Callbacks a group-creation flow uses to show and clear progress, read draft text and return the
 * created group.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;

public interface ICreateGroup {
    void displayProgressDialog(String title, String message);

    void removeProgressDialog();

    String getDraftText();

    void finishTask(ConversationGroup group);
}
