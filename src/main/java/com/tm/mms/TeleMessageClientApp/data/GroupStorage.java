/*
 * Keeps group membership entries, each a group id, contact id, chosen number and type, in one
 * in-memory list shared through a lazily created singleton. The list is loaded from a JSON file in
 * the app's files directory by the first method that finds it null, and after that every query and
 * change works on that same list. Each change rewrites the whole file on a background thread.
 * Changes take the list's own lock, while file reads and writes also share a lock on the file-name
 * literal, so a load never overlaps a save.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class GroupStorage{

	/**
	 * Null until the first method that needs it loads it; the background save threads then read
	 * this same list object.
	 */
	private ArrayList<GroupObj> _groupObjs;
	private static GroupStorage _instance;
	private GroupStorage(){
		
	}
	
	/**
	 * Only creates the instance; loading the entries waits for the first method that needs them.
	 */
	public static GroupStorage getInstance(){
		if(_instance ==  null)
			_instance = new GroupStorage();
		
		return _instance;
	}
	
	/**
	 * Nothing is written when the list is already empty. Otherwise the saved file becomes an empty
	 * JSON array.
	 */
	public void deleteAllGroupsFromDataStorage(Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}
		if(_groupObjs != null && _groupObjs.size() != 0){
			synchronized (_groupObjs) {
				_groupObjs.clear();
			}
			writeToDataStorage(_groupObjs, context);
		}
	}
	
	public void clear(){
		synchronized (_groupObjs) {
			_groupObjs.clear();
		}
	}
	
	/**
	 * The index stays put after a removal, so the entry that slides into that slot is tested next.
	 * For example, deleting group 5 from [5, 5, 7] removes at slot 0 twice, then keeps 7.
	 */
	public void deleteGroupFromDataStorage(long groupId, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}
		if(_groupObjs != null && _groupObjs.size() != 0){
			int i =0;			
			synchronized (_groupObjs) {
				while(i < _groupObjs.size()){				
					GroupObj groupObj = _groupObjs.get(i);
					if(groupObj.getGroupId() == groupId)
						_groupObjs.remove(groupObj);
					else
						i++;
				}
			}
			writeToDataStorage(_groupObjs, context);
		}
	}
	
	/**
	 * Both ids must match, so the contact's entries under other groups stay; the save is requested
	 * while the list lock is held.
	 */
	public void deleteContactFromGroup(long groupId, long contactId, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}
		synchronized (_groupObjs) {
			if(_groupObjs != null && _groupObjs.size() != 0){
				int i =0;			
				while(i < _groupObjs.size()){				
					GroupObj groupObj = _groupObjs.get(i);
					if(groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId)
						_groupObjs.remove(groupObj);
					else
						i++;
				}
				writeToDataStorage(_groupObjs, context);
			}
		}
	}		
	
	/**
	 * The stored type is compared with equals, so the match is case-sensitive and exact.
	 */
	public  synchronized void deleteEntryFromGroups(Long groupId, long contactId,
			String type, Context context) {
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}
		synchronized (_groupObjs) {
			if(_groupObjs != null && _groupObjs.size() != 0){

				int i =0;	
				while(i < _groupObjs.size()){	
					GroupObj groupObj = _groupObjs.get(i);
					if(groupObj.getGroupId() == groupId && groupObj.getContactId() == contactId && groupObj.getType().equals(type))
						_groupObjs.remove(groupObj);
					else
						i++;
				}
				writeToDataStorage(_groupObjs, context);
			}
		}

	}
	
	/**
	 * Entries count as duplicates when group, contact and chosen number match, with two nulls
	 * equal; the type is not compared. For example, with (3, 8, "555", home) stored, (3, 8, "555",
	 * work) is dropped and nothing is saved.
	 */
	public void addGroupToDataStorage(GroupObj groupObj, Context context){
		if(groupObj != null){
		
			if(_groupObjs ==null){
				_groupObjs = getFromDataStorage(context);
			}
			boolean toAdd = true;
			for(int i=0;i<_groupObjs.size();i++){
				String existingNumber = _groupObjs.get(i).getChosenNumber();
				if(_groupObjs.get(i).getGroupId() ==  groupObj.getGroupId()
					&& _groupObjs.get(i).getContactId() == groupObj.getContactId()
					&& (existingNumber == null ? groupObj.getChosenNumber() == null : existingNumber.equals(groupObj.getChosenNumber()))){
						toAdd = false;
					}
			}			
			
			if(!toAdd){
				return;
			}
			synchronized (_groupObjs) {
				_groupObjs.add(groupObj);
			}
			writeToDataStorage(_groupObjs, context);
		
		}
	}
	
	/**
	 * Unlike the single-entry add, there is no duplicate check here; the whole batch is saved
	 * once.
	 */
	public void addGroupsToDataStorage(ArrayList<GroupObj> groups, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}
		synchronized (_groupObjs) {
			_groupObjs.addAll(groups);
		}
		writeToDataStorage(_groupObjs, context);
	}
	
	
	/**
	 * Returns the contact of the first entry for the group in list order, or -1 when the group has
	 * none.
	 */
	public long getContactIdByGroupId(long groupId, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}
		for(GroupObj groupObj : _groupObjs){
			if(groupObj.getGroupId() == groupId)
				return groupObj.getContactId();
		}
		
		return -1;
	}
	
	/**
	 * Gathers numbers from every matching entry in list order, skipping null or empty ones;
	 * returns an empty list when nothing matches.
	 */
	public ArrayList<String> getNumberByGroupIdandContactId(long groupId, long contactId, Context context){
		ArrayList<String> numbers = new ArrayList<String>();
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}		
		for(GroupObj groupObj : _groupObjs){
			if(groupObj.getGroupId() == groupId 
					&& groupObj.getContactId() == contactId && groupObj.getChosenNumber() != null && !groupObj.getChosenNumber().equals(""))
				{					
				numbers.add(groupObj.getChosenNumber());
				}
		}
		
		return numbers;
	}	
	
	/**
	 * One type per matching entry, so the same type can appear more than once.
	 */
	public ArrayList<String> getTypesbyGroupIdandContactId(long groupId, long contactId, Context context){
		ArrayList<String> types = new ArrayList<String>();
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}	
		
		synchronized (_groupObjs) {
			for(GroupObj groupObj : _groupObjs){
				if(groupObj.getGroupId() == groupId 
						&& groupObj.getContactId() == contactId && groupObj.getType() != null){					
					types.add(groupObj.getType());
				}
			}	
		}
			
		return types;
		
	}
	
	/**
	 * A null type matches only entries whose stored type is null.
	 */
	public String getNumberByGroupIdandContactIdandType(long groupId, long contactId, String type, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}	
		
		synchronized (_groupObjs) {
			for(GroupObj groupObj : _groupObjs){
				if(groupObj.getGroupId() == groupId 
						&& groupObj.getContactId() == contactId
						&& (type == null ? groupObj.getType() == null : type.equals(groupObj.getType()))){
					// the first matching entry decides; an empty number yields null
					if(groupObj.getChosenNumber() != null && !groupObj.getChosenNumber().equals(""))
						return groupObj.getChosenNumber();
					return null;
				}
				
			}	
		}
		return null;
	}
	
	/*
	 * Counts the number of unique users in a group, as one user can have multiple entries
	 * @param groupId id of the group
	 * @param context 
	 * @return the number of unique contacts in a group
	 */
	public int getGroupSize(long groupId, Context context){
		// The map serves as a set keyed by contact id. Entries (4, 10), (4, 10) and (4, 11) give a
		// size of 2 for group 4.
		HashMap<Long, Integer> contactIds = new HashMap<Long, Integer>();
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}	
		
		synchronized (_groupObjs) {
			for(GroupObj groupObj : _groupObjs){
				if(groupObj.getGroupId() == groupId ){					
					contactIds.put(groupObj.getContactId(), 0);
				}				
			}
		}
		return contactIds.entrySet().size();
	}
	
	/**
	 * The first entry matching both ids and the number ends the search, so a later entry with a
	 * non-empty type is never reached. A null or empty type on that first entry gives null.
	 */
	public String getTypeByGroupIdandContactIdandChosenNumber(long groupId, long contactId, String chosenNumber, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}	
		for(GroupObj groupObj : _groupObjs){
			if(groupObj.getGroupId() == groupId 
					&& groupObj.getContactId() == contactId && (chosenNumber == null ? groupObj.getChosenNumber() == null : chosenNumber.equals(groupObj.getChosenNumber()))){
				if(groupObj.getType() != null && (!groupObj.getType().equals("")))
					return groupObj.getType();

				break;
			}
		}			
		return null;
	}	
	
	/*
	 * Checks to see if a certain entry exists in the storage
	 * @param groupId
	 * @param contactId
	 * @param chosenNumber
	 * @param type
	 * @param context
	 * @return true if the contact and all its details exist in a group.
	 */
	public boolean existsInStorage(long groupId, long contactId, String chosenNumber, String type, Context context){
		if(_groupObjs ==null){
			_groupObjs = getFromDataStorage(context);
		}	
		
		// The scan does not stop at a match. The number must match exactly, and the type matches
		// ignoring case.
		boolean isExists =  false;
		for(GroupObj groupObj : _groupObjs){
			// Null entries and entries with a null number or type are skipped.
			if(groupObj == null || groupObj.getChosenNumber() == null || groupObj.getType() == null)
				continue; 
			if(groupObj.getGroupId() == groupId 
					&& groupObj.getContactId() == contactId && groupObj.getChosenNumber().equals(chosenNumber)&& groupObj.getType().equalsIgnoreCase(type)){		
				isExists = true;
			}
		}			
		return isExists;
	}
	
	/**
	 * Reads the array that toJSON writes, with the keys groupID, contactID, chosenNumber and type.
	 * Text that is not a JSON array gives an empty list.
	 */
	private ArrayList<GroupObj> threadsFromJSON(String response){
		ArrayList<GroupObj> groupObjs = new ArrayList<>();
		JSONArray jsonAr;
		try {
			jsonAr = new JSONArray(response);
			for(int i = 0;i < jsonAr.length();i++){
				JSONObject jsonObj = jsonAr.getJSONObject(i);
				// A missing or non-integer id throws JSONException, which ends parsing and
				// keeps only the entries read before it. A missing number or type is read as null.
				groupObjs.add(new GroupObj(jsonObj.getInt("groupID"),jsonObj.getInt("contactID"),jsonObj.optString("chosenNumber", null),jsonObj.optString("type", null)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return groupObjs;

	}

	/**
	 * Each entry's own JSON string is parsed back into an object. An entry whose string fails to
	 * parse is left out without any report.
	 */
	private String toJSON(ArrayList<GroupObj> objs){
		JSONArray jsonAr = new JSONArray();
		for(int i = 0;i < objs.size();i++){
			JSONObject jsonObj;
			GroupObj groupObj = objs.get(i);
			try {
				jsonObj = new JSONObject(groupObj.toJSON());
				jsonAr.put(jsonObj);
			} catch (JSONException e) {
			} 
		}

		return jsonAr.toString();
	}

	/**
	 * Each save runs on its own thread, so callers return before the file is written. The list is
	 * the shared cache itself, so the JSON reflects its contents when the thread runs, not when
	 * the save was requested. It is read under the list's lock, which every change takes.
	 */
	private void writeToDataStorage(final ArrayList<GroupObj> threads,final Context context){
		// Saves requested one after another run on separate threads, so they may write in any
		// order. Each one writes the list as it stands when its turn comes.
		new Thread(new Runnable(){
			public void run(){
				// String literals are interned, so this is the same lock object used in
				// getFromDataStorage. That keeps a load from reading a half-written file.
				synchronized ("GroupStorage.txt") {
					String response;
					synchronized (threads) {
						response = toJSON(threads);
					}
					FileOutputStream fos = null;
					File path = context.getFilesDir();
					File file = new File(path, "GroupStorage.txt");
					try{
						// An existing file is deleted and recreated, so the file ends up holding
						// only the new JSON text.
						if(!file.exists()){
							file.createNewFile();
						}
						else{
							file.delete();
							file.createNewFile();
						}
						fos = new FileOutputStream(file);

						// The text is encoded with the platform default charset, which is the same
						// charset the loader uses to decode it.
						fos.write(response.getBytes());
						fos.flush();		
					}catch (IOException e) {
						e.printStackTrace();
					}finally{

						if(fos != null){
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the whole file in 4096-byte chunks before parsing. A missing file or a read error
	 * gives an empty list, and the caller then keeps that list as the cache.
	 */
	private ArrayList<GroupObj> getFromDataStorage(Context context){
		synchronized ("GroupStorage.txt") {
			ArrayList<GroupObj> groupObjs = new ArrayList<>();
			FileInputStream fis = null;
			File path = context.getFilesDir();
			File file = new File(path, "GroupStorage.txt");
			if(file.exists()){

				try{
					fis = new FileInputStream(file);
					byte[] buffer = new byte[4096];
					StringBuffer fileContent = new StringBuffer();


					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int read;
					while((read = fis.read(buffer)) != -1){
						bytes.write(buffer, 0, read);
					}
					fileContent.append(new String(bytes.toByteArray()));


					groupObjs = threadsFromJSON(fileContent.toString());

				}catch (IOException e) {
					e.printStackTrace();
				}finally{

					if(fis != null){
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return groupObjs;
		}

	}
	

}
