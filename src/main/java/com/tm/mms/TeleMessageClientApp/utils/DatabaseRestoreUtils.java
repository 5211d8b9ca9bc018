/*
 * Restores the app's encrypted database from files on external storage. getAndSetDataBaseFromSD
 * runs the steps in order. It locates tm_emg_enc.db and reads key.txt on external storage, rekeys
 * that external file in place with the key from A2PUtils.getA2PUtil, then copies it over the app's
 * database file. The rekey must precede the copy because it edits the external file, not the
 * installed one.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseRestoreUtils {
	private static String TAG = "DatabaseRestoreUtils";

	/**
	 * Only builds the path; existence is not checked, so a missing file shows up later when it is
	 * opened.
	 */
	public static File loadDatabaseFromSd() {
		File d = null;
		try {
			File sd = Environment.getExternalStorageDirectory();
			d = new File(sd, "tm_emg_enc.db");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Returns the contents of key.txt with a newline after every line, or null when the file
	 * cannot be read, since the exception is logged and swallowed.
	 */
	public static String loadPassFromSd(Context context) throws Exception {
		FileInputStream fis = null;
		String pass = null;
		try {
			File sd = Environment.getExternalStorageDirectory();
			File f = new File(sd, "key.txt");
			fis = new FileInputStream(f);
			pass = convertStreamToString(fis);
			fis.close();
		}
		catch (Exception e) {
			Log.d(TAG, "problem with #2", e);
		}
		return pass;
	}

	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	public static void reEncrypt(Context context, File db, String oldPass) {
		String newPass = A2PUtils.getA2PUtil(context);
		// trim drops the trailing newline that convertStreamToString adds; a null key from
		// loadPassFromSd throws here and is caught by getAndSetDataBaseFromSD.
		oldPass = oldPass.trim();
		String newRawPass = "";
		for (int i = 0; i < 10; i++) {
			newRawPass += oldPass.toUpperCase();
		}
		SQLiteDatabase database;
		try {
			database = SQLiteDatabase.openOrCreateDatabase(db, newRawPass, null);
		}
		catch (Exception e) {
			Log.d(TAG, "password was already changed");
			return;
		}
		database.rawExecSQL(String.format("PRAGMA rekey = '%s'", newPass));
		database.close();
	}


	/**
	 * Copies the file byte for byte in 8000-byte chunks over the app's tm_emg_enc.db, truncating
	 * the old contents. Errors are printed and swallowed, so the caller still reports success.
	 */
	public static void replaceFile(Context context, File db) {
		try {
			String path = context.getDatabasePath("tm_emg_enc.db").toString();
			FileInputStream inStream = new FileInputStream(db);
			File outFile = new File(path);
			FileOutputStream outStream = new FileOutputStream(outFile);
			byte[] buffer = new byte[8000];
			int length;
			while ((length = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}
			outStream.close();
			inStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false with a toast only for exceptions that escape the steps; a failed open in
	 * reEncrypt or a failed copy in replaceFile is swallowed and still returns true.
	 */
	public static boolean getAndSetDataBaseFromSD(Context context) {
		try {
			Log.d(TAG, "loading database");
			File rawDB = loadDatabaseFromSd();
			String oldPass = loadPassFromSd(context);
			if (rawDB == null) Log.d(TAG, "db is null");
			reEncrypt(context, rawDB, oldPass);
			replaceFile(context, rawDB);
			Log.d(TAG, "done loading database");
		}
		catch (Exception e) {
			CommonUtils.makeToast(context, "something went wrong", Toast.LENGTH_SHORT);
			e.printStackTrace();
			Log.e(TAG, "something went wrong", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the File for the app's installed database path without checking that it exists.
	 */
	public static File getEncDB(Context context) {
		File rawDB = null;
		try {
			String path = context.getDatabasePath("tm_emg_enc.db").toString();
			rawDB = new File(path);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rawDB;
	}
}
