/*
 * Creates a group on the server and records it locally. preRun reads a map from _messageData with
 * subject, semicolon-separated groupMembers, and optional groupImage and imageByte entries, then
 * builds one create operation and keeps the split member numbers in mem. postRun walks the results
 * and matches each per-member status to mem by index. For each successful result it builds a group
 * object plus a second object holding the failed members, saves the group through insertGroupDb,
 * and returns both objects in _messageData. insertGroupDb is static and writes the groups table
 * row and the group labels.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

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
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteConstraintException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the create-group request, parses its result and stores the created
 * group in the local database.
 */
public class TMCreateGroupRequset extends TMRequest {

	private static String TAG = TMCreateGroupRequset.class.getSimpleName();

    /**
     * The overall resDesc is compared to this value case-insensitively, but per-member results are
     * compared with equals, which is case-sensitive.
     */
    private final String SUCCESS = "SUCCESS";
	
	public TMCreateGroupRequset(Context context, ITMRequest callerRequest,
			ITMNetorkManager requestManager) {
		super(context, callerRequest, requestManager);
	}

	/**
	 * Member numbers from preRun in request order; postRun matches per-member results to them by
	 * index, so preRun must run first.
	 */
	private String[] mem = null;
	private Map<String, Object> groupDetails;


	@SuppressWarnings("unchecked")
	@Override
	protected void preRun() throws Exception {

		// build post string
		JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);

		groupDetails = (Map<String, Object>) CommonUtils.uncheckedCast(_messageData);

		JSONArray arr = new JSONArray();
		JSONObject oPObj = new JSONObject();
		oPObj.put("class", "telemessage.web.services.dialoggroup.info.operation.CreateGroupInfo");
		// The request always sends groupId 0, and postRun takes the assigned id from the result's
		// groupId field.
		oPObj.put("groupId", 0);
		oPObj.put("name", groupDetails.get("subject"));
		JSONObject obj2 = null;

		boolean isGroupAvatarExists = false;
		if (groupDetails.containsKey("groupImage")) {
			isGroupAvatarExists = true;
		}

		if (isGroupAvatarExists) {
			obj2 = new JSONObject();
			obj2.put("class", "telemessage.web.services.FileMessage");
			obj2.put("type", 0);
			obj2.put("value", groupDetails.get("groupImage"));
			obj2.put("fileName", "groupAvatar.jpg");
			obj2.put("mimeType", "image/jpeg");
		}

		// When there is no groupImage, obj2 is null, and JSONObject.put with a null value leaves
		// the image key out of the operation.
		oPObj.put("image", obj2);

		// Splits on ';': "111;222;" gives ["111","222"] because split drops trailing empty
		// strings, while an empty string gives one empty element.
		mem = ((String) groupDetails.get("groupMembers")).split("[;]");
		JSONArray members = new JSONArray();
		for (String string : mem) {
			members.put(string);
		}
		oPObj.put("memberMobileNumbers", members);
		arr.put(oPObj);
		builder.put(arr);
		// The single operation is wrapped in an array and handed to the builder, whose getRequest
		// output becomes the body.
		_postString = builder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = getJasonObject();
		JSONArray res = json.getJSONArray("results");

		// groupName and imageByte are declared outside the loop, so a value set while handling one
		// result carries into later ones.
		String groupName = "";

		byte[] imageByte = null;

