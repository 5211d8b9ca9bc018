/*
 * Downloads the user's dialog groups in one serial request with up to three tries. preRun sends
 * the bare identity request. postRun walks groupsInfos and stores each group not yet known locally
 * through TMCreateGroupRequset.insertGroupDb. It then fetches avatars for the newly stored groups
 * that have an image, raises the background group event when the reply listed any group, and
 * notifies observers. The Boolean left in _messageData tells the caller whether the reply was
 * empty.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches every dialog group this user belongs to and stores the ones not yet known locally, the
 * same way a create operation from getGroupOperations is stored. The result is a Boolean that is
 * true when the server returned no group.
 */
public class TMGetGroups extends TMRequest {

	private static final String TAG = "TMGetGroups";

	public TMGetGroups(Context context, ITMRequest request, ITMNetorkManager networkManager) {
		super(context, request, networkManager);
	}

	@Override
	protected void preRun() throws Exception {
		_postString = new JsonIPRequestBuilder(_context).getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = getJasonObject();
		// Stays 0 when the reply could not be parsed or lacks groupsInfos, so the result is true
		// in those cases too.
		int len = 0;
		if (json != null) {
			JSONArray groups = json.optJSONArray("groupsInfos");
			len = groups == null ? 0 : groups.length();
			ArrayList<NewGroupObj> withImage = new ArrayList<NewGroupObj>();
			for (int i = 0; i < len; i++) {
				// Null entries are skipped but still counted in len, so a reply holding only nulls
				// yields false and still fires the background event.
				if (groups.isNull(i)) {
					continue;
				}
				NewGroupObj group = storeGroup(groups.getJSONObject(i));
				// Known groups come back null from storeGroup, so they get no avatar fetch; only a
				// positive image id triggers one.
				if (group != null && group.getImageId() > 0) {
					withImage.add(group);
				}
			}
			if (withImage.size() > 0) {
				new GroupAvatarManager(_context, withImage, true, false).executeGroupAvatarRequest();
			}
			// Tests the number of entries in the reply, not of groups newly stored, so a reply of
			// only known groups still triggers the update.
			if (len > 0) {
				GroupOperationUtils.updateOnBackgroundEvent();
			}
			CommonUtils.sendObserverEvent(_context);
		}
		_messageData = len == 0;
	}

	/**
	 * Returns the stored group, or null when the group is already known locally.
	 */
	private NewGroupObj storeGroup(JSONObject jGroup) throws Exception {
		long groupId = jGroup.getLong("groupId");
		// A group already known keeps its local copy untouched; this path inserts groups and never
		// updates them.
		if (GroupOperationUtils.isRealGroup(_context, groupId)) {
			return null;
		}
		GroupMember owner = null;
		ArrayList<GroupMember> members = new ArrayList<GroupMember>();
		List<GroupMember> admins = new ArrayList<GroupMember>();
		boolean isManager = false;
		JSONArray jMembers = jGroup.getJSONArray("members");
		for (int i = 0; i < jMembers.length(); i++) {
			JSONObject member = jMembers.getJSONObject(i);
			String role = member.optString("role");
			GroupMember gm = new GroupMember(optString(member, "firstName"), optString(member, "lastName"),
					optString(member, "memberMobileNumber"));
			// Roles are compared ignoring case. When several owner-role entries appear, the last
			// one becomes the owner. Owners and admins are kept out of the plain member list.
			// isManager turns true when any owner or admin number matches this device's number.
			if (role.equalsIgnoreCase("OWNER") || role.equalsIgnoreCase("GROUP_CREATOR_ADMIN")) {
				owner = gm;
				isManager |= CommonUtils.isEqualToMyNum(gm.getMemberDescriptor());
			} else if (role.equalsIgnoreCase("ADMIN")) {
				admins.add(gm);
				isManager |= CommonUtils.isEqualToMyNum(gm.getMemberDescriptor());
			} else {
				members.add(gm);
			}
		}
		// A missing createDate falls back to now, and a missing lastUpdateDate falls back to the
		// creation time, so a group with neither gets the same current time for both.
		long created = jGroup.optLong("createDate", System.currentTimeMillis());
		NewGroupObj group = new NewGroupObj(groupId, jGroup.getString("name"), null, members, owner, admins, created);
		group.setUpdateTime(jGroup.optLong("lastUpdateDate", created));
		if (!jGroup.isNull("imageId")) {
			group.setImageId(jGroup.getLong("imageId"));
		}
		Log.d(TAG, "store group " + groupId);
		TMCreateGroupRequset.insertGroupDb(group, isManager, true, owner);
		return group;
	}

	private static String optString(JSONObject obj, String key) {
		// Turns a JSON null, as well as a missing key, into an empty string; optString alone would
		// return the text "null" for a JSON null.
		return obj.isNull(key) ? "" : obj.optString(key);
	}

	@Override
	public int getNumberOfTries() {
		return 3;
	}

	@Override
	public boolean workSerial() {
		return true;
	}
}
