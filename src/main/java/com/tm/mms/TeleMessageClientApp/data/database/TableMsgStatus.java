/*
 * Keeps one row per message and recipient device in table_msg_status, holding that recipient's
 * read and delivered dates. It creates and recreates the table and writes rows to it in bulk
 * through a SQLCipher database. Callers add recipients with insertStatusValuesToTable, which turns
 * addresses into ContentValues through convertStatusDataToContentValues, and later record status
 * with updateTableMsgStatus, which passes the rows to bulkUpdateMsgStatus. Both bulk methods take
 * the shared MUTEX and the writable database from TMDatabaseHelper, and run their statements in
 * one transaction. Each catches exceptions thrown inside its try block, so a failure there rolls
 * that batch back without throwing to the caller.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.ContentValues;
import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class TableMsgStatus {
	public static final String TABLE_MSG_STATUS = "table_msg_status";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_MSG_ID_INDEX = "msg_id_index";
	public static final String COLUMN_DEVICE_VALUE = "device_value";

	public static final String COLUMN_MSG_STATUS_READ_DATE = "msg_status_read_date";
	public static final String COLUMN_MSG_STATUS_DELIVERED_DATE = "msg_status_delivered_date";
	
	/**
	 * Lists the five table columns in schema order; COLUMN_MSG_ID_INDEX names an index, not a
	 * column, so it is left out.
	 */
	public static final String[] TABLE_MSG_STATUS_ALL_COLUMNS = {
		COLUMN_ID, COLUMN_MSG_ID, COLUMN_DEVICE_VALUE, COLUMN_MSG_STATUS_READ_DATE, COLUMN_MSG_STATUS_DELIVERED_DATE };

	// Database creation SQL statement
	private static final String DATABASE_CREATE = " create table if not exists " + TABLE_MSG_STATUS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_MSG_ID + " integer, " + COLUMN_DEVICE_VALUE + " text, " 
			+ COLUMN_MSG_STATUS_READ_DATE + " integer default 0, "
			+ COLUMN_MSG_STATUS_DELIVERED_DATE + " integer default 0);";

	/**
	 * Indexes msg_id, which every update in bulkUpdateMsgStatus filters on; it has no IF NOT
	 * EXISTS, so it may be created only once per table.
	 */
	private static final String INDEX_CREATE = " CREATE INDEX " + COLUMN_MSG_ID_INDEX + " ON " + TABLE_MSG_STATUS + "(" + COLUMN_MSG_ID + ")";
	/**
	 * A static lock shared by both bulk methods, so that within this process an insert batch and
	 * an update batch never run their transactions at the same time.
	 */
	private static final Object MUTEX = new Object();

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		db.execSQL(INDEX_CREATE);
	}

	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(TableSettings.class.getName(), "Upgrading database from version "
	            + oldVersion + " to " + newVersion
	            + ", which will destroy all old data");
	    
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG_STATUS);
	    onCreate(db);
	  }

	/**
	 * Inserts each entry as a new row, reading only msg_id and device_value and always writing 0
	 * as the read and delivered dates. One compiled statement is rebound and run per entry inside
	 * a single transaction. An empty list commits an empty transaction and returns 0.
	 */
	public static int bulkInsertMsgStatus(Context context, ArrayList<ContentValues> values) {
		
		Log.d("ServerContactUtils", "start bulkInsertMsgStatus : count=" + values.size());
		int insertCount = 0;
		synchronized (MUTEX) {			
			SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
			try {
				db.beginTransaction();
				String insertStatement = "INSERT INTO " + TableMsgStatus.TABLE_MSG_STATUS + " (" 
			            + TableMsgStatus.COLUMN_MSG_ID + ", " + TableMsgStatus.COLUMN_DEVICE_VALUE + ", " + TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE + ", " 
			            + TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE + ") "
			            + "   VALUES (?, ?, ?, ?)";
			    SQLiteStatement statement = db.compileStatement(insertStatement);
				for (int i = 0; i < values.size(); i++) {
					ContentValues cv = values.get(i);
					// getAsString turns the Long message id into its decimal text, and the integer
					// column's affinity stores it back as an integer.
					statement.bindString(1, cv.getAsString(TableMsgStatus.COLUMN_MSG_ID));
					statement.bindString(2, cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
					statement.bindLong(3, 0);
					statement.bindLong(4, 0);
					statement.execute();
					insertCount++;
				}
				statement.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		Log.d("ServerContactUtils", "end bulkInsertMsgStatus " + insertCount + " contacts");
		return insertCount;
	}
	
	
	/**
	 * Updates the dates on the rows of one message, one entry per recipient, and sums the
	 * changed-row counts from executeUpdateDelete. A single entry can change several rows because
	 * the device is also matched with LIKE. The three statements are compiled once and rebound for
	 * every entry.
	 */
	public static int bulkUpdateMsgStatus(Context context, ArrayList<ContentValues> values, long messageId) {
		
		Log.d("TableMsgStatus", "start bulkUpdateMsgStatus count of updates needed = " + values.size());
		
		int updateCount = 0;
		synchronized (MUTEX) {			
			SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
			try {
				db.beginTransaction();
				
				// messageId is a long, so it goes into the SQL as plain digits; only the dates and
				// the two device arguments are bound.
				String updateStatementBoth = "UPDATE " + TABLE_MSG_STATUS + " SET " + TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE + " = ?, "
			            + TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE+ " = ? "
			            + " WHERE " +  COLUMN_MSG_ID + " = " + messageId + " AND (" + TableMsgStatus.COLUMN_DEVICE_VALUE + "=? OR " 
			            + TableMsgStatus.COLUMN_DEVICE_VALUE + " like ?)";
				
				String updateStatementRead = "UPDATE " + TABLE_MSG_STATUS + " SET " + TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE + " = ?  "
			            + " WHERE " +  COLUMN_MSG_ID + " = " + messageId + " AND (" + TableMsgStatus.COLUMN_DEVICE_VALUE + "=? OR " 
			            + TableMsgStatus.COLUMN_DEVICE_VALUE + " like ?)";
				
				String updateStatementDeliverd = "UPDATE " + TABLE_MSG_STATUS + " SET " 
			            + TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE+ " = ?  "
			            + " WHERE " +  COLUMN_MSG_ID + " = " + messageId + " AND (" + TableMsgStatus.COLUMN_DEVICE_VALUE + "=? OR " 
			            + TableMsgStatus.COLUMN_DEVICE_VALUE + " like ?)";
			    SQLiteStatement statementRead = db.compileStatement(updateStatementRead);
			    SQLiteStatement statementDelivered = db.compileStatement(updateStatementDeliverd);
			    SQLiteStatement statementBoth = db.compileStatement(updateStatementBoth);
			    
			    String deviceNum;
				for (int i = 0; i < values.size(); i++) {
					ContentValues cv = values.get(i);
					// deviceNum is whatever CommonUtils.subPhoneNumber returns for the entry's
					// address; it feeds the LIKE argument below.
					deviceNum = CommonUtils.subPhoneNumber(cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
					
					// The branch depends on which keys are present. Both dates use statementBoth,
					// and a read date alone uses statementRead. Anything else, including an entry
					// with neither key, uses statementDelivered, which then writes 0 as the
					// delivered date.
					if (cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE) && cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE)) {
						statementBoth.bindLong(1, (cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE)?cv.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE):0));
						statementBoth.bindLong(2, (cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE)?cv.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE):0));
						statementBoth.bindString(3, cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
						// If the address equals deviceNum ignoring case, the LIKE argument is the
						// address itself with no wildcard. Otherwise it is "%" plus deviceNum,
						// matching any device_value that ends with it. For example, if deviceNum
						// came back as "5551234", the pattern "%5551234" matches "5551234" and
						// "+15551234".
						statementBoth.bindString(4, 
								cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE).equalsIgnoreCase(deviceNum)?cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE) : "%" + deviceNum);
						updateCount += statementBoth.executeUpdateDelete();
					}					
					else if (cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE)) {
						statementRead.bindLong(1, (cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE)?cv.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_READ_DATE):0));
						statementRead.bindString(2, cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
						statementRead.bindString(3, 
								cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE).equalsIgnoreCase(deviceNum)?cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE) : "%" + deviceNum);
						updateCount += statementRead.executeUpdateDelete();
					}
					else {
						statementDelivered.bindLong(1, (cv.containsKey(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE)?cv.getAsLong(TableMsgStatus.COLUMN_MSG_STATUS_DELIVERED_DATE):0));
						statementDelivered.bindString(2, cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE));
						statementDelivered.bindString(3, 
								 cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE).equalsIgnoreCase(deviceNum) ?
								 cv.getAsString(TableMsgStatus.COLUMN_DEVICE_VALUE) : "%" + deviceNum);
						updateCount += statementDelivered.executeUpdateDelete();
					}
				}
				statementBoth.close();
				statementRead.close();
			    statementDelivered.close();
								
				// Without this call, endTransaction in the finally block rolls back every update
				// in the batch.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("TableMsgStatus", "bulkUpdateMsgStatus", e);
			} finally {
				db.endTransaction();
			}
		}
		Log.d("TableMsgStatus", "end bulkUpdateMsgStatus " + updateCount + " updates");
		return updateCount;
	}
	
	/**
	 * convertStatusDataToContentValues already inserts and clears each full batch of 500, so this
	 * call inserts only the remainder. With 1203 phones, two batches of 500 go in there and the
	 * last 203 go in here, each batch in its own transaction.
	 */
	public static void insertStatusValuesToTable(Context context, Long mid, ArrayList<String> phones) {
		ArrayList<ContentValues> bulkMessageStatusCvs = new ArrayList<ContentValues>();
		convertStatusDataToContentValues(context, mid, phones, bulkMessageStatusCvs);
		if (bulkMessageStatusCvs.size() > 0)
			bulkInsertMsgStatus(context, bulkMessageStatusCvs);
	}
	
	/**
	 * Hands bulkUpdateMsgStatus a new ArrayList holding the same entries, and drops the count it
	 * returns.
	 */
	public static void updateTableMsgStatus(Context context, ArrayList<ContentValues> values, long messageId) throws Exception {
		ArrayList<ContentValues> bulkMessageStatusCvs = new ArrayList<ContentValues>(values);
		bulkUpdateMsgStatus(context, bulkMessageStatusCvs, messageId);
	}

	/**
	 * Converts the given addresses into ContentValues and collects them in
	 * bulkMessageStatusCvs; each time 500 are collected they are inserted with
	 * bulkInsertMsgStatus and the list is cleared. Any remainder is left in
	 * the list for the caller.
	 * 
	 * @return the number of rows inserted by this call
	 */
	public static int convertStatusDataToContentValues(Context context, Long messageId, ArrayList<String> addresses,
			ArrayList<ContentValues> bulkMessageStatusCvs) {

		
		int inserts = 0;
		
		for (String address : addresses) {
			ContentValues cv = new ContentValues(2);
			cv.put(TableMsgStatus.COLUMN_MSG_ID, messageId);
			cv.put(TableMsgStatus.COLUMN_DEVICE_VALUE, address);
			bulkMessageStatusCvs.add(cv);
			// The check follows each add, so a batch is flushed as soon as it reaches 500, and the
			// list holds at most 499 entries on return.
			if (bulkMessageStatusCvs.size() >= 500) {
				inserts += bulkInsertMsgStatus(context, bulkMessageStatusCvs);
				bulkMessageStatusCvs.clear();
			}
		}
		return inserts;
	}
}
