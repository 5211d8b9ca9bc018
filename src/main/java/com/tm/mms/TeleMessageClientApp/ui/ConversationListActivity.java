/*
 * The options-menu layer on top of ConversationListActivityBase. onCreateOptionsMenu inflates the
 * menu and caches the search item. onPrepareOptionsMenu switches between the selection actions and
 * the list actions each time the menu is prepared. onOptionsItemSelected dispatches the list
 * actions and passes anything it does not match to the base class. Item visibility depends on
 * whether any row is selected, whether search is open, and the flavor's flags for sending and
 * contacts.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * The chats page of the main screen. ConversationListActivityBase does the list work; this adds
 * the options menu: list actions (search, new message, new broadcast, starred messages, contacts,
 * mark all read, settings) and, while rows are selected, the actions on the selection. Group
 * creation is not offered from here. A new broadcast starts with the contact picker in its
 * "new broadcast" state.
 */
public class ConversationListActivity extends ConversationListActivityBase {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.conversation_list_menu, menu);
        // Cached before the super call, so mSearchAction is already set when the base class
        // handles the menu.
        mSearchAction = menu.findItem(R.id.conversation_list_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Looked up again on every prepare, so it always refers to the item in the menu being
        // prepared.
        mSearchAction = menu.findItem(R.id.conversation_list_search);
        // A null adapter counts as no selection, so the list actions are shown.
        if (mListAdapter != null && mListAdapter.getSelectedConversationList().size() > 0) {
            showItemsIfConversationSelected(menu);
        } else {
            hideItemsIfConversationSelected(menu);
            // Example: with sending allowed and search open, new message stays visible while new
            // broadcast, starred, contacts, mark all read and settings are hidden. With sending
            // disallowed, neither new-message item appears.
            boolean allowSending = FlavorConfig.instance().isAllowSending();
            menu.findItem(R.id.conversation_list_new_message_menu).setVisible(allowSending);
            menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(allowSending && !isSearchOpened);
            menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
            menu.findItem(R.id.conversation_menu_view_star_message).setVisible(!isSearchOpened);
            menu.findItem(R.id.my_contacts).setVisible(FlavorConfig.instance().supportContacts() && !isSearchOpened);
            menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(!isSearchOpened);
            menu.findItem(R.id.conversation_list_settings).setVisible(!isSearchOpened);
            mSearchAction.setVisible(true);
            if (isSearchOpened) {
                mSearchAction.setIcon(R.drawable.ic_close_search);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // isItemSelected handles home and the selection actions, and returns false when it did.
        if (!isItemSelected(id)) {
            // Returning true tells the framework the click is consumed, so none of the branches
            // below run.
            return true;
        }
        if (id == R.id.conversation_list_search) {
            handleMenuSearch(false);
        } else if (id == R.id.conversation_list_new_message_menu) {
            createNewMessage(getActivity());
        } else if (id == R.id.conversation_list_new_broadcast_menu) {
            // In voice-only mode the broadcast item falls back to createNewMessage instead of
            // opening the contact picker.
            if (CommonUtils.getVoiceOnlyFlag(getContext())) {
                createNewMessage(getActivity()); // reports that messages cannot be sent
            } else {
                // The picker's "new broadcast" state; it returns the picked ContactData list
                // that onActivityResult turns into the broadcast conversation.
                Intent pick = new Intent(getContext(), AddContactsActivity.class);
                pick.putExtra("state", 1);
                startActivityForResult(pick, ADD_CONTACTS_TAB_ACTIVITY);
            }
        } else if (id == R.id.conversation_menu_view_star_message) {
            Intent intent = new Intent(getContext(), ViewStaredMessageActivity.class);
            // Both thread ids are -1 because this screen has no current conversation.
            intent.putExtra(ViewStaredMessageActivity.THREAD_ID, -1L);
            intent.putExtra(ViewStaredMessageActivity.LOCAL_THREAD_ID, -1L);
            startActivity(intent);
        } else if (id == R.id.my_contacts) {
            startContactDetailListActivity();
        } else if (id == R.id.conversation_list_mark_all_as_read) {
            markAllAsRead();
        } else if (id == R.id.conversation_list_settings) {
            // Started for a result under SETTINGS_RESULT_CODE, so the return from settings can be
            // told apart from the picker's ADD_CONTACTS_TAB_ACTIVITY result.
            startActivityForResult(CommonUtils.getFactroy().getPreferencesMainActivityIntent(getContext()),
                    SETTINGS_RESULT_CODE);
        } else {
            // Ids not handled here go to the base class, and its return value is passed through
            // unchanged.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
