/*
 * Backs a ListView of conversation rows with a cursor of threads. It caches one ConversationHeader
 * per thread id in a concurrent map, which is filled lazily during binding and eagerly by a
 * background load. replaceCursor clears that map, starts the load and swaps in the new cursor. The
 * load thread walks a fresh query of all threads and, if a search is active when it ends, asks the
 * listener on the main thread to refresh the filter. Search saves the unfiltered cursor in
 * startSearch, wraps it with a set of thread ids in makeSearch, and restores it in stopSearch.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationListAdapter extends CursorAdapter implements
		AbsListView.RecyclerListener {
	private View.OnCreateContextMenuListener _contextMenuListener;
	private View.OnClickListener _itemListener;
	private static String TAG = ConversationListAdapter.class.getSimpleName();
	private boolean inSearch = false;
	private Cursor _savedCursor;
	private ConversationSelectedListener _convSelectedListener;
	/**
	 * Keyed by thread id and written from both the UI thread (bindView, markAllAsRead) and the
	 * load thread, so it must be a concurrent map. Every replaceCursor clears it.
	 */
	private ConcurrentHashMap<Long, ConversationHeader> _conversationMap = new ConcurrentHashMap<Long, ConversationHeader>();
	/**
	 * The most recently started load thread. Older load threads compare themselves against it to
	 * stop early.
	 */
	private Thread _thread;
	
	public interface OnContentChangedListener {
		void onContentChanged();
	}

	public ConversationListAdapter(Context context,
			View.OnCreateContextMenuListener _contextMenuListener,
			View.OnClickListener _itemListener,
			ConversationSelectedListener conversationSelectedListener) {
		// Starts with no cursor; replaceCursor supplies the first one. Flags 0 means no automatic
		// requery and no content observer.
		super(context, null, 0);

		this._contextMenuListener = _contextMenuListener;
		this._itemListener = _itemListener;
		this._convSelectedListener = conversationSelectedListener;
	}

	public ConcurrentHashMap<Long, ConversationHeader> getConversations() {
		return this._conversationMap;
	}

	public void makeSearch(HashSet<Long> items) {
		Log.d(TAG, "items.size() =" + items.size());
		Log.d(TAG, "_savedCursor != null =" + (_savedCursor != null));
		// Before startSearch there is no saved cursor and the call does nothing. The filter always
		// wraps the unfiltered cursor, never a previous wrapper.
		if (_savedCursor != null) {
			super.swapCursor(new SearchCursorWrapper(_savedCursor, items));
		}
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
			// Restores the unfiltered cursor captured by startSearch.
			super.swapCursor(_savedCursor);
			_savedCursor = null;
		}
	}

	private void loadAllconversations(){
		_thread = new Thread(new Runnable() {

			@Override
			public void run() {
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
		            // The result is not used; the call only fills the cache.
		            conversationHeader.getConversation();
				}
				
				cr.close();
				// The filter was built against headers that may have changed. The listener is
				// therefore asked, on the main thread, to recompute it with the same thread ids.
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
			// The load starts before the swap. Both the load and the binding that follows can
			// create headers; each returns the cached one when it is present.
			loadAllconversations();
			Cursor oldCursor = super.swapCursor(cursor);
			if (oldCursor != null) {
				oldCursor.close();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater.inflate(
				R.layout.conversation_header_ip, parent, false);
	}


	/**
	 * Returns the cached header for threadId, or builds one from the row the cursor is on now, so
	 * the cursor must sit on that thread's row. If loading the last message fails, the failure is
	 * logged and the header is still created and cached.
	 */
	public ConversationHeader getConversationHeader(Context context,Cursor cur, Long threadId) {
		ConversationHeader retVlue = this._conversationMap.get(threadId);
		if(retVlue == null){	
			Conversation conv = Conversation.createConversationFromCursor(context,cur,false);
			Conversation.loadRecipientsAvatar(conv);
			try {
				conv.updateConversationWithLastMsg();
			}catch (Exception e){
				Log.d("isLastMessageContainsError"," failed");
				e.printStackTrace();
			}
			retVlue = new ConversationHeader(context, conv);
			this._conversationMap.put(threadId, retVlue);
		}
		return retVlue;
	}

	public void waitUntilLoadAllConversations(Context context){	
		int count = this.getCount();
		int retryCount = 0;
		// Polls once a second, up to 100 times (about 100 seconds), until the cache holds as many
		// headers as the adapter had rows when the call began. The row count is read once, and the
		// calling thread is blocked throughout.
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

	@Override
	public void bindView(View view, Context context, Cursor cur) {
		// The layout inflated in newView must have a ConversationHeaderView as its root, or this
		// cast fails.
		ConversationHeaderView hdrView = (ConversationHeaderView) view;
		int columnIndex = cur.getColumnIndex("_id");
		final Long threadId = cur.getLong(columnIndex);
		final ConversationHeader convHeader = getConversationHeader(context,cur,threadId);
		hdrView.bind(context, convHeader, this._convSelectedListener);
		hdrView.setOnCreateContextMenuListener(this._contextMenuListener);
		hdrView.setOnClickListener(this._itemListener);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		ConversationHeaderView hdrView = (ConversationHeaderView) view;
		// Releases the row's binding when the list recycles its view.
		hdrView.unbind();
	}

}
