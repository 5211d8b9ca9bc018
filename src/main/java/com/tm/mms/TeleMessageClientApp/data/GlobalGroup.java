/*
 * Represents a distribution group as an IParticipant, loading its name and members from the app's
 * content provider. getByIds runs one OR-joined query over the distribution/member join, sorted by
 * _id, and folds consecutive rows that share an id into one GlobalGroup whose member list keeps
 * growing after construction. get loads only a name, and getContactsOfGlobalGroup returns a raw
 * member cursor. The IParticipant methods return fixed values wherever a group has no person id,
 * number or database presence of its own.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import java.util.ArrayList;
import java.util.List;

public class GlobalGroup implements IParticipant{

    public static final String TYPE = "GlobalGroup";
    private String _groupName;
    private long _groupId;

    

    /**
     * Server contact ids of the members. This stays null for groups built with the two-argument
     * constructor, such as those from get.
     */
    private List<Long> _contcatIds;
    private static final String TAG = "GlobalGroup";

    /**
     * Returns null for an empty id list, and an empty list when the query yields no cursor. For
     * ids ["5", "7"] the selection is "_id = 5 OR _id = 7".
     */
    public static ArrayList<GlobalGroup> getByIds(Context context, ArrayList<String> ids) {

        if (ids.isEmpty()) {
            return null;
        }

        StringBuilder idsClause = new StringBuilder();

        Uri uriToUse = TMAppContentProvider.TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI;

        for (int i = 0; i < ids.size() - 1; i++) {
            idsClause.append("_id = " + ids.get(i) + " OR ");
        }
        idsClause.append("_id = " + ids.get(ids.size() - 1));

        // Sorting by _id keeps all rows of one distribution next to each other, which the grouping
        // loop below relies on.
        Cursor globalGroupsListCursor = context.getContentResolver().query(uriToUse, null, idsClause.toString(), null, "_id");

        ArrayList<GlobalGroup> globalGroupsList = new ArrayList<GlobalGroup>();
        List<Long> membersIdsList = new ArrayList<Long>();

        if (null != globalGroupsListCursor) {

            long currDistributionId = -1;

            if (globalGroupsListCursor.moveToFirst()) {
                do {
                    String distributionName = globalGroupsListCursor.getString(globalGroupsListCursor.getColumnIndex("distribution_name"));
                    long distributionId = globalGroupsListCursor.getLong(globalGroupsListCursor.getColumnIndex("_id"));
                    long memberId = globalGroupsListCursor.getLong(globalGroupsListCursor.getColumnIndex("server_contact_id"));

                    // rows are sorted by _id, so a new id starts a new group
                    if (distributionId != currDistributionId) {
                        // The fresh list goes to the new group while it is still empty. Later adds
                        // for the same distribution id land in that same list instance, so the
                        // group sees every member.
                        membersIdsList = new ArrayList<Long>();

                        GlobalGroup newGlobalGroup = new GlobalGroup(distributionId, distributionName, membersIdsList);

                        globalGroupsList.add(newGlobalGroup);
                    }

                    membersIdsList.add(memberId);

                    currDistributionId = distributionId;

                } while (globalGroupsListCursor.moveToNext());
            }

            globalGroupsListCursor.close();
        }

        return globalGroupsList;
    }

    /**
     * The id list must be non-empty, because the last element is read at index size - 1. The
     * caller owns the returned cursor and has to close it.
     */
    public static Cursor getContactsOfGlobalGroup(Context context, ArrayList<String> ids) {

        StringBuilder idsClause = new StringBuilder();

        Uri uriToUse = TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI;

        for (int i = 0; i < ids.size() - 1; i++) {
            idsClause.append("distribution_id = " + ids.get(i) + " OR ");
        }
        idsClause.append("distribution_id = " + ids.get(ids.size() - 1));

        Cursor globalGroupsListCursor = context.getContentResolver().query(uriToUse, null, idsClause.toString(), null, null);

        return globalGroupsListCursor;

    }

    /**
     * Matches only when both the participant id and the name agree, so a participant that shares
     * the numeric id but has a different name does not count.
     */
    public static boolean isListContainsGlobalGroupId(ArrayList<IParticipant> list, GlobalGroup gg) {

        for (IParticipant participant : list) {
            if (participant.getParticipantId() == gg.getParticipantId() && participant.getParticipantName().equals(gg.getParticipantName())) {
                return true;
            }
        }
        return false;
    }

    public GlobalGroup(long groupId, String groupName, List<Long> contactIds) {
        _groupId = groupId;
        _groupName = groupName;
        _contcatIds = contactIds;
    }

    public GlobalGroup(long groupId, String groupName) {
        _groupId = groupId;
        _groupName = groupName;
    }

    /**
     * Falls back to an empty name when the cursor is null or has no row. The returned group has no
     * member list.
     */
    public static GlobalGroup get(Context mContext, long currentId) {
        String groupName = "";

        Cursor globalGroupCurser = mContext.getContentResolver().query(
                TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, null,
                "_id = " + currentId, null, null);
        
        if (null != globalGroupCurser) {

            if (globalGroupCurser.moveToFirst()) {
                groupName = globalGroupCurser.getString(globalGroupCurser.getColumnIndex("distribution_name"));
            }

            globalGroupCurser.close();
        }

        GlobalGroup newGlobalGroup = new GlobalGroup(currentId, groupName);


        return newGlobalGroup;
    }

    public List<Long> getGlobalGroupsIds() {
        return _contcatIds;
    }

    public String getParticipantName() {
        return _groupName;
    }

    public String getParticipantType() {
        return TYPE;
    }

    public long getParticipantId() {
        return _groupId;
    }

    public boolean existsInDatabase() {
        return false;
    }

    public boolean canRemoved() {
        return false;
    }

    /**
     * Groups have no picture of their own, so the caller's default avatar is always returned.
     */
    public Drawable getAvatar(Drawable defaultAvatar) {
        return defaultAvatar;
    }

    public boolean isAdmin() {
        return false;
    }

    @Override
    public long getParticipantPersonId() {
        return -1;
    }

    @Override
    public String getParticipantNumber() {
        return "";
    }
}
