/*
 * Pulls incremental changes to the shared server address book and applies them to the local
 * contact, device and group tables. preRun builds the request from the marker saved by the
 * previous run, and postRun walks the returned operations. Contact deletions are batched and group
 * changes are written at once, while added or modified contacts and their devices are collected in
 * memory. After the loop, pending deletes run first, then the bulk insert, then the device
 * inserts. Only after that are the new marker and sync time stored and the contact caches cleared.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.ENDevice;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMgetAddressBookOperations extends TMRequest {
    private static final String TAG = "TMgetAddressBookOperations";


    public TMgetAddressBookOperations(Context context, ITMRequest request, ITMNetorkManager networkManager) {
        super(context, request, networkManager);
    }

    /**
     * Largest number of operations asked for in one call; it is sent as the last request
     * parameter.
     */
    public static final int batchSize = 1000;

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG, "preRun");
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        // The marker comes from the previous successful postRun; when none is stored, a null
        // marker is sent so the server starts from the beginning.
        String markerString = PrefManager.getStringPref(_context, R.string.get_address_book_op_marker, "");
        JSONObject markerObj = null;
        if (!TextUtils.isEmpty(markerString)) {
            markerObj = new JSONObject(markerString);
        }

        JSONArray types = new JSONArray();
        types.put("SHARED");
        builder.put(types);

        JSONArray registeredStatus = new JSONArray();

        // The contact scope follows SiblingRequestManager.includeGroups: "CONTACTS_ALL" when set,
        // otherwise "SINGLE_CONTACT".
        registeredStatus.put(SiblingRequestManager.includeGroups ? "CONTACTS_ALL" : "SINGLE_CONTACT");

        builder.put(registeredStatus);

        // The parameters go into the builder in this order: types, scope, marker, batch size.
        builder.put(markerObj);
        builder.put(batchSize);
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        Set<String> contactsToDelete = new HashSet<>();
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        ArrayList<Pair<Long, List<ENDevice>>> contactsDevices = new ArrayList<Pair<Long, List<ENDevice>>>();
        JSONObject markerObj = null;
        // One five-slot buffer is reused for every contact's first five detail fields; it is reset
        // to nulls per contact, so a shorter detail array leaves nulls in the slots it lacks.
        final String[] temp = new String[5];
        JSONArray operationsInfos = null;

        JSONObject obj = getJasonObject();
        // With no parsed response nothing is applied and the marker stays as it was, so the next
        // run asks for the same changes again.
        if (obj == null) return;

        // marker
        markerObj = obj.getJSONObject("marker");
        //operationsInfos
        operationsInfos = obj.getJSONArray("operationsInfos");

        int size = operationsInfos != null ? operationsInfos.length() : 0;

        for (int i = 0; i < size; i++) {
            // Each operation is an array: [0] holds the operation code, [1] an info list whose
            // index 1 is the server id, [2] the details, and for groups [3] the member ids.
            JSONArray operation = operationsInfos.getJSONArray(i);
            if (operation.length() > 0) {
                JSONArray operationsList = operation.optJSONArray(0);
                JSONArray infoList = operation.optJSONArray(1);
                ServerContactUtils.CONTACT_OPERATIONS currOp = ServerContactUtils.convertToCONTACTOPERATIONS(operationsList.optString(0));
                if (currOp != null) {
                    if (ServerContactUtils.isSCoperation(currOp)) {
                        String serverId = infoList.isNull(1) ? null : infoList.getString(1);

                        if (!TextUtils.isEmpty(serverId)) {
                            // Every contact operation with an id, adds and modifies included, puts
                            // the id in the delete set, so the stored row is removed before the
                            // new row is inserted after the loop.
                            contactsToDelete.add(serverId);

                            // Once the set holds 500 ids, those rows are deleted and the set
                            // cleared, which keeps each delete call to at most 500 ids.
                            if (contactsToDelete.size() > 499) {
                                List<String> list = new ArrayList<String>();
                                list.addAll(contactsToDelete);
                                ServerContactUtils.deleteContacts(_context, list);
                                contactsToDelete.clear();
                            }

                            if (currOp == ServerContactUtils.CONTACT_OPERATIONS.SC_ADD || currOp == ServerContactUtils.CONTACT_OPERATIONS.SC_MOD) {

                                // Drops values already collected for the same id in this batch, so
                                // the last add or modify of a contact wins.
                                ServerContactUtils.removeContactIfExist(Long.valueOf(serverId), contentValues);

                                JSONArray contactDetails = operation.optJSONArray(2);

                                // Contacts with fewer than four detail fields are only deleted and
                                // get no new row.
                                if (!TextUtils.isEmpty(serverId) && contactDetails != null && contactDetails.length() >= 4) {
                                    Arrays.fill(temp, null);
                                    for (int j = 0; j < contactDetails.length() && temp.length > j; j++) {
                                        temp[j] = contactDetails.isNull(j) ? "" : contactDetails.getString(j);
                                    }

                                    // The last constructor flag is true when the fifth field is
                                    // "2" or missing, and false for any other value. A JSON null
                                    // becomes "", which gives false.
                                    TMContactObject contactObject = new TMContactObject(temp[0], temp[1], temp[2], temp[3], Long.valueOf(serverId), temp[4] != null ? temp[4].equalsIgnoreCase("2") : true);

                                    ServerContactUtils.convertToContentValue(contactObject, contentValues);

                                    // handling ena devices...
                                    if (contactDetails.length() > 6) {
                                        try {
                                            String jsonDevices = contactDetails.getString(6);
                                            ArrayList<String> numbersWithNames = CommonUtils.parseJson(jsonDevices);
                                            List<ENDevice> devices = new ArrayList<ENDevice>();
                                            for (int cIndex2 = 0; cIndex2 < numbersWithNames.size(); cIndex2++) {
                                                String deviceArray[] = numbersWithNames.get(cIndex2).split(",");
                                                String number = deviceArray[1];
                                                String type = deviceArray[0];
                                                ENDevice device = new ENDevice(number, type);
                                                if (device.getCountry().equalsIgnoreCase("any")) {
                                                    device.setCountry("International");
                                                }
                                                device.setName(contactObject.get_firstName(), contactObject.get_lastName());
                                                device.setServerId(contactObject.getserverContactId());
                                                devices.add(device);
                                            }
                                            if (devices.size() > 0) {
                                                contactsDevices.add(new Pair<Long, List<ENDevice>>(contactObject.getserverContactId(), devices));
                                            }
                                        } catch (Exception e) {
                                            Log.d(TAG, "try to insert ena GAB devices!!!!!!!!!! ", e);
                                        }
                                    }
                                }
                            } else if (currOp == ServerContactUtils.CONTACT_OPERATIONS.SC_EMP) {
                                // An empty operation wipes both tables and drops the deletes and
                                // inserts gathered so far, so only operations after it in this
                                // batch take effect.
                                contactsToDelete.clear();
                                contentValues.clear();
                                ServerContactUtils.clearContactsTable(_context);
                                ServerContactUtils.clearENContactsTable(_context);
                            } else if (currOp == ServerContactUtils.CONTACT_OPERATIONS.SC_DEL) {
                                // A delete cancels any pending insert for the id; the stored row
                                // goes through the delete set filled above.
                                ServerContactUtils.removeContactIfExist(Long.valueOf(serverId), contentValues);
                            }
                        }
                    } else {
                        // The existing list with this id is always removed first; for any group
                        // operation other than DL_DEL, it is rebuilt from the name at [2][0] and
                        // the member ids at [3].
                        JSONArray groupArray = operation.optJSONArray(1);
                        String groupId = groupArray.isNull(1) ? null : groupArray.getString(1);
                        ServerContactUtils.deleteList(_context, groupId);
                        if (currOp != ServerContactUtils.CONTACT_OPERATIONS.DL_DEL) {
                            JSONArray infoArray = operation.getJSONArray(2);
                            String groupName = infoArray.getString(0);
                            JSONArray idArray = operation.getJSONArray(3);
                            List<Long> members = new ArrayList<Long>();
                            for (int j = 0; j < idArray.length(); j++) {
                                members.add(Long.parseLong(idArray.get(j).toString()));
                            }
                            ServerContactUtils.insertGlobalGroup(_context, new GlobalGroup(Long.parseLong(groupId), groupName, members));

                        }
                    }
                }
            }
        }

        int modifiedContacts = 0;

        // Leftover deletes run before the bulk insert, so the old row of a modified contact is
        // gone before its new row is written.
        if (contactsToDelete.size() > 0) {
            List<String> list = new ArrayList<String>();
            list.addAll(contactsToDelete);
            ServerContactUtils.deleteContacts(_context, list);
        }

        if (contentValues.size() > 0) {
            modifiedContacts += ServerContactUtils.bulkInsertToServerContacts(_context, contentValues);
        }

        if (contactsDevices.size() > 0) {
            for (Pair<Long, List<ENDevice>> contactDevices : contactsDevices) {
                ServerContactUtils.insertENdevice(_context, contactDevices.second, contactDevices.first);
            }
        }

        Log.d(TAG, "success to modify " + modifiedContacts + " contacts and " + contactsToDelete.size() + " in total");

        // The marker and sync time are saved only after all writes, so the next preRun resumes
        // from here.
        PrefManager.setLongPref(_context, R.string.get_address_book_op_last_date, ServerTimeManager.get(_context).getAsyncServerTime());
        PrefManager.setStringPref(_context, R.string.get_address_book_op_marker, markerObj.toString());

        // Invalidate the contacts cache
        Contact.invalidateCache();
        // Both caches are cleared so that readers reload the updated contacts.
        ServerContactsCache.clearServerContactsCache();

        // The result handed back is the number of operations received, not the number of rows
        // changed.
        _messageData = size;
    }

}