		List<Object> returnList = new ArrayList<Object>();
		for (int i = 0; i < res.length(); i++) {
			// Null entries and entries whose resDesc is not SUCCESS add nothing to returnList.
			if (!res.isNull(i)) {
				JSONObject results = res.getJSONObject(i);
				if(results.getString("resDesc").equalsIgnoreCase(SUCCESS)){
				long executionDate = results.getLong("executionDate");

				JSONArray memJson = null;
				List<GroupMember> success = new ArrayList<GroupMember>();
				List<GroupMember> fail = new ArrayList<GroupMember>();

				if (!results.isNull("addResultInfos")) {
					JSONObject addResultInfos = results.getJSONObject("addResultInfos");
					memJson = addResultInfos.getJSONArray("results");
					// Status j is matched to mem[j], so results must come back in request order.
					// For example, mem=[A,B] with results ["SUCCESS","X"] puts A in success and B
					// in fail.
					for (int j = 0; j < mem.length; j++) {
						if (memJson.getString(j).equals(SUCCESS)) {
							success.add(new GroupMember(mem[j]));
						} else {
							fail.add(new GroupMember(mem[j]));
						}
					}

				}

				long groupId = results.getLong("groupId");

				// The name is kept only when the server confirmed it; otherwise groupName keeps
				// its earlier value.
				if (!results.isNull("nameResultInfo")) {
					JSONObject nameResultInfo = results.getJSONObject("nameResultInfo");
					String res1 = nameResultInfo.getString("resDesc");
					if (res1.equalsIgnoreCase(SUCCESS)) {
						groupName = (String) groupDetails.get("subject");
					}
				}

				if (!results.isNull("imageResultInfo")) {
					JSONObject imageResultInfo = results.getJSONObject("imageResultInfo");
					String res1 = imageResultInfo.getString("resDesc");
					if (res1.equalsIgnoreCase(SUCCESS)) {
						// The stored image bytes come from the caller's imageByte entry, not from
						// the groupImage value that was sent.
						if (groupDetails.containsKey("imageByte")) {
							imageByte = (byte[]) groupDetails.get("imageByte");
						}

					}

				}

				// The local user's number is recorded as the group owner.
				GroupMember owner = new GroupMember(CommonUtils.getMyNum());

				NewGroupObj newGroupObj = new NewGroupObj(groupId, groupName, imageByte,
                        (ArrayList)success, owner, new ArrayList(), executionDate);
				// A placeholder with id -1, no owner and time -1 that carries only the failed
				// members, so returnList holds [group, failed] pairs.
				NewGroupObj troubleMakers = new NewGroupObj(-1, "", null, (ArrayList)fail, null, new ArrayList<>(), -1);
				returnList.add(newGroupObj);
				returnList.add(troubleMakers);


				// insert the group data into the data base
				insertGroupDb(newGroupObj, true, false, null);

				}
			}
		}

