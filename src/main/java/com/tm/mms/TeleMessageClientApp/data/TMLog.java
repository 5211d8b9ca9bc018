/*
 * Keeps two logs: addToLog gathers timestamped LogObject entries in an in-memory list that
 * getStrLog renders and then empties, while addToLogFile appends timestamped lines to a text file
 * on external storage from a background thread. The class is a lazily created singleton, so every
 * caller shares the same entry list. The private helpers save or load such a list as a JSON array
 * of LogObject entries in a file under the app's files directory. Each entry is stored under the
 * JSON_TS and JSON_DATA keys.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TMLog is a class that manage log file in the application. It is log history
 * of what happened in the application during run time. There are 2 different
 * Log file: (1) log file that it's mean is log (2) TMLog that holds data saved
 * from code
 * 
 */
public class TMLog {
	/**
	 * Entries added by addToLog since the last getStrLog call; getStrLog empties it after reading.
	 */
	private ArrayList<LogObject> _list;
	private static TMLog _instance;
	private static final String LOG_FILE_NAME = "MYLOG.txt";
	private static final String TMLOG_FILE_NAME = "TMLog.txt";
	
	private TMLog(){
		_list = new ArrayList<LogObject>();
	}
	
	/**
	 * Creates the shared instance on first call; the check and assignment are not synchronized.
	 */
	public static TMLog getIntance(){
		if(_instance == null){
			_instance = new TMLog();
		}
		return _instance;
	}
	
	/**
	 * Joins each entry's toString with a newline, then clears the list, so a second call without
	 * new addToLog calls returns an empty string.
	 */
	public String getStrLog(Context context){
		StringBuffer sb = new StringBuffer();
		ArrayList<LogObject> logObjs  = _list;
		if(logObjs == null){
			return "logObjs is null";
		}
		else{
			for (int i = 0; i < logObjs.size(); i++) {
				sb.append(logObjs.get(i).toString());
				sb.append("\n");
			}
		}
		logObjs.clear();
		return sb.toString();
	}
	
