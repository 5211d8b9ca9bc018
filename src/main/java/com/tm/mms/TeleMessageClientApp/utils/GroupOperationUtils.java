/*
 * Keeps the local groups table, group membership and conversation threads in step with group
 * events, and writes a label message into the thread for each change. Most mutators follow one
 * sequence: find the thread id from the group id, load the ConversationGroup, check
 * conv.isNeedUpdate(time) and often isActivGroup, write ContentValues to the groups URI keyed by
 * group_id, optionally call addLabel, then call conv.removeFromCache so the next
 * ConversationGroup.get reloads. Admins are stored as one semicolon-terminated string in
 * admin_name, and is_admin holds 1 or 0 for the local user. Numbers are matched with
 * PhoneNumberUtils.compare, not string equality.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMCreateGroupRequset;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers only; no instance state is kept, and every method works through the content
 * resolver of the Context it is given.
 */
public class GroupOperationUtils {
    private static String TAG = "GroupOperationUtils";
    public static final int ADD_MEMBER = 1;
    public static final int REMOVE_MEMBER = 2;
    public static final int EXIT_AND_DEL = 3;
    public static final int SET_NAME = 4;
    public static final int SET_AVATAR = 5;
    public static final int CREATE_GROUP = 6;
    /**
     * Label types 98 to 110 are the values addLabel switches on; any other type, including codes 1
     * to 6, leaves the label text empty.
     */
    public static final int CREATE_BROADCAST_LABEL = 98;
    public static final int CREATE_GROUP_LABEL = 99;
    public static final int CHANGE_AVATAR = 100;
    public static final int CHANGE_GROUP_NAME = 101;
    public static final int MEMBER_JOINED = 102;
    public static final int MEMBER_ADDED_BY = 103;
    public static final int MEMBER_LEFT = 104;
    public static final int MEMBER_REMOVED_BY = 105;
    public static final int YOU_WERE_REMOVED = 106;
    public static final int YOU_WERE_ADDED = 107;
    public static final int YOU_WERE_ADDED_BY_ADMIN = 108;
    public static final int YOU_WERE_NOW_ADMIN = 109;
    public static final int YOU_WERE_NOW_DIS_ADMIN = 110;

    /**
     * Upserts each server group object. If a groups row already has its id, the row is rewritten
     * through overridGroupDb. Otherwise a new row is inserted with the admin flag true when the
     * local number matches the owner or any admin. An empty list does nothing.
     */
    public static void updateGroupDb(Context context, ArrayList<NewGroupObj> objs) {
        boolean isExits;
        for (NewGroupObj obj : objs) {
            isExits = false;
            long group_id = obj.getGroupId();
            // isRealGroup only tests whether a groups row exists, so the branch turns on the local
            // table and not on the thread.
            if (GroupOperationUtils.isRealGroup(context, group_id)) {
                long threadId = GroupOperationUtils.getThreadIdByGroupId(context, group_id);
                ConversationGroup conv = ConversationGroup.get(context, threadId, group_id);
                GroupOperationUtils.overridGroupDb(context, obj, conv);
                isExits = true;

            }
            if (!isExits) {
                String myPhoneNumber = CommonUtils.getMyNum();

                boolean isAdmin = false;
                // PhoneNumberUtils.compare tolerates formatting differences, so a number stored
                // with separators still matches the bare form.
                boolean isOwner = PhoneNumberUtils.compare(obj.getOwner().getMemberDescriptor(), myPhoneNumber);

                // get if the user is admin
                if (obj.getAdmins().size() > 0) {
                    for (GroupMember admin : obj.getAdmins()) {
                        if (PhoneNumberUtils.compare(admin.getMemberDescriptor(), myPhoneNumber)) {
                            isAdmin = true;
                        }
                    }
                }
                TMCreateGroupRequset.insertGroupDb(obj, isOwner || isAdmin, false, null);
            }
        }
    }

