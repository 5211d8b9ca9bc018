/*
 * Callbacks from the conversation list adapters: a row was chosen, or a search must be recomputed
 * for a set of thread ids.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import java.util.HashSet;

public interface ConversationSelectedListener {
    void onConversationSelected(long threadID, boolean hasDraft);

    void handleUpdateSearch(HashSet<Long> pList);

}
