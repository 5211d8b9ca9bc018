/*
 * Drives a RecyclerView of conversation rows from a cursor of threads, plus contact rows bound
 * from a contact list during a search. Headers are cached per thread id in a static concurrent
 * map. replaceCursor clears the map, and a background load refills it from a fresh query of all
 * threads; the same load counts threads with unread messages and posts that count as a BadgeEvent.
 * Static accessors expose the cached headers to other screens, for example as a short list of
 * recent conversations. Search saves the unfiltered cursor, wraps it with a set of thread ids and
 * a contact list, and restores it on stop. A list of selected thread ids drives each header's
 * check state.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class ConversationListCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
	private static String TAG = ConversationListAdapter.class.getSimpleName();
	private boolean inSearch = false;
	private Cursor _savedCursor;
	private ConversationSelectedListener _convSelectedListener;
	/**
	 * Static, so every instance shares it. Each constructor call replaces it, so getConversations
	 * and getConversationHeaderList see the map of the adapter created last.
	 */
	private static ConcurrentHashMap<Long, ConversationHeader> _conversationMap;
	private Thread _thread;
	/**
	 * Thread ids of the rows the user has checked. It is a plain list: adding the same id twice
	 * keeps two entries, and each removal drops one.
	 */
	private List<Long> selectedConversationList;
    /**
     * Written by the load thread and read through getUnReadThreadsCount.
     */
    private int unReadThreadsCount = 0;
    public ConversationListCursorAdapter(Context context,
                                         ConversationSelectedListener conversationSelectedListener) {
        super(context, null);


        _conversationMap = new ConcurrentHashMap<Long, ConversationHeader>();
        this._convSelectedListener = conversationSelectedListener;
        selectedConversationList = new ArrayList<>();
    }

    public static ConcurrentHashMap<Long, ConversationHeader> getConversations() {
        return _conversationMap;
    }

    /**
     * Builds a list from the cached headers: filtered by name when one is given, sorted newest
     * first, with at most one voicemail entry removed from the top four. With no name the list is
     * capped at four. For example, six cached headers with a voicemail at index 1 leave five after
     * removal, and the first four are returned.
     */
    public static List<ConversationHeader> getConversationHeaderList(String name) {
        List<ConversationHeader> conversationHeaders = null;

        // Before any adapter is constructed the map is null, which yields an empty list.
        if (_conversationMap == null) {
            conversationHeaders = new ArrayList<>();
        } else {

            conversationHeaders = new ArrayList<ConversationHeader>(_conversationMap.values());
        }

        if (!TextUtils.isEmpty(name)) {
            List<ConversationHeader> conversationHeaders1 = new ArrayList<>();
            // search the conversation with this string (number or name)
            name = name.toLowerCase();
            for (ConversationHeader header : conversationHeaders) {
                boolean valid = false;
                if (TextUtils.isEmpty(header.getConversation().getName())) {
                    // no conversation name: match the first recipient's number or name
                    Contact contact = header.getConversation().getRecipients().get(0);
                    valid = contact.getNumber().toLowerCase().contains(name) || contact.getName().toLowerCase().contains(name);
                } else {
                    valid = header.getConversation().getName().toLowerCase().contains(name);
                }
                if (valid) {
                    conversationHeaders1.add(header);
                }
            }
            conversationHeaders = conversationHeaders1;
        }
        // sort, newest first
        Collections.sort(conversationHeaders, new Comparator<ConversationHeader>() {
            @Override
            public int compare(ConversationHeader chdr1, ConversationHeader chdr2) {
                // The arguments are swapped so that later dates sort first.
                return (Long.compare(chdr2.getConversation().getDate(),chdr1.getConversation().getDate()));
            }
        });

        // Remove the voicemail contact from the top of the list
        for (int i = 0; i < conversationHeaders.size() && i < 4; i++){
            // Only indexes 0 to 3 are checked, and the loop stops after the first removal. Group
            // and broadcast conversations are never removed.
            ConversationHeader hdr = conversationHeaders.get(i);
            if (!hdr.getConversation().isGroup()
                && (!hdr.getConversation().isBroadcast()
                    && hdr.getContacts().get(0).getName().equalsIgnoreCase("Voicemail"))) {
                conversationHeaders.remove(i);
                break;
            }
        }

        // A name search returns every match. Without a name, the result is a copy of the first
        // four entries.
        if(TextUtils.isEmpty(name)) {
            if (conversationHeaders.size() > 3) {
               return new ArrayList<>(conversationHeaders.subList(0, 4));
            }
        }
        return conversationHeaders;
    }

	public void makeSearch(HashSet<Long> items) {
		Log.d(TAG, "items.size() =" + items.size());
		Log.d(TAG, "_savedCursor != null =" + (_savedCursor != null));
		// Does nothing before startSearch. It always filters the unfiltered cursor rather than a
		// previous wrapper.
		if (_savedCursor != null) {
			super.swapCursor(new SearchCursorWrapper(_savedCursor, items));
		}
	}

	public void makeSearch(HashSet<Long> items, ContactList contacts) {
		// Sets the contact list for the base adapter, then applies the thread-id filter.
		setContactList(contacts);
		makeSearch(items);
	}

	public void startSearch() {
		if (!inSearch) {
			// Captured only on the first call, so repeated calls keep the original unfiltered
			// cursor.
			_savedCursor = this.getCursor();
			inSearch = true;
		}
	}

	public void stopSearch() {
		if (inSearch) {
			inSearch = false;
            // Clears the search contacts before restoring the unfiltered cursor.
            setContactList(null);
			super.swapCursor(_savedCursor);
			_savedCursor = null;
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Only conversation rows hold a binding to release; contact rows are left as they are.
		if (holder instanceof ConversationViewHolder) {
			((ConversationHeaderView)holder.itemView).unbind();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 0 gives a conversation row; any other value gives a contact row.
		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_header_ip, parent, false);
			return new ConversationViewHolder(view);

		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_contacts_layout, parent, false);
			return new ContactViewHolder(view);
		}
	}

	@Override
	public void onBindConversationViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		int columnIndex = cursor.getColumnIndex("_id");
		final Long threadId = cursor.getLong(columnIndex);
		// Looks up or builds the header for this row, which also refreshes the header's check
		// state from the selection list.
		final ConversationHeader convHeader = getConversationHeader(mContext, cursor, threadId);
		((ConversationViewHolder)holder).headerView.bind(mContext, convHeader, this._convSelectedListener);
	}

	@Override
	public void onBindContactViewHolder(RecyclerView.ViewHolder holder, Contact contact, boolean showOtherContacts) {
		ContactViewHolder viewHolder = (ContactViewHolder) holder;
		viewHolder.nameTextView.setText(contact.getName());
		if (contact.isServerContact() && !CommonUtils.getMobileFlag(mContext)) {
			// server contacts should have number that shouldn't be shown
			viewHolder.numberTextView.setVisibility(View.GONE);
		} else {
			viewHolder.numberTextView.setVisibility(View.VISIBLE);
			viewHolder.numberTextView.setText(contact.getNumber());
		}

		viewHolder.contact =  contact;

		// Shows the section label only when the caller asks for it.
		viewHolder.otherContacts.setVisibility(showOtherContacts ? View.VISIBLE : View.GONE);

		CommonUtils.setLettersAndImage(mContext, contact.existsInDatabase(), contact.getParticipantPersonId(),
				contact.getName(), contact.getNumber(), viewHolder.contact_initials, viewHolder.contact_avatar);
		CommonUtils.setAvatarStateIcon(mContext, viewHolder.contact_avatar_state, contact, null);

	}


	/**
	 * Returns the cached header for threadId, or builds one from the row the cursor is on now, so
	 * the cursor must sit on that thread's row. If loading the last message fails, the failure is
	 * logged and the header is still cached.
	 */
	public ConversationHeader getConversationHeader(Context context,Cursor cur, Long threadId) {
		ConversationHeader retValue = this._conversationMap.get(threadId);
		if(retValue == null){
			Conversation conv = Conversation.createConversationFromCursor(context,cur,false);
			Conversation.loadRecipientsAvatar(conv);
			try {
				conv.updateConversationWithLastMsg();
			}catch (Exception e){
				Log.d("isLastMessageContainsError"," failed");
				e.printStackTrace();
			}
			retValue = new ConversationHeader(context, conv);
			this._conversationMap.put(threadId, retValue);
		}

        // The check flag is set on every call, cached header or not, so a header is checked only
        // while its id is in the selection list.
        if(selectedConversationList.size() > 0){
            if(selectedConversationList.contains(threadId)){
                retValue.setCheck(true);
            }else{
                retValue.setCheck(false);
            }
        }else{
            retValue.setCheck(false);
        }
		return retValue;
	}


    private void loadAllconversations(){
        _thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Reset at the start of each load, so the count reflects only this query.
                unReadThreadsCount = 0;
                Context context = TeleMessageApp.getTeleMessageAppContext();
                Uri uri = UriChooser.getUri(Conversation.sAllThreadsUri);
                Cursor cr = SqliteWrapper.query(context,
                        context.getContentResolver(), uri, null, null, null,
                        AndroidFlavorUtils.getDateQueryTableString() + " DESC");
                while (cr.moveToNext()) {
                    // stop if a newer load has replaced this thread
                    if (_thread.getId() != Thread.currentThread().getId()) {
                        break;
                    }
                    int columnIndex = cr.getColumnIndex("_id");
                    final Long threadId = cr.getLong(columnIndex);
                    final ConversationHeader conversationHeader = getConversationHeader(context,cr,threadId);
                    conversationHeader.getConversation();

                    // Threads are counted, not messages: three threads with 5, 0 and 2 unread give
                    // a count of 2. Rows without this column are not counted.
                    int unReadMsgColumnIndex = cr.getColumnIndex("unread_message_count");
                    if (unReadMsgColumnIndex != -1){
                        int unReadMessages = cr.getInt(unReadMsgColumnIndex);
                        if(unReadMessages > 0){
                            unReadThreadsCount++;
                        }
                    }
                }

                // Posted after the loop, whether the loop finished or stopped early for a newer
                // load.
                EventBus.getDefault().post(new BadgeEvent(unReadThreadsCount));

                cr.close();
                // The filter was built against headers that may have changed. The listener is
                // therefore asked, on the main thread, to recompute it with the same ids.
                if (inSearch) {
                    Handler _mainHandler = new Handler(context.getMainLooper());
                    _mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (getCursor() instanceof SearchCursorWrapper) {
                                    HashSet<Long> items = ((SearchCursorWrapper) getCursor()).getItems();
                                    _convSelectedListener.handleUpdateSearch(items);
                                }
                            } catch (Exception e) {
                                Log.e(getClass().getName().toString(), "run ; Exception -" + e, e);
                            }
                        }
                    });
                }
                Log.d(TAG,"finish load all conversation");
            }
        });

        _thread.start();
    }

	public void replaceCursor(Cursor cursor) {
		// Cached headers describe the old data, so they are dropped before anything reads the new
		// cursor.
		_conversationMap.clear();
		if (inSearch) {
			Cursor currCursor = this.getCursor();
			// The new cursor is installed only when a filter is already applied: it is wrapped
			// with the same ids and the old wrapper is closed. If startSearch ran but makeSearch
			// did not, the adapter keeps its current cursor and only the reload runs.
			if (currCursor instanceof SearchCursorWrapper) {
				HashSet<Long> items = ((SearchCursorWrapper) currCursor).getItems();
				_savedCursor = cursor;
				super.swapCursor(new SearchCursorWrapper(cursor, items)).close();
			}
			loadAllconversations();
		} else {
			// The reload starts before the swap. Headers created by binding and by the load share
			// the same cache.
			loadAllconversations();
			Cursor oldCursor = super.swapCursor(cursor);
			if (oldCursor != null) {
				oldCursor.close();
			}
		}
	}


	public void waitUntilLoadAllConversations(Context context){
		int count = this.getCount();
		int retryCount = 0;
		// Polls once a second, up to 100 times (about 100 seconds), until the cache holds as many
		// headers as the adapter had rows when the call began. The calling thread is blocked
		// throughout.
		while(count != this._conversationMap.size() && retryCount < 100){
			retryCount++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, "", e);
			}
		}
	}

	public void markAllAsRead(final Context context) {
		// Walks every row from the start, creating headers for rows not yet cached, then returns
		// the cursor to its earlier position.
		int curPos = this.getCursor().getPosition();
		Cursor cr = this.getCursor();
		cr.moveToPosition(-1);
		while (cr.moveToNext()) {
			int columnIndex = cr.getColumnIndex("_id");
			final Long threadId = cr.getLong(columnIndex);
			final ConversationHeader convHdr = getConversationHeader(context,cr,threadId);
			final Conversation conv = convHdr.getConversation();

			if (conv.hasUnreadMessages()) {
				conv.markAsRead();
			}
		}
		cr.moveToPosition(curPos);
	}

    /**
     * Returns the live list, so changes made by callers affect check state at the next bind.
     */
    public List<Long> getSelectedConversationList() {
        return selectedConversationList;
    }

    public void addToSelectedConversationList(Long conversationID) {
        this.selectedConversationList.add(conversationID);
    }

    public void removeFromSelectedConversation(Long conversationID){
        // The argument is a Long, so List.remove(Object) runs and removes the first equal id, not
        // an entry by index.
        this.selectedConversationList.remove(conversationID);
    }

	public interface OnContentChangedListener {
		void onContentChanged();
	}

    /**
     * Holds a row whose root view is itself a ConversationHeaderView.
     */
    public  static  class ConversationViewHolder extends RecyclerView.ViewHolder {
		public ConversationHeaderView headerView;
		public ConversationViewHolder(View itemView) {
			super(itemView);
			headerView = (ConversationHeaderView) itemView;
		}
	}

	/**
	 * Holds the views of a contact row, each looked up once by id, and the contact last bound to
	 * it.
	 */
	public static class ContactViewHolder extends RecyclerView.ViewHolder {

		TextView nameTextView;
		TextView numberTextView;
		Contact contact;
		TextView otherContacts;

		ImageView contact_avatar;
		ImageView contact_avatar_state;
		TextView contact_initials;

		public ContactViewHolder(View itemView) {
			super(itemView);
			contact_avatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
			contact_avatar_state = (ImageView) itemView.findViewById(R.id.avatar_state_icon);
			contact_initials = (TextView) itemView.findViewById(R.id.contact_initials);
			otherContacts = (TextView) itemView.findViewById(R.id.otherContacts);
			nameTextView = (TextView) itemView.findViewById(R.id.contact_name);
			numberTextView = (TextView) itemView.findViewById(R.id.contact_number);
		}
	}

    /**
     * The count from the latest load run, updated from the load thread.
     */
    public int getUnReadThreadsCount() {
        return unReadThreadsCount;
    }
}
