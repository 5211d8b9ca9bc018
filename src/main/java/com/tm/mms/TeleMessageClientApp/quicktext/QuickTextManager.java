/*
 * Keeps the quick-text strings in memory and mirrors them to a private app file using Java
 * serialization. The constructor tries to load that file. On any result other than FS_OK it takes
 * the default_quick_text resource array and writes it back, so the first run creates the file.
 * Each mutator replaces the array and then calls save. Save errors are only printed, so the
 * in-memory list can differ from the file.
 */
package com.tm.mms.TeleMessageClientApp.quicktext;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class QuickTextManager
{
	private static String FILENAME = "QuickText";
	private String[] _entries;
	private static int FS_OK = 0;
	private static int FS_ERROR = 1;
	private static int FIRST_RUN = 2;

	public QuickTextManager() {
		// A missing file gives FIRST_RUN, and a read or cast failure gives FS_ERROR; both fall
		// back to the defaults and overwrite the file.
		if (load() != QuickTextManager.FS_OK) {
			
			_entries = TeleMessageAppBase.getTeleMessageAppContext().getResources().getStringArray(R.array.default_quick_text);
			save();
		}
	}

	private void save() {
		FileOutputStream fs;
		try {
			fs =  TeleMessageAppBase.getTeleMessageAppContext().openFileOutput(FILENAME,Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(_entries); 
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int load() {
		try {
			FileInputStream fs = TeleMessageAppBase.getTeleMessageAppContext().openFileInput(FILENAME);
			ObjectInputStream is = new ObjectInputStream(fs);
			_entries = (String[])is.readObject();  
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return QuickTextManager.FIRST_RUN;

		} catch (Exception e) {
			e.printStackTrace();
			return QuickTextManager.FS_ERROR;
		}
		return FS_OK;
	}

	public void setEntries(String[] entries)
	{
		_entries = entries;
		save();
	}

	public String[] getAllText()
	{
		// This returns the held array itself, so edits made through it change the list without
		// being saved.
		return _entries;	
	}

	public void addNewText(String text)
	{
		// The array grows by one: with three entries the copy has length four and the new text
		// lands at index 3.
		String[] new_entries = new String[_entries.length+1];
		int i=0;
		for (;i<_entries.length;i++)
		{
			new_entries[i]=_entries[i];
		}
		new_entries[i]=text;
		_entries=new_entries;
		save();
	}
	
	public void setAllTextAndSave(String[] text)
	{
		_entries = text;
		save();
	}
}
