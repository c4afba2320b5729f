/*
 * Reads and writes call-log rows in the CallLogs table, turning each row into a CallLogItem
 * through cursor2Object and back into column values through object2ContentValues. Every public
 * data method holds this DAO's monitor and the shared DAOFactory monitor for its whole body. The
 * read methods check the database directory, open a fresh readable handle into db, run one query,
 * and then close the cursor before the handle. The write methods skip the directory check and open
 * a writable handle. getById and getAll keep only rows under the current store key; the other
 * reads return rows of any key.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.CallLogItem;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class CallLogDAO implements IDAO<CallLogItem> {

	/**
	 * Replaced by a newly opened factory handle in every data method and closed before a normal
	 * return, so the handle given to the constructor is overwritten by the first call.
	 */
	private SQLiteDatabase db;
	/**
	 * Supplies the database handles and is the monitor that serializes this DAO with any other DAO
	 * built on the same factory.
	 */
	private DAOFactory mDaoFactory;

	public CallLogDAO(SQLiteDatabase database, DAOFactory pDaoFactory) {
		db = database;
		mDaoFactory = pDaoFactory;
	}

	/**
	 * Returns null both when no row matches and when the matching row was written under a key
	 * other than the current store key.
	 */
	@Override
	public synchronized CallLogItem getById(long id) {
		CallLogItem item = null;
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			// When the database directory is missing, FilesProvider.getInstance() is called and
			// the path is checked again; a second miss throws SQLiteException carrying the
			// external-storage state, before any open is tried.
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight
						.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()) {

					throw new SQLiteException(
							"db directory doesn't exist and couldn't be created "
									+ Environment.getExternalStorageState());
				}
			}
			// If the open fails, a checkpoint records the storage state and whether ROOT_PATH +
			// "database" exists, and then the same exception is rethrown.
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight
						.passCheckpoint("Database open failed "
								+ Environment.getExternalStorageState()
								+ " "
								+ new File(Constants.ROOT_PATH + "database")
										.exists());
				throw e;
			}
			// Locale.US keeps the numbers in ASCII digits on any device; with id 7 and key id 3
			// the query reads SELECT * FROM CallLogs WHERE CALL_Id = 7 AND CALL_KeyId = 3.
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s AND %s = %s",
					"CallLogs", "CALL_Id", id,
					"CALL_KeyId", EncryptionManager.getCurrentStoreKeyId());
			Cursor cursor = db.rawQuery(query, null);
			// Checking getCount() before moveToFirst leaves item null on an empty result; only the
			// first row is read.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				item = cursor2Object(cursor);
			}
			cursor.close();
			db.close();
		}
		return item;

	}
	
	/**
	 * Returns the contact's log with the largest Timestamp, or null if there is none; no key-id
	 * filter applies.
	 */
	public synchronized CallLogItem getNewestCallLog(long contactID) {
		CallLogItem item = null;
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			// %S upper-cases the column name to TIMESTAMP, which SQLite matches without regard to
			// case.
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %S DESC LIMIT 1",
					"CallLogs", "ContactId", contactID,
					"Timestamp");
			
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight
						.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()) {

					throw new SQLiteException(
							"db directory doesn't exist and couldn't be created "
									+ Environment.getExternalStorageState());
				}
			}
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight
						.passCheckpoint("Database open failed "
								+ Environment.getExternalStorageState()
								+ " "
								+ new File(Constants.ROOT_PATH + "database")
										.exists());
				throw e;
			}
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				item = cursor2Object(cursor);
			}
			cursor.close();
			db.close();
		}
		return item;

	}

	//get all the logs of this contact, newest first
	public synchronized ArrayList<CallLogItem> getByContactId(long id) {
		// Rows of every key are included; ContactDAO.delete relies on this list to remove all of a
		// contact's call logs.
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			ArrayList<CallLogItem> allCallLogItems = new ArrayList<CallLogItem>();
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %s DESC",
					"CallLogs", "ContactId",  id, "Timestamp");
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight
						.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
	
					throw new SQLiteException(
							"db directory doesn't exist and couldn't be created "
									+ Environment.getExternalStorageState());
				}
			}
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight
						.passCheckpoint("Database open failed "
								+ Environment.getExternalStorageState()
								+ " "
								+ new File(Constants.ROOT_PATH + "database")
										.exists());
				throw e;
			}
			Cursor result = db.rawQuery(query, null);
			// moveToFirst is false on an empty result, so the method returns an empty list, never
			// null.
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					CallLogItem tObject = cursor2Object(result);
					if (tObject != null) {
						allCallLogItems.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allCallLogItems;
		}
	}

	/**
	 * After the row is written, setID stores the new row id on the caller's object.
	 */
	@Override
	public synchronized void insert(CallLogItem object) {
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			ContentValues values = object2ContentValues(object);
			// An item whose ID is 0 or less gets no CALL_Id value, so the id that insertOrThrow
			// returns comes from the database.
			db = mDaoFactory.getWritableDatabase();
	
			// insertOrThrow already throws on an SQL or constraint error; the -1 check turns any
			// remaining failure into SQLiteException as well.
			long newId = db.insertOrThrow("CallLogs", null, values);
			if (-1 == newId) {
				throw new SQLiteException("Unable to insert to "
						+ "CallLogs" + " table");
			}
			db.close();
			object.setID(newId);
		}
	}

	/**
	 * Limited to the current store key; getEverything below returns the same mapping for every
	 * row.
	 */
	@Override
	public synchronized ArrayList<CallLogItem> getAll() {
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			ArrayList<CallLogItem> allCallLogItems = new ArrayList<CallLogItem>();
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s", "CallLogs", "CALL_KeyId", EncryptionManager.getCurrentStoreKeyId());
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight
						.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
	
					throw new SQLiteException(
							"db directory doesn't exist and couldn't be created "
									+ Environment.getExternalStorageState());
				}
			}
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight
						.passCheckpoint("Database open failed "
								+ Environment.getExternalStorageState()
								+ " "
								+ new File(Constants.ROOT_PATH + "database")
										.exists());
				throw e;
			}
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					CallLogItem tObject = cursor2Object(result);
					if (tObject != null) {
						allCallLogItems.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allCallLogItems;
		}
	}

	@Override
	public synchronized ArrayList<CallLogItem> getEverything() {
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			ArrayList<CallLogItem> allCallLogItems = new ArrayList<CallLogItem>();
			String query = String.format(Locale.US, "SELECT * FROM %s", "CallLogs");
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight
						.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
	
					throw new SQLiteException(
							"db directory doesn't exist and couldn't be created "
									+ Environment.getExternalStorageState());
				}
			}
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight
						.passCheckpoint("Database open failed "
								+ Environment.getExternalStorageState()
								+ " "
								+ new File(Constants.ROOT_PATH + "database")
										.exists());
				throw e;
			}
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					CallLogItem tObject = cursor2Object(result);
					if (tObject != null) {
						allCallLogItems.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allCallLogItems;
		}
	}

	/**
	 * Every column is rewritten, CALL_KeyId included, and exactly one row must change, otherwise
	 * SQLiteException is thrown.
	 */
	@Override
	public synchronized void update(CallLogItem object) {
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			String idAsString = String.valueOf(object.getID());
			ContentValues values = object2ContentValues(object);
			db = mDaoFactory.getWritableDatabase();
	
			if (1 != db.update("CallLogs", values, "CALL_Id"
					+ "=?", new String[] { idAsString })) {
				throw new SQLiteException(
						"Updating element doesn't exist in table "
								+ "CallLogs");
			}
			db.close();
		}

	}

	/**
	 * The count of removed rows is not checked, so deleting an id that has no row does nothing.
	 */
	@Override
	public synchronized void delete(CallLogItem object) {
		Log.v("DAO", getClass().getName().toString());
		synchronized(mDaoFactory){
			String idAsString = String.valueOf(object.getID());
			db = mDaoFactory.getWritableDatabase();
	
			db.delete("CallLogs", "CALL_Id" + "=?",
					new String[] { idAsString });
			db.close();
		}
	}

	/**
	 * CALL_Type is stored as the enum ordinal, so stored values depend on the declaration order of
	 * the call-type constants.
	 */
	@Override
	public ContentValues object2ContentValues(CallLogItem callLogItem) {
		ContentValues values = new ContentValues();
		if (0 < callLogItem.getID()) {
			values.put("CALL_Id", callLogItem.getID());
		}
		values.put("CALL_KeyId", callLogItem.getKeyID());
		values.put("ContactId", callLogItem.getContactID());
		values.put("CALL_Type", callLogItem.getCallType().ordinal());
		values.put("Timestamp", callLogItem.getCallDate());
		return values;
	}

	/**
	 * Columns are read by name, so SELECT * column order does not matter; the cursor must already
	 * be positioned on a row.
	 */
	@Override
	public CallLogItem cursor2Object(Cursor cursor) {
		CallLogItem callLogItem = new CallLogItem();
		callLogItem.setID(cursor.getInt(cursor
				.getColumnIndex("CALL_Id")));
		callLogItem.setKeyID(cursor.getInt(cursor
				.getColumnIndex("CALL_KeyId")));
		callLogItem.setContactID(cursor.getInt(cursor
				.getColumnIndex("ContactId")));
		callLogItem.setCallType(cursor.getInt(cursor
				.getColumnIndex("CALL_Type")));
		callLogItem.setCallDate(cursor.getLong(cursor
				.getColumnIndex("Timestamp")));
		return callLogItem;
	}
}
