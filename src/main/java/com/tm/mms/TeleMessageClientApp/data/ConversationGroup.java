/*
 * Represents one group conversation, identified by a group id. Its thread row comes from the
 * all-threads provider, and its name, avatar, creation times, admins and owner come from the app's
 * groups table. ensureGroupDetails loads the group details on demand for getName, getImage,
 * isNeedUpdate and isAnUpdatedAvatar, and stops re-querying once an avatar, a non-empty name and a
 * create time other than -1 are held. Loading admins and owner replaces matching recipients in
 * place with GroupAdmin and GroupOwner wrappers; getOwner, getAdminNumber and iAdmin later inspect
 * the recipients through canRemoved, isAdmin and the contact type. The static get overloads lock
 * the Cache instance, return a cached ConversationGroup for the group id, and otherwise evict any
 * cached entry and build a new one.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.LogTag;
import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.contacts.GroupAdmin;
import com.tm.mms.TeleMessageClientApp.contacts.GroupOwner;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ConversationGroup extends Conversation {
    private static final String TAG = "ConversationGroup";
    /**
     * Empty until ensureGroupDetails or searchInfo reads group_name; while it stays empty,
     * ensureGroupDetails queries the groups table again on every call.
     */
    private String _groupName = "";
    /**
     * Owner number from the owner column; setOwner uses it to find and wrap the matching
     * recipient.
     */
    private String _groupOwner = "";
    /**
     * Number from owner_info; getOwnerInfo uses it to look up the owner when no recipient is
     * marked as owner.
     */
    private String _groupOwner_info = "";
    private Bitmap _groupAvatar = null;
    /**
     * Numbers of recipients that setAdminMembers wrapped as admins; entries are appended on each
     * load and never cleared in this class.
     */
    private List<String> _admins = new ArrayList<String>();

    /**
     * Address of the last sender shown before the snippet; null or empty makes getSnippetForGroup
     * run loadLastRecipientName first.
     */
    private String _snippetAddress = null;
    /**
     * -1 means the groups row has not been loaded; ensureGroupDetails keeps re-querying while it
     * is -1, and isNeedUpdate compares incoming create times against it.
     */
    private long _createTime = -1;
    /**
     * Creation time in milliseconds since the epoch, shown by getGroupInfoString only when
     * positive.
     */
    private long _createTimeInfo = -1;
    /**
     * group_picture_id of the stored avatar: 0 when the default icon is used, -1 before any load.
     */
    private long imageId = -1;

    /**
     * True when the groups row holds its own picture; the copy and cursor constructors preset it
     * to true before any details are read.
     */
    private boolean _groupHavePitcure;

    /**
     * Wraps an existing conversation as the group with the given id, taking its recipients and
     * recipient ids; name and avatar load on first getName or getImage.
     */
    public ConversationGroup(Conversation other, long groupId) {
        super(other);

        mRecipients = other.getRecipients();
        setRecipientsIds(other.getRecipientsIds());
        this.groupId = groupId;

        _groupHavePitcure = true;
    }

    /**
     * The usual constructor for ConversationGroup
     * @param context
     * @param localThreadId
     */
    public ConversationGroup(Context context, long localThreadId) {
        super(context);
        // An empty list is set first so the recipients are non-null even when no thread row is
        // found.
        mRecipients = new ContactList();
        loadConversationGroup(localThreadId);
    }

    public ConversationGroup(Context context, Cursor cursor, boolean allowQuery) {
        super(context, cursor, allowQuery);

        _groupHavePitcure = true;
    }

    public String getSnippetAddress() {
        return _snippetAddress;
    }

    /**
     * Queries the all-threads URI with a local_thread_id query parameter and fills this object
     * from the first row. When the cursor is null or empty, nothing is changed and groupId keeps
     * its previous value.
     */
    void loadConversationGroup(long localThreadId) {
        Uri.Builder uriBuilder = Conversation.sAllThreadsUri.buildUpon();
        uriBuilder.appendQueryParameter("local_thread_id", String.valueOf(localThreadId));
        Uri uri = uriBuilder.build();
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fillFromCursor(mContext, this, cursor, true);


                // The group id is read from the group_id column separately, after fillFromCursor
                // has run on the same row.
                groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
                this.setId(mLocalThreadId);
            }
            cursor.close();
        }
    }

    @Override
    public long getGroupId() {
        return groupId;
    }

    /**
     * Returns the local thread ID for this conversation, creating it if required
     */
    @Override
    public synchronized long ensureLocalThreadId() {
        // The thread is resolved only while no local id is assigned (zero or negative); later
        // calls return the stored value without a query.
        if (mLocalThreadId <= 0) {
            if(groupId == 0) {
                Log.e(TAG,"groupID = 0" );
                IllegalArgumentException ex = new InvalidParameterException("no group ID - will create a multi contacts thread");
            }
            // create is passed as true, so the thread is looked up or created from the recipient
            // numbers and groupId.
            mLocalThreadId = getOrCreateThreadId(mContext, mRecipients,true,groupId);

        }
        return mLocalThreadId;
    }

    @Override
    public synchronized boolean equals(Object obj) {
        // Equality depends only on groupId, so two objects for the same group are equal whatever
        // their thread ids; an argument that is not a Conversation raises ClassCastException and
        // yields false.
        try {
            return groupId == ((Conversation) obj).getGroupId();
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public synchronized int hashCode() {
        // Truncating the long group id to int keeps hashCode consistent with equals, which
        // compares only groupId.
        return (int)groupId;

    }

    /**
     * Returns thread-id for the conversation and create a new thread-id if required
     *
     * @param context the context object to use
     * @param recipients the complete list of recipients
     * @param create
     * @param groupId
     */
    protected static long getOrCreateThreadId(Context context,
                                              ContactList recipients, boolean create,long groupId) {
        Log.d(TAG,"getOrCreateThreadId + groupID " + groupId);
        // Each recipient's number is replaced by the cached Contact's number when Contact.get
        // finds one without creating it. The HashSet drops duplicates, so two recipients with the
        // same number count once.
        HashSet<String> recipientSet = new HashSet<String>();

        for (Contact c : recipients) {
            final String number;
            Contact cached = Contact.get(c.getNumber(), false);
            if (cached != null) {
                number = cached.getNumber();
            } else {
                number = c.getNumber();
            }

            recipientSet.add(number);
        }

        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("getOrCreateThreadId %s", recipientSet);
        }

        // Resolution is delegated to Telephony.Threads.getOrCreateGroupId, with the de-duplicated
        // numbers and the group id.
        return Telephony.Threads.getOrCreateGroupId(context, recipientSet,groupId);
    }

    @Override
    public synchronized String toString() {
        // For example, local id 12 and group 7 give "[<serialized recipients>] (localId 12)
        // (group_id 7)".
        return String.format("[%s] (localId %d) (group_id %d)", mRecipients.serialize(), mLocalThreadId,groupId);
    }

    public boolean haveCustomPicture() {
        return _groupHavePitcure;
    }


    /**
     * Under the Cache instance lock, a cached ConversationGroup for groupId is returned as is.
     * Otherwise one is built from the thread id, cached, and its group details are loaded before
     * returning.
     */
    public static ConversationGroup get(Context context, long threadId, long groupId) {
        synchronized (Cache.getInstance()) {
            Conversation conv = Cache.getGroupConversation(groupId);
            if (conv != null)  {
                if(conv instanceof ConversationGroup) {
                    return (ConversationGroup) conv;
                } else {
                    Log.d(TAG,"conv is not group, remove old from cache and create new one");
                    conv.removeFromCache();
                }
            }

            ConversationGroup conversationGroup = new ConversationGroup(context, threadId);
            try {
                // A duplicate put throws IllegalStateException, which is logged and ignored, so
                // the newly built object is still returned.
                Cache.put(conversationGroup);
            } catch (IllegalStateException e) {
                LogTag.error("Tried to add duplicate Conversation to Cache");
            }
            conversationGroup.ensureGroupDetails();
            return conversationGroup;
        }
    }

    /**
     * Without a cached ConversationGroup, normalises the recipient numbers as getOrCreateThreadId
     * does, then looks up or creates the group's thread and caches the result. Unlike the
     * thread-id overload, it does not load group details up front.
     */
    public static ConversationGroup get(Context context, ContactList recipients,long groupId) {
        synchronized (Cache.getInstance()) {
            // As in the thread-id overload, a cached entry that is not a ConversationGroup is
            // evicted and rebuilt.
            Conversation conv = Cache.getGroupConversation(groupId);
            if (conv != null) {
                if(conv instanceof ConversationGroup) {
                    return (ConversationGroup) conv;
                } else {
                    Log.d(TAG,"conv is not group, remove old from cache and create new one");
                    conv.removeFromCache();
                }
            }

            HashSet<String> recipientSet = new HashSet<String>();

            for (Contact c : recipients) {
                final String number;
                Contact cached = Contact.get(c.getNumber(), false);
                if (cached != null) {
                    number = cached.getNumber();
                } else {
                    number = c.getNumber();
                }

                recipientSet.add(number);
            }

            long threadId = Telephony.Threads.getOrCreateGroupId(context, recipientSet,groupId);
            ConversationGroup conversation = new ConversationGroup(context, threadId);
            try {
                Cache.put(conversation);
            } catch (IllegalStateException e) {
                LogTag.error("Tried to add duplicate Conversation to Cache");
            }
            return conversation;
        }
    }

    /**
     * last recipient who sent a message on ConversationGroup (as appear in the conversationlist spinet)
     */
    public  void loadLastRecipientName(){
        // The SMS conversation for the local thread is read newest first. Its address is accepted
        // only when that row's date equals this conversation's date, which means the snippet came
        // from that SMS.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms/conversations"), this.getLocalThreadId());
        Cursor cursor=null;
        boolean isFound = false;
        String address = null;
        cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, new String[]{"address", "date"} , null, null, "date DESC");
        if(cursor!=null){
            if (cursor.moveToNext()) {
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // On a date mismatch, or when no SMS row exists, isFound stays false and the MMS
                // table is searched instead.
                if(date == this.getDate()) {
                    address = cursor.getString(cursor.getColumnIndex("address"));
                    isFound =true;
                }
            }
            cursor.close();
        }

        if (!isFound) {
            // Falls back to the local MMS database filtered by the thread id after revertOffsetID,
            // and takes the ct_t column of the newest row.
            uri = Telephony.Mms.CONTENT_URI;
            Uri.Builder uriBuilder = uri.buildUpon();
            CommonUtils.appendIPParameter(uriBuilder);
            uriBuilder.appendQueryParameter("local_db","true");
            uri = uriBuilder.build();
            String[] args = new String[] {"" + CommonUtils.revertOffsetID(this.getThreadId())};
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                    uri, new String[]{"ct_t", "date"}, "thread_id=?", args, "date DESC");
            if(cursor!=null){
                if (cursor.moveToNext()) {
                    address = cursor.getString(cursor.getColumnIndex("ct_t"));
                }
                cursor.close();
            }
        }
        // The field never ends as null: it becomes an empty string when neither query produced a
        // value.
        if(address!=null) {
            this._snippetAddress = address;
        }else {
            this._snippetAddress = "";
        }

    }

    @Override
    public String getName(){
        // The first call queries the groups table; later calls return the held name once the
        // details are complete.
        ensureGroupDetails();
        return _groupName;

    }

    @Override
    public Bitmap getImage(){
        ensureGroupDetails();
        return _groupAvatar;
    }


    /**
     * Sets the name only in memory; a later ensureGroupDetails load overwrites it while the avatar
     * or create time is still unset.
     */
    public void setName(String name){
        _groupName = name;
    }

    public SpannableStringBuilder getSnippetForGroup() {
        // An empty address triggers provider queries; because a failed lookup stores "", this
        // repeats on each call until a sender is found.
        if(TextUtils.isEmpty(_snippetAddress)){
            loadLastRecipientName();
        }

        if(!TextUtils.isEmpty(_snippetAddress)){
            final Contact contact = Contact.get(_snippetAddress, true);
            // Example: a name "Abcd" and snippet "hi" give "Abcd:hi", and the span covers the
            // first 5 characters, "Abcd:" (name length 4 plus the colon).
            SpannableStringBuilder builder = new SpannableStringBuilder(contact.getName() + ":"
                    + getSnippet());
            // The sender prefix is coloured dark grey (38, 37, 37); with INCLUSIVE_INCLUSIVE, text
            // inserted at either span edge takes the same colour.
            ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(38, 37, 37));
            builder.setSpan(span, 0, contact.getName().length() + 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return builder;
        }

        // Without a known sender, the plain snippet is returned with no prefix.
        return new SpannableStringBuilder(getSnippet());

    }


    /**
     * Lets callers supply the sender address directly; a non-empty value makes getSnippetForGroup
     * skip loadLastRecipientName.
     */
    public void setSnippetFrom(String fromList){
        _snippetAddress = fromList;
    }

    /**
     * Reads the groups-table row for groupId into the name, create times, avatar, picture id,
     * admins and owner. It returns at once when the avatar, a non-empty name and a create time are
     * all present.
     */
    private void ensureGroupDetails(){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inPurgeable lets the system reclaim the decoded avatar's pixel memory on Android
        // versions that honour the option.
        options.inPurgeable = true;

        if(_groupAvatar != null && TextUtils.isEmpty(_groupName) == false && _createTime != -1){
            return;
        }


        // The application context, not mContext, is used for the provider query and for decoding
        // drawable resources.
        final Context _appContext = TeleMessageAppBase.getTeleMessageAppContext();
        Cursor cur = null;

        byte[] blob = null;

        try {
            cur = SqliteWrapper.query(_appContext,
                    _appContext.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id="+groupId, null, null);
            // Only the first matching row is used; with no row, every field keeps its previous
            // value, so the next call queries again.
            if(cur != null && cur.moveToNext()){
                _groupName = cur.getString(cur.getColumnIndex("group_name"));
                _createTime = cur.getLong(cur.getColumnIndex("create_time"));
                _createTimeInfo = cur.getLong(cur.getColumnIndex("create_time_info"));

                // A stored picture is decoded and its id recorded. Otherwise the group_contact
                // drawable is used, and imageId 0 marks that there is no custom picture.
                if(cur.isNull(cur.getColumnIndex("group_picture")) == false){
                    blob = cur.getBlob(cur.getColumnIndex("group_picture"));
                    _groupAvatar = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
                    imageId = cur.getLong(cur.getColumnIndex("group_picture_id"));
                    _groupHavePitcure = true;
                }
                else {
                    _groupAvatar = BitmapFactory.decodeResource(
                            _appContext.getResources(),
                            R.drawable.group_contact);
                    _groupHavePitcure = false;
                    imageId = 0;
                }

                // admin_name holds numbers separated by semicolons; for example, "111;222" gives
                // two entries passed to setAdminMembers.
                String admins = cur.getString(cur.getColumnIndex("admin_name"));
                if(TextUtils.isEmpty(admins) == false){
                    String adminsArr[] = admins.split(";");
                    setAdminMembers(adminsArr);
                }


                // The owner number is marked in the recipient list through setOwner, while
                // owner_info is kept for getOwnerInfo's lookup.
                _groupOwner = cur.getString(cur.getColumnIndex("owner"));
                _groupOwner_info = cur.getString(cur.getColumnIndex("owner_info"));
                setOwner(_groupOwner);

            }

        } catch (Exception ex) {
            // fall back to the default group icon when no picture was read
            if(blob == null){
                _groupAvatar = BitmapFactory.decodeResource(
                        _appContext.getResources(),
                        R.drawable.ic_chat_group);

            }
        }finally {
            // The cursor is closed on every path, including after an exception during reading or
            // decoding.
            if(cur != null){
                cur.close();
            }
        }

    }

    /**
     * Each number found at a valid recipient position is replaced in place by a GroupAdmin wrapper
     * and added to _admins. Numbers not in the list (position -1) are skipped.
     */
    private void setAdminMembers(String[] adminsPhone) {
        for(String phone : adminsPhone){
            int position = getRecipients().getPosition(phone);
            if(position > -1 && position < getRecipients().size()){
                Contact contact = getRecipients().get(position);
                contact = new GroupAdmin(contact);
                getRecipients().set(position, contact);
                _admins.add(contact.getNumber());
            }
        }
    }

    /**
     * Replaces the recipient at the owner number's position with a GroupOwner wrapper; a null or
     * empty number only logs.
     */
    private void setOwner(String phone) {
        if(!TextUtils.isEmpty(phone)){
            Log.d(TAG,"set owner " + phone );
            int position = getRecipients().getPosition(phone);
            Contact contact = getRecipients().get(position);
            contact = new GroupOwner(contact);
            getRecipients().set(position, contact);
        } else {
            Log.d(TAG,"set owner empty");
        }

    }

    /**
     The method is working according to the priority order:
         	1. getting the owner from the recipients list
         	2. getting the owner from the owner_info
     	    3. searching in the data base for the owner
     */
    public Contact getOwnerInfo(){
        Contact ownerInfo = null;
        // The first recipient whose canRemoved is false is taken as the owner.
        for(Contact contact : getRecipients()){
            if(!contact.canRemoved()){
                ownerInfo = contact;
                break;
            }
        }
        if(ownerInfo == null && !TextUtils.isEmpty(_groupOwner_info)){
            ownerInfo = Contact.get(_groupOwner_info, false);
        }

        // As a last resort, searchInfo re-reads the groups row to refresh owner_info; this also
        // re-marks admins and the owner among the recipients.
        if(ownerInfo == null){
            searchInfo();
            if(!TextUtils.isEmpty(_groupOwner_info)) {
                ownerInfo = Contact.get(_groupOwner_info, false);
            }
        }
        return ownerInfo;
    }

    /**
     * Returns the first recipient that cannot be removed, or null; unlike getOwnerInfo, it never
     * queries or uses owner_info.
     */
    public Contact getOwner() {
        for(Contact contact : getRecipients()){
            if(!contact.canRemoved()){
                return contact;
            }
        }

        return null;
    }

    /**
     * Loads details first, then reports whether the given create time is later than the stored
     * one. If the load found no row, the stored value stays -1, so any time of 0 or more counts as
     * newer.
     */
    public boolean isNeedUpdate(long createTime) {
        ensureGroupDetails();
        return createTime > _createTime;
    }

    /**
     * True when the given picture id equals the stored imageId after details are loaded; 0 matches
     * the default-icon case.
     */
    public boolean isAnUpdatedAvatar(long pictureID) {
        ensureGroupDetails();
        return imageId == pictureID;
    }

    /**
     * Setting -1 fails ensureGroupDetails' early-return check, so the next getName, getImage or
     * update check re-reads the groups table.
     */
    public void resetGroupCreateTime() {
        _createTime = -1;
    }

    public long getImageId() {
        return imageId;
    }

    @Override
    public String dumpConversation() {
        // Appends the group name and id to the base dump, for example "..._groupName = Team ,
        // groupId = 7".
        String result = super.dumpConversation();

        StringBuilder b = new StringBuilder(result);
        b.append("_groupName = " + _groupName + " , ");
        b.append("groupId = " + groupId);
        return b.toString();
    }

    public String getGroupInfoString(){
        // getOwnerInfo runs first, so a searchInfo call inside it can fill _createTimeInfo before
        // it is checked below.
        Contact ownerInfo = getOwnerInfo();
        String createdByInfo = "";
        if(ownerInfo != null){
            createdByInfo = TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.created_by) + " "
                    + ownerInfo.getName() + "\n" ;
        }
        else {
            createdByInfo = TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.created_by) + " "
                    + "NA" + "\n" ;
        }
        // The date is added only for a positive time and is formatted as day, short month and year
        // (dd MMM yyyy) in the default locale and time zone.
        if(_createTimeInfo > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            Date date = new Date(_createTimeInfo);
            createdByInfo += TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.created) + " " +  sdf.format(date);
        }
        return createdByInfo;

    }

    /**
     * Counts the recipients whose isAdmin returns true.
     */
    public int getAdminNumber() {
        int count = 0;
        for(Contact contact : getRecipients()){
            if(contact.isAdmin()){
                count++;
            }
        }

        return count;
    }

    /**
     * True only when one recipient is both an admin and of contact type YOU.
     */
    public boolean iAdmin() {
        for(Contact contact : getRecipients()){
            if(contact.isAdmin() && contact.getContactType() == Contact.ContactType.YOU){
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads the groups row like ensureGroupDetails but leaves the avatar, imageId and picture
     * flag unchanged. Errors are logged and the fields keep whatever was read before the failure.
     */
    private void searchInfo() {

        final Context _appContext = TeleMessageAppBase.getTeleMessageAppContext();
        Cursor cur = null;

        try {
            cur = SqliteWrapper.query(_appContext,
                    _appContext.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id=" + groupId, null, null);
            if (cur != null && cur.moveToNext()) {
                _groupName = cur.getString(cur.getColumnIndex("group_name"));
                _createTime = cur.getLong(cur.getColumnIndex("create_time"));
                _createTimeInfo = cur.getLong(cur.getColumnIndex("create_time_info"));

                String admins = cur.getString(cur.getColumnIndex("admin_name"));
                if (TextUtils.isEmpty(admins) == false) {
                    String adminsArr[] = admins.split(";");
                    setAdminMembers(adminsArr);
                }

                _groupOwner = cur.getString(cur.getColumnIndex("owner"));
                _groupOwner_info = cur.getString(cur.getColumnIndex("owner_info"));
                setOwner(_groupOwner);
            }
        } catch (Exception ex) {
            Log.e(TAG, "search group info", ex);
        } finally {
            if(cur != null){
                cur.close();
            }
        }
    }
}