    /**
     * Rewrites the row's name, owner, admin list, admin flag, picture and timestamps from obj,
     * then rebuilds membership from members, admins and owner. conv must really be a
     * ConversationGroup, because the cast below otherwise throws ClassCastException.
     */
    public static void overridGroupDb(Context context, NewGroupObj obj,
                                      Conversation conv) {
        long threadId = conv.getLocalThreadId();
        long groupId = conv.getGroupId();

        ContentValues values = new ContentValues();
        values.put("group_name", obj.getGroupName());

        GroupMember owner = obj.getOwner();
        String ownerName = owner.getMemberDescriptor();
        values.put("owner", ownerName);
        // owner and owner_info both receive the owner's descriptor.
        values.put("owner_info", ownerName);


        String adminName = "";
        boolean isAdmin = false;

        String userName = CommonUtils.getMyNum();
        // get if the user is admin
        StringBuilder sb = new StringBuilder();
        if (obj.getAdmins().size() > 0) {
            for (GroupMember admin : obj.getAdmins()) {
                // Admins are joined with a trailing separator. For example, admins "111" and "222"
                // give "111;222;", and an empty admin list leaves admin_name as "".
                sb.append(admin.getMemberDescriptor() + ";");
                if (PhoneNumberUtils.compare(admin.getMemberDescriptor(), userName)) {
                    isAdmin = true;
                }
            }
            adminName = sb.toString();
        }

        values.put("admin_name", adminName);

        // The flag set in the loop above is replaced here. The final value is true when the local
        // number is the owner, or when it matches an admin in the loop below, which stops at the
        // first match.
        isAdmin = PhoneNumberUtils.compare(obj.getOwner().getMemberDescriptor(), userName);

        // the owner or any admin counts as admin
        for (GroupMember admin : obj.getAdmins()) {
            sb.append(admin.getMemberDescriptor() + ";");
            if (PhoneNumberUtils.compare(admin.getMemberDescriptor(), userName)) {
                isAdmin = true;
                break;
            }
        }

        if (isAdmin)
            values.put("is_admin", 1);
        else
            values.put("is_admin", 0);

        values.put("group_picture", obj.getImage());
        // Both last_update_time and create_time take obj.getTime().
        values.put("last_update_time", obj.getTime());
        values.put("create_time", obj.getTime());
        // Members, admins and owner are appended without de-duplication, so a number listed as
        // both member and admin is added twice.
        ArrayList<Contact> contacts = new ArrayList<>();
        for (GroupMember member : obj.getGroupMembers()) {
            Contact contact = Contact.get(member.getMemberDescriptor(), true);
            contacts.add(contact);
        }

        for (GroupMember member : obj.getAdmins()) {
            Contact contact = Contact.get(member.getMemberDescriptor(), true);
            contacts.add(contact);
        }

        Contact contact = Contact.get(owner.getMemberDescriptor(), true);
        contacts.add(contact);

        // Membership is written through InfoListActivity before the groups row itself is updated.
        InfoListActivity.updateDatabase(context, contacts, (ConversationGroup) conv, true);
        InfoListActivity.updateGroupTable(context, groupId, contacts, false, obj.getTime());

        // values already holds at least the name and owner columns at this point, so this update
        // runs.
        if (values.size() > 0) {

            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{
                            Long.toString(conv.getGroupId())});
        }