		// Replaces the raw response with the list of pairs; the list is empty when no result
		// succeeded.
		_messageData = CommonUtils.uncheckedCast(returnList);
	}

	/**
	 * Writes gObj as a groups table row and then adds labels. fromMe sets is_admin and makes the
	 * local user the creator. addToThreads chooses between a single label 103 and the full set of
	 * creator label 99 plus member labels 102.
	 */
	public static void insertGroupDb(NewGroupObj gObj, boolean fromMe, boolean addToThreads, GroupMember sender) {

		Log.d(TAG, "insertGroupDb ");
		Context context = TeleMessageAppBase.getTeleMessageAppContext();

		ArrayList<String> numbers = new ArrayList<String>();

		// Members and admins are appended as they are into one number list used for the contact
		// lookup.
		for( int i = 0; i < gObj.getGroupMembers().size(); i++){
			numbers.add(((GroupMember) gObj.getGroupMembers().get(i)).getMemberDescriptor());
		}

		for( int i = 0; i < gObj.getAdmins().size(); i++){
			numbers.add(((GroupMember) gObj.getAdmins().get(i)).getMemberDescriptor());
		}

		GroupMember ownerMember = gObj.getOwner();

		String ownerNumber = "";
		Contact ownerContact = null;
		ArrayList<GroupMember> ownerRecipientList = new ArrayList<GroupMember>();

		if(ownerMember != null && !TextUtils.isEmpty(gObj.getOwner().getMemberDescriptor())){
			ownerNumber = gObj.getOwner().getMemberDescriptor();
			ownerContact = Contact.get(ownerNumber,true);
			ownerRecipientList.add(gObj.getOwner());
		}

		// create recipients list
		ContactList recipients = ContactList.getByNumbers(numbers, false);

		// The owner contact is added only when it is missing, so it appears once in recipients.
		if(ownerContact != null && !recipients.contains(ownerContact)){
			recipients.add(ownerContact);
		}

		// The group found for these recipients and this id supplies the stored phone_numbers and
		// thread_id.
		ConversationGroup group = ConversationGroup.get(TeleMessageAppBase.getTeleMessageAppContext(), recipients, gObj.getGroupId());
		String[] idsInArray = group.getRecipients().getNumbers();

		StringBuilder strNumber = new StringBuilder();

		// Each number is followed by ';', so [111,222] gives "111;222;" with the trailing
		// separator included.
		for (String type : idsInArray) {
			strNumber.append(type + ";");
		}
		final String phone_numbers = strNumber.toString();

		long thread_id = group.getLocalThreadId();

		final ContentValues values = new ContentValues(9);
		values.put("group_id", gObj.getGroupId());
		values.put("group_name", gObj.getGroupName());
		// An image of zero or one byte is treated as no image, and both picture columns are left
		// unset.
		if (gObj.getImage() != null && gObj.getImage().length > 1) {
			values.put("group_picture", gObj.getImage());
			values.put("group_picture_id", gObj.getImageId());
		}
		values.put("is_admin", fromMe ? 1 : 0);
		if (ownerNumber != null) {
			values.put("owner", ownerNumber);
			values.put("owner_info", ownerNumber);
		}
		
		StringBuilder strAdminNumber = new StringBuilder();
		
		if(gObj.getAdmins().size() > 0){			
			for (Object type : gObj.getAdmins()) {
				strAdminNumber.append(((GroupMember) type).getMemberDescriptor() + ";");
			}
	    }
		final String admin_phone_numbers = strAdminNumber.toString();
		values.put("admin_name", admin_phone_numbers);
		// The same gObj time fills last_update_time, create_time and create_time_info.
		values.put("last_update_time", gObj.getTime());
		values.put("create_time", gObj.getTime());
		values.put("create_time_info", gObj.getTime());
		values.put("phone_numbers", phone_numbers);
		values.put("thread_id", thread_id);

        try {
            Uri uri = SqliteWrapper.insert(TeleMessageAppBase.getTeleMessageAppContext(),
                    TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, values);

            Log.d(TAG, "insert uri - " + uri);
        }catch (SQLiteConstraintException e) {
            Log.d(TAG, TAG, e);
            // On a constraint conflict, the existing row with this group_id is deleted and the
            // insert is retried once, but only if a row was deleted.
            int del = SqliteWrapper.delete(TeleMessageAppBase.getTeleMessageAppContext(), context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI, "group_id = " + gObj.getGroupId(), null);
            if (del > 0) {
                SqliteWrapper.insert(TeleMessageAppBase.getTeleMessageAppContext(),
                        TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),
                        TMAppContentProvider.TM_GROUPS_CONTENT_URI, values);
            }
        }
		
		// Adds one label 103 credited to the owner contact, or to sender when there is no owner
		// contact; with neither, no label is added.
		if(addToThreads){
		    if(ownerContact != null){
                GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext() , group, 103, ownerContact.getNumber(), CommonUtils.getMyNum(), gObj.getTime());
            }else if(sender != null){
                GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext() , group, 103, sender.getMemberDescriptor(), CommonUtils.getMyNum(), gObj.getTime());
            }
		}else{
			StringBuilder sb = new StringBuilder();
			String creatorNumber = null;

			Uri.Builder uriBuilder = Uri.parse("content://sms/sent").buildUpon();
			CommonUtils.appendIPParameter(uriBuilder);
			CommonUtils.revertOffsetID(thread_id);				


			// The creator is the local user when fromMe is set, otherwise the owner contact. With
			// neither, get_group_inf is set to false and no label 99 is written.
			if (fromMe) {
				sb.append(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you));
				creatorNumber = CommonUtils.getMyNum();
			}else if(ownerContact != null){
				sb.append(ownerContact.getName());
				creatorNumber = ownerContact.getNumber();
			}else{							
				PrefManager.setBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(), "get_group_inf", false);
			}
			
			if(creatorNumber != null){
				GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), group, 99, creatorNumber, gObj.getGroupName(), gObj.getTime());
			}
			
			// The owner is removed so it gets no label 102; the local user is labelled with
			// getMyNum rather than its contact number.
			if(ownerContact != null && recipients.contains(ownerContact)){
				recipients.remove(ownerContact);
			}
			
			for (Iterator<Contact> iterator = recipients.iterator(); iterator.hasNext();) {

				Contact member = iterator.next();
				if(CommonUtils.isEqualToMyNum(member.getNumber())){
					GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), group, 102, "", CommonUtils.getMyNum(), gObj.getTime());
				}else{
					GroupOperationUtils.addLabel(TeleMessageAppBase.getTeleMessageAppContext(), group, 102, "", member.getNumber(), gObj.getTime());
				}

				// The time is raised by 1 per member so labels get increasing timestamps: a start
				// of 5000 with three members gives 5000, 5001 and 5002. This leaves gObj's time
				// changed after the call.
				gObj.setTime(gObj.getTime() + 1);
			}
			
		}
		// Runs last, after thread_id has been stored and all labels added.
		group.clearThreadId();		
	}	
}
