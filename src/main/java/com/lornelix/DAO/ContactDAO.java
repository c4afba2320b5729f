/*
 * Stores contacts in the Contacts table, encrypting display name and number asymmetrically and the
 * photo symmetrically through EncryptionManager, and decrypting them when rows are read. Reads and
 * writes lock the DAOFactory, open a fresh handle into db, and close it afterwards. getByNumber
 * scans the whole table and compares in Java, because SQL cannot match the stored values. Deleting
 * a contact first removes its call logs and SMS items through the factory's other DAOs. A row that
 * fails to decode becomes null in cursor2Object and is left out of returned lists.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ContactDAO implements IDAO<Contact> {

	private SQLiteDatabase db;
	/**
	 * Used to obtain the EncryptionManager; object2ContentValues falls back to the application
	 * object when this context fails.
	 */
	private Context mContext;
	private DAOFactory mDaoFactory;

	public ContactDAO(SQLiteDatabase database, Context pContext,
			DAOFactory pDaoFactory) {
		db = database;
		mContext = pContext;
		mDaoFactory = pDaoFactory;
	}

	/**
	 * Locks only the factory: SMSItemDAO calls it while holding the factory, so taking this DAO's own
	 * lock here would deadlock against its other methods, which take this DAO first.
	 */
	@Override
	public Contact getById(long id) {
		// Null results come from a missing id or a row that could not be decrypted; no key-id
		// filter is applied.
		Contact contact = null;
		synchronized(mDaoFactory){
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",
					"Contacts", "CON_Id", id);
	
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
				contact = cursor2Object(cursor);
			}
			cursor.close();
			db.close();
		}
		return contact;
	}

	/**
	 * Returns the first contact, in table order, whose decrypted number contains pNumber or is
	 * contained in it; a stored +440123456 matches pNumber 0123456 by the first test. Returns null
	 * when nothing matches, and rows that fail to decode are passed over.
	 */
	public synchronized Contact getByNumber(String pNumber) {
		synchronized(mDaoFactory){
			Contact contact = null;
			// numbers are stored encrypted, so matching is done after decryption
			String query = String.format(Locale.US, "SELECT * FROM %s",
					"Contacts");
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
					Contact candidate = cursor2Object(result);
					if (candidate != null
							&& (candidate.getNumber().contains(pNumber)
							|| pNumber.contains(candidate.getNumber()))) {
						contact = candidate;
						// Leaving the loop early still reaches the cursor and handle closes below.
						break;
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return contact;
		}
	}

	/**
	 * Encryption errors in object2ContentValues surface as SQLiteException before the database is
	 * opened; on success the new row id is set on the contact.
	 */
	@Override
	public synchronized void insert(Contact object) throws SQLiteException {
		synchronized(mDaoFactory){
			ContentValues values = object2ContentValues(object);
			db = mDaoFactory.getWritableDatabase();
	
			long newId = db.insertOrThrow("Contacts", null, values);
			if (-1 == newId) {
				throw new SQLiteException("Unable to insert to "
						+ "Contacts" + " table");
			}
			db.close();
			object.setID(newId);
		}
	}

	/**
	 * Only contacts whose CON_KeyId equals the current store key id are returned.
	 */
	@Override
	public synchronized ArrayList<Contact> getAll() {

		synchronized(mDaoFactory){

			ArrayList<Contact> allContacts = new ArrayList<Contact>();
			String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",
					"Contacts", "CON_KeyId",
					EncryptionManager.getCurrentStoreKeyId());
			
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
					Contact tObject = cursor2Object(result);
					if (tObject != null) {
						allContacts.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allContacts;
		}
	}

	/**
	 * Returns every contact regardless of key id.
	 */
	@Override
	public synchronized ArrayList<Contact> getEverything() {
		
		synchronized(mDaoFactory){
			ArrayList<Contact> allContacts = new ArrayList<Contact>();
			String query = String.format(Locale.US, "SELECT * FROM %s", "Contacts");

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
			try{
				// The directory check runs again inside an outer try. An open failure therefore
				// records the checkpoint twice, once in the inner catch and once in the outer,
				// before the same exception propagates.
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
			} catch ( SQLiteException e) {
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
					Contact tObject = cursor2Object(result);
					if (tObject != null) {
						allContacts.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allContacts;
		}
	}

	/**
	 * Exactly one row must change. Because photo_blob is left out when the photo is null, an
	 * update without a photo keeps the stored blob.
	 */
	@Override
	public synchronized void update(Contact object) {
		
		synchronized(mDaoFactory){
			String idAsString = String.valueOf(object.getID());
			ContentValues values = object2ContentValues(object);
			db = mDaoFactory.getWritableDatabase();
	
			if (1 != db.update("Contacts", values,
					"CON_Id" + "=?", new String[] { idAsString })) {
				throw new SQLiteException(
						"Updating element doesn't exist in table "
								+ "Contacts");
			}
			db.close();
		}
	}

	@Override
	public synchronized void delete(Contact object) {
		
		synchronized(mDaoFactory){
			// Child rows go first: each call log and SMS item of the contact is deleted through
			// the factory's DAOs, and only then the contact row. Each nested call opens and closes
			// its own handle, so a new writable handle is taken afterwards.
			CallLogDAO callDAO = DAOFactory.getInitializedInstance()
					.getCallLogDao();
			SMSItemDAO smsDAO = DAOFactory.getInitializedInstance()
					.getSMSItemDao();

			for (CallLogItem c : callDAO.getByContactId(object.getID())) {
				callDAO.delete(c);
			}

			for (SMSItem s : smsDAO.getByContactId(object.getID())) {
				smsDAO.delete(s);
			}

			String idAsString = String.valueOf(object.getID());
			db = mDaoFactory.getWritableDatabase();
	
			db.delete("Contacts", "CON_Id" + "=?",
					new String[] { idAsString });
			db.close();
		}
	}

	@Override
	public ContentValues object2ContentValues(Contact contact) {
		ContentValues values = new ContentValues();
		EncryptionManager eManager = null;
		// If neither the stored context nor the application yields an EncryptionManager, the
		// errors are logged and an empty ContentValues is returned.
		try {
			eManager = EncryptionManager.getInstance(mContext);
		} catch (Exception e) {
			try {
				eManager = EncryptionManager
						.getInstance(AlwaysSafeApplication.getMyApplication());
			} catch (Exception e1) {
				TestFlight.passCheckpoint("error getting emanager");
				TestFlight.log(e.getMessage());
				TestFlight.log(e1.getMessage());
			}
		}

		// An exception partway through fails the insert or update, rather than storing a row
		// that holds only the columns put before it.
		if (eManager != null) {
			try {
				if (0 < contact.getID()) {
					values.put("CON_Id", contact.getID());
				}
				values.put("CON_KeyId", contact.getKeyID());
				values.put("CON_Name",
						eManager.asymmetricStringEncryption(contact
								.getDisplayName()));
				values.put("CON_Number",
						eManager.asymmetricStringEncryption(contact.getNumber()));
				values.put("CON_Action", contact.getActionType()
						.ordinal());
				values.put("photo_id", contact.getPhotoID());
				// ContentValues binds booleans as 1 or 0, which cursor2Object compares with 1 to
				// restore them.
				values.put("is_private", contact.isPrivateContact());
				values.put("is_removed_from_phone", contact.isRemovedFromPhone());
				if( contact.getPhoto() != null) {
					values.put("photo_blob",
							eManager.symmetricDataEncryption(contact.getPhoto()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				TestFlight.passCheckpoint("error converting to content values");
				TestFlight.log(e.toString());
				throw new SQLiteException("error converting to content values");
			}
		}
		return values;
	}

	/**
	 * Any exception, such as a failed decryption, makes the whole result null; the list methods
	 * skip it and getById returns it as is. Name and number are read as blobs and decrypted, while
	 * a NULL photo_blob stays null without decryption.
	 */
	@Override
	public Contact cursor2Object(Cursor cursor) {
		Contact contact = new Contact();
		try {
			EncryptionManager eManager = EncryptionManager
					.getInstance(mContext);
			contact.setID(cursor.getInt(cursor
					.getColumnIndex("CON_Id")));
			contact.setKeyID(cursor.getInt(cursor
					.getColumnIndex("CON_KeyId")));
			contact.setPhotoID(cursor.getLong(cursor
					.getColumnIndex("photo_id")));
			contact.setDisplayName(eManager.asymmetricStringDecryption(cursor
					.getBlob(cursor.getColumnIndex("CON_Name"))));
			contact.setNumber(eManager.asymmetricStringDecryption(cursor
					.getBlob(cursor.getColumnIndex("CON_Number"))));
			contact.setActionType(cursor.getInt(cursor
					.getColumnIndex("CON_Action")));
			// A stored 1 reads as true, and any other value, including 0, reads as false.
			contact.setPrivateContact(cursor.getInt(cursor.getColumnIndex("is_private")) == 1);
			contact.setRemovedFromPhone(cursor.getInt(cursor.getColumnIndex("is_removed_from_phone")) == 1);
			byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo_blob"));
			if(photo == null){
				contact.setPhoto(null);
			} else{
				contact.setPhoto(eManager.symmetricDataDecryption(photo));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			TestFlight.passCheckpoint(e.toString());
			contact = null;
		}
		return contact;
	}
}
