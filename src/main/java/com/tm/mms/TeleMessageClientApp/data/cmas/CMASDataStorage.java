/*
 * Keeps one process-wide map of alert records keyed by SMS message id, backed by a
 * content-provider table. Each lookup, add and delete fills the map on first use through
 * getFromDataStorage, which queries CMAS_CONTENT_URI and turns rows into objects with
 * cmasMsgFromCursor; later calls use memory only. Adds and deletes change the map and the table
 * together, and an add for a known id deletes the old row before inserting the new one.
 * getFromFileDataStorage is a second loader that parses a JSON array from a file in the app's
 * files directory, and it only runs while the map is still unloaded.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMASDataStorage {
    private static String TAG = "CMASDataStorage";
    /**
     * Created by the first getInstance call; every later call returns the same object.
     */
    private static CMASDataStorage _instance = null;
    /**
     * Null means not yet loaded; once set, no method reloads it, so a non-null map, even an empty
     * one, stops any further provider or file read.
     */
    private HashMap<Long,CMASObject> _cmasMessages = null;

    public static CMASDataStorage getInstance()
    {
        if (_instance == null)
        {
            Log.d("TMCMASStorage.txt", "Creating new CMAS/WEA Data Storage");
            _instance = new CMASDataStorage();
        }
		
        return _instance;
    }

    private CMASDataStorage(){



    }

    /**
     * Returns the first match in HashMap iteration order, which is not fixed, so if several alerts
     * share a thread, which one comes back is not defined; null when none match.
     */
    public CMASObject getCmasObjByThreadId(long threadId, Context ctx){
        if (_cmasMessages == null){
            _cmasMessages = getFromDataStorage(ctx);
        }

        for (CMASObject cmas : _cmasMessages.values()){
            if (cmas.getThreadId() == threadId){
                return cmas;
            }
        }

        return null;
    }

    public ArrayList<CMASObject> getAllCmasObjByThreadId(long threadId, Context ctx){
        ArrayList<CMASObject>CMASObjects = new ArrayList<CMASObject>();
        if (_cmasMessages == null){
            _cmasMessages = getFromDataStorage(ctx);
        }

        for (CMASObject cmas : _cmasMessages.values()){
            if (cmas.getThreadId() == threadId){
            	CMASObjects.add(cmas);
            }
        }
        return CMASObjects;
    }

    /**
     * Converts each key to its decimal string, e.g. 1234 becomes "1234", in map iteration order;
     * returns an empty array when no alerts are stored.
     */
    public String[] getAllCmasMsgIds(Context ctx){
        if (_cmasMessages == null){
            _cmasMessages = getFromDataStorage(ctx);
        }
        ArrayList<Long> keys = new ArrayList<Long>(_cmasMessages.keySet());
        String[] msg_str = new String[keys.size()];
        for (int i=0; i< keys.size(); i++)
        {
            msg_str[i] = String.valueOf(keys.get(i));
        }
        return msg_str;
    }

    public CMASObject getCmasObjByMsgId(long msgId, Context ctx){
        if (_cmasMessages == null){
            _cmasMessages = getFromDataStorage(ctx);
        }

        // msgId is boxed to Long, matching the key type, so the lookup finds entries; returns null
        // for an unknown id.
        return _cmasMessages.get(msgId);
    }

    public HashMap<Long,CMASObject> getFromDataStorage(Context ctx){

        if (_cmasMessages != null){
            Log.d("CMASDataStorage","_cmasMessages not null, returning");
            return _cmasMessages;
        }

        // The map has to exist before cmasMsgFromCursor runs, because that method puts into the
        // field directly and returns that same map; a null cursor leaves it empty.
        _cmasMessages = new HashMap<Long,CMASObject>();
        Cursor c =null;

        c = SqliteWrapper.query(ctx,ctx.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI, null, null, null, null);

        _cmasMessages = cmasMsgFromCursor(c, ctx);


        return _cmasMessages;
    }

    /**
     * A null list is ignored. If one id appears twice in the list, the second pass finds the first
     * entry, deletes its row and replaces it, so id 7 listed twice ends as one map entry and one
     * row, both from the later object.
     */
    public void addCmasMsgsToDataStorage(ArrayList<CMASObject> listOfCmas,Context ctx){
        if (listOfCmas == null){
            return;
        }

        if (_cmasMessages == null){
            _cmasMessages = getFromDataStorage(ctx);
        }

        //also store to DB

        for (int i=0; i< listOfCmas.size();i++){

            long msgId = listOfCmas.get(i).getMessageId();

            if (_cmasMessages.containsKey(msgId)){
                //remove the old cmas message so the new one will override it
                _cmasMessages.remove(msgId);

                //also remove from DB
                String where = "msg_id = "+msgId;
                SqliteWrapper.delete(ctx,ctx.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI, where, null);

            }


            // The map is updated before the insert is attempted; writeToDataStorage logs insert
            // failures instead of throwing, so the map can hold an entry with no row.
            _cmasMessages.put(msgId, listOfCmas.get(i));
            writeToDataStorage(listOfCmas.get(i),ctx);


        }
    }

    public void addCmasMsgToDataStorage(CMASObject cmasObj, Context ctx){
        ArrayList<CMASObject> cmasObjects = new ArrayList<CMASObject>();
        cmasObjects.add(cmasObj);
        addCmasMsgsToDataStorage(cmasObjects,ctx);

    }

    /**
     * The row is deleted only when the id is in the map; a table row that never reached the map
     * stays.
     */
    public void deleteCmasByMsgId(long msgId, Context ctx)
    {
        if (_cmasMessages == null){
            _cmasMessages = getFromDataStorage(ctx);
        }

        if (_cmasMessages.containsKey(msgId)){
            //remove the cmas message
            _cmasMessages.remove(msgId);

            //also remove from DB

            String where = "msg_id = "+msgId;
            SqliteWrapper.delete(ctx,ctx.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI, where, null);

        }
    }
	
    private void writeToDataStorage(CMASObject cmas, Context ctx) {
        try {

            // add to DB, not to memory since memory is saved.
            ContentValues cv = new ContentValues(14);
            cv.put("alert_text",cmas.getAlertText());
            cv.put("arrival_date",cmas.getArrivalDate());
            cv.put("certinty",cmas.getCertinty());
            cv.put("class_name",cmas.getClassName());
            cv.put("class_type",cmas.getClassType());
            cv.put("cmas_msg_id",cmas.getCmasMessageId());
            cv.put("expiration_date",cmas.getExpirationDate());
            cv.put("expiration_ts",cmas.getExpirationTS());
            cv.put("msg_id",cmas.getMessageId());
            cv.put("response_type",cmas.getResponseType());
            cv.put("service_category",cmas.getServiceCategory());
            cv.put("severity",cmas.getSeverity());
            cv.put("thread_id",cmas.getThreadId());
            cv.put("urgency",cmas.getUrgency());

            SqliteWrapper.insert(ctx,ctx.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI, cv);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private HashMap<Long,CMASObject> cmasMsgFromCursor(Cursor c, Context context){
        try {
            if (c != null){
                // Column indexes are looked up once before the loop and reused for each row.
                int m_msgId=c.getColumnIndex("msg_id");
                int m_classname=c.getColumnIndex("class_name");
                int m_classtype=c.getColumnIndex("class_type");
                int m_arrivaldate=c.getColumnIndex("arrival_date");

				int m_expirationdate=c.getColumnIndex("expiration_date");
				int m_expirationTS=c.getColumnIndex("expiration_ts");

                
                int m_servicecategory=c.getColumnIndex("service_category");
                int m_respinsetype=c.getColumnIndex("response_type");
                int m_severity=c.getColumnIndex("severity");
                int m_certinty=c.getColumnIndex("certinty");

				int m_alerttext=c.getColumnIndex("alert_text");
				int m_cmas_msg_id=c.getColumnIndex("cmas_msg_id");
				int m_thread_id=c.getColumnIndex("thread_id");
				int m_urgency=c.getColumnIndex("urgency");
					
                while (c.moveToNext()){

                    // build and add to data storage
                    long msgId = c.getLong(m_msgId);
                    String classname=c.getString(m_classname);
                    int classtype=c.getInt(m_classtype);
                    long arrivaldate=c.getLong(m_arrivaldate);
                    
					String expirationdate=c.getString(m_expirationdate);
					long expirationTS=c.getLong(m_expirationTS);

                    
                    String servicecategory=c.getString(m_servicecategory);
                    String respinsetype=c.getString(m_respinsetype);
                    String severity=c.getString(m_severity);
                    String urgency=c.getString(m_urgency);
                    String certinty=c.getString(m_certinty);
					
					String alerttext=c.getString(m_alerttext);
					long cmas_msg_id=c.getLong(m_cmas_msg_id);
					long thread_id=c.getLong(m_thread_id);
					
                    CMASObject cmasObj = new CMASObject(classname,classtype,arrivaldate,
                            expirationdate,expirationTS,servicecategory,respinsetype,severity,
                            urgency,certinty,cmas_msg_id,msgId,alerttext,thread_id);

                    // Rows that share a msg_id overwrite each other, so the last one read wins; if
                    // any row throws, the entries already read stay in the map.
                    _cmasMessages.put(cmasObj.getMessageId(), cmasObj);
                }
            }
        }catch (Exception e){
            Log.e(TAG,"",e);
        }
        finally {
            // The cursor is closed here on both the normal and the exception path, so callers must
            // not use it afterwards.
            if (c != null)
                c.close();
        }

        return _cmasMessages;
    }

    /**
     * Leaves the map empty but non-null, so later lookups return nothing and do not reload from
     * the provider.
     */
    public void clear(){
        _cmasMessages.clear();
    }

    private HashMap<Long,CMASObject> cmasMsgFromJSON(String jsonStr)
    {
        try {

            Log.d("TMCMASStorage.txt", "Trying to get CMAS/WEA from JSON");
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i< jsonArray.length(); i++) {

                JSONObject curObj = jsonArray.getJSONObject(i);

                // ArrivalDate is optional and defaults to -1. Every other key is read with a
                // getter that throws when the key is missing, and the catch below then stops the
                // loop, keeping only the objects built before that element.
                long arrivalDate = -1;
                if (curObj.has("ArrivalDate")){
                    arrivalDate = curObj.getLong("ArrivalDate");
                }
                // build and add to data storage
                CMASObject cmasObj = new CMASObject(curObj.getString("ClassName"),curObj.getInt("ClassType"),
                        arrivalDate,curObj.getString("ExpirationDate"), curObj.getLong("ExpirationTS"),
                        curObj.getString("ServiceCategory"),curObj.getString("ResponseType"),
                        curObj.getString("Severity"),curObj.getString("Urgency"),
                        curObj.getString("Certinty"),curObj.getLong("CmasMsgID"),curObj.getLong("MsgID"),
                        curObj.getString("AlertText"),curObj.getLong("ThreadID"));


                // Writes into the field directly, so the caller must have created the map first,
                // as getFromFileDataStorage does.
                _cmasMessages.put(cmasObj.getMessageId(), cmasObj);


            }

        }
        catch (Exception ex){
            Log.e("CMASDataStorage","Exception in cmasMsgFromJSON: " + ex.getMessage());
        }

        return _cmasMessages;

    }

    /**
     * Searches the in-memory map only, without the lazy load the other lookups do. Alert text and
     * class description are lowercased but str is not, so an uppercase letter in str blocks a
     * match: "fire" can match "Fire Warning", "Fire" cannot.
     */
    public ArrayList<CMASObject> getCmasFromString(Context c, String str){
        ArrayList<CMASObject> cmasObjByText = new ArrayList<CMASObject>();
        for (CMASObject curObj : _cmasMessages.values()){

            if ((curObj.getAlertText() != null && curObj.getAlertText().toLowerCase().contains(str)) ||
                    CMASManager.getClassDescriptionByType(curObj.getClassType(),c).toLowerCase().contains(str)){
                cmasObjByText.add(curObj);
            }
        }

        return cmasObjByText;


    }


    public HashMap<Long,CMASObject> getFromFileDataStorage(Context ctx){

        if (_cmasMessages != null){
            Log.d("CMASDataStorage","_cmasMessages not null, returning");
            return _cmasMessages;
        }


        // Created before the file check, so a missing file leaves an empty map that counts as
        // loaded for every later call.
        _cmasMessages = new HashMap<Long,CMASObject>();
        //add data to _cmasMessages
        File dir = ctx.getFilesDir();
        File file = new File(dir, "TMCMASStorage.txt");

        if (!file.exists()){
            return _cmasMessages;
        }

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);


            // The file is read in 4096-byte chunks that are appended to one string before JSON
            // parsing.
            byte[] availData = new byte[4096];

            StringBuffer sBuf = new StringBuffer();
            while (is.read(availData) != -1) {
                sBuf.append(new String(availData));
            }

            _cmasMessages = cmasMsgFromJSON(sBuf.toString());
        }catch (Exception e) {
            Log.e(TAG, "Exception in getFromDataStorage: " + e.getMessage());

        } finally {
            try {
                if (is!=null)
                    is.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception getFromDataStorage (in finally): " + e.getMessage());
            }

        }


        return _cmasMessages;
    }
}
