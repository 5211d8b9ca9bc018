/*
 * Builds its screen in code: a ListView of the conversation's recipients, with a header that
 * cannot be clicked showing group info for group conversations. The conversation type is chosen
 * from the extras, and handleActionBar titles the bar with the conversation's name and member
 * count. The static helpers write group membership outside this screen. updateDatabase rewrites
 * the thread's recipient ids in the Telephony provider and updates the ConversationGroup in
 * memory, and updateGroupTable rewrites the group's stored number list. canonicalIds turns numbers
 * into canonical address ids, inserting any address that is missing.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Info of a group or broadcast conversation (extras "thread_id", "group_id", "broadcast_id"): its
 * name, who created it and its members; a member opens the contact screen. The static helpers
 * store a group's member list, used by GroupOperationUtils when the server reports changes.
 */
public class InfoListActivity extends ActivityBase {

    private static final String TAG = "InfoListActivity";

    private Conversation mConversation;

    /** Avatar circle for a name; the same name always gets the same colour. */
    public static int getCircleHashBased(String name) {
        int[] circles = {R.drawable.contact_infoyellow, R.drawable.contact_infogreen, R.drawable.contact_infoorange,
                R.drawable.contact_infored, R.drawable.contact_infopurple};
        if (name == null) {
            // A null name always gets the green circle.
            return circles[1];
        }
        // hashCode % 5 lies in -4..4, so abs gives an index of 0..4; for example, a hash of -7
        // gives -2, then 2, the orange circle.
        return circles[Math.abs(name.hashCode() % circles.length)];
    }

