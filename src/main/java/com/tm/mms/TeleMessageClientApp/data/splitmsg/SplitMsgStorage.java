/*
 * Process-wide cache and persistence for split messages. The cache maps a thread id to a map from
 * each part's message id to the SplitMgObj holding that part, so several keys share one object.
 * The map is loaded from the split-message table on the first call that runs initDataStructure.
 * The add and delete methods then update both the map and, through SqliteWrapper, the table. Rows
 * store the id and timestamp lists as JSON and are matched by the first part's timestamp in the
 * date column.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplitMsgStorage {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SplitMsgStorage _instance = null;
    private static String TAG = "SplitMsgStorage";
    /**
     * Null until initDataStructure runs; a SplitMgObj with three parts appears under three keys in
     * its thread's inner map.
     */
    private HashMap<Long, HashMap<Long, SplitMgObj>> _splitMsgsObj;
    /**
     * Key names inside the JSON object that wraps each stored list; writing and reading must use
     * the same names.
     */
    private String MSGS_IDS_ARRAY = "msgs_id_array";
    private String MSGS_TSS_ARRAY = "msgs_ts_array";

    private SplitMsgStorage() {

    }

    public static SplitMsgStorage getInstance() {
        if (_instance == null)
            _instance = new SplitMsgStorage();
        return _instance;
    }

    /**
     * Does not call initDataStructure, so the map must already have been loaded by another method.
     */
    public boolean isMsgIdExsit(long threadId, long id) {
        if (_splitMsgsObj.containsKey(threadId))
            return _splitMsgsObj.get(threadId).containsKey(id);
        else
            return false;
    }

    /**
     * For each id in al that maps to an object, removes the keys of all of that object's parts.
     * Ids of parts already removed therefore find nothing. The table row is deleted only when the
     * match is al's first id, using that object's first timestamp. Example: al=[5,6] for one
     * object with ids [5,6]: at i=0 both keys go and the row is deleted; at i=1 nothing is found.
     */
    public void deleteSplitMsgFromDataStorage(ArrayList<Long> al, long threadId, Context ctx) {
        initDataStructure(ctx);

        if(_splitMsgsObj == null || _splitMsgsObj.size() == 0)
            return;

        HashMap<Long, SplitMgObj> smObj = _splitMsgsObj.get(threadId);
        if (smObj == null)
            return;
        for (int i = 0; i < al.size(); i++) {
            SplitMgObj mgObj = smObj.get(al.get(i));
            if (mgObj != null) {
                ArrayList<Long> mesId = mgObj.getMessagesIds();
                for (int j = 0; j < mesId.size(); j++) {
                    smObj.remove(mesId.get(j));
                }
                if (i == 0)
                    deleteMsgFromDB(ctx, mgObj.getMessagesTimestamps().get(0));
            }
        }
    }

    /**
     * Deletes every row whose date equals ts and returns how many rows went.
     */
    private int deleteMsgFromDB(Context ctx, long ts) {
        int deletedItems;
        String whereClause = "date=" + ts;
        deletedItems = SqliteWrapper.delete(
                ctx,
                ctx.getContentResolver(),
                UriDeclarationsApp.TMSmsSplitMsgIntel.CONTENT_URI,
                whereClause, null);
        return deletedItems;
    }

    /**
     * Writes mgObj's current unread count to the row keyed by its first timestamp, leaving the map
     * alone. It returns true only when exactly one row was updated.
     */
    public boolean updateUnreadCount(Context ctx, SplitMgObj mgObj) {
        String whereClause = "date=" + String.valueOf(mgObj.getMessagesTimestamps().get(0));

        ContentValues values = new ContentValues(1);
        values.put("unread_count", mgObj.unreadCount());
        int updatedItems = SqliteWrapper.updateFixed(
                ctx,
                ctx.getContentResolver(),
                UriDeclarationsApp.TMSmsSplitMsgIntel.CONTENT_URI,
                values,
                whereClause,
                null);
        return (updatedItems != 1) ? false : true;
    }

    /**
     * Returns -1 and leaves the table alone when the cache is empty; returns 0 after clearing
     * both. The cache is loaded from the table first if it has not been loaded yet.
     */
    public int deleteAllFromDataStorage(Context ctx) {
        // Loading first makes the emptiness check reflect the table, even before any other call
        // has loaded the map.
        initDataStructure(ctx);
        if (_splitMsgsObj.size() == 0)
            return -1;
        _splitMsgsObj.clear();
        deleteAllFromDB(ctx);
        return 0;
    }

    private int deleteAllFromDB(Context ctx) {
        int deletedItems;
        deletedItems = SqliteWrapper.delete(
                ctx,
                ctx.getContentResolver(),
                UriDeclarationsApp.TMSmsSplitMsgIntel.CONTENT_URI,
                null, null);
        return deletedItems;
    }

    /**
     * Drops the thread's inner map; the table rows for that thread are deleted only when the
     * thread was present in the map.
     */
    public void deleteThreadFromDataStorage(long threadId, Context ctx) {
        initDataStructure(ctx);

        if(_splitMsgsObj == null || _splitMsgsObj.size() == 0)
            return ;

        HashMap<Long, SplitMgObj> smObj = _splitMsgsObj.remove(threadId);
        if (smObj == null)
            return;
        deleteThreadFromDB(ctx, threadId);
    }

    private int deleteThreadFromDB(Context ctx, long threadId) {
        int deletedItems;
        String whereClause = "thread_id=" + threadId;
        deletedItems = SqliteWrapper.delete(
                ctx,
                ctx.getContentResolver(),
                UriDeclarationsApp.TMSmsSplitMsgIntel.CONTENT_URI,
                whereClause, null);
        return deletedItems;
    }

    /**
     * Maps every part id of smObj to the same object, replacing any earlier mapping for those ids,
     * and then inserts a new row.
     */
    public void addSplitMsgToDataStorage(SplitMgObj smObj, Context ctx) {
        if (smObj == null)
            return;
        initDataStructure(ctx);
        HashMap<Long, SplitMgObj> smMessageTrack = _splitMsgsObj.get(smObj.getThreadId());
        if (smMessageTrack == null) {
            smMessageTrack = new HashMap<>();
            _splitMsgsObj.put(smObj.getThreadId(), smMessageTrack);
        }
        ArrayList<Long> al = smObj.getMessagesIds();
        for (int i = 0; i < al.size(); i++) {
            smMessageTrack.put(al.get(i), smObj);
        }
        writeToDataStorage(smObj, ctx);
    }

    /**
     * Returns null when the thread or the id is unknown.
     */
    public SplitMgObj getSplitMsgObjByIds(long threadId, long id, Context ctx) {
        initDataStructure(ctx);
        HashMap<Long, SplitMgObj> obj = _splitMsgsObj.get(threadId);
        if (obj == null)
            return null;
        return obj.get(id);
    }

    /**
     * Returns the live inner map, or null for an unknown thread; changes made by the caller change
     * the cache.
     */
    public HashMap<Long, SplitMgObj> getSplitMsgObjByThreadId(Context ctx, long threadId) {
        initDataStructure(ctx);
        return _splitMsgsObj.get(threadId);
    }

    /**
     * Synchronized so only the first call builds the map. getFromDataStorage never returns null,
     * so after this call the map is non-null.
     */
    private synchronized void initDataStructure(Context ctx) {
        if (_splitMsgsObj == null)
            _splitMsgsObj = getFromDataStorage(ctx);
    }

    /**
     * Empties only the map, not the table, and the map stays non-null, so initDataStructure will
     * not reload the rows afterwards.
     */
    public void clear() {
        _splitMsgsObj.clear();
    }

    /**
     * Wraps the list in an object under arrayName. Example: ids [11,12] become
     * {"msgs_id_array":[11,12]}. On any exception it logs and returns null.
     */
    private String convertArrayToJsonString(ArrayList<Long> al, String arrayName) {
        String msg_ids_json_array_str = null;
        try {
            // create a JSONArray of message IDs
            JSONArray msg_ids_json_array = new JSONArray(al);

            // create and populate a JSONObject with name/value pairs: "arrayName" => "msg_ids_json_array"
            JSONObject msg_ids_json_object = new JSONObject();
            msg_ids_json_object.put(arrayName, msg_ids_json_array);

            // get a String representation
            msg_ids_json_array_str = msg_ids_json_object.toString();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return msg_ids_json_array_str;
    }

    /**
     * Reverses convertArrayToJsonString. If the string does not parse, it returns null. If
     * arrayName is missing, optJSONArray gives null, the loop's length() call throws and is
     * caught, and an empty list is returned.
     */
    private ArrayList<Long> convertJsonStringToArray(String msgs_arr, String arrayName) {
        ArrayList<Long> ar = null;
        try {
            JSONArray msg_ids_json_array = new JSONObject(msgs_arr).optJSONArray(arrayName);
            ar = new ArrayList<>();
            for (int i = 0; i < msg_ids_json_array.length(); i++) {
                ar.add(msg_ids_json_array.getLong(i));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ar;
    }

    private void writeToDataStorage(SplitMgObj smObj, Context ctx) {

        // Column names; the JSON key names inside them come from the fields above.
        String MSG_IDS = "msgs_ids";
        String MSGS_TS = "msgs_timestamps";

        // Rows with no part ids are not written, though addSplitMsgToDataStorage has already put
        // the thread into the map.
        if (smObj == null || smObj.getMessagesIds().size() <= 0)
            return;

        Uri uri = UriDeclarationsApp.TMSmsSplitMsgIntel.CONTENT_URI;
        try {

            ContentValues values = new ContentValues(5);
            values.put("thread_id", smObj.getThreadId());
            values.put("body", smObj.getMsgBody());
            values.put(MSG_IDS, convertArrayToJsonString(smObj.getMessagesIds(), MSGS_IDS_ARRAY));
            values.put(MSGS_TS, convertArrayToJsonString(smObj.getMessagesTimestamps(), MSGS_TSS_ARRAY));
            // The first part's timestamp is the key that deleteMsgFromDB and updateUnreadCount
            // later match on.
            values.put("date", smObj.getMessagesTimestamps().get(0));
            values.put("unread_count", smObj.unreadCount());

            Uri result = SqliteWrapper.insert(
                    ctx,
                    ctx.getContentResolver(),
                    uri,
                    values);

            if (result == null)
                return;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

    }

    /**
     * Reads every row into a fresh map, building one SplitMgObj per row and registering it under
     * each of its part ids. Exceptions are logged, and the map built so far is returned.
     */
    private HashMap<Long, HashMap<Long, SplitMgObj>> getFromDataStorage(Context ctx) {
        HashMap<Long, HashMap<Long, SplitMgObj>> ar = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(ctx,
                    ctx.getContentResolver(),
                    UriDeclarationsApp.TMSmsSplitMsgIntel.CONTENT_URI,
                    null, null, null, null);
            if (cursor != null) {
                int id_index = cursor.getColumnIndex("_id");
                int thrd_id_index = cursor.getColumnIndex("thread_id");
                int body_index = cursor.getColumnIndex("body");
                int msg_ids_index = cursor.getColumnIndex("msgs_ids");
                int msg_tss_index = cursor.getColumnIndex("msgs_timestamps");
                int umreadCount_index = cursor.getColumnIndex("unread_count");

                while (cursor.moveToNext()) {
                    cursor.getLong(id_index);
                    long threadId = cursor.getLong(thrd_id_index);
                    String bd = cursor.getString(body_index);
                    String msgIdsJson = cursor.getString(msg_ids_index);
                    String tssJson = cursor.getString(msg_tss_index);
                    int unreadCount = cursor.getInt(umreadCount_index);

                    ArrayList<Long> ids = convertJsonStringToArray(msgIdsJson, MSGS_IDS_ARRAY);
                    ArrayList<Long> tss = convertJsonStringToArray(tssJson, MSGS_TSS_ARRAY);
                    SplitMgObj smObj = new SplitMgObj(bd, ids, tss, threadId, unreadCount);

                    HashMap<Long, SplitMgObj> smObjTrack = ar.get(threadId);
                    if (smObjTrack == null) {
                        smObjTrack = new HashMap<>();
                        ar.put(threadId, smObjTrack);
                    }
                    // A row whose id JSON did not parse gives null ids; size() then throws, so the
                    // later rows are skipped and the partial map is returned.
                    for (int i = 0; i < ids.size(); i++) {
                        smObjTrack.put(ids.get(i), smObj);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ar;
    }


    public void insertPreparedMsg() {
    }

    /**
     * Counts part ids, not split messages, and does not load the map. Example: a thread holding
     * one 3-part and one 2-part message gives 5 here but 2 from getMsgCount.
     */
    public int getSmsCount(long threadid)
    {
        if (!_splitMsgsObj.containsKey(threadid))
            return 0;
        return _splitMsgsObj.get(threadid).size();
    }

    /**
     * Loads the map through the application context if no earlier call has loaded it.
     */
    public int getMsgCount(long threadId) {
        if(_splitMsgsObj == null){
            initDataStructure(TeleMessageAppBase.getTeleMessageAppContext());
        }
        if(!_splitMsgsObj.containsKey(threadId))
            return 0;
        HashMap<Long, SplitMgObj> mapMessages = _splitMsgsObj.get(threadId);
        // SplitMgObj does not override equals, so the set keeps one entry per distinct object.
        HashSet<SplitMgObj> set = new HashSet<>(mapMessages.values());
        return set.size();
    }

    /**
     * Valid only if every part id is in curMsgs with a timestamp equal to the one at the same
     * index in splitObj, so the timestamp list must be at least as long as the id list. The loop
     * stops at the first mismatch, and an empty id list stays valid. Example: ids [7,8], ts
     * [100,105], with 8 absent from curMsgs: the result is false.
     */
    public boolean isSplitMsgObjValid(SplitMgObj splitObj, HashMap<Long, MessageItem> curMsgs, Context ctx) {
        ArrayList<Long> splitMsgIds = splitObj.getMessagesIds();
        ArrayList<Long> splitMsgsTs = splitObj.getMessagesTimestamps();
        boolean isSplitValid = true;

        for (int i = 0; i < splitMsgIds.size(); i++) {
            long splitId = splitMsgIds.get(i);
            long splitTs = splitMsgsTs.get(i);
            MessageItem msgItem = curMsgs.get(splitId);
            isSplitValid = (msgItem != null && msgItem.getTimeStamp() == splitTs) ? true : false;
            if (!isSplitValid) {
                break;
            }
        }
        if (!isSplitValid)
            deleteSplitMsgFromDataStorage(splitMsgIds, splitObj.getThreadId(), ctx);
        return isSplitValid;
    }
}
