/*
 * Stores and reads SMS records in the SQLite table SMSHistory, encrypting the message text on
 * write and decrypting it on read. Each public data method locks both this instance and the shared
 * DAOFactory, takes a fresh database handle from the factory, runs one statement and closes the
 * handle before returning. Readers first make sure the database directory exists, asking
 * FilesProvider to create it, and report open failures through TestFlight before rethrowing. Rows
 * become SMSItem objects through cursor2Object, which also looks up the contact's number, and rows
 * it cannot map are left out. Rows are addressed by Timestamp because the table has no ID column.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.exceptions.SmsStoreLimitExceededException;
import com.lornelix.models.SMSItem;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SMSItemDAO implements IDAO<SMSItem> {
	/**
	 * Each method overwrites this with the handle it opens and closes it before returning, so the
	 * handle passed to the constructor is replaced on first use.
	 */
	private SQLiteDatabase db;
	private Context mContext;
	private DAOFactory mDaoFactory;

	public SMSItemDAO(SQLiteDatabase database, Context pContext, DAOFactory pDaoFactory) {
		db = database;
		mContext = pContext;
		mDaoFactory = pDaoFactory;
	}
	
	/**
	 * Always throws; rows are found by their Timestamp, which update and delete take from
	 * SMSItem.getDate().
	 */
	public synchronized SMSItem getById(long id) {
		throw new UnsupportedOperationException("This table doesn't have column ID. Use TIMESTAMP column instead.");
	}
	/**
	 * Returns the most recent SMS for the contact, or null when the contact has no rows or the row
	 * fails to map.
	 */
	public synchronized SMSItem getNewestSMS(long contactID) {
		SMSItem item = null;
		
		Log.v("DAO",  getClass().getName().toString());		
		// Holding the factory's lock makes this wait for any other code that locks the same
		// factory.
		synchronized (mDaoFactory) {
			// The id is formatted straight into the SQL as a number, e.g. contactID 42 gives "...
			// WHERE ContactId = 42 ORDER BY TIMESTAMP DESC LIMIT 1"; %S upper-cases the column
			// name, which SQLite matches without regard to case.
			String query = String.format(
					Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %S DESC LIMIT 1",
					"SMSHistory",
					"ContactId",
					contactID,
					"Timestamp");

			// The directory is checked again after FilesProvider.getInstance(), and only a second
			// miss throws, with the external storage state in the message.
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance(); // if we need to create the db dirs, this should do it.
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			
			// On an open failure, TestFlight gets the storage state and whether the database
			// folder under ROOT_PATH exists, then the same exception is rethrown.
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
						new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			
			Cursor cursor = db.rawQuery(query, null);
			// With zero rows item stays null; cursor2Object can also give null.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				
				item = cursor2Object(cursor);
			}
			cursor.close();
			
			db.close();

			return item;
		}
	}


	/**
	 * Checks the store limit before touching the database, so nothing is written once the limit is
	 * exceeded.
	 */
	public synchronized void insert(SMSItem object) throws SmsStoreLimitExceededException, SQLiteException{

		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			// Refuse to store once the SMS store limit is exceeded
			PremiumMaintenance.SMSStoreStatus tStoreStatus = PremiumMaintenance.getInstance(mContext).checkSmsMessageLimit();
			// Only LIMIT_EXCEEDED blocks the insert; any other status lets it proceed.
			if(tStoreStatus == PremiumMaintenance.SMSStoreStatus.LIMIT_EXCEEDED)
				throw new SmsStoreLimitExceededException();

			// Values are built, and the text encrypted, before the writable handle is opened.
			ContentValues values = object2ContentValues(object);

			db = mDaoFactory.getWritableDatabase();
			long newId = db.insertOrThrow("SMSHistory", null, values); 
			if (-1 == newId) throw new SQLiteException("Unable to insert to SMSHistory table");

			db.close();
		}
	}
	

	/**
	 * Returns every SMS for the contact, oldest first; an empty list when there are none.
	 */
	public synchronized ArrayList<SMSItem> getByContactId(long id) {
		ArrayList<SMSItem> allSMS;
		allSMS = new ArrayList<SMSItem>();
		
		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			SMSItem tObject;
			
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %s ASC",
										 "SMSHistory",
										 "ContactId",
										 id,
										 "Timestamp");
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance(); // if we need to create the db dirs, this should do it.
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
						new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			
			Cursor result = db.rawQuery(query, null);
			// moveToFirst is false for an empty result, so the loop is skipped; rows for which
			// cursor2Object gives null are dropped, so the list can be shorter than the row count.
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					tObject = cursor2Object(result);
					if(tObject != null)
						allSMS.add(tObject);
					result.moveToNext();
				}
			}

			result.close();
			db.close();
			return allSMS;
		}
	}
	

	/**
	 * Returns only the rows stored under the current store key id, in no set order.
	 */
	public synchronized ArrayList<SMSItem> getAll() {
		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			SMSItem tObject;
			ArrayList<SMSItem> allSMS = new ArrayList<SMSItem>();
			// The key id from EncryptionManager.getCurrentStoreKeyId() is formatted into the SQL
			// text.
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",
										 "SMSHistory",
										 "SMS_KeyId",
										 EncryptionManager.getCurrentStoreKeyId());

			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance(); // if we need to create the db dirs, this should do it.
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
						new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					tObject = cursor2Object(result);
					if(tObject != null)
						allSMS.add(tObject);
					result.moveToNext();
				}
			}

			result.close();
			db.close();
			return allSMS;
		}
	}

	
	/**
	 * Returns all rows whatever their key id; any row that fails to map is dropped.
	 */
	public synchronized ArrayList<SMSItem> getEverything() {
		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			SMSItem tObject;
			ArrayList<SMSItem> allSMS = new ArrayList<SMSItem>();
			String query = String.format(Locale.US, "SELECT * FROM %s",
										 "SMSHistory");

			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance(); // if we need to create the db dirs, this should do it.
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
						new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					tObject = cursor2Object(result);
					if(tObject != null)
						allSMS.add(tObject);
					result.moveToNext();
				}
			}

			result.close();
			db.close();
			return allSMS;
		}
	}
	
	/**
	 * Counts every row, including ones cursor2Object would reject, so this can exceed
	 * getEverything().size().
	 */
	public synchronized int getEverythingCount() {
		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			String query = String.format(Locale.US, "SELECT * FROM %s",
										 "SMSHistory");

			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance(); // if we need to create the db dirs, this should do it.
				if (!new File(DAOFactory.DB_LOCATION).exists()) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			
			try {
				db = mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
						new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			
			Cursor result = db.rawQuery(query, null);
			// The count comes from the cursor over SELECT *, not from a COUNT query.
			int count = result.getCount();

			result.close();
			db.close();
			return count;
		}
	}
	
	/**
	 * Rewrites the row whose Timestamp equals the item's date; throws unless exactly one row
	 * changed, so a missing timestamp throws, and so do two rows sharing it, after both were
	 * rewritten.
	 */
	public synchronized void update(SMSItem object) {
		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			// The date is bound as a string argument to the Timestamp=? clause.
			String idAsString = String.valueOf(object.getDate());
			ContentValues values = object2ContentValues(object);

			db = mDaoFactory.getWritableDatabase();
			if (1 != db.update("SMSHistory", values, "Timestamp=?", new String[] { idAsString })) {
				throw new SQLiteException("Updating element doesn't exist in table SMSHistory");
			}

			db.close();
		}
	}
	

	/**
	 * Removes every row with the item's timestamp; finding none is not an error.
	 */
	public synchronized void delete(SMSItem object) {
		Log.v("DAO",  getClass().getName().toString());		
		synchronized (mDaoFactory) {
			String idAsString = String.valueOf(object.getDate());
			db = mDaoFactory.getWritableDatabase();
			db.delete("SMSHistory", "Timestamp=?", new String[] { idAsString });
			
			db.close();
		}
	}
	

	/**
	 * Falls back to the application's instance when getInstance with mContext throws; if both
	 * throw, the returned ContentValues is empty, and if a put throws part way, it holds only the
	 * fields put before it.
	 */
	public ContentValues object2ContentValues(SMSItem object) {
		ContentValues values = new ContentValues();
		EncryptionManager eManager = null;

		try {
			eManager = EncryptionManager.getInstance(mContext);
		} catch (Exception e) {
			try {
				eManager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
			} catch (Exception e1) {
				TestFlight.passCheckpoint("error getting emanager");
				TestFlight.log(e.toString());
				TestFlight.log(e1.toString());
			}
		}
		
		if (eManager != null) {
			try {
				values.put("SMS_KeyId", object.getKeyID());
				values.put("ContactId", object.getContactID());
				// Encrypted here with asymmetricStringEncryption; cursor2Object reads SMS_Text
				// back as a blob and reverses it with asymmetricStringDecryption.
				values.put("SMS_Text", eManager.asymmetricStringEncryption(object.getMessageText()));
				values.put("Timestamp", object.getDate());
				// The enum ordinal is stored, so reordering SMSType changes the meaning of
				// existing rows.
				values.put("SMS_Type", object.getSmsType().ordinal());
			} catch (Exception e) {
				e.printStackTrace();
				TestFlight.passCheckpoint("error converting to content values");
				TestFlight.log(e.toString());
			}
		}
		
		return values;
	}
	
	

	/**
	 * Maps the cursor's current row without moving the cursor; any exception, such as a decryption
	 * failure or a failed contact lookup, makes it return null.
	 */
	public SMSItem cursor2Object(Cursor cursor) {
		SMSItem smsItem = new SMSItem();
		EncryptionManager eManager = null;

		try {
			eManager = EncryptionManager.getInstance(mContext);

			smsItem.setKeyID(cursor.getInt(cursor.getColumnIndex("SMS_KeyId")));
			smsItem.setContactID(cursor.getInt(cursor.getColumnIndex("ContactId")));
			// Takes the int ordinal that object2ContentValues stored for the SmsType.
			smsItem.setSmsType(cursor.getInt(cursor.getColumnIndex("SMS_Type")));
			smsItem.setDate(cursor.getLong(cursor.getColumnIndex("Timestamp")));
			smsItem.setMessageText(eManager.asymmetricStringDecryption(cursor.getBlob(cursor.getColumnIndex("SMS_Text"))));
			// Runs a contact lookup for every row mapped, through DAOFactory.getInstance(mContext)
			// rather than mDaoFactory.
			smsItem.setContactNumber(DAOFactory.getInstance(mContext).getContactDao().getById(smsItem.getContactID()).getNumber());
		} catch (Exception e) {
			TestFlight.passCheckpoint(e.toString());
			e.printStackTrace();
			
			smsItem = null;
		}
		
		return smsItem;
	}
}