    /**
     * Sets the recipients of the group's thread: replace true makes contacts the whole member list,
     * false adds them to the current members. The conversation object is updated too and keeps the thread.
     */
    public static void updateDatabase(Context context, ArrayList<Contact> contacts, ConversationGroup conv, boolean replace) {
        // Keeps insertion order and keeps one copy of each identical number string; numbers
        // formatted differently stay separate.
        Set<String> numbers = new LinkedHashSet<>();
        if (!replace) {
            for (Contact contact : conv.getRecipients()) {
                numbers.add(contact.getNumber());
            }
        }
        for (Contact contact : contacts) {
            // Null contacts and empty numbers are skipped.
            if (contact != null && !TextUtils.isEmpty(contact.getNumber())) {
                numbers.add(contact.getNumber());
            }
        }
        String recipientIds = canonicalIds(context, numbers);
        // The local thread id is used when it is positive; otherwise the conversation's thread id
        // is used.
        long threadId = conv.getLocalThreadId() > 0 ? conv.getLocalThreadId() : conv.getThreadId();
        ContentValues values = new ContentValues(1);
        values.put("recipient_ids", recipientIds);
        // The row is keyed by the id after CommonUtils.revertOffsetID, and recipient_ids takes the
        // space-separated list from canonicalIds.
        int rows = SqliteWrapper.update(context, context.getContentResolver(),
                Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "threads"), values, "_id = ?",
                new String[]{Long.toString(CommonUtils.revertOffsetID(threadId))});
        Log.d(TAG, "updateDatabase thread " + threadId + " rows " + rows + " ids " + recipientIds);
        // The in-memory conversation is updated whatever the row count; rows is only logged.
        conv.setRecipients(ContactList.getByNumbers(numbers, false));
        conv.setLocalThreadId(threadId);
        conv.setRecipientsIds(recipientIds);
    }

    /**
     * Stores the member numbers of group groupId (";"-terminated, as TMCreateGroupRequset writes
     * them): add true appends contacts to the stored list, false replaces it. time is the server
     * time of the change.
     */
    public static void updateGroupTable(Context context, long groupId, ArrayList<Contact> contacts, boolean add, long time) {
        String[] args = {Long.toString(groupId)};
        Set<String> numbers = new LinkedHashSet<>();
        // Only when adding is the stored list read first; replacing starts from an empty set.
        if (add) {
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                    new String[]{"phone_numbers"}, "group_id = ?", args, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        // Empty pieces between separators are dropped.
                        for (String number : cursor.getString(0).split(";")) {
                            if (!TextUtils.isEmpty(number)) {
                                numbers.add(number);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        for (Contact contact : contacts) {
            if (contact != null && !TextUtils.isEmpty(contact.getNumber())) {
                numbers.add(contact.getNumber());
            }
        }
        // Example: {"111", "222"} is stored as "111;222;", with a trailing separator.
        StringBuilder phoneNumbers = new StringBuilder();
        for (String number : numbers) {
            phoneNumbers.append(number).append(';');
        }
        ContentValues values = new ContentValues(3);
        values.put("phone_numbers", phoneNumbers.toString());
        values.put("last_update_time", time);
        // create_time is what ConversationGroup.isNeedUpdate compares later changes with.
        values.put("create_time", time);
        // This only updates: if there is no row for group_id, nothing is written.
        SqliteWrapper.update(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", args);
    }

    /** Space-separated, ascending canonical address ids of the numbers, adding unknown ones. */
    private static String canonicalIds(Context context, Set<String> numbers) {
        Uri addresses = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "canonical-addresses");
        // A TreeSet sorts the ids ascending and drops repeats, so ids 12, 5 and 12 give "5 12".
        TreeSet<Long> ids = new TreeSet<>();
        for (String number : numbers) {
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), addresses,
                    new String[]{"_id"}, "address = ?", new String[]{number}, null);
            // -1 marks a number that has no address row yet.
            long id = -1;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (id < 0) {
                ContentValues values = new ContentValues(1);
                values.put("address", number);
                Uri inserted = SqliteWrapper.insert(context, context.getContentResolver(), addresses, values);
                if (inserted != null) {
                    try {
                        // The new row id is the last segment of the returned URI.
                        id = Long.parseLong(inserted.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "bad canonical address uri " + inserted);
                    }
                }
            }
            // A number whose id could be neither found nor created is left out of the result.
            if (id >= 0) {
                ids.add(id);
            }
        }
        return TextUtils.join(" ", ids);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long threadId = getIntent().getLongExtra("thread_id", 0L);
        long groupId = getIntent().getLongExtra("group_id", 0L);
        int broadcastId = getIntent().getIntExtra("broadcast_id", 0);
        // group_id is checked before broadcast_id; with neither, thread_id opens a plain
        // conversation.
        if (groupId > 0) {
            mConversation = ConversationGroup.get(this, threadId, groupId);
        } else if (broadcastId > 0) {
            mConversation = ConversationBroadcast.get(this, threadId, broadcastId);
        } else {
            mConversation = Conversation.get(this, threadId, true);
        }
        // With no conversation, the screen closes without setting a layout.
        if (mConversation == null) {
            finish();
            return;
        }

        // A copy, so the adapter owns its own list.
        final List<Contact> members = new ArrayList<>(mConversation.getRecipients());
        ListView list = new ListView(this);
        if (mConversation instanceof ConversationGroup) {
            TextView info = new TextView(this);
            int padding = CommonUtils.dpToPx(16);
            info.setPadding(padding, padding, padding, padding);
            info.setText(((ConversationGroup) mConversation).getGroupInfoString());
            // Passing false keeps the header from being clicked; the header also shifts list
            // positions by one, which is why clicks use getItemAtPosition rather than members.
            list.addHeaderView(info, null, false);
        }
        list.setAdapter(new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_2, android.R.id.text1, members) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView first fills text1 with toString(); both lines are then overwritten
                // with the name and the number.
                View view = super.getView(position, convertView, parent);
                Contact contact = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(contact.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(contact.getNumber());
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // The header has no Contact item, so only member rows respond to a tap.
                if (item instanceof Contact) {
                    Contact contact = (Contact) item;
                    // Tapping your own number does nothing.
                    if (!CommonUtils.isEqualToMyNum(contact.getNumber())) {
                        CommonUtils.startContactInfoWindow(InfoListActivity.this, contact, contact.existsInDatabase(), contact.getServerId());
                    }
                }
            }
        });
        setContentView(list);
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null && mConversation != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mConversation.getName());
            // The member count picks the plural form and also fills it in.
            getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.info_list_members,
                    mConversation.getRecipients().size(), mConversation.getRecipients().size()));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
