package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;

import java.io.File;

/**
 * TMFileManager is a class that manage files created by application
 * 
 *
 */
public class TMFileManager {

	/**
	 * Only the files named below are removed or moved by the two storage methods; GROUP_FILE_NAME
	 * is not touched by either.
	 */
	public static final String SPLIT_FILE_NAME = "SplitMsgStorage.txt";
	public static final String THREADS_FILE_NAME = "ThreadsDataStorage.txt";
	public static final String CMAS_FILE_NAME = "TMCMASStorage.txt";
	public static final String CALLBACK_FILE_NAME = "callbackStorage.txt";
	public static final String PRIORITY_FILE_NAME = "priorityStorage.txt";
	public static final String GROUP_FILE_NAME = "GroupStorage.txt";

	/**
	 * @param dir
	 *            The file to delete
	 * @return True if the delete was successful
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// listFiles() gives null for a plain file or an unreadable directory. In that case
			// this returns true and never calls dir.delete().
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Child results are not checked. If one child stays behind, the directory is
					// not empty and the final delete returns false.
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// Also reached when dir does not exist, in which case delete() returns false.
		return (dir.delete());
	}

	/**
	 * A missing file is skipped quietly; a failed delete is only logged.
	 */
	private void deleteFile(File dir, String fileName) {
		File file = new File(dir, fileName);
		if (file.exists()) {
			boolean success = file.delete();
			if (!success)
				Log.e("TMFileManager", "success = " + success);
		}
	}

	/**
	 * This method delete all the files created by application
	 * 
	 * @param c
	 *            - calling class/app context
	 */
	public void deleteStorgeFiles(Context c) 
	{
		// Any exception ends the sequence quietly. Steps already done are kept and later files
		// stay in place.
		try {
			File dir = c.getFilesDir();
	
			// delete split message file
			deleteFile(dir, SPLIT_FILE_NAME);
			SplitMsgStorage.getInstance().clear();
	
			// delete thread data file
			synchronized (THREADS_FILE_NAME) {
				deleteFile(dir, THREADS_FILE_NAME);
			}
	
			// delete CMAS file
			deleteFile(dir, CMAS_FILE_NAME);
			CMASDataStorage.getInstance().clear();
	
			// delete callbacks file
			synchronized (CALLBACK_FILE_NAME) {
				deleteFile(dir, CALLBACK_FILE_NAME);
			}
	
			// delete priority file
			deleteFile(dir, PRIORITY_FILE_NAME);
		} catch (Exception e) {
		}
	}

	private void moveFile(File dir, File newFile, String fileName) {

		File file = new File(dir, fileName);
		if (file.exists()) {
			// The file keeps its name and lands in the Basic folder under the same files
			// directory.
			boolean success = file.renameTo(new File(newFile, fileName));
			if (!success)
				Log.e("TMFileManager", "success = " + success);
		}
	}

	/**
	 * This method move all storage files into the "Basic" folder inside the
	 * application files directory
	 * 
	 * @param c
	 *            - calling application context
	 */
	public void moveStorgeFiles(Context c) 
	{
		try {
		
			File dir = c.getFilesDir();
			File newFile = new File(dir, "/Basic/");
			// An earlier Basic folder and its contents are discarded, so only files moved in this
			// call end up there.
			if (newFile.exists())
				deleteDirectory(newFile);
			// A failed mkdir is only logged. Each moveFile then logs its own failed rename.
			boolean success = newFile.mkdir();
			if (!success)
				Log.e("TMFileManager", "success = " + success);
	
			// move split message file
			moveFile(dir, newFile, SPLIT_FILE_NAME);
			SplitMsgStorage.getInstance().clear();
	
			// move threads data file
			synchronized (THREADS_FILE_NAME) {
				moveFile(dir, newFile, THREADS_FILE_NAME);
			}
	
			// move CMAS file
			moveFile(dir, newFile, CMAS_FILE_NAME);
			CMASDataStorage.getInstance().clear();
	
			// move callbacks file
			synchronized (CALLBACK_FILE_NAME) {
				moveFile(dir, newFile, CALLBACK_FILE_NAME);
			}
	
			// move priority file
			moveFile(dir, newFile, PRIORITY_FILE_NAME);
		} catch (Exception e) {
		}
	}
}
