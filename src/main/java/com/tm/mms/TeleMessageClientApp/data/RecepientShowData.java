/*
 * Stores a display string and a group flag for each thread id in a list that is loaded lazily from
 * THREDS_IDS.txt in the app files directory and saved back as a JSON array. Each public method
 * loads the list first if it is still null, then reads or changes it in memory, and each change
 * rewrites the whole file. A missing file leaves the list null, so reads return null or false and
 * deletes do nothing, while addDataToId starts an empty list. Lookups compare thread ids with
 * equals and use the first match.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecepientShowData {
    private static final String THREDS_IDS = "THREDS_IDS.txt";
    private static RecepientShowData _instanse = null;
    /**
     * Null until the first load finds the file or addDataToId creates a list.
     */
    private ArrayList<RecepientShowDataObj> _objs = null;

    private RecepientShowData() {
    }

    public static RecepientShowData getInstance() {
        if (_instanse == null) {
            _instanse = new RecepientShowData();
        }
        return _instanse;
    }

    /**
     * Leaves the file holding an empty JSON array; nothing is written when no file or list exists.
     */
    public void deleteAllData(Context context) {
        if (_objs == null) {
            getFromDataStorage(THREDS_IDS, context);
        }
        if (_objs == null) {
            return;
        }
        _objs.clear();
        writeToDataStorage(context);
    }

    public void delteDataAccordingToId(String threadId, Context context) {

        if (_objs == null) {
            getFromDataStorage(THREDS_IDS, context);
        }
        if (_objs == null) {
            return;
        }

        int len = _objs.size();
        int i = 0;

        // Only the first entry with threadId is removed, and the file is written only if one was
        // found.
        while (i < len) {
            if (_objs.get(i).getThreadId().equals(threadId)) {
                _objs.remove(i);
                writeToDataStorage(context);
                break;
            }
            i++;
        }
    }

    /**
     * Keeps only entries whose thread id appears in threads; an empty threads list removes every
     * entry.
     */
    public void deleteOldThreads(ArrayList<String> threads, Context context) {

        if (_objs == null) {
            getFromDataStorage(THREDS_IDS, context);
        }
        if (_objs == null) {
            return;
        }

        int len = _objs.size();
        int i = 0;
        boolean changed = false;

        while (i < len) {
            boolean stillThere = false;
            for (int j = 0; j < threads.size(); j++) {
                if (_objs.get(i).getThreadId().equals(threads.get(j))) {
                    stillThere = true;
                    break;
                }
            }
            if (!stillThere) {
                _objs.remove(i);
                // After a removal the next entry moves into slot i, so i is stepped back and len
                // recomputed to check it. Example: [A, B, C] with threads [C] removes A at i=0,
                // removes B at i=0 again, then keeps C.
                i--;
                len = _objs.size();
                changed = true;
            }
            i++;
        }
        // The file is rewritten only when at least one entry was removed.
        if (changed) {
            writeToDataStorage(context);
        }
    }

    public String getDataAccrodingToId(String threadId, Context context) {
        if (_objs == null) {
            getFromDataStorage(THREDS_IDS, context);
        }
        if (_objs == null) {
            return null;
        }

        int len = _objs.size();
        int i = 0;
        while (i < len) {
            if (_objs.get(i).getThreadId().equals(threadId)) {
                return _objs.get(i).getShowData();
            }
            i++;
        }
        return null;
    }
    public boolean getIsGroupAccrodingToId(String threadId, Context context) {
        if (_objs == null) {
            getFromDataStorage(THREDS_IDS, context);
        }
        if (_objs == null) {
            return false;
        }

        int len = _objs.size();
        int i = 0;
        while (i < len) {
            if (_objs.get(i).getThreadId().equals(threadId)) {
                return _objs.get(i).getIsGroup();
            }
            i++;
        }
        return false;
    }

    public void addDataToId(String threadId, String data, Context context) {
        addDataToId(threadId, data, false, context);
    }
    /**
     * For an existing thread only the show data is replaced and the stored group flag is kept, so
     * isGroup applies only to a new thread id; the two-argument overload passes false.
     */
    public void addDataToId(String threadId, String data, boolean isGroup, Context context) {

        if (_objs == null) {
            getFromDataStorage(THREDS_IDS, context);
        }
        if (_objs == null) {
            _objs = new ArrayList<>();
        }
        int len = _objs.size();
        int i = 0;
        boolean toReplace = false;
        RecepientShowDataObj obj = null;

        while (i < len) {
            obj = _objs.get(i);
            if (obj.getThreadId().equals(threadId)) {
                obj.setShowData(data);
                _objs.set(i, obj);
                toReplace = true;
                break;
            }
            i++;
        }

        if (!toReplace) {
            obj = new RecepientShowDataObj(threadId, data,isGroup);
            _objs.add(obj);
        }
        writeToDataStorage(context);
    }

    /**
     * Callers ignore the return value and read _objs, which this method sets; when the file is
     * absent _objs is left unchanged.
     */
    private ArrayList<?> getFromDataStorage(String dataSourceString, Context context) {
        ArrayList<?> toReturn = _objs;

        File f = context.getApplicationContext().getFileStreamPath("");
        File f2 = new File(f, dataSourceString);

        if (!f2.exists()) {
            return toReturn;
        }

        FileInputStream fILE = null;
        try {

            fILE = new FileInputStream(f2);
            byte[] content = new byte[4096];
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            String sRet = "";
            int n;
            while ((n = fILE.read(content)) != -1) {
                // Only the n bytes read in each pass are copied, so leftover bytes from earlier
                // reads in the buffer are not included.
                buf.write(content, 0, n);
            }
            // Decoded with the platform default charset, the same one getBytes uses when writing.
            sRet = new String(buf.toByteArray());
            _objs = (ArrayList<RecepientShowDataObj>) objsFromJSON(sRet);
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
        return _objs;
    }

    private ArrayList<?> objsFromJSON(String string) {
        try {
            // _objs is replaced before parsing, so a parse error leaves it as an empty or partly
            // filled list rather than null, and later calls treat the data as loaded.
            _objs = new ArrayList<RecepientShowDataObj>();
            JSONArray jarray = new JSONArray(string);

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobj = jarray.getJSONObject(i);
                boolean isGroup = false;
                try {
                    // A missing or non-boolean JSON_IS_GROUP value reads as not a group; the
                    // thread id and data keys are required.
                    isGroup = jobj.getBoolean(RecepientShowDataObj.JSON_IS_GROUP);
                }catch (Exception e){}
                RecepientShowDataObj obj = new RecepientShowDataObj(jobj.getString(RecepientShowDataObj.JSON_THREAD_ID), jobj.getString(RecepientShowDataObj.JSON_DATA),isGroup);
                _objs.add(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return _objs;
    }


    private void writeToDataStorage(Context context) {

        String outputString = toJason(_objs);
        File path = context.getFileStreamPath("");
        File f2 = new File(path, THREDS_IDS);
        boolean sfs = f2.mkdirs();
        System.out.println("sfs" + sfs);
        FileOutputStream fOUT = null;
        try {
            if (!f2.exists()) {
                f2.createNewFile();
            } else {
                f2.delete();
                f2.createNewFile();
            }

            fOUT = new FileOutputStream(f2);
            // If writing fails, the exception is only printed, so the in-memory list keeps the
            // change while the file may still hold older content.
            fOUT.write(outputString.getBytes());
            fOUT.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOUT != null) {
                try {
                    fOUT.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each entry's toJSON string is parsed back into a JSONObject so the output is a single JSON
     * array; an element that raises JSONException is left out.
     */
    private String toJason(ArrayList<?> list) {
        JSONArray jbigarray = new JSONArray();
        JSONObject json = null;
        for (int i = 0; i < list.size(); i++) {
            RecepientShowDataObj obj = (RecepientShowDataObj) (list.get(i));
            try {
                json = new JSONObject(obj.toJSON());
                jbigarray.put(json);
            } catch (JSONException e) {
            }

        }
        return jbigarray.toString();
    }

    /**
     * Its key constants are shared by toJSON and objsFromJSON, so writing and reading use the same
     * names.
     */
    private class RecepientShowDataObj {
        private static final String JSON_THREAD_ID = "JSON_THREAD_ID";
        private static final String JSON_DATA = "JSON_DATA";
        private static final String JSON_IS_GROUP = "JSON_IS_GROUP";

        private String _threadId = null;
        private String _showData = null;
        private boolean _isGroup = false;
        public RecepientShowDataObj(String threadId, String data,boolean isGroup) {
            _threadId = threadId;
            _showData = data;
            _isGroup = isGroup;
        }

        public String getThreadId() {
            return _threadId;
        }

        public boolean getIsGroup() {
            return _isGroup;
        }

        public void setShowData(String data) {
            _showData = data;
        }

        public String getShowData() {
            return _showData;
        }

        /**
         * Returns null if a put throws JSONException.
         */
        public String toJSON() {
            JSONObject obj = new JSONObject();
            try {
                obj.put(JSON_THREAD_ID, _threadId);
                obj.put(JSON_DATA, _showData);
                obj.put(JSON_IS_GROUP, _isGroup);
                return obj.toString();
            } catch (JSONException e) {
            }
            return null;
        }
    }
}
