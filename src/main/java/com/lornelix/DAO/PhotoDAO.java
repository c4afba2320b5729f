/*
 * Stores Photo records in the "Photos" SQLite table, using databases opened through a DAOFactory.
 * Writes encrypt the two paths and the thumbnail with EncryptionManager. Reads decrypt the paths
 * but keep the thumbnail bytes as stored. Each public database method locks both this instance and
 * the factory, opens a fresh handle into the shared db field, runs its statements and closes the
 * handle before returning. Most read paths first make sure DAOFactory.DB_LOCATION exists, and they
 * record failed opens through TestFlight before rethrowing.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.R;
import com.lornelix.activities.AlwaysSafeBaseActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PhotoDAO implements IDAO<Photo>
{
	/**
	 * Used to obtain the EncryptionManager and to load the "disk is full" message shown by insert
	 * and update.
	 */
	private Context mContext;
	private DAOFactory mDaoFactory;
	/**
	 * Shared handle that every operation overwrites with a newly opened database and closes at its
	 * end. This is why every method that touches it also locks mDaoFactory.
	 */
	private SQLiteDatabase db;

	/**
	 * The database passed in is only an initial value; no method reads db before replacing it with
	 * a handle from the factory.
	 */
	public PhotoDAO(SQLiteDatabase database, Context pContext,
			DAOFactory pFactory)
	{
		db = database;
		mContext = pContext;
		mDaoFactory = pFactory;
	}

	@Override
	public synchronized Photo getById(long pID)
	{
		Photo photo = null;
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			// If the database directory is missing, FilesProvider.getInstance() is called for its
			// side effect of preparing storage. Only the second check decides whether to give up.
			if(!new File(DAOFactory.DB_LOCATION).exists())
			{
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if(!new File(DAOFactory.DB_LOCATION).exists())
				{
					throw new SQLiteException("db directory doesn't exist and couldn't be created "+android.os.Environment.getExternalStorageState());
				}
			}
			
			try{
				// The open is logged with the storage state and whether ROOT_PATH + "database"
				// exists, then rethrown so callers still see the failure.
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException error) {
				TestFlight.passCheckpoint("Database open failed " + android.os.Environment.getExternalStorageState()+" "+new File(Constants.ROOT_PATH+"database").exists());
				throw error;
			}
			String query = String.format(Locale.US,
					"SELECT * FROM %s WHERE %s = %s", "Photos",
					"PH_Id", pID);
			Cursor cursor = db.rawQuery(query, null);
			// An empty result leaves photo as null. Otherwise only the first matching row is
			// converted.
			if (cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				photo = cursor2Object(cursor);
			}
			cursor.close();
			db.close();

			return photo;
		}
	}

	@Override
	public synchronized void insert(Photo pObj)
	{
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			// The values come from object2ContentValues. PH_Id is left out for ids of zero or
			// below, so SQLite assigns a new one.
			ContentValues cValues = object2ContentValues(pObj);
			db = mDaoFactory.getWritableDatabase();
			// Placeholder that the insert call overwrites.
			long insertedID = -2;
			try{
				insertedID = db.insertOrThrow("Photos", null, cValues);
			}catch (SQLiteFullException e) {
				if(AlwaysSafeBaseActivity.getCurrentActivity()!=null)
				{
					AlwaysSafeBaseActivity.getCurrentActivity().showErrorDialog(mContext.getString(R.string.databse_or_disk_is_full));
				}
				throw e;
			}
			// A full database or disk is rethrown after the dialog, and a -1 result throws. On
			// success the generated row id is written back into pObj.
			if (-1 == insertedID)
			{
		        Log.e("PhotoDAO", "insert " + cValues.toString());
				throw new SQLiteException("Unable to insert to Photos table");
			}else
			{
				pObj.setID(insertedID);
				db.close();
			}

		}
	}

	@Override
	public synchronized ArrayList<Photo> getAll()
	{
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{

			if(!new File(DAOFactory.DB_LOCATION).exists())
			{
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if(!new File(DAOFactory.DB_LOCATION).exists())
				{
					throw new SQLiteException("db directory doesn't exist and couldn't be created "+android.os.Environment.getExternalStorageState());
				}
			}
			
			
			try{
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException error) {
				TestFlight.passCheckpoint("Database open failed " + android.os.Environment.getExternalStorageState()+" "+new File(Constants.ROOT_PATH+"database").exists());
				throw error;
			}

			ArrayList<Photo> list = new ArrayList<Photo>();
			String query = String.format(Locale.US,
					"SELECT * FROM %s WHERE %s = %s", "Photos",
					"PH_KeyId",
					EncryptionManager.getCurrentStoreKeyId());
			Cursor result = db.rawQuery(query, null);
			// moveToFirst returning false means no rows, so an empty list is returned.
			if (result.moveToFirst())
			{
				while (!result.isAfterLast())
				{
					Photo obj = cursor2Object(result);
					if (null != obj)
					{
						list.add(obj);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return list;
		}
	}
	/**
	 * Same key-id filter as getAll(). The thumbnail blob is read only when withTumbnails is true,
	 * which skips loading large blobs for list views.
	 */
	public synchronized ArrayList<Photo> getAll(boolean withTumbnails)
	{
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{

			if(!new File(DAOFactory.DB_LOCATION).exists())
			{
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if(!new File(DAOFactory.DB_LOCATION).exists())
				{
					throw new SQLiteException("db directory doesn't exist and couldn't be created "+android.os.Environment.getExternalStorageState());
				}
			}
			
			
			try{
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException error) {
				TestFlight.passCheckpoint("Database open failed " + android.os.Environment.getExternalStorageState()+" "+new File(Constants.ROOT_PATH+"database").exists());
				throw error;
			}

			ArrayList<Photo> list = new ArrayList<Photo>();
			String query = String.format(Locale.US,
					"SELECT * FROM %s WHERE %s = %s", "Photos",
					"PH_KeyId",
					EncryptionManager.getCurrentStoreKeyId());
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst())
			{
				while (!result.isAfterLast())
				{
					Photo obj = cursor2Object(result,withTumbnails);
					if (null != obj)
					{
						list.add(obj);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return list;
		}
	}
	@Override
	public synchronized ArrayList<Photo> getEverything() {
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			
			if(!new File(DAOFactory.DB_LOCATION).exists())
			{
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if(!new File(DAOFactory.DB_LOCATION).exists())
				{
					throw new SQLiteException("db directory doesn't exist and couldn't be created "+android.os.Environment.getExternalStorageState());
				}
			}
			
			
			try{
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException error) {
				TestFlight.passCheckpoint("Database open failed " + android.os.Environment.getExternalStorageState()+" "+new File(Constants.ROOT_PATH+"database").exists());
				throw error;
			}
			
			ArrayList<Photo> list = new ArrayList<Photo>();
			String query = String.format(Locale.US, "SELECT * FROM %s",
					"Photos");
			Cursor result = db.rawQuery(query, null);
			if (result.moveToFirst())
			{
				while (!result.isAfterLast())
				{
					Photo obj = cursor2Object(result);
					if (null != obj)
					{
						list.add(obj);
					}
					result.moveToNext();
				}
			}
			result.close();
			db.close();
			return list;
		}
	}

	/**
	 * Rewrites every stored thumbnail: it decrypts the thumbnail, scales it to 150 px high,
	 * recompresses it as JPEG and updates the row. Returns false on the first exception. No
	 * transaction is used, so rows updated before that point stay updated.
	 */
	public synchronized boolean reprocessThumbnailsToJpeg()
	{
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			
			if(!new File(DAOFactory.DB_LOCATION).exists())
			{
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if(!new File(DAOFactory.DB_LOCATION).exists())
				{
					throw new SQLiteException("db directory doesn't exist and couldn't be created "+android.os.Environment.getExternalStorageState());
				}
			}
			
			
			try{
				// Opened writable because rows are updated while the cursor is still iterating.
				db = mDaoFactory.getWritableDatabase();
			}catch (SQLiteException error) {
				TestFlight.passCheckpoint("Database open failed " + android.os.Environment.getExternalStorageState()+" "+new File(Constants.ROOT_PATH+"database").exists());
				throw error;
			}
			
			
			String query = String.format(Locale.US, "SELECT * FROM %s",
					"Photos");
			Cursor result = db.rawQuery(query, null);
			try
			{
				if (result.moveToFirst())
				{
					while (!result.isAfterLast())
					{
						Photo obj = cursor2Object(result);
						if (null != obj)
						{
							byte[] thumbnail =  obj.getThumbnail();

                            // Stored thumbnails are encrypted, as cursor2Object leaves them, so
                            // they must be decrypted before BitmapFactory can decode them.
                            thumbnail = EncryptionManager.getInstance(mContext).symmetricDataDecryption(thumbnail);
					        ByteArrayOutputStream stream = new ByteArrayOutputStream();
							
							
							// Scale to a height of 150 px, keeping the aspect ratio
							Bitmap imageSrc = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
							// The width keeps the aspect ratio. For a 600×400 image, 1.00f*150/400
							// = 0.375, and 0.375*600 = 225, giving 225×150. The float literal
							// prevents the integer division 150/400 from becoming 0.
							imageSrc = Bitmap.createScaledBitmap(
									imageSrc,
									(int) (1.00f * 150
											/ imageSrc.getHeight() * imageSrc
											.getWidth()),
									150, true);
			
			
							// Quality 75 on a 0–100 scale.
							imageSrc.compress(Bitmap.CompressFormat.JPEG, 75,
							stream);
							// The plain JPEG bytes set here are encrypted again when
							// object2ContentValues builds the update values.
							obj.setThumbnail(stream.toByteArray());
							if (imageSrc != null)
								imageSrc.recycle();
							
							
							String objID = String.valueOf(obj.getID());
							
							ContentValues cValues = object2ContentValues(obj);
							int updatedStatus = db.update("Photos", cValues, "PH_Id" + "=?", new String[] { objID });
							
							// Exactly one row must match the id. The exception is caught below,
							// and the method then closes its resources and returns false.
							if (1 != updatedStatus) {
								throw new SQLiteException("Updating element doesn't exist in table Photos");
							}
							
						}
						result.moveToNext();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				result.close();
				db.close();
				return false;
			}
			result.close();
			db.close();
			return true;
		}
	}
	
	@Override
	public synchronized void update(Photo pObj) {
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
			String objID = String.valueOf(pObj.getID());
			ContentValues cValues = object2ContentValues(pObj);
			try{
				int updatedStatus = db.update("Photos", cValues,
						"PH_Id" + "=?", new String[] { objID });
				
				if (1 != updatedStatus)
				{
					throw new SQLiteException(
							"Updating element doesn't exist in table Photos");
				}
			}catch (SQLiteFullException e) {
				if(AlwaysSafeBaseActivity.getCurrentActivity()!=null)
				{
					AlwaysSafeBaseActivity.getCurrentActivity().showErrorDialog(mContext.getString(R.string.databse_or_disk_is_full));
				}
			}
			db.close();
		}
	}

	@Override
	public synchronized void delete(Photo pObj) {
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
			String objID = String.valueOf(pObj.getID());

			db.delete("Photos", "PH_Id" + "=?",
					new String[] { objID });
			db.close();
		}
	}

	@Override
	public ContentValues object2ContentValues(Photo pObj) {
		ContentValues cValues = new ContentValues();
		EncryptionManager emanager = null;
		try {
			emanager = EncryptionManager.getInstance(mContext);
		} catch (Exception e1) {
			try {
				emanager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
			} catch (Exception e2) {
				TestFlight.passCheckpoint("error getting emanager");
        		TestFlight.log(e1.toString());
        		TestFlight.log(e2.toString());
			}
		}
		
		if(emanager!=null)
		{
			try {
	
				// New photos with an id of zero or below leave PH_Id out so that the insert
				// assigns one. Updates carry their existing id.
				if (pObj.getID() > 0)
				{
					cValues.put("PH_Id", pObj.getID());
				}
				cValues.put("PH_KeyId",  pObj.getKeyID());
				cValues.put("PH_SourcePath",
						emanager.symmetricStringEncryption(pObj.getSourcePath()));
				cValues.put("PH_NewPath",
						emanager.symmetricStringEncryption(pObj.getNewPath()));
				
				cValues.put("PH_CreationDate", pObj.getCreationDate());
				cValues.put("PH_Tumbnail",
						emanager.symmetricDataEncryption(pObj.getThumbnail()));
	
			} catch (Exception e) {
				e.printStackTrace();
				TestFlight.passCheckpoint("error converting to content values");
        		TestFlight.log(e.toString());
			}
		}
		
		return cValues;
	}

	@Override
	public Photo cursor2Object(Cursor pCursor) {
		Photo photo = new Photo();
		EncryptionManager emanager = null;
		try {
			emanager = EncryptionManager.getInstance(mContext);
		} catch (Exception e1) {
			try {
				emanager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
			} catch (Exception e2) {
				TestFlight.passCheckpoint("error getting emanager");
        		TestFlight.log(e1.toString());
        		TestFlight.log(e2.toString());
			}
		}
		
		
		if(emanager!=null)
		{
		try {
			photo.setID(pCursor.getInt(pCursor
					.getColumnIndex("PH_Id")));
	
			photo.setKeyID(pCursor.getInt(pCursor.getColumnIndex("PH_KeyId")));
			photo.setCreationDate(pCursor.getLong(pCursor.getColumnIndex("PH_CreationDate")));
			
			// Path columns hold encrypted blobs and are decrypted back to strings.
			photo.setSourcePath(emanager.symmetricStringDecryption(pCursor.getBlob((pCursor.getColumnIndex("PH_SourcePath")))));
			
			photo.setNewPath(emanager.symmetricStringDecryption(pCursor.getBlob(pCursor.getColumnIndex("PH_NewPath"))));
			
			// The thumbnail is copied as the encrypted blob. Callers such as
			// reprocessThumbnailsToJpeg decrypt it themselves.
			photo.setThumbnail(pCursor.getBlob(pCursor.getColumnIndex("PH_Tumbnail")));
		} catch (Exception e) {
			e.printStackTrace();
			TestFlight.passCheckpoint("error converting from content values");
    		TestFlight.log(e.toString());
			}
		}
		
		return photo;
	}

	/**
	 * Same conversion as cursor2Object(Cursor), but the thumbnail blob is read only when
	 * withThumbnail is true.
	 */
	public Photo cursor2Object(Cursor pCursor, boolean withThumbnail) {
		Photo photo = new Photo();
		EncryptionManager emanager = null;
		try {
			emanager = EncryptionManager.getInstance(mContext);
		} catch (Exception e1) {
			try {
				emanager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
			} catch (Exception e2) {
				TestFlight.passCheckpoint("error getting emanager");
        		TestFlight.log(e1.toString());
        		TestFlight.log(e2.toString());
			}
		}
		
		
		if(emanager!=null)
		{
		try {
			photo.setID(pCursor.getInt(pCursor
					.getColumnIndex("PH_Id")));
	
			photo.setKeyID(pCursor.getInt(pCursor.getColumnIndex("PH_KeyId")));
			photo.setCreationDate(pCursor.getLong(pCursor.getColumnIndex("PH_CreationDate")));
			
			photo.setSourcePath(emanager.symmetricStringDecryption(pCursor.getBlob((pCursor.getColumnIndex("PH_SourcePath")))));
			
			photo.setNewPath(emanager.symmetricStringDecryption(pCursor.getBlob(pCursor.getColumnIndex("PH_NewPath"))));
			
			if(withThumbnail)
			{
				photo.setThumbnail(pCursor.getBlob(pCursor.getColumnIndex("PH_Tumbnail")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			TestFlight.passCheckpoint("error converting from content values");
    		TestFlight.log(e.toString());
			}
		}
		
		return photo;
	}
	
	
	/**
	 * Counts rows with a non-null PH_Id across the whole table, ignoring PH_KeyId. It returns 0 if
	 * the query yields no row.
	 */
	public synchronized int getCount()
	{ 
		Log.v("DAO",getClass().getName().toString());
		synchronized (mDaoFactory)
		{
			
			if(!new File(DAOFactory.DB_LOCATION).exists())
			{
				TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
				FilesProvider.getInstance();
				if(!new File(DAOFactory.DB_LOCATION).exists())
				{
					throw new SQLiteException("db directory doesn't exist and couldn't be created "+android.os.Environment.getExternalStorageState());
				}
			}
			
			
			try{
				db = mDaoFactory.getReadableDatabase();
			}catch (SQLiteException error) {
				TestFlight.passCheckpoint("Database open failed " + android.os.Environment.getExternalStorageState()+" "+new File(Constants.ROOT_PATH+"database").exists());
				throw error;
			}
			
			
			String query = String.format(Locale.US, "SELECT count(PH_Id) as photo_count FROM %s", "Photos");
			Cursor result = db.rawQuery(query, null);
			
			int count = 0;
			
			if (result.moveToFirst())
			{
				
				// Reads the value through the "photo_count" alias given in the query.
				count = result.getInt(result.getColumnIndex("photo_count"));
				
			}
			
			result.close();
			db.close();

			return count;
		}
	}


	

}
