/*
 * Represents a broadcast conversation as a subclass of Conversation. It loads its row by local
 * thread id, keeps the broadcast name, and holds a space-separated string of global group ids that
 * it turns into GlobalGroup objects only on first access. Group id changes are written back to the
 * TMThreads row, whose key is the thread id with its offset reverted. Equality and hashing use
 * only the broadcast id. The static get overloads look up, evict or create instances in the shared
 * Cache while holding the Cache instance lock.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.LogTag;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ConversationBroadcast extends Conversation {

    private static final String TAG = "ConversationBroadcast";

    private Bitmap _groupAvatar = null;
	private String _broadcastName;
    /**
     * Resolved groups. Stays null until getGlobalGroups fills it from _globalGroupIds, and
     * setGlobalGroupsToNull clears it again.
     */
    protected List<GlobalGroup> _globalGroups = null;
    /**
     * Stored form of the group ids, for example "12 40", matching the global_groups_ids column.
     */
    protected String _globalGroupIds = null;
	/**
	 * Set by loadLastRecipientName or setSnippetFrom; loadLastRecipientName stores "" when it
	 * finds no address.
	 */
	private String _snippetAddress;

	/**
	 * Starts with an empty ContactList, then fills the remaining fields from the stored row for
	 * threadId.
	 */
	public ConversationBroadcast(Context context, long threadId) {
		super(context);
        mRecipients = new ContactList();
        loadConversationBroadcast(threadId);
	}

    /**
     * The groups passed in are kept, so getGlobalGroups returns them without parsing
     * _globalGroupIds, as long as they are non-null.
     */
    public ConversationBroadcast(Context context, long threadId, ArrayList<GlobalGroup> globalGroups) {
        super(context);
        mRecipients = new ContactList();
        this._globalGroups = globalGroups;
        loadConversationBroadcast(threadId);
    }

    public ConversationBroadcast(Context context, Cursor cursor, boolean allowQuery) {
        super(context, cursor, allowQuery);
        // broadcast_name is read only when the cursor has that column, while global_groups_ids is
        // read directly.
        int name_index = cursor.getColumnIndex("broadcast_name");
        if (name_index != -1) {
            setBroadcastName(cursor.getString(name_index));
        }
        _globalGroupIds = cursor.getString(cursor.getColumnIndex("global_groups_ids"));
    }

    public ConversationBroadcast(Conversation conv, int broadcastId) {
        super(conv);

        // Recipients, recipient ids and the broadcast id are copied before the reload, because
        // loadConversationBroadcast does not set them.
        mRecipients = conv.getRecipients();
        setRecipientsIds(conv.getRecipientsIds());
        this.broadcastId = broadcastId;
        loadConversationBroadcast(conv.getLocalThreadId());
    }

    /**
     * The argument is sent as the local_thread_id query parameter, and only the first row is used.
     * If there is no row the fields keep their values, but loadtmContactsIds still runs. Where a
     * TMThreads row exists, it reads global_groups_ids again and overrides the value read from the
     * threads query.
     */
    void loadConversationBroadcast(long broadcastId) {
        Uri.Builder builder = sAllThreadsUri.buildUpon();
        builder.appendQueryParameter("local_thread_id", String.valueOf(broadcastId));
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                builder.build(),
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.fillFromCursor(mContext, this, cursor, true);
                this._globalGroupIds = cursor.getString(cursor.getColumnIndex("global_groups_ids"));
                this._broadcastName = cursor.getString(cursor.getColumnIndex("broadcast_name"));
                this.setId(this.mLocalThreadId);
            }
            cursor.close();
        }
        this.loadtmContactsIds();
    }

    @Override
    public boolean convHasGlobalGroups() {
        // Calling getGlobalGroups here may trigger a database lookup through
        // fillGlobalGroupsArray.
        return (this.getGlobalGroups() != null && this.getGlobalGroups().size() > 0);
    }

    /**
     * Joins the ids with single spaces, so ["3", "7"] becomes "3 7", and then persists that
     * string. A null or empty list changes neither the field nor the database.
     */
    public void updateBroadcastGlobalGroupIds(Context context, ArrayList<String> gg_ids)
    {
        if (gg_ids != null && gg_ids.size() > 0)
        {
            StringBuilder gg_ids_to_string = new StringBuilder();
            for (String id : gg_ids)
            {
                gg_ids_to_string.append( id + " ");
            }
            // Removes the trailing space left by the loop; the list is known to be non-empty here,
            // so the builder is never empty.
            gg_ids_to_string.deleteCharAt(gg_ids_to_string.length() - 1);
            this._globalGroupIds = gg_ids_to_string.toString();
            // mThreadId carries an offset, and revertOffsetID gives the _id of the TMThreads row.
            String[] convoID = { Long.toString(CommonUtils.revertOffsetID(mThreadId)) }; //get str of current threadid
            ContentValues gg_ids_cv = new ContentValues(1); //created cv since we are only updating global groups field
            gg_ids_cv.put("global_groups_ids", _globalGroupIds);

            SqliteWrapper.update(context, context.getContentResolver(),
                    CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
                    gg_ids_cv,
                    "_id=?",
                    convoID);
        }
    }
    
    /**
     * Expects _globalGroupIds to be non-null. An empty string gives null groups instead of a
     * lookup, and any other value is split on spaces and resolved through GlobalGroup.getByIds.
     */
    public void fillGlobalGroupsArray() {
        String[] tmp = _globalGroupIds.split(" ");

        ArrayList<String> tmpL =  new ArrayList<String>(Arrays.asList(tmp));

        if (_globalGroupIds.equals(""))
        {
            _globalGroups = null;
        }
        else
        {
            _globalGroups = GlobalGroup.getByIds(mContext, tmpL);
        }
    }
    
    @Override
    public List<GlobalGroup> getGlobalGroups()
    {
        // Resolves lazily, only when nothing is cached and the id string is non-empty; with no ids
        // it returns null.
        if (_globalGroups == null && !TextUtils.isEmpty(_globalGroupIds))
        {
            fillGlobalGroupsArray();
        }
        return _globalGroups;
    }

    @Override
    public void setGlobalGroupsToNull()
    {
        _globalGroups = null;
    }
    
    @Override
    public void loadtmContactsIds() {
        
        // Reads both columns from the TMThreads row for this thread. When no row matches,
        // _tmContactsIds and _globalGroupIds keep their previous values.
        String [] projection = {"tm_recipientsIds", "global_groups_ids"};
        String[] convoID = { Long.toString(CommonUtils.revertOffsetID(mThreadId)) }; //get str of current threadid
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
                projection, "_id=?", convoID, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                _tmContactsIds = cursor.getString(0);
                this._globalGroupIds = cursor.getString(1);
            }
            cursor.close();
        }
    }

    @Override
    public String dumpConversation() {
        StringBuilder sb = new StringBuilder(super.dumpConversation());
        sb.append("_globalGroupIds = " + this._globalGroupIds + " , ")
                .append("broadcastId = " +  this.getBroadcastId() + " , ")
                .append("_broadcastName = " +  this._broadcastName + " , ");
        return sb.toString();
    }

    @Override
    public boolean removeBroadcastTmId(Long id, Boolean isTmGG){
        String tmIds = id.toString();
        boolean removed = false;
        int res = 0;
        String [] curr_Ids = ((isTmGG) ?  this.getGlobalGroupsIds() : this.getTMRecipientsIds()).split(" ");
        StringBuilder sb_new = new StringBuilder();
        for (int i=0; i < curr_Ids.length; i++) {
            if (!tmIds.equals(curr_Ids[i])) {
                sb_new.append(curr_Ids[i] + " ");
            }else{
                removed = true;
            }
        }
        // Guards the case where every entry was removed; the string written is then "".
        if (sb_new.length() > 0) {
            sb_new = sb_new.deleteCharAt(sb_new.length() - 1);
        }
        res = ((isTmGG) ? this.updateBroadcastGlobalGroupIds(mContext, sb_new.toString()) : this.updateBroadcastTmIds(mContext, sb_new.toString(), true));
        return removed && res > 0;


    }

    @Override
	public int updateBroadcastGlobalGroupIds(Context context, String str){
		// The field changes before the update, so the object holds the new value even if no row is
		// updated. The method returns the number of rows the update changed.
		this._globalGroupIds = str; //update current object member
		String [] whereArgs = { Long.toString(CommonUtils.revertOffsetID(mThreadId)) }; //get str of current threadid
		ContentValues gg_ids_cv = new ContentValues(1); //created cv since we are only updating global groups field
		gg_ids_cv.put("global_groups_ids", str);
        int result = SqliteWrapper.update(context, context.getContentResolver(),
                CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
                gg_ids_cv,
				"_id=?",
				whereArgs);
        return result;
	}

	@Override
	public String getGlobalGroupsIds(){
        // Loads from TMThreads on demand, and can still return null if the row or column is
        // missing.
        if( this._globalGroupIds == null ) {
            loadtmContactsIds();
        }
		   return this._globalGroupIds;
	}

    @Override
    public int getBroadcastId() {
        return broadcastId;
    }

    @Override
    public synchronized long ensureLocalThreadId() {
        if (mLocalThreadId <= 0) {
            // Created on demand from the recipients. The 0 passed as broadcastId is used only in
            // the log line of getOrCreateThreadId.
            mLocalThreadId = getOrCreateThreadId(mContext, mRecipients, true,0);
        }
        return mLocalThreadId;
    }

    @Override
    public synchronized boolean equals(Object obj) {
        try {
            Conversation other = (Conversation) obj;
            if (other.getBroadcastId() == this.broadcastId){
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public synchronized int hashCode() {
        // Uses the broadcast id alone, consistent with equals.
        return this.broadcastId;
    }

    @Override
    public synchronized String toString() {
        return String.format("[%s] (localId %d) (broadcast_Id %d)", mRecipients.serialize(), mLocalThreadId, this.broadcastId);
    }

    protected static long getOrCreateThreadId(Context context, ContactList list, boolean allowQuery, int broadcastId) {
        Log.d(TAG, "getOrCreateThreadId + broadcastId " + broadcastId);
        // Each number is replaced by the cached Contact's number when one exists. The HashSet
        // drops duplicates, so two contacts sharing a number count once.
        HashSet<String> recipients = new HashSet<String>();
        for (Contact c: list) {
            Contact tmpC = Contact.get(c.getNumber(), false);
            if ( tmpC != null) {
                recipients.add(tmpC.getNumber());
            }
            else {
                recipients.add(c.getNumber());
            }
        }
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("getOrCreateThreadId %s", recipients);
        }
        return Telephony.Threads.getOrCreateThreadId(context, recipients, allowQuery);
    }

    /**
     * Returns the cached broadcast conversation for the given broadcast id, creating it if needed.
     */
    public static ConversationBroadcast get(Context context, long threadId,int broadcastId) {
        // Lookup, eviction and insertion happen under the Cache instance lock, so they form one
        // step relative to other code holding that lock.
        synchronized (Cache.getInstance()) {
            Conversation conv = Cache.getBroadcastConversation(broadcastId);

            if (conv != null) {
            	  if (conv instanceof ConversationBroadcast){
                    return (ConversationBroadcast)conv;
            	   }
            	  else{
            	      Log.d(TAG, "conv is not group, remove old from cache and create new one");
            	      // A non-broadcast entry cached under this id is evicted and replaced below.
            	      conv.removeFromCache();
              	  }
            }

            ConversationBroadcast groupConv = new ConversationBroadcast(context, threadId);
            try {
                // A duplicate insert throws IllegalStateException. It is logged, and the new
                // instance is still returned even though it was not cached.
                Cache.put(groupConv);
            } catch (IllegalStateException e) {
                LogTag.error("Tried to add duplicate Conversation to Cache");
            }
            return groupConv;

        }
    }


    /**
     * Returns the cached broadcast conversation for the given broadcast id, creating it for the recipients if needed.
     */
    public static ConversationBroadcast get(Context context, ContactList recipients,int broadcastId) {
        synchronized (Cache.getInstance()) {
            long broadcastLongId = broadcastId;
            // As in the threadId overload, a non-broadcast entry cached under this id is evicted.
            Conversation conv = Cache.getBroadcastConversation(broadcastLongId);

            if (conv != null) {
                if (conv instanceof ConversationBroadcast) {
                    return (ConversationBroadcast) conv;
                }
                conv.removeFromCache();
            }
            HashSet<String> numbers = new HashSet<String>();
            for (Contact c: recipients) {

                Contact tmpC = Contact.get(c.getNumber(), false);
                if ( tmpC != null) {
                    numbers.add(tmpC.getNumber());
                }
                else {
                    numbers.add(c.getNumber());
                }
            }
            // The thread id comes from the normalized number set together with the broadcast id,
            // and is then used to load the row.
            long threadId = Telephony.Threads.getOrCreateBroadcast(context, numbers, broadcastLongId);
            ConversationBroadcast groupConv = new ConversationBroadcast(context, threadId);
            try {
                Cache.put(groupConv);
            } catch (IllegalStateException e) {
                LogTag.error("Tried to add duplicate Conversation to Cache");
            }
            return groupConv;
        }
    }

    /**
     * Search for the last target of this broadcast (last recipient)
     * implementation for loading thread snippet address
     */
    public void loadLastRecipientName() {
        // First checks the newest SMS of the local thread, using its address only when its date
        // equals this conversation's date. Otherwise it falls back to the newest MMS row in the
        // local database and takes its ct_t value as the address.
        String addr = null;
        boolean isCTMsg = false;
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms/conversations"), this.getLocalThreadId() );
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, new String[] {"address", "date"},  null, null, "date DESC");
        if (cursor != null) {
            // On a fresh cursor, moveToNext moves to the first row, which is the newest because of
            // the date DESC order.
            if (cursor.moveToNext() && cursor.getLong(cursor.getColumnIndex("date"))==this.getDate()) {
                isCTMsg = true;
                addr = cursor.getString(cursor.getColumnIndex("address"));
            }
            cursor.close();
        }

        if (!isCTMsg) {
            uri = Telephony.Mms.CONTENT_URI;
            Uri.Builder builder = uri.buildUpon();
            CommonUtils.appendIPParameter(builder);
            builder.appendQueryParameter("local_db", "true");
            // The local MMS rows are keyed by the thread id without its offset.
            String newThreadId = "" + CommonUtils.revertOffsetID(this.getThreadId());
            String[] threadIdArr = {newThreadId};
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                    builder.build(), new String[] {"ct_t", "date"}, "thread_id=?",
                    threadIdArr, "date DESC");
            if (cursor != null) {

                if (cursor.moveToNext()) {
                    addr = cursor.getString(cursor.getColumnIndex("ct_t"));
                }
                cursor.close();
            }
        }

        if( addr != null) {
            _snippetAddress = addr;
        } else {
            _snippetAddress = "";
        }
    }

    @Override
    public String getBroadcastName() {
        return this._broadcastName;
    }

    @Override
    public String getName() {
    	// Shows the broadcast name as the conversation name, which may be null if no name was
    	// loaded.
    	return getBroadcastName();
    }

	@Override
	public void setBroadcastName(String broadcastName) {
		this._broadcastName=broadcastName;
	}

    public void setSnippetFrom(String recipientEmailAddress) {
        this._snippetAddress = recipientEmailAddress;
    }

    @Override
    public Bitmap getImage() {
        // Decoded from the app resources once per instance and then reused.
        if (_groupAvatar == null) {
            _groupAvatar = BitmapFactory.decodeResource(TeleMessageAppBase.getTeleMessageAppContext().getResources(), R.drawable.broadcast_contact);
        }
        return _groupAvatar;
    }
}
