/*
 * Lets each ChatListItemBase row reach its compose activity and the shared IdsArrayList of
 * selected ids, and change the selection through toggleItem.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Selection state shared by the message rows of a compose screen. Selected ids are message ids,
 * MMS ids negated (see IdsArrayList).
 */
public interface IChatItemClick {
    ComposeMessageActivity getCallingActivity();

    IdsArrayList getSelectedItems();

    /**
     * Adds the row's message to the selection or removes it; returns true when it is now selected.
     */
    boolean toggleItem(ChatListItemBase item);
}
