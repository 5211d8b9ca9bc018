/*
 * Builds the picker list for starting a new message, with a header offering new-contact, new-group
 * and new-broadcast actions above rows of three kinds: recent calls, recent chats and provider
 * contacts. When loader 11 finishes, the provider cursor is wrapped in an
 * AllThreadsAndContactsCursor together with conversation headers and recent calls filtered by the
 * current search string. Every per-row accessor casts the cursor back to that wrapper and asks
 * which kind the current position is before reading it. With an empty search string, the first
 * query goes to an empty content URI instead of the parent's contact search.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.AllThreadsAndContactsCursor;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.ui.ConversationHeader;
import com.tm.mms.TeleMessageClientApp.ui.ConversationListCursorAdapter;
import com.tm.mms.TeleMessageClientApp.ui.IHeaderFunctions;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.List;

/**
 * Header clicks cast the hosting activity to IHeaderFunctions, so the fragment must be attached to
 * an activity implementing it.
 */
public class AllContactsForNewMessage extends AllContactsFragment {

    protected static final String TAG = "AllContactsFragment";

    /**
     * The header views are cached across calls to addCustomHeader, so re-adding the header reuses
     * them instead of inflating again.
     */
    public View contact = null;
    public View group = null;
    public View broadcast = null;
    public View wrapView = null;

    /**
     * The container handed to the list as a header view; removeHeader relies on this same
     * reference to take it off again.
     */
    FrameLayout frameLayout = null;

    /**
     * This is an unchecked cast and throws ClassCastException for any cursor other than the
     * wrapper built in onLoadFinished.
     */
    public AllThreadsAndContactsCursor convertCursor(Cursor c) {
        return (AllThreadsAndContactsCursor) c;
    }