        // Clears the thread id on the passed object, then fetches the group again by the saved
        // ids. The reassignment of conv is local to this method.
        conv.clearThreadId();
        conv = ConversationGroup.get(context, threadId, groupId);
    }

    /**
     * Adds contacts to a group when the event time passes conv.isNeedUpdate, then optionally
     * writes a MEMBER_ADDED_BY label for each contact that was not already a recipient. Unlike
     * removal, there is no isActivGroup check here.
     */
    public static void addContacts(Context context, ArrayList<Contact> contacts,
                                   long groupId, long time, boolean needTolabel, Contact from) {
        Log.d(TAG, "addContacts");
        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
        // This recipient snapshot is taken before the database update. The membership test at the
        // label step depends on that order. For example, old recipients {A, B} and contacts {B, C}
        // label only C.
        ContactList recipients = conv.getRecipients();

        Log.d(TAG, "addContacts - threadId =" + threadId + ", groupId = " + groupId + ", ids = " + conv
                .getRecipientsIds());

        if (conv.isNeedUpdate(time)) {
            Log.d(TAG, "conv.isNeedUpdate");
            InfoListActivity.updateDatabase(context, contacts, conv, false);
            InfoListActivity.updateGroupTable(context, groupId, contacts, true, time);

            // Re-fetches so the labels are written against the refreshed conversation.
            conv = ConversationGroup.get(context, threadId, groupId);
            Log.d(TAG, "addContacts after update db, ids = " + conv.getRecipientsIds());

            if (needTolabel) {
                for (Contact contact : contacts) {
                    if (!recipients.contains(contact)) {
                        // If the added contact is the local user, the local number is passed as
                        // both actor and target. For anyone else a label is written only when from
                        // is known.
                        if (CommonUtils.isEqualToMyNum(contact.getNumber())) {
                            GroupOperationUtils.addLabel(context, conv,
                                    MEMBER_ADDED_BY, contact.getNumber(), CommonUtils.getMyNum(),
                                    time);
                        } else if (from != null) {
                            GroupOperationUtils.addLabel(context, conv,
                                    MEMBER_ADDED_BY, from.getNumber(), contact.getNumber(),
                                    time);
                        }
                    }
                }
            }

            // Evicts the cached conversation so later reads see the new membership.
            conv.removeFromCache();
        }

    }

    /**
     * Removes contacts from a group and labels each removal. It does nothing when no groups row
     * gives a thread, when the event time is not newer, or when the local user is no longer a
     * recipient.
     */
    public static void removeContacts(Context context, ArrayList<Contact> contacts,
                                      long groupId, long time, boolean needTolabel, Contact by) {

        Log.d(TAG, "removeContacts from gid = " + groupId);
        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
        // getThreadIdByGroupId returns 0 when no row matches or the query fails, so 0 is treated
        // as an unknown group.
        if (threadId == 0) {
            Log.d(TAG, "removeContacts threadId = " + threadId + "  not update!!!! exit");
            Log.d(TAG, "removeContacts threadId = " + threadId + "  not update!!!! exit");
            return;
        }
        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
        Log.d(TAG, "removeContacts - threadId " + threadId);
        if (conv.isNeedUpdate(time) && isActivGroup(context, conv)) {

            // The database is rewritten with the survivors, not with the removed list, because
            // updateDatabase is called with the full membership.
            ArrayList<Contact> newContactsList = getStayList(conv, contacts);


            InfoListActivity.updateDatabase(context, newContactsList, conv, true);
            InfoListActivity.updateGroupTable(context, groupId, newContactsList, false, time);

            if (needTolabel) {

                // Label choice: if the local user is removed by someone, it is "removed by"; if
                // the local user has no remover, "left". Another member whose remover is that same
                // member "left". Another member with a different remover is "removed by". Another
                // member with no remover "left".
                for (Contact contact : contacts) {
                    if (CommonUtils.isEqualToMyNum(contact.getNumber())) {
                        // 105: you were removed by X
                        if (by != null) {
                            GroupOperationUtils.addLabel(context, conv, MEMBER_REMOVED_BY,
                                    by.getNumber(), CommonUtils.getMyNum(), time);
                        } else {
                            GroupOperationUtils.addLabel(context, conv, MEMBER_LEFT,
                                    contact.getNumber(), "", time);
                        }
                    } else {
                        if (by != null) {
                            if (PhoneNumberUtils.compare(contact.getNumber(), by.getNumber())) {
                                GroupOperationUtils.addLabel(context, conv,
                                        MEMBER_LEFT, contact.getNumber(), "", time);
                                // 104 group_member_left
                            } else {
                                // 105 remove A by B
                                GroupOperationUtils.addLabel(context, conv,
                                        MEMBER_REMOVED_BY, by.getNumber(), contact.getNumber(),
                                        time);
                            }
                        } else {
                            GroupOperationUtils.addLabel(context, conv,
                                    MEMBER_LEFT, contact.getNumber(), "", time);
                            //104
                        }
                    }
                }
            }

            conv.removeFromCache();
        }
    }

    /**
     * Returns the conversation's recipients minus any whose number matches one in remove. For
     * example, recipients {A, B, C} with remove {B} give {A, C}. An empty remove list returns a
     * full copy.
     */
    public static ArrayList<Contact> getStayList(ConversationGroup conv, ArrayList<Contact> remove) {
        Log.d(TAG, "getStayList");

        // Works on a copy, so removing entries never alters the list the conversation returned.
        ContactList currentList = new ContactList();
        for (Contact contact : conv.getRecipients()) {
            currentList.add(contact);
        }

        Iterator<Contact> iterator = currentList.iterator();
        while (iterator.hasNext()) {
            Contact currentContact = iterator.next();

            for (Contact removedContact : remove) {
                if (PhoneNumberUtils.compare(currentContact.getNumber(), removedContact.getNumber())) {
                    // Removal through the iterator avoids ConcurrentModificationException. The
                    // break stops after the first matching removed number.
                    iterator.remove();
                    break;
                }
            }
        }

        Log.d(TAG, "getStayList size - " + currentList.size());
        // The cast compiles because ContactList is an ArrayList subclass.
        return (ArrayList<Contact>) (currentList);
    }

    /**
     * Renames a group when the event is newer and the local user is still a member. The label
     * records by as actor and newName as the new name.
     */
    public static void updateGroupName(Context context, long groupId, String newName,
                                       long time, String by, boolean needToEvent) {
        Log.d(TAG, "updateGroupName");

        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);

        Log.d(TAG, "updateGroupName - threadId = " + threadId + ", gid = " + groupId);
        if (conv.isNeedUpdate(time) && isActivGroup(context, conv)) {
            ContentValues values = new ContentValues();
            values.put("group_name", newName);
            values.put("last_update_time", time);

            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{
                            Long.toString(conv.getGroupId())});
            if (needToEvent) {
                GroupOperationUtils.addLabel(context, conv,
                        CHANGE_GROUP_NAME, by, newName, time);
            }
            conv.removeFromCache();
        }
    }

    /**
     * Sets a new owner when the event is newer. is_admin becomes 1 only when the new owner is the
     * local number; otherwise the stored flag is left as it was. No membership check is made.
     */
    public static void UpdateOwner(Context context, long groupId, String newOwner,
                                   long time) {
        Log.d(TAG, "UpdateOwner");
        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
        Log.d(TAG, "UpdateOwner - threadId = " + threadId + ", gid = " + groupId);
        if (conv.isNeedUpdate(time)) {
            ContentValues values = new ContentValues(3);
            values.put("owner", newOwner);
            values.put("last_update_time", time);
            if (CommonUtils.isEqualToMyNum(newOwner)) {
                values.put("is_admin", 1);
            }
            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{
                            Long.toString(conv.getGroupId())});
            conv.removeFromCache();
        }
    }

    /**
     * Empties admin_name and sets is_admin to 0 with no time check and no cache eviction. The
     * thread id is only logged.
     */
    public static void clearAdmins(Context context, long groupId) {
        Log.d(TAG, "clearAdmins");
        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);

        Log.d(TAG, "clearAdmins - threadId = " + threadId + ", gid = " + groupId);
        ContentValues values = new ContentValues(3);
        values.put("admin_name", "");
        values.put("is_admin", 0);

        SqliteWrapper.update(context, context.getContentResolver(),
                TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{
                        Long.toString(groupId)});

    }

    /**
     * Rewrites admin_name from the stored list. clearAll starts from an empty list. clearUser
     * drops the local number. clearDisAdmin drops newAdmin. Without clearDisAdmin, a non-empty
     * newAdmin is appended.
     */
    public static void UpdateAdmin(Context context, long groupId, String newAdmin,
                                   long time, boolean clearAll, boolean clearUser, boolean clearDisAdmin) {
        Log.d(TAG, "UpdateAdmin");
        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
        Log.d(TAG, "UpdateAdmin - threadId = " + threadId + ", gid = " + groupId);
        String oldAdminList = GroupOperationUtils.getAdminName(context, groupId);
        if (conv.isNeedUpdate(time)) {
            // With neither clear flag set, the base is the current stored list. For example,
            // "111;" with newAdmin "333" becomes "111;333;".
            String newDisList = "";
            if (clearAll) {
                // dismiss all
                newDisList = "";
            } else {
                // clear some
                newDisList = GroupOperationUtils.getAdminName(context, groupId);
            }

            // rebuild the admin list without the removed ones
            if (clearUser | clearDisAdmin) {
                // Rebuilds from the list read before the update check. For example, old "111;222;"
                // with clearDisAdmin and newAdmin "222" keeps "111;". When both flags are set, an
                // entry equal to the local number falls to the second test and stays unless it
                // matches newAdmin.
                String[] disAdmins = oldAdminList.split(";");
                StringBuilder sb = new StringBuilder();
                for (String dis : disAdmins) {
                    if (clearUser && !CommonUtils.isEqualToMyNum(dis)) {
                        sb.append(dis + ";");
                    } else if (clearDisAdmin && !PhoneNumberUtils.compare(dis, newAdmin)) {
                        sb.append(dis + ";");
                    }
                }
                newDisList = sb.toString();
            }

            ContentValues values = new ContentValues(3);
            // A dismissal never appends newAdmin; only a grant does.
            if (!clearDisAdmin && !TextUtils.isEmpty(newAdmin))
                values.put("admin_name", newDisList + newAdmin + ";");
            else
                values.put("admin_name", newDisList);
            values.put("last_update_time", time);

            // clearUser forces is_admin to 0. A plain grant to the local number sets it to 1.
            // Every other case leaves the stored flag unchanged.
            if (clearUser) {
                values.put("is_admin", 0);
            } else if (!clearDisAdmin && !clearUser && CommonUtils.isEqualToMyNum(newAdmin)) {
                values.put("is_admin", 1);
            }

            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{
                            Long.toString(conv.getGroupId())});
            conv.removeFromCache();
        }
    }

    /**
     * Blanks the owner column with no time check. is_admin is reset only when the caller passes
     * isAdmin true. The cache is evicted afterwards.
     */
    public static void clearOwner(Context context, long groupId, boolean isAdmin) {
        Log.d(TAG, "clearOwner and isAdmin=0");
        long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
        ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
        Log.d(TAG, "UpdateAdmin - threadId = " + threadId + ", gid = " + groupId);
        ContentValues values = new ContentValues(3);
        values.put("owner", "");
        if (isAdmin)
            values.put("is_admin", 0);
        SqliteWrapper.update(context, context.getContentResolver(),
                TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{
                        Long.toString(conv.getGroupId())});
        conv.removeFromCache();

    }

    /**
     * Returns the raw admin_name string of the first row for the group, or "" when no row exists.
     * If the query throws before anything was read, it returns the local number instead.
     */
    public static String getAdminName(Context context, long group_id) {
        String adminName = "";

        Cursor cursor = null;
        try {
            cursor = SqliteWrapper
                    .query(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                            null, "group_id=" + group_id,
                            null, null);
            if (null != cursor && cursor.moveToNext()) {
                adminName = cursor.getString(cursor.getColumnIndex("admin_name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (TextUtils.isEmpty(adminName))
                adminName = CommonUtils.getMyNum();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return adminName;
    }

    /**
     * Handles an avatar event when it is newer and the local user is a member. A new image id is
     * handed to GroupAvatarManager through a one-item request list built with from as owner. An
     * image id the conversation already shows only produces the label. from must be non-null when
     * a label is written.
     */
    public static void updateAvatarManager(Context context, long groupId, long time, long imgId, GroupMember from, boolean needToLabel) {
        ConversationGroup conv =
                ConversationGroup.get(context, GroupOperationUtils.getThreadIdByGroupId(context, groupId), groupId);
        if (conv.isNeedUpdate(time) && isActivGroup(context, conv)) {
            if (!conv.isAnUpdatedAvatar(imgId)) {
                NewGroupObj groupObj = new NewGroupObj(groupId, conv.getName(), null, null, from, new ArrayList<GroupMember>(), time);
                groupObj.setImageId(imgId);
                List<NewGroupObj> requests = new ArrayList<NewGroupObj>();
                requests.add(groupObj);
                GroupAvatarManager avatarManager = new GroupAvatarManager(context, requests, false, needToLabel);
                avatarManager.executeGroupAvatarRequest();
            } else {
                if (needToLabel) {
                    GroupOperationUtils.addLabel(context, conv,
                            CHANGE_AVATAR, from.getMemberDescriptor(), "", time);
                }

            }
        }
    }

    /**
     * Sends the BACKGROUND_EVENT broadcast with extra 14 and an observer event, both through the
     * application context rather than a caller's context.
     */
    public static void updateOnBackgroundEvent() {
        Intent intentUi = new Intent("com.tm.mms.BACKGROUND_EVENT");
        intentUi.putExtra("EXTRA", 14);
        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intentUi);
        CommonUtils.sendObserverEvent(TeleMessageAppBase.getTeleMessageAppContext());
    }

    /**
     * Writes picture, picture id and time straight to the groups row, without the isNeedUpdate or
     * membership checks. The object's owner is the actor; it must be non-null because it is
     * dereferenced even when no label is wanted.
     */
    public static void setAvatar(Context context, NewGroupObj newGroupObj, boolean needToLabel) {
        long groupId = newGroupObj.getGroupId();
        ConversationGroup conv = ConversationGroup.get(context, GroupOperationUtils.getThreadIdByGroupId(context, groupId), groupId);

        ContentValues values = new ContentValues();
        values.put("group_picture", newGroupObj.getImage());
        values.put("group_picture_id", newGroupObj.getImageId());
        values.put("last_update_time", newGroupObj.getTime());

        GroupMember from = newGroupObj.getOwner();
        SqliteWrapper.update(context, context.getContentResolver(),
                TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?",
                new String[]{Long.toString(conv.getGroupId())});
        // Contact.get turns the member descriptor into the number used inside the label.
        Contact contact = Contact.get(from.getMemberDescriptor(), true);
        if (needToLabel) {
            GroupOperationUtils.addLabel(context, conv,
                    CHANGE_AVATAR, contact.getNumber(), "", newGroupObj.getTime());
        }
        conv.removeFromCache();
    }

    /**
     * Returns thread_id from the first groups row with this id. It returns 0 when there is no row,
     * no cursor or an exception.
     */
    public static long getThreadIdByGroupId(Context context, long groupId) {

        Log.d(TAG, "getThreadIdByGroupId - " + groupId);
        long threadId = 0;
        String where = "group_id=" + groupId;
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Log.d(TAG, "getThreadIdByGroupId - threadId =  " + threadId);
        return threadId;
    }

    /**
     * Inserts a contacts row, with contact_type 3, for each member that is neither a known TM
     * number nor the local number. A blank first name is replaced by the descriptor. One exception
     * ends the loop, so later members are skipped.
     */
    public static void insertGroupContactsDb(Context context, ArrayList<GroupMember> newMembers, boolean isConvert) {
        Log.d(TAG, "insertGroupContactsDb");

        try {
            for (GroupMember member : newMembers) {
                ContentValues values = null;
                boolean isExist = CommonUtils.isTmNumber(context, member.getMemberDescriptor());
                values = new ContentValues(7);
                values.put("first_name", member.getFirstName());
                values.put("last_name", member.getLastName());
                values.put("email", "");
                values.put("mobile", member.getMemberDescriptor());
                // display_name is composed before the blank-name substitution below, so it keeps
                // the original first and last name.
                values.put("display_name", member.getFirstName() + " " + member.getLastName());

                if (!isExist)
                    values.put("contact_type", 3);
                if (!isExist) {
                    Log.d(TAG, "insertGroupContactsDb - !isExist");
                    if (!CommonUtils.isEqualToMyNum(member.getMemberDescriptor())) {
                        Log.d(TAG, "!CommonUtils.isEqualToMyNum");
                        if (member.getFirstName().equals(""))
                            values.put("first_name", member.getMemberDescriptor());
                        Uri result = SqliteWrapper.insertFixed(context, context.getContentResolver(),
                                TMAppContentProvider.TM_CONTACTS_CONTENT_URI, values);
                        Log.d("insertGroupContactDb", result.toString());
                    }

                } else {
                    Log.d(TAG, "insertGroupContactsDb - isExist");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrements the reference counter of each removed number in the group contacts table. A row
     * at counter 1 is deleted instead. For example, counter 3 becomes 2, and counter 1 removes the
     * row. Counters are read from one cursor taken before any change.
     */
    public static void removeGroupContactDb(Context context, ArrayList<Contact> contactsDel) {
        Log.d(TAG, "removeGroupContactDb");
        Cursor c = null;
        try {
            c = SqliteWrapper
                    .queryFixed(context, context.getContentResolver(), TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI,
                            null, null, null, null);
            if (c == null)
                return;
            for (Contact removeContact : contactsDel) {
                // Rewinds for every contact, so each one scans the whole table from the first row.
                if (c.moveToFirst()) {
                    String removeNumber = removeContact.getNumber();

                    do {
                        String number = c.getString(c.getColumnIndex("mobile"));

                        if (PhoneNumberUtils.compare(number, removeNumber)) {
                            // calculate counter
                            boolean removeFromdb = false;
                            int counter = c.getInt(c.getColumnIndex("counter"));
                            if (counter == 1) {
                                removeFromdb = true;
                            }

                            if (removeFromdb) {
                                SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                                        TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, "mobile=?",
                                        new String[]{number});
                                // Only the first matching row is changed per contact.
                                break;
                            } else {
                                ContentValues values = new ContentValues(1);
                                counter--;
                                values.put("counter", counter);
                                SqliteWrapper.updateFixed(context, context.getContentResolver(),
                                        TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, values, "mobile=?",
                                        new String[]{number});
                                break;
                            }
                        }
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes the thread through the Threads URI with the id appended, passed through UriChooser
     * and tagged with local_thread_id. The groups row is not touched here.
     */
    public static void deleteGroup(Context context, long threadId) {

        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        uri = UriChooser.getUri(uri);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("local_thread_id", String.valueOf(threadId));
        uri = builder.build();
        SqliteWrapper.delete(context, context.getContentResolver(),
                uri, null, null);
    }


    /**
     * True when at least one groups row has this id. A query failure yields false.
     */
    public static boolean isRealGroup(Context context, long groupId) {
        boolean isExits = false;
        Cursor cursor = null;

        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, null,
                    "group_id = ?", new String[]{Long.toString(groupId)}, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExits = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isExits;
    }

    /**
     * True when the local number is among the conversation's recipients. An empty recipient list
     * gives false.
     */
    public static boolean isActivGroup(Context context,
                                       Conversation conv) {
        boolean isAdminGroup = false;
        ContactList groupNumber = conv.getRecipients();

        String myNumber = CommonUtils.getMyNum();
        for (Contact contact : groupNumber) {
            if (PhoneNumberUtils.compare(myNumber, contact.getNumber())) {
                isAdminGroup = true;
                break;
            }
        }
        return isAdminGroup;
    }

    /**
     * Builds the label text for type and stores it as a sent message in the conversation's thread.
     * Non-empty by and extra are wrapped in markers, for example "555" becomes "@@<555>@@". by
     * must be non-null for the creation, added, left and removed types, which call
     * equalsIgnoreCase on it.
     */
    public static void addLabel(Context context, Conversation conv, int type, String by, String extra, long time) {

        String realDate = "";
        String strBy = "";
        String strTo = "";
        if (!TextUtils.isEmpty(by)) {
            strBy = "@@<" + by + ">@@";
        }
        if (!TextUtils.isEmpty(extra)) {
            strTo = "@@<" + extra + ">@@";
        }
        switch (type) {
            // An empty by, the localized "you" string or the local number all produce the
            // first-person text.
            case GroupOperationUtils.CHANGE_GROUP_NAME:
                if (TextUtils.isEmpty(by)) {
                    realDate = context.getString(R.string.you_change_group_name, extra);
                } else if (by.equalsIgnoreCase(context.getString(R.string.you)) || CommonUtils.isEqualToMyNum(by)) {
                    realDate = context.getString(R.string.you_change_group_name, extra);
                } else {
                    realDate = strBy + " " + context.getString(R.string.change_group_name, extra);
                }
                break;
            // Same rule as the rename: only a non-empty, non-local actor is shown by name.
            case GroupOperationUtils.CHANGE_AVATAR:
                if (!TextUtils.isEmpty(by) && !CommonUtils.isEqualToMyNum(by))
                    realDate = strBy + " " + context.getString(R.string.change_group_icon);
                else
                    realDate = context.getString(R.string.you_change_group_icon);
                break;
            case GroupOperationUtils.CREATE_BROADCAST_LABEL:
                // A numeric extra equal to 1, such as "1" or "01", selects the single-member
                // wording. The regex guard keeps parseInt off non-digit text.
                if (extra.matches("[0-9]+") && Integer.parseInt(extra) == 1) {
                    realDate = context.getString(R.string.new_broadcast_list_message_one);
                } else if (by.equalsIgnoreCase(context.getString(R.string.you)) || CommonUtils.isEqualToMyNum(by)) {
                    realDate = String.format(TeleMessageAppBase
                                    .getTeleMessageAppContext().getString(R.string.you_created_new_broadcast_list_message),
                            extra);
                } else {
                    realDate = String.format(TeleMessageAppBase
                                    .getTeleMessageAppContext().getString(R.string.new_broadcast_list_message), strBy,
                            extra);
                }
                break;
            case GroupOperationUtils.CREATE_GROUP_LABEL:
                if (by.equalsIgnoreCase(context.getString(R.string.you)) || CommonUtils.isEqualToMyNum(by)) {
                    realDate = String.format(TeleMessageAppBase
                            .getTeleMessageAppContext().getString(R.string.you_new_group_message), extra);
                } else {
                    realDate = String.format(TeleMessageAppBase
                            .getTeleMessageAppContext().getString(R.string.new_group_message), strBy, extra);
                }
                break;
            // Here the subject is extra, not by.
            case GroupOperationUtils.MEMBER_JOINED:
                if (TextUtils.isEmpty(extra))
                    realDate = context.getString(R.string.you_member_was_joined);
                else if (extra.equalsIgnoreCase(context.getString(R.string.you)) || CommonUtils.isEqualToMyNum(extra))
                    realDate = context.getString(R.string.you_member_was_joined);
                else
                    realDate = context.getString(R.string.member_was_joined, strTo);
                break;
            case GroupOperationUtils.MEMBER_ADDED_BY:
                // A positive group id means a group; otherwise the broadcast-list wording is used
                // with only the target shown.
                if (conv.getGroupId() > 0) {
                    if (!by.equalsIgnoreCase(context.getString(R.string.you)) && !CommonUtils.isEqualToMyNum(by)) {
                        if (extra.equalsIgnoreCase(context.getString(R.string.you)) || CommonUtils.isEqualToMyNum(extra))
                            realDate = strBy + " " + context.getString(R.string.added_group_member_you);
                        else
                            realDate = strBy + " " + context.getString(R.string.added_group_member) + " " + strTo;
                    } else
                        realDate = context.getString(R.string.you_added_group_member) + " " + strTo;
                } else
                    realDate = context.getString(R.string.added_broadcast_member, strTo);
                break;

            // by is the member who left.
            case GroupOperationUtils.MEMBER_LEFT:
                if (conv.getGroupId() > 0) {
                    if (by.equalsIgnoreCase(context.getString(R.string.you)) || CommonUtils.isEqualToMyNum(by))
                        realDate = context.getString(R.string.you_group_member_left);
                    else {
                        realDate = context.getString(R.string.group_member_left, strBy);
                    }
                } else
                    realDate = context.getString(R.string.broadcast_ask_to_remove, strBy);
                break;
            // by is the remover and extra is the removed member; the local user on either side
            // gets first-person text.
            case GroupOperationUtils.MEMBER_REMOVED_BY:
                // A remove B
                if (conv.getGroupId() > 0) {
                    if (!by.equalsIgnoreCase(context.getString(R.string.you)) && !CommonUtils.isEqualToMyNum(by)) {
                        if (!extra.equalsIgnoreCase(context.getString(R.string.you)) && !CommonUtils.isEqualToMyNum(extra))
                            realDate = strBy + " " + context.getString(R.string.group_removed_contact) + " " + strTo;
                        else
                            realDate = context.getString(R.string.group_removed_you, strBy);
                    } else
                        realDate = context.getString(R.string.you_removed_contact) + " " + strTo;
                } else
                    realDate = context.getString(R.string.broadcast_removed_contact, strTo);
                break;

            case GroupOperationUtils.YOU_WERE_REMOVED:
                realDate = context.getString(R.string.you_have_been_removed);
                break;

            case GroupOperationUtils.YOU_WERE_ADDED:
                realDate = context.getString(R.string.you_were_added_to_the_group);
                break;
            case GroupOperationUtils.YOU_WERE_ADDED_BY_ADMIN:
                realDate = String.format(context.getString(R.string.you_were_added_to_the_group_by_admin), strBy);
                break;
            case GroupOperationUtils.YOU_WERE_NOW_ADMIN:
                realDate = String.format(context.getString(R.string.you_were_now_admin));
                break;
            case GroupOperationUtils.YOU_WERE_NOW_DIS_ADMIN:
                realDate = String.format(context.getString(R.string.you_were_now_admin_dis));
                break;
            // Unknown types leave realDate empty, and the insert below still runs with that empty
            // body.
            default:
                break;
        }

        // Labels are inserted under the sent SMS URI with the IP parameter appended. The thread id
        // is passed through revertOffsetID, and the recipients' display names are used as the
        // address. An observer event follows so views refresh.
        String uriString = "content://sms/sent";
        Uri.Builder builder = Uri.parse(uriString).buildUpon();

        CommonUtils.appendIPParameter(builder);

        Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(),
                builder.build(),
                conv.getDisplayNames(), realDate, null, time, true, false,
                CommonUtils.revertOffsetID(conv.getLocalThreadId()),
                Integer.valueOf(73), Integer.valueOf(0), 0L);
        CommonUtils.sendObserverEvent(context);
    }

    /**
     * Returns every group_id in cursor order. The list is empty when the table has no rows or the
     * query returns no cursor.
     */
    public static List<Long> getAllGroupIds(Context context) {
        List<Long> ids = new ArrayList<>();
        Log.d(TAG, "getAllGroupIds ");
        Cursor groupCursor = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, new String[]{
                "group_id"}, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (groupCursor != null && groupCursor.moveToNext()) {
            long groupId = groupCursor.getLong(groupCursor.getColumnIndex("group_id"));
            ids.add(groupId);
            sb.append(groupId + " , ");
        }
        if (groupCursor != null) {
            groupCursor.close();
        }
        Log.d(TAG, "getAllGroupIds: " + sb.toString());
        return ids;

    }

    /**
     * Writes owner_info and create_time_info by position: the i-th pair goes to the i-th id from
     * getAllGroupIds. An empty number or a non-positive time leaves that column out. For example,
     * ("555", 0) sets only owner_info.
     */
    public static void updateAllIds(Context context, List<Pair<String, Long>> listPair) {
        Log.d(TAG, "updateAllIds");
        List<Long> ids = getAllGroupIds(context);
        if (listPair == null || listPair.isEmpty())
            return;
        Log.d(TAG, "start loop");
        // Expects at least as many group rows as pairs; otherwise ids.get(i) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < listPair.size(); i++) {
            String myNumber = "";
            long time = -1;
            if (!TextUtils.isEmpty(listPair.get(i).first))
                myNumber = listPair.get(i).first;

            if (listPair.get(i).second > 0L)
                time = listPair.get(i).second;
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(myNumber))
                values.put("owner_info", myNumber);
            if (time > 0)
                values.put("create_time_info", time);

            // The returned row count is only logged; a zero count does not stop the loop.
            int update = SqliteWrapper.update(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, values,
                    "group_id = ?", new String[]{
                            Long.toString(ids.get(i))});
            Log.d(TAG, " update " + ids.get(i) + " success " + update + " (owner = " + !TextUtils.isEmpty(myNumber) + " time = " + (time > 0) + " )");


        }
    }
}
