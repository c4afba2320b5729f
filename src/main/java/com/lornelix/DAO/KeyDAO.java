/*
 * Stores Key records in the SQLite "Keys" table and converts them to and from rows. Hash and
 * password values are encrypted or decrypted through EncryptionManager according to each key's
 * type. Every read method locks the DAOFactory, makes sure the database directory exists, opens a
 * readable database from the factory, runs a raw query and turns rows into Keys with
 * cursor2Object. Writes build their columns with object2ContentValues and run against a writable
 * database from the same factory. The db field is reassigned from the factory at the start of
 * every operation, so the database handed to the constructor is replaced before any query runs.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.enums.KeyType;
import com.lornelix.models.Key;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class KeyDAO implements IDAO<Key> {
	/**
	 * Shared handle that each operation overwrites with a fresh database from the factory and
	 * closes once its work is done.
	 */
	private SQLiteDatabase db;
	/**
	 * Opens the databases and also serves as the monitor held around every database access, so any
	 * other code that locks this same factory object is serialized with these methods.
	 */
	private DAOFactory mDaoFactory;

	public KeyDAO(SQLiteDatabase _db, DAOFactory aDaoFactory) {
		db = _db;
		mDaoFactory = aDaoFactory;
	}

	/**
	 * Returns a Key built from the row whose KEY_Id equals id, or null when no row matches.
	 */
	public synchronized Key getById(long id) {
		Key key = null;
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			// The id is numeric, so it goes straight into the SQL; for id 7 the query is "SELECT *
			// FROM Keys WHERE KEY_Id = 7".
			String select = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",
					"Keys", "KEY_Id", id);
			// If the directory is missing, FilesProvider.getInstance() is called and the check is
			// repeated. If the path is still absent, an SQLiteException carrying the external
			// storage state is thrown before any open is attempted.
			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			// On a failed open, a checkpoint records the storage state and whether ROOT_PATH +
			// "database" exists, then the same exception is rethrown.
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			Cursor cursor = db.rawQuery(select, null);
			// Only the first row of the result is converted.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				key = this.cursor2Object(cursor);
				cursor.close();
				db.close();
			}
		}
		return key;
	}

	/**
	 * Types are matched by enum ordinal, so reordering the KeyType constants changes which stored
	 * rows match. The DESC order returns the key with the highest KEY_Id, which is the newest row
	 * of that type.
	 */
	public synchronized Key getByType(KeyType aType) {
		Key key = null;
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			// For a type with ordinal 1 the query is "SELECT * FROM Keys WHERE KEY_Type = 1 ORDER
			// BY KEY_Id DESC".
			String select = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %s DESC",
					"Keys", "KEY_Type", aType.ordinal(), "KEY_Id");

			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			Cursor cursor = db.rawQuery(select, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				key = this.cursor2Object(cursor);
				cursor.close();
				db.close();
			}
		}
		return key;
	}

	/**
	 * Same as getByType, except that the ascending order returns the key with the lowest KEY_Id of
	 * that type.
	 */
	public synchronized Key getFirstKeyOfType(KeyType aType) {
		Key key = null;
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			String select = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s ORDER BY %s ASC",
					"Keys", "KEY_Type", aType.ordinal(), "KEY_Id");

			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			Cursor cursor = db.rawQuery(select, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				key = this.cursor2Object(cursor);
				cursor.close();
				db.close();
			}
		}
		return key;
	}

	/**
	 * This method is not synchronized on the DAO itself, but it still holds the factory lock. It
	 * returns the lowest-id key matching both the type and the group.
	 */
	public Key getByTypeAndGroup(KeyType aType, String aGroup) {
		Key key = null;
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			// the group is passed as a bound argument
			String select = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s AND %s = ? ORDER BY %s ASC",
					"Keys", "KEY_Type", aType.ordinal(), "KEY_Group", "KEY_Id");

			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			// String.valueOf turns a null group into the text "null", so a null group matches rows
			// whose group is that literal string, not SQL NULL.
			Cursor cursor = db.rawQuery(select, new String[]{String.valueOf(aGroup)});
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				key = this.cursor2Object(cursor);
				cursor.close();
				db.close();
			}
		}
		return key;
	}

	/**
	 * Looks only at MAIN keys. Because the query has no ORDER BY, SQLite decides which row comes
	 * back when several rows share the group.
	 */
	public synchronized Key getKeyByGroup(String aGroup) {
		Log.v("DAO", this.getClass().getName().toString());
		Key keyToReturn = null;
		synchronized (mDaoFactory) {
			// the group is passed as a bound argument
			String select = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s AND %s = ?",
					"Keys", "KEY_Type", KeyType.MAIN.ordinal(), "KEY_Group");

			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			Cursor cursor = db.rawQuery(select, new String[]{String.valueOf(aGroup)});
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				keyToReturn = this.cursor2Object(cursor);
				cursor.close();
				db.close();
			}
		}
		return keyToReturn;
	}

	/**
	 * The generated row id is written back to the key only after insertOrThrow succeeds.
	 */
	public synchronized void insert(Key key) {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			ContentValues values = this.object2ContentValues(key);
			this.db = this.mDaoFactory.getWritableDatabase();
			long result = db.insertOrThrow("Keys", null, values);
			if (-1 == result) {
				throw new SQLiteException("Unable to insert to Keys table");
			}
			db.close();
			key.setID(result);
		}
	}

	/**
	 * Returns every row converted to a Key. An empty table yields an empty list, and the cursor
	 * and database are closed in both cases.
	 */
	public synchronized ArrayList<Key> getAll() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			ArrayList<Key> keys = new ArrayList<Key>();
			String select = String.format(Locale.US, "SELECT * FROM %s",
					"Keys");

			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			Cursor result = db.rawQuery(select, null);
			Key tObject;
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					tObject = this.cursor2Object(result);
					if (tObject != null) {
						keys.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return keys;
		}
	}

	/**
	 * Callers must use getAll() instead; this method throws for Keys.
	 */
	public synchronized ArrayList<Key> getEverything() {
		throw new UnsupportedOperationException("This operation isn't needed for this type. Instead of this use 'getAll()' method.");
	}

	/**
	 * Returns only PASSWORD-type rows, each with its password decrypted by cursor2Object.
	 */
	public synchronized ArrayList<Key> getAllPasswords() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			ArrayList<Key> keys = new ArrayList<Key>();
			String select = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",
					"Keys", "KEY_Type", KeyType.PASSWORD.ordinal());

			if (new File(DAOFactory.DB_LOCATION).exists() == false) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if (new File(DAOFactory.DB_LOCATION).exists() == false) {
					throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
				}
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " + (new File(Constants.ROOT_PATH + "database")).exists());
				throw e;
			}
			Cursor result = db.rawQuery(select, null);
			Key tObject;
			if (result.moveToFirst()) {
				while (!result.isAfterLast()) {
					tObject = this.cursor2Object(result);
					if (tObject != null) {
						keys.add(tObject);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return keys;
		}
	}

	/**
	 * The row is matched by ID, and exactly one row must change. An ID with no row, for example 0
	 * for a key that was never inserted, updates nothing and raises SQLiteException.
	 */
	public synchronized void update(Key key) {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			String id = String.valueOf(key.getID());
			ContentValues values = this.object2ContentValues(key);
			this.db = this.mDaoFactory.getWritableDatabase();
			int result = db.update("Keys", values, "KEY_Id" + "=?", new String[]{id});
			if (1 != result) {
				throw new SQLiteException("Updating element doesn't exist in table Keys");
			}
			db.close();
		}
	}

	/**
	 * The number of deleted rows is not checked, so deleting a key whose ID has no row has no
	 * effect.
	 */
	public synchronized void delete(Key key) {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (mDaoFactory) {
			String id = String.valueOf(key.getID());
			this.db = this.mDaoFactory.getWritableDatabase();
			db.delete("Keys", "KEY_Id" + "=?", new String[]{id});
			db.close();
		}
	}

	/**
	 * If EncryptionManager cannot be obtained, an empty ContentValues is returned. If encryption
	 * throws partway through, the values filled in before the failure are returned, for example
	 * KEY_Id without KEY_Hash, KEY_Group or KEY_Type.
	 */
	public ContentValues object2ContentValues(Key key) {
		ContentValues values = new ContentValues();
		EncryptionManager eManager = null;
		try {
			eManager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
		} catch (Exception e) {
			TestFlight.passCheckpoint("error getting emanager");
			TestFlight.log(e.toString());
		}
		if (eManager != null) {
			try {

				// A new key with ID 0 leaves KEY_Id out and receives the row id that insertOrThrow
				// returns.
				if (key.getID() > 0) {
					values.put("KEY_Id", key.getID());
				}

				// KEY_Hash holds different content by type: MAIN stores its hash encrypted as
				// data, PASSWORD stores its password encrypted as a string, and every other type
				// stores its hash unencrypted.
				switch (key.getType()) {
					case MAIN:
						values.put("KEY_Hash", eManager.asymmetricDataEncryption(key.getHash()));
						break;
					case PASSWORD:
						values.put("KEY_Hash", eManager.asymmetricStringEncryption(key.getPassword()));
						break;
					default:
						values.put("KEY_Hash", key.getHash());
						break;
				}

				values.put("KEY_Group", key.getGroup());
				values.put("KEY_Type", key.getType().ordinal());

			} catch (Exception e) {
				e.printStackTrace();
				TestFlight.passCheckpoint("error converting to content values");
				TestFlight.log(e.toString());
			}
		}
		return values;
	}


	/**
	 * Reads the cursor's current row without moving the cursor. Any exception is caught, so the
	 * caller receives a Key filled in only up to the failing step, never null.
	 */
	public Key cursor2Object(Cursor cursor) {
		Key key = new Key();
		try {
			// This uses the no-argument getInstance, whereas object2ContentValues passes the
			// application.
			EncryptionManager eManager = EncryptionManager.getInstance();
			key.setID(cursor.getInt(cursor.getColumnIndex("KEY_Id")));
			// The type must be read before KEY_Hash because the switch below uses it to pick the
			// decryption.
			key.setType(cursor.getInt(cursor.getColumnIndex("KEY_Type")));
			key.setGroup(cursor.getString(cursor.getColumnIndex("KEY_Group")));

			// Mirrors the switch in object2ContentValues, so a Key written by insert or update is
			// decoded the same way it was encoded.
			switch (key.getType()) {
				case MAIN:
					key.setHash(eManager.asymmetricDataDecryption(cursor.getBlob(cursor.getColumnIndex("KEY_Hash"))));
					break;
				case PASSWORD:
					key.setPassword(eManager.asymmetricStringDecryption(cursor.getBlob(cursor.getColumnIndex("KEY_Hash"))));
					break;
				default:
					key.setHash(cursor.getBlob(cursor.getColumnIndex("KEY_Hash")));
					break;
			}
		} catch (Exception e) {
			TestFlight.passCheckpoint(e.toString());
			e.printStackTrace();
		}

		return key;
	}

}
