/*
 * Stores Video records in the "Videos" SQLite table and reads them back. Writes turn a Video into
 * ContentValues, and reads rebuild it from a Cursor; paths, size and length pass through
 * EncryptionManager's symmetric encryption on the way. Each public database method takes the
 * instance lock and then the DAOFactory lock, opens a database from the factory into the shared db
 * field, runs one statement, and on the normal path closes it before returning. Read methods first
 * make sure DAOFactory.DB_LOCATION exists and throw SQLiteException if it cannot be made. insert
 * and update show an error dialog when the disk or database is full.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Environment;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.R;
import com.lornelix.activities.AlwaysSafeBaseActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Video;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements IDAO for Video; the write and read conversions must agree on column names and on
 * which columns are encrypted.
 */
public class VideoDAO implements IDAO<Video> {
	// the database
	private SQLiteDatabase db;
	
	// The factory of the db
	private DAOFactory mDaoFactory;
	/**
	 * Used to reach EncryptionManager and to load the disk-full error string.
	 */
	private Context mContext;
	
	/**
	 * The database passed in is kept only until the first method call reopens db from the factory.
	 */
	public VideoDAO(SQLiteDatabase database, Context pContext, DAOFactory pDaoFactory) {
		this.db = database;
		this.mContext = pContext;
		this.mDaoFactory = pDaoFactory;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#getById(long)
	 */
	@Override
	public synchronized Video getById(long id) {
		Log.v("DAO", this.getClass().getName().toString());
		// The method lock covers only this instance; locking the factory as well makes calls that
		// lock the same factory run one at a time.
		synchronized (this.mDaoFactory) {
		Video video = null;

		// The id is formatted straight into the SQL, and Locale.US keeps its digits ASCII; for
		// example, id 42 gives "SELECT * FROM Videos WHERE VID_Id = 42".
		String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s", 
				"Videos", 
				"VID_Id", 
				id);
		// If the database directory is missing, it is given one chance to be created before the
		// database is opened.
		if (!new File(DAOFactory.DB_LOCATION).exists()) {
			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    		// The return value is unused; the recheck below decides whether the directory now
    		// exists.
    		FilesProvider.getInstance();
    		if (!new File(DAOFactory.DB_LOCATION).exists())
    			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
		}
		try {
			this.db = this.mDaoFactory.getReadableDatabase();
		} catch (SQLiteException e) {
			// Records the storage state and whether ROOT_PATH + "database" exists, then rethrows
			// so the caller still sees the failure.
			TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState()  + " " + (new File(Constants.ROOT_PATH + "database").exists()));
			throw e;
		}

		Cursor result = this.db.rawQuery(query, null);

		// With no matching row, video stays null and null is returned.
		if (result.getCount() != 0) {
			result.moveToFirst();
			// Parse the Cursor to a Video Object.
			video = this.cursor2Object(result);
		}
		result.close();
		this.db.close();

		return video;	
		}// end of synchronized
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#insert(java.lang.Object)
	 */
	@Override
	public  synchronized void insert(Video object) {
		
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (this.mDaoFactory) {
			// A SQLiteFullException leaves id at -1, so the check below throws and the object gets
			// no ID.
			long id = -1;
		
		// Get the values.
		ContentValues values = this.object2ContentValues(object);
		// Open the writable database.
		this.db = this.mDaoFactory.getWritableDatabase();
		
		try {
			// insertOrThrow raises an exception on a failed insert instead of returning -1, and
			// only the full-disk case is caught here; every other SQLiteException goes straight to
			// the caller.
			id = this.db.insertOrThrow("Videos", null,
					values);
		} catch (SQLiteFullException e) {
			// The dialog is only shown when an activity is current; otherwise the failure is
			// reported only by the exception below.
			if (AlwaysSafeBaseActivity.getCurrentActivity() != null) {
				AlwaysSafeBaseActivity.getCurrentActivity().showErrorDialog(mContext.getString(R.string.databse_or_disk_is_full));
			}
		}
		
		// Reached with -1 only after a caught SQLiteFullException, because a successful insert
		// returns the new row id.
		if (-1 == id) {	
			Log.e("VideoDAO", "insert " + values.toString());
			throw new SQLiteException("Unable to insert to Videos table");
		}
		
		// Only reached after a successful insert, so the id stored next is always a real row id.
		this.db.close();
		// Insert the new id to the current object.
		object.setID(id);
		}// end of synchronized
	}

	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#getAll()
	 */
	@Override
	public synchronized ArrayList<Video> getAll() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (this.mDaoFactory) {
		
		Video tObject = null;
		ArrayList<Video> allVideos = new ArrayList<Video>();

		// Limits the list to rows written under the current store key, so rows saved under another
		// key id are left out.
		String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",
				"Videos", 
				"VID_KeyId",
				EncryptionManager.getCurrentStoreKeyId());
		if (!new File(DAOFactory.DB_LOCATION).exists()) {
			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    		FilesProvider.getInstance();
    		if (!new File(DAOFactory.DB_LOCATION).exists())
    			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
		}
		try {
			this.db = this.mDaoFactory.getReadableDatabase();
		} catch (SQLiteException e) {
			TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState()  + " " + (new File(Constants.ROOT_PATH + "database").exists()));
			throw e;
		}

		Cursor result = this.db.rawQuery(query, null);

		// moveToFirst returns false on an empty result, which leaves the list empty rather than
		// null.
		if (result.moveToFirst()) {
			while (!result.isAfterLast()) {
				tObject = this.cursor2Object(result);
				if (tObject != null) {
					allVideos.add(tObject);
				}
				result.moveToNext();
			}
		}

		result.close();
		this.db.close();
		return allVideos;
		}// end of synchronized
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#getEverything()
	 */
	@Override
	public synchronized ArrayList<Video> getEverything() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (this.mDaoFactory) {
		
		Video tObject = null;
		ArrayList<Video> allVideos = new ArrayList<Video>();

		// Unlike getAll, has no key filter and returns rows of every key id.
		String query = String.format(Locale.US, "SELECT * FROM %s", "Videos");
		if (!new File(DAOFactory.DB_LOCATION).exists()) {
			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    		FilesProvider.getInstance();
    		if (!new File(DAOFactory.DB_LOCATION).exists())
    			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
		}
		try {
			this.db = this.mDaoFactory.getReadableDatabase();
		} catch (SQLiteException e) {
			TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState()  + " " + (new File(Constants.ROOT_PATH + "database").exists()));
			throw e;
		}

		Cursor result = this.db.rawQuery(query, null);

		if (result.moveToFirst()) {
			while (!result.isAfterLast()) {
				tObject = this.cursor2Object(result);
				if (tObject != null) {
					allVideos.add(tObject);
				}
				result.moveToNext();
			}
		}

		result.close();
		this.db.close();

		return allVideos;
		}// end of synchronized
	}
	
	public synchronized ArrayList<Video> getNotEncryptedVideos() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (this.mDaoFactory) {
			
		Video tObject = null;
		ArrayList<Video> allVideos = new ArrayList<Video>();

		// Matches the 0 that object2ContentValues writes when isEncrypted() is false.
		String query = String.format("SELECT * FROM %s where %s = 0", "Videos", "VID_Encrypted");
		if (!new File(DAOFactory.DB_LOCATION).exists()) {
			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    		FilesProvider.getInstance();
    		if (!new File(DAOFactory.DB_LOCATION).exists())
    			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
		}
		try {
			this.db = this.mDaoFactory.getReadableDatabase();
		} catch (SQLiteException e) {
			TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState()  + " " + (new File(Constants.ROOT_PATH + "database").exists()));
			throw e;
		}

		Cursor result = this.db.rawQuery(query, null);

		if (result.moveToFirst()) {
			while (!result.isAfterLast()) {
				tObject = this.cursor2Object(result);
				if (tObject != null) {
					allVideos.add(tObject);
				}
				result.moveToNext();
			}
		}

		result.close();
		this.db.close();

		return allVideos;
		}// end of synchronized
	}
	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#update(java.lang.Object)
	 */
	@Override
	public synchronized void update(Video object) {
				Log.v("DAO", this.getClass().getName().toString());
				synchronized (this.mDaoFactory) {
		// The changing id.
		String VID_ID = String.valueOf(object.getID());

		// Get the values.
		ContentValues values = this.object2ContentValues(object);

		this.db = this.mDaoFactory.getWritableDatabase();
		
		try {
			// update returns the number of rows changed, so an id with no row gives 0 and throws.
			// That plain SQLiteException is not caught by the SQLiteFullException handler below
			// and reaches the caller.
			if (1 != this.db.update("Videos", values,
					"VID_Id=?", new String[] { VID_ID })) {
				throw new SQLiteException("Updating element doesn't exist in table Videos");
			}
		} catch (SQLiteFullException e) {
			// A full disk is reported by dialog only, and the method then returns normally with
			// the row unchanged.
			if (AlwaysSafeBaseActivity.getCurrentActivity() != null) {
				AlwaysSafeBaseActivity.getCurrentActivity().showErrorDialog(mContext.getString(R.string.databse_or_disk_is_full));
			}
		}
		
		
		this.db.close();
		}// end of synchronized
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#delete(java.lang.Object)
	 */
	@Override
	public synchronized void delete(Video object) {
				Log.v("DAO", this.getClass().getName().toString());
				synchronized (this.mDaoFactory) {
		// The affected row count is not checked, so deleting an id with no row does nothing and
		// raises no error.
		String VID_ID = String.valueOf(object.getID());

		// The writeable database.
		this.db = this.mDaoFactory.getWritableDatabase();
		// Delete the video.
		this.db.delete("Videos", "VID_Id=?",
				new String[] { VID_ID });
		this.db.close();
				}// end of synchronized
	}

	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#object2ContentValues(java.lang.Object)
	 */
	@Override
	public ContentValues object2ContentValues(Video object) {
		ContentValues values = new ContentValues();

		// Tries the DAO's own context first and falls back to the application object; if both
		// fail, eManager stays null.
		EncryptionManager eManager = null;
		try {
			eManager = EncryptionManager.getInstance(mContext);
		} catch (Exception e) {
			try {
				eManager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
			}
			catch (Exception e2) {
				TestFlight.passCheckpoint("error getting emanager");
				TestFlight.log(e.toString());
				TestFlight.log(e2.toString());
			}
		}
		
		// Without an EncryptionManager, empty ContentValues are returned, and insert or update
		// then work with no columns.
		if(eManager != null){
			try {
				// A new Video with id 0 or less leaves VID_Id out, so the database chooses the row
				// id that insert() then stores back on the object.
				if (object.getID() > 0) {
					values.put("VID_Id", Long.valueOf(object.getID()));
				}
				values.put("VID_KeyId", Long.valueOf(object.getKeyID()));
				values.put("VID_SourcePath", eManager.symmetricStringEncryption(object.getSourcePath()));
				values.put("VID_NewPath", eManager.symmetricStringEncryption(object.getNewPath()));
				values.put("VID_CreationDate", Long.valueOf(object.getCreationDate()));
				values.put("VID_Tumbnail", eManager.symmetricDataEncryption(object.getThumbnail()));
				// The long is turned into bytes before encryption; cursor2Object reverses this
				// with symmetricDataDecryption and then bytesToLong.
				values.put("VID_Size", eManager.symmetricDataEncryption(EncryptionManager.getInstance().longToBytes(object.getSize())));
				values.put("VID_Length", eManager.symmetricDataEncryption(EncryptionManager.getInstance().longToBytes(object.getLength())));
				// The boolean is stored as 1 or 0; getNotEncryptedVideos selects on the 0 value.
				values.put("VID_Encrypted", object.isEncrypted() == true ? 1 : 0);
			} catch (Exception e) {
				e.printStackTrace();
				TestFlight.passCheckpoint("error converting to content values");
				TestFlight.log(e.toString());
			}
		}
		
		return values;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lornelix.DAO.IDAO#cursor2Object(android.database.Cursor)
	 */
	@Override
	public Video cursor2Object(Cursor cursor) {
		
		
			// A Video is always returned; if decryption fails partway, the fields set before the
			// failure are kept and the rest keep their defaults.
			Video video = new Video();
			
			EncryptionManager eManager = null;
			try {
				eManager = EncryptionManager.getInstance(mContext);
			} catch (Exception e) {
				try {
					eManager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
				}
				catch (Exception e2) {
					TestFlight.passCheckpoint("error getting emanager");
					TestFlight.log(e.toString());
					TestFlight.log(e2.toString());
				}
			}
			
			if(eManager != null){
				try {
					eManager = EncryptionManager.getInstance(mContext);
					// The id is read with getInt, so it is narrowed to an int before setID stores
					// it.
					video.setID(cursor.getInt(cursor.getColumnIndex("VID_Id")));
					video.setKeyID(cursor.getInt(cursor.getColumnIndex("VID_KeyId")));
					video.setCreationDate(cursor.getLong(cursor.getColumnIndex("VID_CreationDate")));
					video.setSourcePath(eManager.symmetricStringDecryption(cursor.getBlob(cursor.getColumnIndex("VID_SourcePath"))));
					video.setNewPath(eManager.symmetricStringDecryption(cursor.getBlob(cursor.getColumnIndex("VID_NewPath"))));
					// The thumbnail blob is stored on the Video exactly as read, without a
					// decryption step.
					video.setThumbnail(cursor.getBlob(cursor.getColumnIndex("VID_Tumbnail")));
					video.setLength(eManager.bytesToLong(eManager.symmetricDataDecryption(cursor.getBlob(cursor.getColumnIndex("VID_Length")))));
					video.setSize(eManager.bytesToLong(eManager.symmetricDataDecryption(cursor.getBlob(cursor.getColumnIndex("VID_Size")))));
					// Only the value 1 counts as encrypted; any other stored number reads as
					// false.
					video.setEncrypted(cursor.getInt(cursor.getColumnIndex("VID_Encrypted")) == 1 ? true : false);
				} catch (Exception e) {
					e.printStackTrace();
					TestFlight.passCheckpoint("error converting to content values");
					TestFlight.log(e.toString());
				}
			}

			return video;
		

	}

	public synchronized int getCount() {
		Log.v("DAO", this.getClass().getName().toString());
		synchronized (this.mDaoFactory) {
			
			// Counts rows with a non-null VID_Id across every key id, so the total can be larger
			// than the size of getAll().
			String query = String.format(Locale.US, "SELECT count(VID_Id) as video_count FROM %s",
					"Videos");
			if (!new File(DAOFactory.DB_LOCATION).exists()) {
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
	    		FilesProvider.getInstance();
	    		if (!new File(DAOFactory.DB_LOCATION).exists())
	    			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
			}
			try {
				this.db = this.mDaoFactory.getReadableDatabase();
			} catch (SQLiteException e) {
				TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState()  + " " + (new File(Constants.ROOT_PATH + "database").exists()));
				throw e;
			}
			
			Cursor result = this.db.rawQuery(query, null);
			int count = 0;
			// An aggregate query always yields one row, so count is set from video_count; the 0
			// default stays only if no row comes back.
			if (result.moveToFirst()) {
				count = result.getInt(result.getColumnIndex("video_count"));
			}
			
			result.close();
			this.db.close();
	
			return count;
		}
	}
}
