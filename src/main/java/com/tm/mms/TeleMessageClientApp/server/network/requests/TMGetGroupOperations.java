/*
 * Fetches group-change operations from the server since the last stored sync point and applies
 * each one to the local group database. preRun builds a positional request body from two saved
 * preferences, a last timestamp and a last id. postRun parses the reply, maps each entry's "class"
 * string to an operation code, and sends it to a handler that changes members, name, avatar, owner
 * or admins through GroupOperationUtils. Whenever a reply is parsed, the saved timestamp is
 * written back after the loop. The saved id and a background event follow only when the reply held
 * at least one entry.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetGroupOperations extends TMRequest {
	public static final String OPERATION = "OPERATION";

	/**
	 * Operation codes used by the switch in postRun; getOperationEnum returns -1 for any unknown
	 * class, which falls to the default branch and is ignored.
	 */
	private final int CREATE = 0;
	private final int ADD = 1;
	private final int REMOVE = 2;
	private final int NAME = 3;
	private final int AVATAR = 4;
	private final int EXIT = 5;
	private final int OWNER = 6;
	private final int ADMIN = 7;
	private final int DIS_ADMIN = 8;

	private static final String TAG = "TMGetGroupOperations";

	public TMGetGroupOperations(Context context, ITMRequest request, ITMNetorkManager networkManager) {
		super(context, request, networkManager);
	}

	@Override
	protected void preRun() throws Exception {
		Log.d(TAG, "preRun");
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);

		// Both values default to -1 when no earlier sync was stored; postRun writes them back from
		// the reply's lastId and lastTimeStamp.
		long lastIdentifyDot = PrefManager.getLongPref(_context, R.string.get_group_op_last_msgid, -1L);
		long lastSyncDate = PrefManager.getLongPref(_context, R.string.get_group_op_last_date, -1L);

		// The builder is positional, so the order of these put calls is the request layout and
		// must not be reordered.
		requestBuilder.put(true);
		// 60 days in milliseconds
		requestBuilder.put((long)60*24*60*60*1000);
		requestBuilder.put(lastSyncDate);
		requestBuilder.put(lastIdentifyDot);
		requestBuilder.put("(.+);+$1");
		// The serialized body is kept in _postString for the base request to send.
		_postString = requestBuilder.getRequest().toString();		
	}
	
	@Override
	protected void postRun() throws Exception {
		Log.d(TAG, "postRun");
		// With no parsed reply, len stays 0, no preferences are written, and _messageData ends up
		// true.
		JSONObject json = getJasonObject();
		int len = 0;
		if (json != null) {
			// Both cursor values are read before any handler runs, so a reply missing either key
			// throws before anything is applied.
			long lastSyncDate = json.getLong("lastTimeStamp");
			long lastIdentifyDot = json.getLong("lastId");
			
			JSONArray jArray = json.getJSONArray("operationsInfos");
			len = jArray.length();
			for (int i = 0; i < len; i++) {
		             // Null slots in the operations array are skipped rather than parsed.
		             if ( jArray.isNull(i) ) {
		                 continue;
		            }
	 
				JSONObject jobj = jArray.getJSONObject(i);

				// A missing "class" key throws and aborts postRun; entries already applied stay
				// applied, but the sync preferences below are not saved for this reply.
				int OP = getOperationEnum(jobj.getString("class"));

				switch (OP) {

				case CREATE:
					handleCreate(jobj, false);
					break;

				case ADD:
					handleAddList(jobj, OP);

					break;

				case REMOVE:
					handleRemoveList(jobj, OP);
					break;

				case NAME:
					// Name, avatar and owner changes are skipped under the voice-only flag, while
					// member, exit and admin changes are still applied.
					if (!CommonUtils.getVoiceOnlyFlag(_context)) {
						handleName(jobj);
					}
					break;

				case AVATAR:
					if (!CommonUtils.getVoiceOnlyFlag(_context)) {
						handleImage(jobj);
					}	
					break;

				case EXIT:
					handleExit(jobj);
					break;

				case OWNER:
					if (!CommonUtils.getVoiceOnlyFlag(_context)) {
						handleSetOwner(jobj);
					}
					break;
				case ADMIN:
					handleMultipleAdmin(_context, jobj, true);
					break;
				case DIS_ADMIN:
					handleMultipleAdmin(_context, jobj, false);
					break;
				default:
					break;
				}
			}

			// The timestamp is stored even for an empty reply; the last id and the background
			// event need at least one entry, counting null slots.
			PrefManager.setLongPref(_context, R.string.get_group_op_last_date, lastSyncDate);
			if (len > 0) {
				PrefManager.setLongPref(_context, R.string.get_group_op_last_msgid, lastIdentifyDot);
				GroupOperationUtils.updateOnBackgroundEvent();
			}
		}

		// _messageData is true only when nothing came back, either no reply or an empty operations
		// array.
		_messageData = len == 0;
		CommonUtils.sendObserverEvent(_context);		
	}

	/**
	 * Matches the server's fully qualified class name case-insensitively against each known update
	 * type, in order, and returns the matching code or -1.
	 */
	private int getOperationEnum(String operation) {
		if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.CreateDialogGroupUpdateInfo")) {
			return CREATE;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.AddMembersUpdateInfo")) {
			return ADD;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.RemoveMembersUpdateInfo")) {
			return REMOVE;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.SetNameUpdateInfo")) {
			return NAME;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.SetImageUpdateInfo")) {
			return AVATAR;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.ExitDelUpdateInfo")) {
			return EXIT;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.SetOwnerUpdateInfo")) {
			return OWNER;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.MakeGroupAdminUpdateInfo")) {
			return ADMIN;
		}
		else if (operation.equalsIgnoreCase("telemessage.web.services.dialoggroup.info.update.DissmissAsAdminUpdateInfo")) {
			return DIS_ADMIN;
		}
		else {
			return -1;
		}

	}
	/**
	 * Acts only when the group is not yet a real local group, so a repeated create for a known
	 * group does nothing. is_create_participant is false for a plain create and true when
	 * handleAddList finds this user was the one added.
	 */
	private void handleCreate(JSONObject jobj, boolean is_create_participant) throws JSONException {
		Log.d(TAG, "handleCreate");
		JSONObject jargs = null;
		JSONArray members;
		JSONObject member;

		List<GroupMember> members_array = new ArrayList<GroupMember>();
		List<GroupMember> admins_array = new ArrayList<GroupMember>();
		
		JSONObject initiator;
		String initiator_num = null;
		GroupMember managingInitiator = null;
		long last_update_time;
		GroupMember owner = null;
		long imageId;

		long groupId = jobj.getLong("groupId");
		
		if (GroupOperationUtils.isRealGroup(_context, groupId) == false) {
			Log.d(TAG, "not a real group");
			jargs = jobj.getJSONObject("groupInfo");
			String groupName = jargs.getString("name");
			members = jargs.getJSONArray("members");

			for (int i = 0; i < members.length(); i++) {
				member = members.getJSONObject(i);
				// Both OWNER and GROUP_CREATOR_ADMIN roles become the owner, and if several appear
				// the last one wins. ADMIN entries go to admins_array and every other role to
				// members_array, with missing name or number fields read as "".
				if (member.getString("role").equalsIgnoreCase("OWNER") || member.getString("role").equalsIgnoreCase("GROUP_CREATOR_ADMIN")) {
					owner = new GroupMember(getValueOrEmpty(member, "firstName"), getValueOrEmpty(member, "lastName"), getValueOrEmpty(member, "memberMobileNumber"));
				} else if (member.getString("role").equalsIgnoreCase("ADMIN")) {
					admins_array.add(new GroupMember(getValueOrEmpty(member, "firstName"), getValueOrEmpty(member, "lastName"), getValueOrEmpty(member, "memberMobileNumber")));
				} else {
					members_array.add(new GroupMember(getValueOrEmpty(member, "firstName"), getValueOrEmpty(member, "lastName"), getValueOrEmpty(member, "memberMobileNumber")));
				}
			}
			// Without an owner the initiator is passed on as the managing member
			if (owner == null) {
				Log.d(TAG, "owner is null");

				// The get_group_inf preference is cleared only on the path where the group info
				// named no owner.
				PrefManager.setBooleanPref(_context, "get_group_inf", false);

				initiator = jobj.getJSONObject("initiator");
				initiator_num = getValueOrEmpty(initiator, "memberMobileNumber");
				managingInitiator = new GroupMember(getValueOrEmpty(initiator, "firstName"), getValueOrEmpty(initiator, "lastName"), initiator_num);

			}

			// true when this user is the owner or one of the admins
			boolean isManager = owner != null && CommonUtils.isEqualToMyNum(owner.getMemberDescriptor());
			// For example, with an owner who is someone else and an admin list holding this user's
			// number, isManager ends up true.
			for (GroupMember adminIter : admins_array) {
				isManager |= CommonUtils.isEqualToMyNum(adminIter.getMemberDescriptor());
			}

			last_update_time = jobj.getLong("executionDate");
			
			
			// The cast holds because members_array was created as an ArrayList.
			final NewGroupObj newGroupObj = new NewGroupObj(groupId, groupName, null, 
					(ArrayList<GroupMember>) members_array, owner, admins_array, last_update_time);
			
			// The stored update time comes from fetchedDate, while the group's last_update_time
			// argument above came from executionDate.
			newGroupObj.setUpdateTime(jobj.getLong("fetchedDate"));
			TMCreateGroupRequset.insertGroupDb(newGroupObj, 
					isManager, 
					is_create_participant, managingInitiator);
			
			
			// The avatar is requested only when groupInfo has a non-null imageId, after the group
			// row has been inserted; the request gets a one-element list.
			if (!jargs.isNull("imageId")) {
				imageId = jargs.getLong("imageId");
				newGroupObj.setImageId(imageId);
				
				List<NewGroupObj> newGroupList = new ArrayList<NewGroupObj>();
				newGroupList.add(newGroupObj);
				new GroupAvatarManager(_context, newGroupList, false, false).executeGroupAvatarRequest();
			}
		}

	}

	/**
	 * Resolves the initiator and each added member's number to Contacts, then branches on whether
	 * the group is already real locally and whether explicitMobileNumber is present.
	 */
	private void handleAddList (JSONObject jobj, int OP) throws JSONException {
		Log.d(TAG, "handleAddList");
		JSONObject jargs;
		String names;
		JSONArray wire_recipients;
		String wire_recipient;
		ArrayList<Contact> recipients = new ArrayList<Contact>();

		long groupId;
		Long date;
		ConversationGroup conversationGroup;
		long threadId;

		Contact initiator;

		groupId = jobj.getLong("groupId");
		date = jobj.getLong("executionDate");
		jargs = jobj.getJSONObject("initiator");
		initiator = Contact.get(jargs.getString("memberMobileNumber"), true);
		List<GroupMember> membersOrded = new ArrayList<GroupMember>();
		String namesComp;
		String lastName;
		String memberMobileNumber;
		wire_recipients = jobj.getJSONArray("members");
		for (int i = 0; i < wire_recipients.length(); i++) {
			jargs = wire_recipients.getJSONObject(i);
			// A member with no firstName uses its memberDescriptor as the first name, and a
			// missing lastName becomes ""; memberMobileNumber is required and throws if absent.
			namesComp = jargs.isNull("firstName") ? "memberDescriptor":"firstName"; 
			names = jargs.getString(namesComp);
			lastName = jargs.isNull("lastName") ? "" : jargs.getString("lastName");
			memberMobileNumber = jargs.getString("memberMobileNumber");
			membersOrded.add(new GroupMember(names, lastName, memberMobileNumber));
		}  

		// Second pass over the same array that turns each member number into a Contact for the add
		// call.
		for (int i = 0; i < wire_recipients.length(); i++) {
			wire_recipient = wire_recipients.getJSONObject(i).getString("memberMobileNumber");
			Contact c = Contact.get(wire_recipient, true);
			recipients.add(c);
		}

		boolean realGroup = GroupOperationUtils.isRealGroup(_context, groupId);
		boolean noExplicitNumber = jobj.isNull("explicitMobileNumber");
		// Real group with no explicit number adds the contacts, only if the group is active.
		// Unknown group with an explicit number equal to this user's creates the group locally as
		// a participant. Real group with an explicit number resyncs it through AddAgain. An
		// unknown group with no explicit number is left alone.
		if (realGroup && noExplicitNumber) {
			threadId = GroupOperationUtils.getThreadIdByGroupId(_context, groupId);
			conversationGroup = ConversationGroup.get(_context, threadId, groupId);
			final boolean isActivGroup = GroupOperationUtils.isActivGroup(_context, conversationGroup);

			if (isActivGroup) {
				GroupOperationUtils.addContacts(_context, recipients, groupId, date, true,
						initiator);

			}
		} else if (!realGroup && !noExplicitNumber) {
			if (CommonUtils.isEqualToMyNum(jobj.getString("explicitMobileNumber"))) {
				handleCreate(jobj, true);
			} 
		} else if (realGroup && !noExplicitNumber) {
			AddAgain(groupId, jobj, date, initiator);
		}
	}

	/**
	 * Unlike the add entries, memberMobiles holds plain number strings, not member objects.
	 */
	private void handleRemoveList (JSONObject jobj, int OP) throws JSONException {
		JSONArray recipients;
		JSONObject jargs;

		long groupId;
		Long date;
		ArrayList<Contact> to_remove_recipients = new ArrayList<Contact>();
		String recipient;
		Contact initiator;


		groupId = jobj.getLong("groupId");
		date = jobj.getLong("executionDate");
		recipients = jobj.getJSONArray("memberMobiles");
		for (int i = 0; i < recipients.length(); i++) {
			recipient = recipients.getString(i);   
			to_remove_recipients.add(Contact.get(recipient, true));
		}
		jargs = jobj.getJSONObject("initiator");
		initiator = Contact.get(jargs.getString("memberMobileNumber"), true);
		GroupOperationUtils.removeContacts(_context, to_remove_recipients, groupId, date, true,
				initiator);
		
		// Each removed number with non-empty text is also passed to UpdateAdmin, with the
		// second-to-last flag true only when it is this user's number.
		for (Contact contact : to_remove_recipients) {
			if (!TextUtils.isEmpty(contact.getNumber())) {
				GroupOperationUtils.UpdateAdmin(_context, groupId, contact.getNumber(), 
					date, false, CommonUtils.isEqualToMyNum(contact.getNumber()), true);
			}
		}
	}

	/**
	 * Applies a rename at its execution date, passing the initiator's number along with the new
	 * name.
	 */
	private void handleName (JSONObject jobj) throws JSONException {
		long groupId;
		Long date;
		String name;
		Contact initiator;
		JSONObject jargs;

		name = jobj.getString("name");
		groupId = jobj.getLong("groupId");
		date = jobj.getLong("executionDate");
		jargs = jobj.getJSONObject("initiator");
		initiator = Contact.get(jargs.getString("memberMobileNumber"), true);

		GroupOperationUtils.updateGroupName(_context, groupId, name, date, initiator.getNumber(), 
				true);
	}

	/**
	 * Clears the current owner first, then records the new owner's number through UpdateAdmin;
	 * missing name fields of newOwner become "".
	 */
	private void handleSetOwner (JSONObject jobj) throws JSONException {
		long groupId;
		long newOwnerDate;
		JSONObject newOwnerJ;
		GroupMember newOwner;
		groupId = jobj.getLong("groupId");
		newOwnerDate = jobj.getLong("executionDate");
		newOwnerJ = jobj.getJSONObject("newOwner");
		newOwner = new GroupMember(getValueOrEmpty(newOwnerJ, "firstName"), getValueOrEmpty(newOwnerJ, "lastName"), getValueOrEmpty(newOwnerJ, "memberMobileNumber"));
		
		GroupOperationUtils.clearOwner(_context, groupId, true);
		
		GroupOperationUtils.UpdateAdmin(_context, groupId, newOwner.getMemberDescriptor(), 
				newOwnerDate, false, false, false);
	}

	private void handleImage (JSONObject jobj) throws JSONException {
		long imageId;
		long groupId;
		long date;
		
		JSONObject jargs;
		GroupMember initiatorManager;

		groupId = jobj.getLong("groupId");
		date = jobj.getLong("executionDate");

		// A null currentImageId leaves the local avatar untouched; only a present id triggers an
		// avatar update credited to the initiator.
		if (jobj.isNull("currentImageId")) {
			//Image was removed
		} else {
			imageId = jobj.getLong("currentImageId");
			
			jargs = jobj.getJSONObject("initiator");
			initiatorManager = new GroupMember(getValueOrEmpty(jargs, "firstName"), getValueOrEmpty(jargs, "lastName"), getValueOrEmpty(jargs, "memberMobileNumber"));
			GroupOperationUtils.updateAvatarManager(_context, groupId, date, imageId, initiatorManager, true);
		}
	}

	/**
	 * Keeps the group row's admin_name column as a ';'-separated list of numbers and its is_admin
	 * flag for this user. It rebuilds both for an add or a dismissal and writes them only when the
	 * group is active and the change is newer than the stored state.
	 */
	private void handleMultipleAdmin (Context context, JSONObject jobj, boolean add) throws JSONException {
		Log.d(TAG, " handleMultipleAdmin add=" + add);
		long groupId;
		String originalAdminsName;
		int origFlags;
		StringBuilder newAdmins = new StringBuilder();
		String[] origAdminsList;
		ConversationGroup conversationGroup;

		groupId = jobj.getLong("groupId");
		JSONObject jargs = jobj.getJSONObject("destUser");
		String adminNumber = jargs.getString("memberMobileNumber");
		long updateAddedDate = jobj.getLong("updateAddedDate");
		Log.d(TAG, " handleMultipleAdmin adminNumber=" + adminNumber);
		long threadId = GroupOperationUtils.getThreadIdByGroupId(context, groupId);
		conversationGroup = ConversationGroup.get(context, threadId, groupId);
		
		// Only the first matching row for this groupId is used; with no row nothing is updated.
		Cursor mCursor = SqliteWrapper.query(context, context.getContentResolver(), 
				TMAppContentProvider.TM_GROUPS_CONTENT_URI, 
				new String[] { "admin_name", "is_admin" }, 
				"group_id = ?", new String[] { Long.toString(groupId) }, null);

		if (mCursor != null && mCursor.moveToFirst()) {
			originalAdminsName = mCursor.getString(mCursor.getColumnIndex("admin_name"));
			origFlags = mCursor.getInt(mCursor.getColumnIndex("is_admin"));
			boolean isAdminChanged = false;
			// When the target is this user, is_admin becomes 1 here; the dismissal branch below
			// sets it back to 0, so both paths mark the admin state as changed.
			if (CommonUtils.isEqualToMyNum(adminNumber)) {
				origFlags = 1;
				isAdminChanged = true;
			}
			if (TextUtils.isEmpty(originalAdminsName)) {
				originalAdminsName = "";
			}
			// Add example: "111;222;" plus 333 gives "111;222;333;". Dismiss example:
			// "111;222;333;" splits to 111, 222, 333; PhoneNumberUtils.compare drops 222, leaving
			// "111;333;".
			if (add) {
				newAdmins.append(originalAdminsName);
				newAdmins.append(adminNumber + ";");
			} else {
				origAdminsList = originalAdminsName.split(";");				
				for (String admin : origAdminsList) {
					if (!PhoneNumberUtils.compare(admin, adminNumber)) {
						newAdmins.append(admin + ";");
					}					
				}
				if (CommonUtils.isEqualToMyNum(adminNumber)) {
					origFlags = 0;
					isAdminChanged = true;
				}
			}			
		
			// isNeedUpdate is checked against updateAddedDate, so the update runs only when that
			// date passes the group's own check.
			if (conversationGroup.isNeedUpdate(updateAddedDate) == true && GroupOperationUtils.isActivGroup(context, conversationGroup) == 
				true) {
				
				// The labels are added only when this user's own admin state changed; changes to
				// other members update the row silently.
				if (isAdminChanged) {
					if (add) {
						GroupOperationUtils.addLabel(context, conversationGroup, 109, null, CommonUtils.getMyNum(), updateAddedDate);
					} else
						GroupOperationUtils.addLabel(context, conversationGroup, 110, null, CommonUtils.getMyNum(), updateAddedDate);
				}
			
				ContentValues mValues = new ContentValues();
				mValues.put("admin_name", newAdmins.toString());
				mValues.put("last_update_time", updateAddedDate);
				mValues.put("is_admin", origFlags);

				int n = SqliteWrapper.update(context, context.getContentResolver(), 
					TMAppContentProvider.TM_GROUPS_CONTENT_URI, mValues, 
					"group_id = ?", 
					new String[] { Long.toString(groupId) });
				Log.d(TAG, " update " + n + " rows");
				// The cached group is dropped so the next ConversationGroup.get reloads the row
				// just written; observers and the background-event broadcast are then notified.
				conversationGroup.removeFromCache();
				CommonUtils.sendObserverEvent(context);
				
				Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
				intent.putExtra("EXTRA", 
					7);
				TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
			}
		}

		// The cursor is closed on both the found and not-found paths.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * Removes the leaving member with no initiator contact, then clears the owner when the group
	 * has none or when the initiator is the owner. The clear flag is true only when the initiator
	 * is this user.
	 */
	private void handleExit (JSONObject jobj) throws JSONException {
		Contact member;
		JSONObject jargs;

		long groupId;
		Long date;
		ArrayList<Contact> to_remove_recipients = new ArrayList<Contact>();

		groupId = jobj.getLong("groupId");
		date = jobj.getLong("executionDate");

		jargs = jobj.getJSONObject("member");
		member = Contact.get(jargs.getString("memberMobileNumber"), true);
		to_remove_recipients.add(member);

		jargs = jobj.getJSONObject("initiator");
		String initiatorNumber = jargs.getString("memberMobileNumber");
		GroupOperationUtils.removeContacts(_context, to_remove_recipients, groupId, date, true, null);
		long threadId;
		threadId = GroupOperationUtils.getThreadIdByGroupId(_context, groupId);
		ConversationGroup conversationGroup = ConversationGroup.get(_context, threadId, groupId);
		
		Contact owner = conversationGroup.getOwner();			
		if (owner == null || PhoneNumberUtils.compare(owner.getNumber(), initiatorNumber)) {
			GroupOperationUtils.clearOwner(_context, groupId, 
				CommonUtils.isEqualToMyNum(initiatorNumber));
		}

		// The initiator's number, not the member's, is passed to UpdateAdmin, with the
		// second-to-last flag true only when it is this user's number.
		GroupOperationUtils.UpdateAdmin(_context, groupId, initiatorNumber, date, false, CommonUtils.isEqualToMyNum(initiatorNumber), true);
	}

	/**
	 * Deletes the thread on a new background thread. The query gets a local_thread_id parameter
	 * only when IP messaging is supported and threadId is positive.
	 */
	private void deleteBroadcast(final long threadId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);

				uri = UriChooser.getUri(uri);



				if (CommonUtils.getInstance(TeleMessageAppBase.getTeleMessageAppContext()).getSupportIpMessaging() && threadId > 0) {
					Uri.Builder uIpBuilder = uri.buildUpon();
					uIpBuilder.appendQueryParameter("local_thread_id", String.valueOf(threadId));
					uri = uIpBuilder.build();
				}


				SqliteWrapper.delete(_context, _context.getContentResolver(),
						uri, null, null);
			}
		}).start();
	}

	/**
	 * Returns "" when the field is missing or JSON null; otherwise getString returns the value as
	 * a string.
	 */
	private String getValueOrEmpty(JSONObject jobj, String field) throws JSONException {
		String value = "";

		if (!jobj.isNull(field)) {
			value = jobj.getString(field);
		}

		return value;
	}

	/**
	 * Resyncs a group that exists locally but is inactive, when this user is added back.
	 * Membership, name, owner, admins and avatar are rebuilt from groupInfo, a label is added, and
	 * the create and update times are reset to fetchedDate.
	 */
	private void AddAgain(long groupId, JSONObject jobj, long date, Contact initiator) throws JSONException {
		long threadId;
		ContactList currentContactList;
		ConversationGroup conversationGroup;
		ContactList recipients = new ContactList();
		ContactList to_remove_recipients = new ContactList();

		List<GroupMember> members_array = new ArrayList<GroupMember>();
		List<GroupMember> admins_array = new ArrayList<GroupMember>();
		JSONObject member;
		JSONObject groupInfo;
		GroupMember owner;
		String name;
		long fetchedDate;
		long imageId;
		JSONArray members;
		GroupMember owner_member = null;
		threadId = GroupOperationUtils.getThreadIdByGroupId(_context, groupId);
		conversationGroup = ConversationGroup.get(_context, threadId, groupId);
		if (GroupOperationUtils.isActivGroup(_context, conversationGroup) == false) {
			currentContactList = conversationGroup.getRecipients();
			groupInfo = jobj.getJSONObject("groupInfo");
			name = groupInfo.getString("name");
			// fetchedDate falls back to the operation's executionDate when the reply has none.
			if (jobj.isNull("fetchedDate") == false) {
				fetchedDate = jobj.getLong("fetchedDate");
			} else {
				fetchedDate = date;
			}


			members = groupInfo.getJSONArray("members");

			for (int i = 0; i < members.length(); i++) {
				member = members.getJSONObject(i);

				// Here only the OWNER role counts as owner, and the owner is also kept in
				// members_array so it becomes a recipient; admins are added to the recipients
				// separately below.
				if (member.getString("role").equalsIgnoreCase("OWNER")) {
					owner = new GroupMember(getValueOrEmpty(member, "firstName"), getValueOrEmpty(member, "lastName"), getValueOrEmpty(member, "memberMobileNumber"));
					owner_member = owner;
					members_array.add(owner);
				} else if (member.getString("role").equalsIgnoreCase("ADMIN")) {
					admins_array.add(new GroupMember(getValueOrEmpty(member, "firstName"), getValueOrEmpty(member, "lastName"), getValueOrEmpty(member, "memberMobileNumber")));
				} else {
					members_array.add(new GroupMember(getValueOrEmpty(member, "firstName"), getValueOrEmpty(member, "lastName"), getValueOrEmpty(member, "memberMobileNumber")));
				}

			}

			{
				for (GroupMember mem : members_array) {
					recipients.add(Contact.get(mem.getMemberDescriptor(), true));
				}
				for (GroupMember admin : admins_array) {
					recipients.add(Contact.get(admin.getMemberDescriptor(), true));
				}
				// Any current recipient not found in the rebuilt list is removed, which relies on
				// Contact equality in ContactList.contains.
				for (Contact contactEntity : currentContactList) {
					if (recipients.contains(contactEntity) == false) {
						to_remove_recipients.add(contactEntity);
					}
				}

				GroupOperationUtils.addContacts(_context, recipients, groupId, fetchedDate, false, initiator);
				GroupOperationUtils.removeContacts(_context, to_remove_recipients, groupId, fetchedDate, false, initiator);

				GroupOperationUtils.updateGroupName(_context, groupId, name, fetchedDate, null, false);

				// The owner and admin sets are cleared and then rewritten, so stale local entries
				// do not survive; with no OWNER role in groupInfo the group is left with no owner.
				GroupOperationUtils.clearOwner(_context, groupId, true);
				if (owner_member != null) {
					GroupOperationUtils.UpdateOwner(_context, groupId, owner_member.getMemberDescriptor(), fetchedDate);
				}
				
				GroupOperationUtils.clearAdmins(_context, groupId);
				for (GroupMember grupeMember : admins_array) {														
					GroupOperationUtils.UpdateAdmin(_context, groupId, grupeMember.getMemberDescriptor(), fetchedDate, false, false, false);				
				}

				// currentImageId on the operation takes priority over groupInfo's imageId; with
				// neither, the avatar is not touched.
				if (!jobj.isNull("currentImageId")) {
					imageId = jobj.getLong("currentImageId");					
					GroupOperationUtils.updateAvatarManager(_context, groupId, fetchedDate, imageId, owner_member, false);

				} else if (!groupInfo.isNull("imageId")) {
					imageId = groupInfo.getLong("imageId");
					GroupOperationUtils.updateAvatarManager(_context, groupId, fetchedDate, imageId, owner_member, false);

				}

				// The group is loaded again after the updates above before labelling it.
				conversationGroup = ConversationGroup.get(_context, threadId, groupId);
				GroupOperationUtils.addLabel(_context, conversationGroup, 108, initiator.getNumber(), "", fetchedDate);
				ContentValues mValues = new ContentValues(2);
				mValues.put("last_update_time", fetchedDate);
				mValues.put("create_time", fetchedDate);

				// The selection embeds the numeric groupId directly, so no selection args are
				// passed.
				SqliteWrapper.update(_context,
						_context.getContentResolver(),
						TMAppContentProvider.TM_GROUPS_CONTENT_URI, mValues,
						"group_id = " + groupId, null);
				// Resetting the create time and dropping the cache makes later reads pick up the
				// create_time just written.
				conversationGroup.resetGroupCreateTime();
				conversationGroup.removeFromCache();

			}

		}
	}


	/**
	 * Number of attempts this request reports to the network layer.
	 */
	@Override
	public int getNumberOfTries() {
		return 3;
	}

	/**
	 * Requests of this type report that they run serially, one after another.
	 */
	@Override
	public boolean workSerial() {
		return true;
	}
}