	/**
	 * Each call starts its own thread, and the threads lock on the constant file-name string, so
	 * concurrent appends are written one at a time and whole lines do not interleave.
	 */
	private static void writeToTMlogFile(final String item) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (TMLOG_FILE_NAME) {
					String filePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/" + TMLOG_FILE_NAME;
					File file = new File(filePath);
					FileOutputStream fileOS = null;
					byte[] info = null;
					byte[] newLine = null;

					try {
						if (!file.exists())
							file.createNewFile();
						// Opening in append mode keeps earlier lines; each item is followed by a
						// newline.
						fileOS = new FileOutputStream(file, true);
						info = item.getBytes();
						newLine = "\n".getBytes();
						fileOS.write(info);
						fileOS.write(newLine);
						fileOS.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fileOS != null) {
							try {
								fileOS.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * @param str
	 *            - String to add to log file
	 */
    public void addToLogFile(String str ){
    	// The timestamp is milliseconds since the epoch, so a call with "sent" writes a line such
    	// as "1700000000000 - sent".
    	Long when = System.currentTimeMillis();
		String sTimeStamp = when + "";
		writeToTMlogFile(sTimeStamp+" - "+str);
    }
	
	/**
	 * @param s
	 *            - String to add to TMLog
	 */
	public void addToLog(String s) {
		// Echoes to standard output as well as queuing the entry for getStrLog.
		System.out.println(s);
		Long when = System.currentTimeMillis();
		String sTimeStamp = when + "";
		LogObject log = new LogObject(sTimeStamp, s);
		_list.add(log);
	}
	
	/**
	 * Returns null when the file is absent or reading fails; otherwise it reads the file in
	 * 4096-byte chunks into one string and parses it with objsFromJSON.
	 */
	private ArrayList<LogObject> getFromDataStorage(Context context){

		File path = context.getApplicationContext().getFileStreamPath(""); // FILES_DIR
		 
		   File file = new File(path, LOG_FILE_NAME);
		   FileInputStream fileInput = null;
		   if(!file.exists()){
			   return null;
		   }
		   try{
			    fileInput =  new FileInputStream(file) ;
			    byte[] bytes = new byte[4096];
			    StringBuffer sb = new StringBuffer();
			    int read;
			    while ((read = fileInput.read(bytes)) != -1){
			    	String part = new String(bytes, 0, read);
			    	sb.append(part);
			    }
			    return objsFromJSON(sb.toString());
		   }
		   catch(IOException ex){
			   ex.printStackTrace();
		   }
		   finally{
			   if(fileInput!=null){
				   try {
					   fileInput.close();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }
			   }
		   }
		   return null;
		
	}
	
	/**
	 * A malformed input stops parsing at the first JSONException, and the entries read before it
	 * are still returned, so bad input gives a partial or empty list, never null.
	 */
	private ArrayList<LogObject> objsFromJSON(String json){
		ArrayList<LogObject> logObjs = null;
		try {
			logObjs = new ArrayList<LogObject>();
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jObj = array.getJSONObject(i);
				logObjs.add(new LogObject(jObj.getString(TMLog.LogObject.JSON_TS), jObj.getString(TMLog.LogObject.JSON_DATA)));
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return logObjs;
	}
	
	/**
	 * Serializes the whole list first, then deletes and recreates the file so its content is
	 * replaced rather than appended.
	 */
	private void writeToDataStorage(ArrayList<LogObject> list, Context context){
		String s = toJason(list);
		File path = context.getFileStreamPath(""); //FILES_DIR
		
		
		File file = new File(path, LOG_FILE_NAME);		
		FileOutputStream fileOutput = null;
		boolean f = file.mkdirs();
		System.out.println("sfs"+f);
			try {
				if(!file.exists()){
					 f = file.createNewFile();
				}
				else{
					file.delete();
					file.createNewFile();
				}
				
				fileOutput = new FileOutputStream(file);
				fileOutput.write(s.getBytes());
				fileOutput.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				if(fileOutput!=null){
					try {
						fileOutput.close();
					} catch (IOException e) {						
						e.printStackTrace();
					}
				}
			}
	}
	
	/**
	 * Each entry is serialized by toJSON and re-parsed into the array; an entry that raises
	 * JSONException is left out.
	 */
	private String toJason(ArrayList<LogObject> list){
		JSONArray logArr = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			LogObject l = list.get(i);
			try {
				logArr.put(new JSONObject(l.toJSON()));
			} catch (JSONException e) {				
			}
		}
		return logArr.toString();
	}
	

	private class LogObject {
		private String _timeStamp;
		private String _showData;
		private static final String JSON_TS = "JSON_TS";
		private static final String JSON_DATA = "JSON_DATA";
		
		/**
		 * For a timestamp "100" and data "hi" this yields "100 -  hi - ": the extra space is
		 * always added between the two parts, and a null part becomes placeholder text.
		 */
		public String toString(){
			String s = "";
			if(_timeStamp != null){
				s += _timeStamp;
				s += " - ";
			}
			else {
				s +="TimeStamp is null - ";
			}
			s +=  " ";
			if(_showData != null)
			{
				s += _showData;
				s += " - ";
			}
			else{
				s +="ShowData is null - ";
			}
			return s;
		}

		public LogObject(String timeStamp, String data) {
			_timeStamp = timeStamp;
			_showData = data;
		}

		public String getTimeStamp() {
			return _timeStamp;
		}


		public void setShowData(String showData) {
			this._showData = showData;
		}

		public String getShowData() {
			return _showData;
		}

		/**
		 * @return JSON format string of the log object
		 */
		public String toJSON(){
			JSONObject jObj = new JSONObject();
			try {
				jObj.put(JSON_TS, _timeStamp);
				jObj.put(JSON_DATA, _showData);
				return jObj.toString();
			} catch (JSONException e) {
				return null;
			}
		}
	}
	
	
}
