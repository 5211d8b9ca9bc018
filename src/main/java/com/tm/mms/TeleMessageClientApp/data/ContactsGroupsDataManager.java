/*
 * Keeps an in-memory cache of the device's contact groups, mapping each group row id to the
 * contacts in it with their phone numbers and e-mail addresses, and keeps GroupStorage in step
 * with the cache and the contacts provider. setContext registers an observer that marks the cache
 * stale when groups change, and init does the same. checkAndInit then clears the map and runs the
 * loader on a new thread, which fills the map one group at a time and reconciles storage in
 * populateFile. getGroupsContacts and addContactsToGroup poll the map every 500 ms until their
 * group key appears, so they rely on the loader or addNewGroup having put it. setContext must run
 * before any method that uses _context or _contentResolver.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ContactsListItem;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.GroupListItem;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Runnable so that initGroups can run the loader on a fresh thread; one shared instance
 * is handed out by getInstance.
 */
public class ContactsGroupsDataManager implements Runnable {
    /**
     * Root of the combined SMS/MMS provider; the conversations URI below is what
     * getRecentContactConversedWithList reads, newest first.
     */
    public static final Uri SMS_MMS_CONTENT_URI = Uri.parse("content://mms-sms/");
    public static final Uri SMS_MMS_CONVERSATION_CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    private static final String TAG = "ContactsGroupsManager";
    private static ContactsGroupsDataManager _instance = null;
    /**
     * Group row id to the contacts of that group; written by the loader thread and by the add,
     * remove and delete methods, and read from callers' threads.
     */
    private ConcurrentHashMap<Long,ArrayList<ContactsListItem>> _groups = new ConcurrentHashMap<Long,ArrayList<ContactsListItem>>();
    private Context _context;
    private ContentResolver _contentResolver;
    /**
     * Set by callers and cleared in the finally block of run, so it drops to false once a load
     * ends, even a failed one.
     */
    private boolean _onChange = false;

    public void setOnChange(boolean status){
        _onChange = status;
    }

    public boolean getOnChange(){
        return _onChange;
    }

    /**
     * Set by the groups observer and by init, and consumed by checkAndInit.
     */
    private boolean _needUpdate = false;

    private ContactsGroupsDataManager(){

    }

