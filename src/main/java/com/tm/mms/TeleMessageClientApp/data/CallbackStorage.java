/*
 * Persists callback numbers keyed by message id through the app's content provider, with static
 * helpers to write, read, look up and delete them. Writes go through writeToDataStorage, which
 * updates rows matching a message id and inserts a row only when none matched. Reads either scan
 * every provider row into CallbackObj instances or fetch one row's number and timestamp by message
 * id. A separate reader parses a JSON array from a file in the app's files directory, using the
 * keys CallbackObj.toJSON produces. Rows can be deleted by one message id, by many message ids in
 * batches, or by thread id.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackStorage {

    private static String TAG = CallbackStorage.class.getSimpleName();
	
	/**
	 * Returns every stored callback; the list is empty when the provider has no rows or the query
	 * fails.
	 */
	public static ArrayList<CallbackObj> getCallbackFromDataStorage(Context context)
	{
		return getFromDataStorage(context);
	}
	
	/**
	 * A null list is ignored; writing happens only when a list is given.
	 */
	public static void addCallbacksToDataStorage(ArrayList<CallbackObj> callbacks, Context context)
	{
		if(callbacks != null)
		{
            writeToDataStorage(callbacks, context);
		}
	}
	
	/**
	 * Wraps a single callback in a one-element list so it takes the same update-or-insert path.
	 */
	public static void addCallbackToDataStorage(CallbackObj callback, Context context)
	{
		ArrayList<CallbackObj> list = new ArrayList<CallbackObj>();
		list.add(callback);
		addCallbacksToDataStorage(list, context);
	}

    /**
     * Yields the first matching row's number and timestamp; when nothing matches or the query
     * throws, the pair is (null, -1).
     */
    public static Pair<String, Long> getCallbackNumberByMsgId(long msgId, Context context){
        String callbackNumber = null;
        long timeStamp = -1;
        Cursor cursor = null;
        try{
            String[] args = new String[] { Long.toString(msgId) };
            cursor = SqliteWrapper.query(
                    context,
                    context.getContentResolver(),
                    TMAppContentProvider.CALLBACK_CONTENT_URI,
                    null,
                    "msg_id=?", args, null);
            // moveToFirst is false on an empty result, which leaves the defaults in place.
            if (cursor != null && cursor.moveToFirst()){
                int callbackNumberColIdx = cursor.getColumnIndex("callback_number");
                int timeStampColIdx = cursor.getColumnIndex("timestamp");
                callbackNumber = cursor.getString(callbackNumberColIdx);
                timeStamp = cursor.getLong(timeStampColIdx);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return new Pair<String, Long>(callbackNumber, timeStamp);
    }

    /**
     * Looks up by message id alone and returns only the number from the pair, or null when no row
     * matches.
     */
    public static String getCallbackNumberByMsgIdAndTS(long msgId, long timeStamp, Context context){
        Pair<String, Long> p = getCallbackNumberByMsgId(msgId, context);
        return p.first;
    }

    /**
     * Upserts each callback: first an update of rows with its msg_id, then an insert when that
     * update touched no rows.
     */
    private static void writeToDataStorage(ArrayList<CallbackObj> callbackObjs, Context context){
        ContentValues values = new ContentValues(4);
        try {
            // The catch sits outside the loop, so an exception on one entry skips all entries
            // after it.
            for (CallbackObj callbackObj : callbackObjs){
                int update = 0;
                // The same ContentValues is reused, so it is cleared to drop the msg_id added for
                // an earlier entry's insert.
                values.clear();
                String[] args = new String[]{
                        callbackObj.getMsgId() + ""
                };
                values.put("thread_id", callbackObj.getThreadId());
                values.put("timestamp", callbackObj.getMsgTs());
                values.put("callback_number", callbackObj.getCallbackNumber());

                update = SqliteWrapper.update(
                        context,
                        context.getContentResolver(),
                        UriDeclarationsApp.TMCallback.CONTENT_URI,
                        values,
                        "msg_id = ?", args);
                // msg_id is added only on the insert path because the update already selects rows
                // by it in the where clause.
                if (update < 1){
                    values.put("msg_id", callbackObj.getMsgId());
                    SqliteWrapper.insert(
                            context,
                            context.getContentResolver(),
                            UriDeclarationsApp.TMCallback.CONTENT_URI,
                            values);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

	/**
	 * Scans all rows with no selection and turns each into a CallbackObj with all four fields
	 * filled in.
	 */
	private static ArrayList<CallbackObj> getFromDataStorage(Context context)
	{
        ArrayList<CallbackObj> callbacks = new ArrayList<CallbackObj>();
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context,
                    context.getContentResolver(),
                    UriDeclarationsApp.TMCallback.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null){

                int msgIdColIdx = cursor.getColumnIndex("msg_id");
                int callbackNumberColIndex = cursor.getColumnIndex("callback_number");
                int threadIdColIdx = cursor.getColumnIndex("thread_id");
                int timeStampColIdx = cursor.getColumnIndex("timestamp");

                // moveToNext starts before the first row, so this visits every row and does
                // nothing on an empty cursor.
                while (cursor.moveToNext()){
                    long msgId = cursor.getLong(msgIdColIdx);
                    String callbackNumber = cursor.getString(callbackNumberColIndex);
                    long threadId = cursor.getLong(threadIdColIdx);
                    long timeStamp = cursor.getLong(timeStampColIdx);
                    CallbackObj obj = new CallbackObj(msgId, callbackNumber, threadId, timeStamp);
                    callbacks.add(obj);
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "", ex);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
		return callbacks;
	}

    /**
     * Entries parsed before a JSONException stay in the returned list, so bad input yields a
     * partial or empty list.
     */
    private static ArrayList<CallbackObj> callbackFromJSON(String jsonData) {
        ArrayList<CallbackObj> callbacks = new ArrayList<CallbackObj>();
        try {
            JSONArray jsonData_as_array = new JSONArray(jsonData);
            for (int i = 0; i < jsonData_as_array.length(); ++i) {
                JSONObject jsonObj = jsonData_as_array.getJSONObject(i);
                // The JSON carries no thread id or timestamp, so both are set to 0.
                CallbackObj obj = new CallbackObj(jsonObj.getLong(CallbackObj.JSON_MSG_ID_STR), jsonObj.getString(CallbackObj.JSON_CALLBACK_NUMBER_STR), 0L, 0L);
                callbacks.add(obj);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return callbacks;
    }

    /**
     * Returns an empty list when the file does not exist or reading fails.
     */
    public static ArrayList<CallbackObj> getFromFileDataStorage(Context context)
    {
        ArrayList<CallbackObj> callbacks = new ArrayList<CallbackObj>();
        // Locks on a string literal, which Java interns, so any code that synchronizes on the same
        // literal shares this lock.
        synchronized("callbackStorage.txt")
        {
            File filesDir = context.getFilesDir();
            File file = new File(filesDir, "callbackStorage.txt");

            if (file.exists())
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(file);
                    byte[] b = new byte[4096];
                    StringBuffer sb = new StringBuffer();
                    int read;
                    // Reads in 4096-byte chunks, appending each chunk's decoded text until read
                    // returns -1 at end of file.
                    while ((read = fis.read(b)) != -1)
                    {
                        sb.append(new String(b, 0, read));
                    }
                    callbacks = callbackFromJSON(sb.toString());
                }
                catch (IOException e)
                {
                    Log.e(TAG, "", e);
                } finally {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "", e);
                        }
                    }
                }
            }
        }
        return callbacks;
    }

    /**
     * @param msgId - array of message ids
     * @param context - Context
     * @return number of messages that was deleted
     */
    public static int deleteCallbackByMsgId(long[] msgId, Context context){
        int rowDeleted = 0;
        // A null or empty array deletes nothing and returns 0.
        if (msgId != null && msgId.length != 0){
            int j = 0;
            // j walks the whole array while i counts ids in the current batch; for 2500 ids this
            // issues three deletes of 1000, 1000 and 500.
            while (j < msgId.length){
                int batchSize = 1000;
                int i = 0;
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                while (i < batchSize && j < msgId.length) {
                    // Ids 7 and 9 build "(7 ,9 ," here.
                    sb.append(msgId[j] + " ,");
                    j++;
                    i++;
                }
                // Removes the trailing comma, so "(7 ,9 ," becomes "(7 ,9 " and then "(7 ,9 )"
                // once the parenthesis is closed.
                sb.deleteCharAt(sb.lastIndexOf(","));
                sb.append(")");
                String where = "msg_id in " + sb.toString();
                // Sums the rows each batch reports, giving the total deleted across all batches.
                rowDeleted += SqliteWrapper.delete(
                        context,
                        context.getContentResolver(),
                        TMAppContentProvider.CALLBACK_CONTENT_URI,
                        where,
                        null
                );
            }
        }
        return rowDeleted;
    }

    /**
     * @param context - Context
     * @return number of messages that was deleted
     */
    public static int deleteCallbackByMsgId(long msgId, Context context){
        int rowsDeleted = 0;
        try{
            rowsDeleted = SqliteWrapper.delete(
                    context,
                    context.getContentResolver(),
                    TMAppContentProvider.CALLBACK_CONTENT_URI,
                    "msg_id = ? ",
                    new String[]{
                            Long.toString(msgId)
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return rowsDeleted;
    }

    /**
     * Removes every callback row stored for the thread, returning the provider's count or 0 on an
     * exception.
     */
    public static int deleteCallbackByThreadId(long threadId, Context context){
        int rowsDeleted = 0;
        try{
            rowsDeleted = SqliteWrapper.delete(
                    context,
                    context.getContentResolver(),
                    TMAppContentProvider.CALLBACK_CONTENT_URI,
                    "thread_id = ? ",
                    new String[]{
                            Long.toString(threadId)
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return rowsDeleted;
    }
}
