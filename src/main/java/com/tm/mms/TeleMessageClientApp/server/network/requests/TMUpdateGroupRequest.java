/*
 * Builds a batch of dialog-group operations from one of three constructor shapes, sends them as
 * one list, and turns the replies into status maps. preRun records each operation name in
 * sentOperations as it creates the operation object. postRun pairs the i-th reply with the i-th
 * recorded name. GetGroupInfo without a values map is handled apart: its targets come from the
 * local group list at send time, and its replies are gathered into one info map.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Pair;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs named operations on existing dialog groups ("ExitGroupOperation", "DeleteGroupOperation",
 * "GetGroupInfo", ...), one operation object per group, in the body layout of the create-group
 * request. The operation class is the name with "Operation" replaced by "Info", e.g.
 * telemessage.web.services.dialoggroup.info.operation.ExitGroupInfo.
 * <p>
 * The result is a list with one map per operation, in request order: the operation name maps to
 * "SUCCESS" only when the server accepted it, and "dtl" maps to {"time": execution date (Long),
 * "groupId": Long}. "GetGroupInfo" asks about every local group and returns a single map whose
 * "dtl" also holds "info_list": (owner number, creation time) pairs in local group order.
 */
public class TMUpdateGroupRequest extends TMRequest {
    private static final String TAG = "TMUpdateGroupRequest";
    private static final String SUCCESS = "SUCCESS";
    private static final String GET_GROUP_INFO = "GetGroupInfo";

    /**
     * Null when built from a values map; in that shape the map's keys name the operations.
     */
    private String operation;
    /**
     * The values-map shape uses only the first id; the list shape may hold many, and GetGroupInfo
     * ignores them.
     */
    private List<Long> groupIds;
    /**
     * Set only by the first constructor; each operation then carries these numbers under
     * memberMobileNumbers.
     */
    private List<Contact> members;
    private Map<String, String> values;
    /**
     * Rebuilt on every preRun; postRun reads names from it by index.
     */
    private final List<String> sentOperations = new ArrayList<String>();

    /**
     * One operation on group gid; addList, when given, is sent as the operation's members.
     */
    public TMUpdateGroupRequest(Context context, ITMRequest request, ITMNetorkManager networkManager,
                                List<Contact> addList, long gid, String operation) {
        super(context, request, networkManager);
        this.operation = operation;
        this.members = addList;
        groupIds = new ArrayList<Long>();
        groupIds.add(gid);
    }

    /**
     * The same operation on each of the groups.
     */
    public TMUpdateGroupRequest(Context context, ITMRequest request, ITMNetorkManager networkManager,
                                List<Long> groupIds, String operation) {
        super(context, request, networkManager);
        this.operation = operation;
        this.groupIds = groupIds;
    }

    /**
     * One operation per entry on group gid: the key is the operation name, the value its value.
     */
    public TMUpdateGroupRequest(Context context, ITMRequest request, ITMNetorkManager networkManager,
                                Map<String, String> data, long gid) {
        super(context, request, networkManager);
        this.values = data;
        groupIds = new ArrayList<Long>();
        groupIds.add(gid);
    }

    @Override
    protected void preRun() throws Exception {
        JSONArray ops = new JSONArray();
        // Clearing here keeps the indices matching the body just built; without it a retry would
        // shift every name by the size of the previous batch.
        sentOperations.clear();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Every entry targets groupIds.get(0), e.g. a map with two entries gives two
                // operations on the same group, in the map's iteration order.
                JSONObject op = newOperation(entry.getKey(), groupIds.get(0));
                op.put(Definitions.tValue, entry.getValue());
                ops.put(op);
            }
        } else {
            // For GetGroupInfo the local group ids are read when preRun runs, and the ids given to
            // the constructor are not used.
            List<Long> ids = GET_GROUP_INFO.equals(operation) ? GroupOperationUtils.getAllGroupIds(_context) : groupIds;
            for (Long id : ids) {
                JSONObject op = newOperation(operation, id);
                if (members != null) {
                    JSONArray numbers = new JSONArray();
                    for (Contact contact : members) {
                        // The same member list is repeated in every operation, e.g. two groups and
                        // three contacts give two operations with three numbers each.
                        numbers.put(contact.getNumber());
                    }
                    op.put("memberMobileNumbers", numbers);
                }
                ops.put(op);
            }
        }
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(ops);
        _postString = builder.getRequest().toString();
    }

    private JSONObject newOperation(String name, long groupId) throws Exception {
        sentOperations.add(name);
        JSONObject op = new JSONObject();
        // Example: ExitGroupOperation becomes the class ending in operation.ExitGroupInfo, while
        // GetGroupInfo has no "Operation" in it and keeps its name.
        op.put(Definitions.tClass, Definitions.cStart + "dialoggroup.info.operation." + name.replace("Operation", "Info"));
        op.put("groupId", groupId);
        return op;
    }

    @Override
    protected void postRun() throws Exception {
        JSONObject json = getJasonObject();
        if (json == null) {
            return;
        }
        JSONArray results = json.getJSONArray("results");
        List<Map<Object, Object>> statuses = new ArrayList<Map<Object, Object>>();
        // GetGroupInfo is always reported as SUCCESS, whatever each reply says, and its pairs
        // follow the reply order.
        if (GET_GROUP_INFO.equals(operation) && values == null) {
            List<Pair<String, Long>> infos = new ArrayList<Pair<String, Long>>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                // A null entry or null owner gives "", and a missing createDate gives -1, so every
                // reply yields exactly one pair and positions stay aligned with the local groups.
                String owner = result == null || result.isNull("ownerMobileNumber") ? "" : result.getString("ownerMobileNumber");
                long created = result == null ? -1L : result.optLong("createDate", -1L);
                infos.add(new Pair<String, Long>(owner, created));
            }
            Map<Object, Object> dtl = new HashMap<Object, Object>();
            dtl.put("time", System.currentTimeMillis());
            dtl.put("info_list", infos);
            Map<Object, Object> status = new HashMap<Object, Object>();
            status.put(GET_GROUP_INFO, SUCCESS);
            status.put("dtl", dtl);
            statuses.add(status);
        } else {
            // Stops at the shorter of the two lists, e.g. three operations sent with two replies
            // give two maps; extra replies are ignored.
            for (int i = 0; i < results.length() && i < sentOperations.size(); i++) {
                Map<Object, Object> status = new HashMap<Object, Object>();
                Map<Object, Object> dtl = new HashMap<Object, Object>();
                JSONObject result = results.optJSONObject(i);
                // A null reply entry still gets a map, holding only an empty dtl, so positions
                // stay aligned.
                if (result != null) {
                    // The match ignores case, so "success" counts too; a refused operation's map
                    // has no entry for its name.
                    if (SUCCESS.equalsIgnoreCase(result.optString("resDesc"))) {
                        status.put(sentOperations.get(i), SUCCESS);
                    } else {
                        Log.d(TAG, sentOperations.get(i) + " refused: " + result.optString("resDesc"));
                    }
                    // A missing executionDate falls back to now, and a missing groupId to -1.
                    dtl.put("time", result.optLong("executionDate", System.currentTimeMillis()));
                    dtl.put("groupId", result.optLong("groupId", -1L));
                }
                status.put("dtl", dtl);
                statuses.add(status);
            }
        }
        // The status list replaces the raw reply text as the request's result.
        _messageData = statuses;
    }

    @Override
    public int getNumberOfTries() {
        return 3;
    }
}