    /**
     * The header is added after super.onActivityCreated so that getListView already has a list to
     * attach to.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addCustomHeader();
        setTmDrawableId(R.drawable.ic_ab_sslogocompany);
    }

    public void removeHeader() {
        if (frameLayout != null)
            getListView().removeHeaderView(frameLayout);
    }

    /**
     * Inflates and wires the three action capsules only when the cached views are missing; later
     * calls just reattach the existing ones.
     */
    public void addCustomHeader() {


        ListView lv = getListView();

        if (wrapView == null || contact == null || group == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            frameLayout = new FrameLayout(getActivity());
            wrapView = inflater.inflate(R.layout.wrap_new_group_cell, null);
            contact = wrapView.findViewById(R.id.new_contact_capsule);
            contact.setClickable(true);
            contact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((IHeaderFunctions) getActivity()).createContact();
                }
            });

            group = wrapView.findViewById(R.id.new_group_capsule);
            group.setClickable(true);
            group.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((IHeaderFunctions) getActivity()).createGroup();
                }
            });

            broadcast = wrapView.findViewById(R.id.new_broadcast_capsule);
            broadcast.setClickable(true);
            broadcast.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((IHeaderFunctions) getActivity()).createBroadcast();
                }
            });
        }

        // A View can have only one parent, so wrapView is detached from its previous container
        // first, otherwise addView would throw IllegalStateException.
        if (wrapView.getParent() != null)
            ((ViewGroup) wrapView.getParent()).removeView(wrapView);
        frameLayout.addView(wrapView);
        // Passing false for isSelectable keeps the header from acting as a selectable list item;
        // taps reach the capsule listeners instead.
        lv.addHeaderView(frameLayout, null, false);
    }

    /**
     * When the search string is empty, the loader queries the empty content URI, so the parent's
     * contact search is not run.
     */
    protected CursorLoader getFirstQuery() {

        if (TextUtils.isEmpty(mOnContactSelectedListener.getSearchString()))
            return new CursorLoader(getActivity(), SearchContactsUtils.TM_EMPTY_CONTENT_URI, null, null, null, null);
        else
            return super.getFirstQuery();
    }

    /**
     * Id 11 is the loader the parent restarts in handleReuseCursor; the same search string filters
     * the provider rows, the chat headers and the recent calls, so all three sections stay
     * consistent.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 11) {

            List<ConversationHeader> filterdHeader = null;
            List<String> lastFourCalls = null;

            filterdHeader = ConversationListCursorAdapter.getConversationHeaderList(mOnContactSelectedListener.getSearchString());

            lastFourCalls = WebRtcHelper.getLastFourCalls(this.getActivity(), mOnContactSelectedListener.getSearchString());


            this.data1 = new AllThreadsAndContactsCursor(data, filterdHeader, lastFourCalls);

            swapCursor(this.data1);
            saveSearch();


            // Unlike the parent, the no-contacts view is hidden even for an empty result, since
            // chat and call rows can still fill the list.
            View noContacts = getView().findViewById(R.id.no_contacts);
            noContacts.setVisibility(View.GONE);
            mShowNoContacts = false;
            hideProgressBar();
            _loadFinished = true;
            handleFinishLoad();

        }
    }

    /**
     * Only chat rows have a thread, so every other row kind yields -1.
     */
    @Override
    protected long getThreadId(Cursor cursor) {
        long ret = -1;

        if (convertCursor(cursor).isChatPosition())
            ret = convertCursor(cursor).getHeader().getThreadId();

        return ret;
    }

    /**
     * Provider rows read the "data" column, and call rows use the wrapped contact's number. For
     * chat rows, a one-to-one chat returns its first recipient's number, while a group or
     * broadcast returns the conversation name, because there is no single number.
     */
    @Override
    public String getMobileString(Cursor cursor) {
        String ret = null;
        if (convertCursor(cursor).isCursorPosition())
            ret = cursor.getString(cursor.getColumnIndex("data"));
        else if (convertCursor(cursor).isChatPosition()) {
            ConversationHeader header = convertCursor(cursor).getHeader();
            if (header.getConversation().isGroup() || header.getConversation().isBroadcast())
                ret = header.getConversation().getName();
            else
                ret = header.getConversation().getRecipients().get(0).getNumber();
        } else
            ret = convertCursor(cursor).getContact().getNumber();

        return ret;
    }

    /**
     * Follows the same three-way split as getMobileString, but returns names: the "first_name"
     * column, the group or broadcast name, the first recipient's name, or the wrapped contact's
     * name.
     */
    @Override
    public String getName(Cursor cursor) {
        String ret = null;
        if (convertCursor(cursor).isCursorPosition())
            ret = cursor.getString(cursor.getColumnIndex("first_name"));
        else if (convertCursor(cursor).isChatPosition()) {
            ConversationHeader header = convertCursor(cursor).getHeader();
            if (header.getConversation().isGroup() || header.getConversation().isBroadcast())
                ret = header.getConversation().getName();
            else
                ret = header.getConversation().getRecipients().get(0).getName();
        } else
            ret = convertCursor(cursor).getContact().getName();

        return ret;
    }

    /**
     * Replaces the adapter the parent creates in its onCreate, so this subclass's row handling is
     * used.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        mAdapter = new MyContactsAdapter2(getActivity());
    }

    public class MyContactsAdapter2 extends MyContactsAdapter {

        /**
         * Stored under its own tag key, so it sits beside the base class's ViewHolder, which keeps
         * the plain tag.
         */
        protected class MessageViewHolder {
            RelativeLayout wrapFirstCell;
            TextView firsCellText;
            ImageView avatarStateImageView;
        }

        public MyContactsAdapter2(Context context) {
            super(context);
        }

        /**
         * Provider rows use their "_id" column, and chat rows use the thread id. Other rows use
         * the participant person id when it is positive and the server id otherwise, so a contact
         * with person id 0 and server id 57 gets 57. If the cursor cannot move to the position,
         * the result stays 0.
         */
        public long getItemId(int position) {
            long ret = 0;

            if (getCursor().moveToPosition(position)) {
                if (convertCursor(getCursor()).isCursorPosition()) {
                    mRowIDColumn = getCursor().getColumnIndex("_id");
                    ret = getCursor().getLong(mRowIDColumn);
                } else {
                    mRowIDColumn = 1;

                    if (convertCursor(getCursor()).isChatPosition()) {
                        ConversationHeader header = convertCursor(getCursor()).getHeader();
                        ret = header.getThreadId();
                    } else {

                        Contact contact = convertCursor(getCursor()).getContact();
                        if (contact.getParticipantPersonId() > 0)
                            ret = contact.getParticipantPersonId();
                        else
                            ret = contact.getServerId();
                    }
                }
            }

            Log.d(TAG, "getItemId position:" + position + "  ret=" + ret);
            return ret;
        }

        /**
         * Resolves names with the same three-way split as the fragment's getName.
         */
        protected String getNameFromDatabase(Cursor cursor) {
            String ret = null;
            if (convertCursor(cursor).isCursorPosition())
                ret = cursor.getString(cursor.getColumnIndex("first_name"));
            else if (convertCursor(getCursor()).isChatPosition()) {
                ConversationHeader header = convertCursor(cursor).getHeader();
                if (header.getConversation().isGroup() || header.getConversation().isBroadcast())
                    ret = header.getConversation().getName();
                else
                    ret = header.getConversation().getRecipients().get(0).getName();
            } else
                ret = convertCursor(cursor).getContact().getName();

            return ret;
        }

        /**
         * Provider rows keep the parent's column-based filling; the other two kinds are built from
         * the wrapper's objects. mail is null and hasTmApp is 0 for these rows, so the parent's
         * showTmIcon check (hasTmApp == 1) is false for them.
         */
        @Override
        public CursorParms fillCursorParms(Cursor cursor) {

            if (convertCursor(cursor).isCursorPosition())
                return super.fillCursorParms(cursor);

            MyCursorParms parms = new MyCursorParms();

            if (convertCursor(getCursor()).isChatPosition()) {
                ConversationHeader header = convertCursor(cursor).getHeader();

                // Groups and broadcasts carry their own conversation image as the bitmap.
                if (header.getConversation().isGroup() || header.getConversation().isBroadcast()) {
                    parms.bitmap = header.getConversation().getImage();
                    parms.photoUri = null;
                } else {
                    header.getConversation().getRecipients().get(0).getAvatar(null);
                    parms.photoUri = null;
                }

                parms.id = header.getThreadId();
                // An empty conversation name falls back to the first recipient's name.
                if (!TextUtils.isEmpty((header.getConversation().getName())))
                    parms.name = header.getConversation().getName();
                else
                    parms.name = header.getConversation().getRecipients().get(0).getName();
            } else {

                Contact contact = convertCursor(getCursor()).getContact();

                parms.bitmap = null;
                parms.photoUri = null;

                // The id uses the same rule as getItemId: participant person id when positive,
                // else server id.
                if (contact.getParticipantPersonId() > 0)
                    parms.id = contact.getParticipantPersonId();
                else
                    parms.id = contact.getServerId();

                parms.name = contact.getName();
            }

            parms.mail = null;
            parms.hasTmApp = 0;
            return parms;
        }

        /**
         * Builds the base row, then looks up the section-title and status-icon views once and
         * keeps them in a holder on the row.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View ret = super.newView(context, cursor, parent);

            MessageViewHolder holder = new MessageViewHolder();
            holder.wrapFirstCell = (RelativeLayout) ret.findViewById(R.id.first_cell_row);
            holder.firsCellText = (TextView) ret.findViewById(R.id.first_row_text);
            holder.avatarStateImageView = (ImageView) ret.findViewById(R.id.avatar_state_icon);
            ret.setTag(R.string.new_message_desing_tag, holder);
            return ret;
        }

        /**
         * Must call super first, because provider rows copy the base ViewHolder's tmIcon
         * visibility, which the base call sets. A section title appears only on the first row of
         * each kind: "frequently" for calls, "recent chats" for chats and "contact list" for
         * provider contacts. All other rows hide it.
         */
        protected void initializeView(Context context, Cursor cursor, View view, boolean convert) {
            super.initializeView(context, cursor, view, convert);

            MessageViewHolder holder = (MessageViewHolder) view.getTag(R.string.new_message_desing_tag);
            AllThreadsAndContactsCursor allThreadsAndContactsCursor = convertCursor(cursor);

            if (allThreadsAndContactsCursor.isFistCall()) {
                holder.wrapFirstCell.setVisibility(View.VISIBLE);
                holder.firsCellText.setText(R.string.frequently);
            } else if (allThreadsAndContactsCursor.isFirstChat()) {
                holder.wrapFirstCell.setVisibility(View.VISIBLE);
                holder.firsCellText.setText(R.string.recent_chats);
            } else if (allThreadsAndContactsCursor.isFirstCursor()) {
                holder.wrapFirstCell.setVisibility(View.VISIBLE);
                holder.firsCellText.setText(R.string.contact_list);
            } else
                holder.wrapFirstCell.setVisibility(View.GONE);


            if (allThreadsAndContactsCursor.isChatPosition()) {
                Conversation conversation = convertCursor(cursor).getHeader().getConversation();
                // Only one-to-one chats get the status icon, based on whether the conversation is
                // an IP conversation; groups and broadcasts never show it.
                if (!conversation.isGroup() && !conversation.isBroadcast()) {
                    boolean isinternal = CommonUtils.isIpConversation(AllContactsForNewMessage.this.getContext(), conversation);
                    setAvatarStateVisibility(holder, isinternal);
                } else setAvatarStateVisibility(holder, false);
            } else {
                if (allThreadsAndContactsCursor.isCursorPosition()) {
                    ViewHolder contactViewhHolder = (ViewHolder) view.getTag();
                    setAvatarStateVisibility(holder, contactViewhHolder.tmIcon.getVisibility() == View.VISIBLE);
                } else {
                    Contact contact = convertCursor(getCursor()).getContact();

                    // Wrapped contacts show the icon when they are TM contacts or are of type YOU;
                    // a null contact hides it.
                    if ((contact != null && CommonUtils.isTmContact(AllContactsForNewMessage.this.getContext(), contact)) || (contact != null && contact.getContactType() == Contact.ContactType.YOU)) {
                        setAvatarStateVisibility(holder, true);
                    } else {
                        setAvatarStateVisibility(holder, false);
                    }
                }
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the icon's space in the row, so the layout does not
         * shift between rows with and without it.
         */
        private void setAvatarStateVisibility(MessageViewHolder holder, boolean visible) {
            if (visible) {
                holder.avatarStateImageView.setVisibility(View.VISIBLE);
                holder.avatarStateImageView.setImageResource(R.drawable.ic_ab_sslogocompany);
            } else
                holder.avatarStateImageView.setVisibility(View.INVISIBLE);
        }

    }
}
