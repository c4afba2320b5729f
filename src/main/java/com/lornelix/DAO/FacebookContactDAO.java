/*
 * Stores and loads FacebookContact records in the FacebookContacts table, mapping each object to a
 * row with object2ContentValues and back with cursor2Object. Each public data call locks both this
 * DAO and the shared DAOFactory, gets a connection from the factory, runs one statement and closes
 * that connection. The read methods first check that the database directory exists, and they
 * record a TestFlight checkpoint when the directory or the open fails. getAll returns only rows
 * for the current store key, while getEverything returns every row.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.lornelix.DAO.DAOFactory.FacebookContacts;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.FacebookContact;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FacebookContactDAO implements IDAO<FacebookContact> {
	
	/**
	 * Each method overwrites this with the connection it opens, so the value passed to the
	 * constructor is never used for a query.
	 */
	private SQLiteDatabase db;
	private DAOFactory mDaoFactory;

	public FacebookContactDAO(SQLiteDatabase database, DAOFactory pDaoFactory) {
		db = database;
		mDaoFactory = pDaoFactory;
	}


	@Override
	public synchronized FacebookContact getById(long id) {
		Log.v("DAO", this.getClass().getName().toString());
		FacebookContact contact = null;
		// Locking the factory serializes this work with any other code that locks the same factory
		// object, not only with this DAO.
		synchronized (mDaoFactory) {
			String query = String.format(Locale.US,
					"SELECT * FROM %s WHERE %s = %s",
					FacebookContacts.TABLE_NAME, FacebookContacts.ID_COLUMN, id);
			// When the directory is missing, FilesProvider.getInstance() is called and the check
			// repeated; if the directory is still missing, the call fails with the external
			// storage state in the message before SQLite tries to open the file.
			if (!new File(DAOFactory.DB_LOCATION).exists()){
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()){
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				// SQLiteOpenHelper hands back its cached connection while that connection is open,
				// so the close at the end of this method also closes the connection the factory
				// stored through openDatabase.
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException e){
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			Cursor cursor = db.rawQuery(query, null);
			// When no row matches, contact stays null, and that null is what the caller receives.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				contact = this.cursor2Object(cursor);
			}
			cursor.close();
			db.close();
			return contact;
		}
	}
	

	@Override
	public synchronized void insert(FacebookContact object) {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			// An id of 0 or less is left out of the values, so SQLite assigns the next rowid; for
			// example, id 0 inserted into a table whose highest id is 4 becomes 5, and 5 is then
			// written back to the object.
			ContentValues values = this.object2ContentValues(object);
			db = mDaoFactory.getWritableDatabase();
			// insertOrThrow throws SQLException on a constraint failure, such as a positive id
			// that is already in the table.
			long newId = db.insertOrThrow(FacebookContacts.TABLE_NAME, null,
					values);
			if (-1 == newId) {
				throw new SQLiteException(
						"Unable to insert to FacebookContacts table");
			}
			db.close();
			object.setID(newId);
		}
		
	}

	@Override
	public synchronized ArrayList<FacebookContact> getAll() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			ArrayList<FacebookContact> allFacebookContacts = new ArrayList<FacebookContact>();
			// Only rows whose key id equals the current store key id are returned; that value is
			// formatted directly into the SQL.
			String query = String.format(Locale.US,
					"SELECT * FROM %s WHERE %s = %s",
					FacebookContacts.TABLE_NAME, FacebookContacts.KEY_ID_COLUMN,
					EncryptionManager.getCurrentStoreKeyId());
			if (!new File(DAOFactory.DB_LOCATION).exists()){
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()){
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException e){
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			Cursor result = db.rawQuery(query, null);
			// An empty result skips the loop, so the caller gets an empty list rather than null.
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					FacebookContact tObject = this.cursor2Object(result);
					if (tObject != null) {
						allFacebookContacts.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allFacebookContacts;
		}
	}
	
	@Override
	public synchronized ArrayList<FacebookContact> getEverything() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			ArrayList<FacebookContact> allFacebookContacts = new ArrayList<FacebookContact>();
				String query = String.format(Locale.US, "SELECT * FROM %s",
						FacebookContacts.TABLE_NAME);
			if (!new File(DAOFactory.DB_LOCATION).exists()){
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (!new File(DAOFactory.DB_LOCATION).exists()){
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException e){
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + new File(Constants.ROOT_PATH + "database").exists());
				throw e;
			}
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					FacebookContact tObject = this.cursor2Object(result);
					if (tObject != null) {
						allFacebookContacts.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return allFacebookContacts;
		}
	}

	@Override
	public synchronized void update(FacebookContact object) {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			// The row is matched on the object's id; an id of 0 or less matches nothing, so the
			// call throws.
			String idAsString = String.valueOf(object.getID());
			ContentValues values = this.object2ContentValues(object);
			db = mDaoFactory.getWritableDatabase();
			int updatedItems = db.update(
					FacebookContacts.TABLE_NAME,
					values,
					String.format("%s=?",
							FacebookContacts.ID_COLUMN),
					new String[] { idAsString });
			
			// Exactly one row must change; zero means no row had that id.
			if ( updatedItems != 1){
				throw new SQLiteException("Updating element doesn't exist in table "
						+ FacebookContacts.TABLE_NAME);
			}
			db.close();
		}
		
	}

	@Override
	public synchronized void delete(FacebookContact object) {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			String idAsString = String.valueOf(object.getID());
			db = mDaoFactory.getWritableDatabase();
			// The deleted count is not checked, so an id that is not in the table leaves the table
			// unchanged without an error.
			db.delete(FacebookContacts.TABLE_NAME,
					String.format("%s=?", FacebookContacts.ID_COLUMN),
					new String[] { idAsString });
			db.close();
		}
	}
	
	
	public synchronized void deleteAll() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			db = mDaoFactory.getWritableDatabase();
			// Matches every row whose id is 0 or more; SQLite converts the bound text "0" to a
			// number for the integer id column, so rows with negative ids remain.
			db.delete(FacebookContacts.TABLE_NAME,
					String.format("%s>=?", FacebookContacts.ID_COLUMN),
					new String[] { "0" });
			db.close();
		}
	}
	
	
	

	@Override
	public ContentValues object2ContentValues(FacebookContact object) {
		
		ContentValues values = new ContentValues();
		// Only a positive id is written, which lets insert leave id assignment to SQLite and lets
		// update keep the existing id.
		if (object.getID() > 0){
			values.put(FacebookContacts.ID_COLUMN, object.getID());
		}
		values.put(FacebookContacts.KEY_ID_COLUMN, object.getKeyID());
		values.put(FacebookContacts.ACCESS_TOKEN_COLUMN,
				object.getUserAccessToken());
		// Both dates must be non-null, since getTime is called on them; they are stored as
		// milliseconds since the epoch.
		values.put(FacebookContacts.EXPIRATION_DATE_COLUMN,
				object.getExpirationDate().getTime());
		values.put(FacebookContacts.LAST_REFRESH_DATE_COLUMN,
				object.getLastRefreshDate().getTime());

		return values;

	}

	@Override
	public FacebookContact cursor2Object(Cursor cursor) {

		FacebookContact facebookContact = new FacebookContact();
		// Columns are looked up by name, so SELECT * works whatever the column order; the id is
		// read as an int.
		facebookContact.setID(cursor.getInt(cursor.getColumnIndex(FacebookContacts.ID_COLUMN)));
		facebookContact.setKeyID(cursor.getInt(cursor.getColumnIndex(FacebookContacts.KEY_ID_COLUMN)));
		facebookContact.setUserAccessToken(cursor.getString(cursor.getColumnIndex(FacebookContacts.ACCESS_TOKEN_COLUMN)));
		// Dates are rebuilt from the stored milliseconds, the reverse of object2ContentValues.
		facebookContact.setExpirationDate(new Date(cursor.getLong(cursor.getColumnIndex(FacebookContacts.EXPIRATION_DATE_COLUMN))));
		facebookContact.setLastRefreshDate(new Date(cursor.getLong(cursor.getColumnIndex(FacebookContacts.LAST_REFRESH_DATE_COLUMN))));

		return facebookContact;
	}

}
