/*
 * Keeps message priority records in a content provider table and mirrors them in an in-memory map
 * keyed by message id. Each record holds a message id, a thread id and a priority number string.
 * getInstance loads the whole table into the map once, and each static write or delete changes the
 * provider first and then the map. Lookups read only the map. A separate reader parses
 * priorityStorage.txt from the app files directory as a JSON array and touches neither the
 * provider nor the map.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriorityStorage {
    private static String TAG = "PriorityStorage";
    private static PriorityStorage _instance = null;
    /**
     * Filled once in getInstance and afterwards changed only by the static methods here, so table
     * changes made elsewhere are not reflected.
     */
    HashMap<Long, PriorityObj> _priorityHash = null;

    private PriorityStorage() {
    }

    /**
     * Synchronized so that concurrent first calls create and load a single instance; later calls
     * return it without querying the provider.
     */
    public static synchronized PriorityStorage getInstance(Context context) {
        if (_instance == null) {
            _instance = new PriorityStorage();
            _instance._priorityHash = getFromDataStorage(context);
        }
        return _instance;
    }

    /**
     * A null list is ignored; otherwise the objects are inserted in list order.
     */
    public static void addPrioritiesToDataStorage(ArrayList<PriorityObj> objs, Context context) {
        if (objs != null) {
            writeToDataStorage(objs, context);
        }
    }

    public static void addPriorityToDataStorage(PriorityObj obj, Context context) {
        ArrayList<PriorityObj> objs = new ArrayList<>();
        objs.add(obj);
        addPrioritiesToDataStorage(objs, context);
    }

    public static int deletePriorityByMsgId(long msgId, Context context) {
        int result = 0;
        try {
            String[] s = {Long.toString(msgId)};
            ContentResolver resolver = context.getContentResolver();
            String where = "msg_id=?";
            // The provider row is deleted first; if this throws, the catch skips the map removal,
            // so the cache keeps the entry and the method returns 0.
            result = SqliteWrapper.delete(context, resolver, TMAppContentProvider.PRIORITY_CONTENT_URI, where, s);
            // msgId is autoboxed to Long to match the map's key type; an absent key is a no-op.
            getInstance(context)._priorityHash.remove(msgId);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return result;
    }

    public static int deletePriorityByThreadId(long threadId, Context context) {
        int result = 0;
        try {
            String[] s = {Long.toString(threadId)};
            ContentResolver resolver = context.getContentResolver();
            String where = "thread_id=?";

            result = SqliteWrapper.delete(context, resolver, TMAppContentProvider.PRIORITY_CONTENT_URI, where, s);

            // The map is keyed by message id, so entries for a thread are found by scanning the
            // values and removed through the iterator to avoid a ConcurrentModificationException.
            Iterator<PriorityObj> iterator = getInstance(context)._priorityHash.values().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getThreadId() == threadId) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return result;
    }

    public static int getPriorityNumberByMsgId(long msgId, Context context) {
        // -1 covers both no cached entry and a priority string that is not an integer: "3" gives
        // 3, "high" gives -1.
        int toReturn = -1;
        PriorityObj obj = getInstance(context)._priorityHash.get(msgId);
        if (obj != null) {
            try {
                toReturn = Integer.parseInt(obj.getPriorityNumber());
            } catch (Exception e) {

            }
        }
        return toReturn;
    }

    private static void writeToDataStorage(ArrayList<PriorityObj> objs, Context context) {
        // One ContentValues is reused; each pass overwrites the same three keys, so each insert
        // carries only the current object's values.
        ContentValues values = new ContentValues(3);
        try {
            for (PriorityObj obj : objs) {
                values.put("msg_id", obj.getMsgId());
                values.put("thread_id", obj.getThreadId());
                values.put("priority_num", obj.getPriorityNumber());
                ContentResolver resolver = context.getContentResolver();
                // If an insert throws, the loop ends: later objects are neither inserted nor
                // cached, while earlier ones remain in both.
                SqliteWrapper.insert(context, resolver, TMAppContentProvider.PRIORITY_CONTENT_URI, values);

                // On a first call getInstance loads the table, which already includes the row just
                // inserted; the put then replaces that entry with the caller's object.
                getInstance(context)._priorityHash.put(obj.getMsgId(), obj);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private static HashMap<Long, PriorityObj> getFromDataStorage(Context context) {
        HashMap<Long, PriorityObj> hash = new HashMap<>();
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = SqliteWrapper
                    .query(context, resolver, TMAppContentProvider.PRIORITY_CONTENT_URI, null, null, null, null);

            if (c != null) {
                int colMsgID = c.getColumnIndex("msg_id");
                int colThreadID = c.getColumnIndex("thread_id");
                int colPriorityNumber = c.getColumnIndex("priority_num");
                while (c.moveToNext()) {
                    long msgID = c.getLong(colMsgID);
                    long threadId = c.getLong(colThreadID);
                    String priorityNum = c.getString(colPriorityNumber);
                    PriorityObj obj = new PriorityObj(msgID, threadId, priorityNum);
                    // If several rows share a msg_id, the last one read wins.
                    hash.put(msgID, obj);
                }
            }

        } catch (Exception e) {
            // On an exception the rows read before it are still returned.
            Log.e(TAG, "", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return hash;
    }

    public static ArrayList<PriorityObj> getFromFileDataStorage(Context context) {
        ArrayList<PriorityObj> priorities = new ArrayList<>();
        File f = context.getFilesDir();
        File f2 = new File(f, "priorityStorage.txt");
        // A missing file yields an empty list, not null.
        if (!f2.exists()) {
            return priorities;
        }
        FileInputStream fILE = null;
        try {

            fILE = new FileInputStream(f2);
            byte[] content = new byte[4096];
            StringBuffer buf = new StringBuffer();
            String sRet = "";
            while (fILE.read(content) != -1) {
                sRet = new String(content);
                buf.append(sRet);
            }
            sRet = buf.toString();
            priorities = priorityFromJSON(sRet);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fILE != null) {
                try {
                    fILE.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return priorities;
    }

    private static ArrayList<PriorityObj> priorityFromJSON(String string) {
        ArrayList<PriorityObj> priorityObjs = new ArrayList<>();
        try {
            JSONArray jarray = new JSONArray(string);

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobj = jarray.getJSONObject(i);
                // Each element needs msgID, threadID and priorityNumber; a JSONException stops
                // parsing and returns only the objects built before it.
                PriorityObj priorityObj = new PriorityObj(jobj.getLong("msgID"), jobj.getLong("threadID"), jobj.getString("priorityNumber"));
                priorityObjs.add(priorityObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return priorityObjs;
    }
}