    /**
     * Stores the resolver and registers an observer; the observer's handler is the
     * AsyncQueryHandler, so onChange is delivered on the looper of the thread that called this.
     * Each call registers one more observer.
     */
    public void setContext(Context ctx){

        _context = ctx;
        _contentResolver = _context.getContentResolver();
        final AsyncQueryHandler mBackgroundQueryHandler = new AsyncQueryHandler(_contentResolver) {

        };
        // Any change to the device groups marks the cached groups as stale
        ContentObserver groupsModificationObserver = new ContentObserver(mBackgroundQueryHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG,"onChange with need update = "+_needUpdate);
                _needUpdate = true;
            }
        };
        // Passing true also reports changes to individual group rows below the groups URI, not
        // only to the URI itself.
        _contentResolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true,
                groupsModificationObserver);
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ContactsGroupsDataManager getInstance(){
        if (_instance==null){
            _instance = new ContactsGroupsDataManager();
        }
        return _instance;
    }

    /**
     * Reloads only when something flagged the cache as stale. The flag is cleared as soon as the
     * loader thread is started, not when it finishes.
     */
    public void checkAndInit(){
        if(_needUpdate){
            Log.d(TAG, "need update true");
            Contact.invalidateCache();
            // Contact.invalidateCache is called before the reload starts.
            initGroups();
            _needUpdate = false;
        }
        else{
            Log.d(TAG, "need update false");
        }
    }


    /**
     * Clears the map before starting the thread, so during a load getGroupsContacts waits for each
     * group until the loader puts it.
     */
    public void initGroups() {
            Log.d(TAG, "initGroups");
            _groups.clear();

            (new Thread(this)).start();
    }

    /**
     * Only raises the flag; the load itself happens on the next checkAndInit.
     */
    public void init(){
        Log.d(TAG, "init called from TeleMessageApp");
        _needUpdate = true;
    }

    public String getString(int resource) {
       return _context.getString(resource);
    }

    /**
     * Looks the number up through the phone filter URI, with the number URI-encoded as one path
     * segment. Returns true when at least one row matches and false when the cursor is null or
     * empty. It uses the given context, not the singleton's.
     */
    public static boolean isContactExsitsInPhone(String number,Context context) {
        Log.d(TAG, "isContactExsitsInPhone");
        boolean isExists = false;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor cursor = SqliteWrapper.query(context,contentResolver, uri,
                projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String name=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                System.out.println(name);
                isExists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }


    /**
     * Returns the cached list object itself, after marking as selected each phone whose number
     * equals a number stored for this group and contact. For example, if a contact has phones A
     * and B and storage holds B for group 5, only B becomes selected. Phones already selected stay
     * selected, and the marks persist in the cache.
     */
    public ArrayList<ContactsListItem> getGroupsContacts(long groupId) {
        Log.d(TAG, "getGroupsContacts");
        // Wait until the background loader has filled this group
        while (!_groups.containsKey(groupId)) {
            try {
                Log.d(TAG, "getGroupsContacts sleeping");
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ArrayList<ContactsListItem> temp  = _groups.get(groupId);
        for (int i=0;i<temp.size();i++){
            ArrayList<String> groupsNumbers =  GroupStorage.getInstance().getNumberByGroupIdandContactId(groupId,temp.get(i).getContactId(),_context);
            for (int j=0;j<groupsNumbers.size();j++){
                for (int k=0;k<temp.get(i).getPhones().size();k++){
                    // The match is an exact string comparison, so numbers written with different
                    // formatting do not match.
                    if (temp.get(i).getPhones().get(k).getContactPhoneNumber().equals(groupsNumbers.get(j))){
                        temp.get(i).getPhones().get(k).setIsSelected(true);
                    }
                }

            }
        }
        return temp;
    }

    /**
     * Builds every device contact that has a phone number, sorted by display name ignoring case.
     * Each contact gets its group row ids from its group membership rows and its phone numbers
     * with their types. This costs two extra queries per contact.
     */
    public ArrayList<ContactsListItem> getContactListFromDevice(){
        ArrayList<ContactsListItem> contacts = new ArrayList<ContactsListItem>();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
        Cursor contactsCursor = SqliteWrapper.query(_context, _contentResolver, ContactsContract.Contacts.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE NOCASE ASC");

        try {
            if (contactsCursor != null && contactsCursor.getCount() > 0) {
                while (contactsCursor.moveToNext()) {
                    String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is read as a string and parsed; contacts with 0 are left
                    // out.
                    if (Integer.parseInt(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        ContactsListItem temp = new ContactsListItem(name, id);
                        // The contact id is bound as an argument, while the membership mimetype is
                        // written into the selection text.
                        Cursor groupsCursorPerId = SqliteWrapper.query(_context,_contentResolver,ContactsContract.Data.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = '"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"'",new String[]{id},null);

                        while (groupsCursorPerId!=null&&groupsCursorPerId.moveToNext()){


                            temp.addToGroupId(groupsCursorPerId.getInt(groupsCursorPerId.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)));
                        }
                        if (groupsCursorPerId!=null){
                            groupsCursorPerId.close();
                        }
                        Cursor phCursor = SqliteWrapper.query(_context, _contentResolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        // When the phone query returns null, the contact is skipped and not added
                        // to the result.
                        if (phCursor == null) {
                            continue;
                        }
                        try {
                            while (phCursor.moveToNext()) {
                                temp.addPhoneNumber(phCursor.getString(phCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), phCursor.getInt(phCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                            }
                        }finally {
                            phCursor.close();
                        }
                        contacts.add(temp);
                    }
                }
            }
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return contacts;
    }

    /**
     * Walks conversations from newest to oldest. For each one it resolves the address through
     * Contact to a person id, then takes the matching entry from the device contact list, so only
     * contacts with a phone number can appear. The result holds at most 21 entries, checked with
     * the list's contains.
     */
    public ArrayList<ContactsListItem> getRecentContactConversedWithList(){
        ArrayList<ContactsListItem> contactsRecentConversedWith = new ArrayList<>();
        ArrayList<ContactsListItem> contactsList = getContactListFromDevice();
        Cursor conversations = SqliteWrapper.query(_context,_contentResolver,ContactsGroupsDataManager.SMS_MMS_CONVERSATION_CONTENT_URI,null,null,null,"date DESC");
        try {
            if (conversations != null && conversations.getCount() > 0) {
                // moveToNext runs before the size test, and the loop ends once 21 contacts are
                // collected or the rows run out.
                while (conversations.moveToNext() && contactsRecentConversedWith.size() < 21) {
                    String address = conversations.getString(conversations.getColumnIndex("address"));
                    // Conversations without an address are passed over without using up a slot.
                    if (TextUtils.isEmpty(address)) {
                        continue;
                    }
                    Contact contact = Contact.get(address, false);
                    long personId = contact.getParticipantPersonId();
                    for (ContactsListItem item : contactsList) {
                        // Only the first device contact with that id is taken; break stops the
                        // scan there.
                        if (item.getContactId() == personId && (!contactsRecentConversedWith.contains(item))) {
                            contactsRecentConversedWith.add(item);
                            break;
                        }
                    }
                }
            }
        } finally {
            if (conversations != null) {
                conversations.close();
            }
        }
        return contactsRecentConversedWith;
    }

    /**
     * Inserts a visible group with a null SYSTEM_ID, then queries the returned row URI to read the
     * new _ID. Returns null if the insert or the lookup yields nothing.
     */
    public GroupListItem addNewGroup(String groupName) {

        //using sqlwrapper insert
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, groupName);
        values.putNull(ContactsContract.Groups.SYSTEM_ID);
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        Uri newGroup = SqliteWrapper.insert(_context,_contentResolver, ContactsContract.Groups.CONTENT_URI, values);

        GroupListItem newGroupItem = null;

        if (newGroup != null) {

            Cursor newGroupCursor = SqliteWrapper.query(_context,_contentResolver,newGroup, new String[]{ContactsContract.Groups._ID}, null, null, null);

            try {
                if (newGroupCursor != null && newGroupCursor.moveToFirst()) {
                    newGroupItem = new GroupListItem(groupName,newGroupCursor.getLong(newGroupCursor.getColumnIndex(ContactsContract.Groups._ID)));
                }
            } finally {
                if (newGroupCursor != null) {
                    newGroupCursor.close();
                }
            }
        }
        if (newGroupItem != null) {
            // An empty list is put under the new id, so getGroupsContacts and addContactsToGroup
            // can go ahead for this group without a reload.
            _groups.put(newGroupItem.getId(), new ArrayList<ContactsListItem>());
        }
        return newGroupItem;
    }

    /**
     * Updates only the provider's title; the cache is keyed by id and holds no title, so it needs
     * no change here.
     */
    public void changeContactsGroupName(long groupId, String groupName){
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, groupName);
        Uri updateUri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId);
        SqliteWrapper.update(_context, _contentResolver, updateUri, values, null, null);
    }

    /**
     * The order matters. Storage rows for the group go first, then the map entry. Because the
     * entry is gone, each removeContactFromGroup call below only deletes membership rows and
     * returns before touching the list or storage. The group row is deleted last.
     */
    public void deleteGroup(long groupId,ArrayList<ContactsListItem> contacts) {
        GroupStorage.getInstance().deleteGroupFromDataStorage(groupId, _context);
        _groups.remove(groupId);
        removeContactsFromGroup(groupId,contacts);
        int groupDeleteCount = SqliteWrapper.delete(_context,_contentResolver, ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups._ID + " = ?", new String[] {Long.toString(groupId)});
        Log.d("number Of Group Delete",Integer.toString(groupDeleteCount));
    }

    /**
     * Inserts one membership row per contact, waits until the group is in the map, then appends
     * all given contacts to its cached list. Afterwards it walks the whole list, old members
     * included, and writes to storage each selected phone that is not stored yet for this group.
     * The phones' selection state decides what is stored.
     */
    public void addContactsToGroup(ArrayList<ContactsListItem> contacts,long groupId ){
        Log.d(TAG, "addContactsToGroup");
        for (ContactsListItem item : contacts){
            addContactToGroup(item.getContactId(),groupId);
        }
        while (!_groups.containsKey(groupId)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // The list is changed in place; the put below stores the same object again.
        ArrayList<ContactsListItem> tempList = _groups.get(groupId);
        tempList.addAll(contacts);
        ArrayList<PhoneNumberDetails> toAdd;

        _groups.put(groupId, tempList);

        for (int i=0;i<tempList.size();i++){
            toAdd = new ArrayList<>();
            // Contacts with no selected phone get no new storage rows.
            if (tempList.get(i).isAnyPhoneSelected()){
                for (int j=0;j<tempList.get(i).getPhones().size();j++){
                    if (tempList.get(i).getPhones().get(j).getIsSelected()){
                        // The existence check uses group, contact, number and type, so a known
                        // number saved under another type is written again.
                        if (!GroupStorage.getInstance().existsInStorage(groupId,tempList.get(i).getContactId(),tempList.get(i).getPhones().get(j).getContactPhoneNumber(),tempList.get(i).getPhones().get(j).getContactPhoneNumberType(),_context)){
                            Log.d(TAG,"adding "+groupId+"    "+tempList.get(i).getContactId()+"   "+tempList.get(i).getPhones().get(j).getContactPhoneNumber());
                            toAdd.add(tempList.get(i).getPhones().get(j));
                        }
                    }
                }
            }
            for (int u=0;u<toAdd.size();u++){
                GroupObj obj = new GroupObj(groupId,tempList.get(i).getContactId(),toAdd.get(u).getContactPhoneNumber(),toAdd.get(u).getContactPhoneNumberType());
                GroupStorage.getInstance().addGroupToDataStorage(obj,_context);
            }
        }


    }

    /**
     * Membership rows reference a raw contact, so this takes the first raw contact of the contact.
     * Example: contact 12 with raw contact 40 gives a row with raw id 40 and the group id.
     */
    private void addContactToGroup(long contactId, long groupId) {
        ContentValues values = new ContentValues();
        Uri addContactToGroup;
        // Membership rows need the raw contact id; fall back to the contact id if none is found
        long rawContactId=contactId;
        // The contact id is bound as a string argument.
        Cursor rawContactCursor = SqliteWrapper.query(_context,_contentResolver,ContactsContract.RawContacts.CONTENT_URI,null,ContactsContract.RawContacts.CONTACT_ID+" = ? ",new String[]{""+contactId},null);
        if(rawContactCursor != null){
            if(rawContactCursor.moveToFirst()){
                int idIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID);
                if (idIndex != -1){
                    rawContactId = rawContactCursor.getLong(idIndex);
                }
            }
            rawContactCursor.close();
        }
        values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE,
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

        addContactToGroup = SqliteWrapper.insert(_context,_contentResolver,ContactsContract.Data.CONTENT_URI, values);

        System.out.println(addContactToGroup);

    }

    /**
     * Deletes membership rows matched by contact id, data1 holding the group id, and the
     * membership mimetype. Only when at least one row was deleted are the first matching cached
     * item and the storage entries for the contact removed. With no cached list it returns right
     * after the provider delete, leaving storage untouched.
     */
    public void removeContactFromGroup(long groupId,long contactId){
        // DATA1 is the generic column in which a membership row keeps its group row id.
        String selection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = {Long.toString(contactId), Long.toString(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
        int delete_success = 0;
        ArrayList<ContactsListItem> conList = _groups.get(groupId);
        delete_success = SqliteWrapper.delete(_context,_contentResolver,ContactsContract.Data.CONTENT_URI,selection,selectionArgs);
        Log.d(TAG,"delete contact "+contactId+" from group "+groupId+" success ="+delete_success);
        if (conList == null){
            return;
        }
        for (ContactsListItem item : conList){
            if (item.getContactId() == contactId){
                if (delete_success > 0){
                    Log.d(TAG,"found to delete");
                    // The break right after remove keeps the for-each from going on over the
                    // changed list.
                    conList.remove(item);
                    _groups.put(groupId,conList);
                    break;
                }
            }
        }
        if (delete_success>0){
            GroupStorage.getInstance().deleteContactFromGroup(groupId,contactId,_context);
        }

    }

    /**
     * Calls removeContactFromGroup once per contact, so the provider delete and the storage
     * cleanup repeat for each contact in turn.
     */
    public void removeContactsFromGroup(long groupId,ArrayList<ContactsListItem> contacts){
        for (ContactsListItem item : contacts){
            removeContactFromGroup(groupId,item.getContactId());
        }

    }

    @Override
    public void run() {
        Log.d(TAG, "time start");
        Cursor groupsIds = null;
        String selection = ContactsContract.Groups.GROUP_VISIBLE + " = ? AND " + ContactsContract.Groups.DELETED + " = ?";

         groupsIds = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),ContactsContract.Groups.CONTENT_URI, null, selection, new String[]{"1", "0"}, ContactsContract.Groups.TITLE + " ASC");
        try {
            while (groupsIds != null && groupsIds.moveToNext()) {
                long groupId = groupsIds.getLong(groupsIds.getColumnIndex(ContactsContract.Groups._ID));
                initGroupsContacts(groupId);
            }
            populateFile();

        } finally {
            if (groupsIds != null) {
                groupsIds.close();
            }
            // Cleared in finally so the flag drops even if loading or reconciling throws.
            _onChange = false;
        }
        Log.d(TAG, "time end");
    }

    // Syncs the group storage with the numbers currently on the device
    private void populateFile() {
        ArrayList<ContactsListItem> temp2 = null;
        ArrayList<GroupObj> groupsToAdd;
        Log.d(TAG,"populate file time 1");
        Set<Long> keys = _groups.keySet();

        groupsToAdd = new ArrayList<>();
        for (Long i:keys){
            temp2 = _groups.get(i);
            for (int j=0;j<temp2.size();j++){
                boolean isDeleted ;
                int numberOfEntries = 0;
                ArrayList<PhoneNumberDetails> temp = temp2.get(j).getPhones();
                for (int k=0;k<temp.size();k++){
                    PhoneNumberDetails tempPhoneNumber = temp.get(k);
                    isDeleted = false;
                    // The stored number of this type changed on the device: replace the entry
                    if (GroupStorage.getInstance().getTypesbyGroupIdandContactId(i,temp2.get(j).getContactId(),_context).contains(tempPhoneNumber.getContactPhoneNumberType())){
                        if (!isAnyNumberStoredWithType(i,temp2.get(j),tempPhoneNumber)){
                            isDeleted = true;
                            GroupStorage.getInstance().deleteEntryFromGroups(i,temp2.get(j).getContactId(),tempPhoneNumber.getContactPhoneNumberType(),_context);
                            groupsToAdd.add(new GroupObj(i,temp2.get(j).getContactId(),tempPhoneNumber.getContactPhoneNumber(),tempPhoneNumber.getContactPhoneNumberType()));
                        }
                    }
                    // A replaced phone counts as an entry, so the default rule below leaves that
                    // contact alone.
                    if (GroupStorage.getInstance().existsInStorage(i,temp2.get(j).getContactId(),temp.get(k).getContactPhoneNumber(),temp.get(k).getContactPhoneNumberType(),_context) || isDeleted){
                        numberOfEntries ++;
                    }
                }
                // No stored number for this contact: default to its first number
                if (numberOfEntries == 0){
                    GroupStorage.getInstance().deleteContactFromGroup(i,temp2.get(j).getContactId(),_context);
                    if (temp.size() > 0){
                        groupsToAdd.add(new GroupObj(i,temp2.get(j).getContactId(),temp.get(0).getContactPhoneNumber(),temp2.get(j).getPhones().get(0).getContactPhoneNumberType()));
                    }

                }
            }
        }
        Log.d(TAG,"groups to write size "+groupsToAdd.size());
        if(groupsToAdd.size()>0 ){
            GroupStorage.getInstance().addGroupsToDataStorage(groupsToAdd,_context);
        }
        Log.d(TAG,"populate file time 2");

    }

    // True when any number of the contact is stored with the type of the given phone
    private boolean isAnyNumberStoredWithType(long groupId, ContactsListItem item, PhoneNumberDetails phone) {
        for (PhoneNumberDetails p : item.getPhones()) {
            if (GroupStorage.getInstance().existsInStorage(groupId, item.getContactId(), p.getContactPhoneNumber(), phone.getContactPhoneNumberType(), _context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the contact list for one group and puts it in the map only after every row is
     * processed, so a waiting getGroupsContacts gets the full list at once. Each contact gets its
     * display name, or an empty name if its contact row is missing, plus its phone numbers and
     * e-mail addresses.
     */
    private void initGroupsContacts(long groupId) {
        Log.d(TAG, "initGroupsContacts " + groupId);
        // Organization.DATA1 names the generic data1 column, where membership rows keep the group
        // row id; the id is written straight into the selection.
        String selection = ContactsContract.CommonDataKinds.Organization.DATA1 + "= " + groupId;
        Cursor groupContacts = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.Data.CONTENT_URI, null, selection, null, null);
        try {
            ArrayList<ContactsListItem> temp = new ArrayList<ContactsListItem>();
            while (groupContacts.moveToNext()) {
                String contactId = groupContacts.getString(groupContacts.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                Cursor phCursor = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                if (phCursor == null) {
                    // A contact whose phone query returns null is left out of the group.
                    continue;
                }
                Cursor contactsCursor = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
                ContactsListItem contactObj;

                if (contactsCursor != null && contactsCursor.moveToFirst()) {
                    String displayName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contactObj = new ContactsListItem(displayName, contactId);
                } else {
                    contactObj = new ContactsListItem("", contactId);
                }
                contactObj.addToGroupId(groupId);
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
                try {
                    while (phCursor.moveToNext()) {
                        contactObj.addPhoneNumber(phCursor.getString(phCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), phCursor.getInt(phCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                    }
                    // The contact is added only if reading its phones did not throw; the e-mail
                    // addresses below are added to that same object afterwards.
                    temp.add(contactObj);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (phCursor != null) {
                        phCursor.close();
                    }
                }

                // E-mail addresses are added to the same list as phone numbers
                Cursor emailCursor = SqliteWrapper.query(TeleMessageAppBase.getTeleMessageAppContext(), TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                try {
                    while (emailCursor != null && emailCursor.moveToNext()) {
                        // The e-mail type values go into the same type field as phone types.
                        contactObj.addPhoneNumber(emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (emailCursor != null) {
                        emailCursor.close();
                    }
                }
            }
            _groups.put(groupId, temp);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (groupContacts != null) {
                groupContacts.close();
            }
        }
    }

    /**
     * Clears the phone selection of every cached contact in every group, so a later
     * addContactsToGroup stores only phones selected after this call.
     */
    public void unselectAllGroups() {
        Iterator<ArrayList<ContactsListItem>> iterator = _groups.values().iterator();
        while (iterator.hasNext()) {
            for (ContactsListItem item : iterator.next()) {
                item.unselectAllPhones();
            }
        }
    }
}
