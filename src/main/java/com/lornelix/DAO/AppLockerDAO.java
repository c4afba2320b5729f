/*
 * Maps ApplicationItemInfo objects to and from rows of the AppLockerItem table, using
 * cursor2Object for reads and object2ContentValues for writes. Each call locks this DAO and then
 * the shared DAOFactory, takes a fresh database from the factory, runs one statement and closes
 * it. Reads first make sure DB_LOCATION exists, asking FilesProvider to rebuild it once, and
 * report open failures to TestFlight before rethrowing. getById and getAll only see rows stored
 * under EncryptionManager's current store key id, while getEverything returns rows for every key.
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
import com.lornelix.models.ApplicationItemInfo;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AppLockerDAO implements IDAO<ApplicationItemInfo>
{
	/**
	 * Each method replaces this with a connection from mDaoFactory before using it.
	 */
	private SQLiteDatabase db;
	/**
	 * Also serves as a lock, so access is serialised among all DAOs that hold the same factory
	 * instance.
	 */
	private DAOFactory mDaoFactory;
		
	public AppLockerDAO(SQLiteDatabase db, DAOFactory pFactory)
	{
		this.db = db;
		this.mDaoFactory = pFactory;
	}

	@Override
	public synchronized ApplicationItemInfo getById (long id)
	{
		Log.v("DAO", getClass().getName().toString());
		
		ApplicationItemInfo tielement = null;
		
		synchronized (mDaoFactory)
		{
			// don't allow to use the same connection from 2 places at the same time
			if(! new File(DAOFactory.DB_LOCATION).exists())
    		{
    			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    			
    			// Called again so the directory structure can be created; the check below is
    			// repeated and throws if the directory is still missing.
    			FilesProvider.getInstance();
        		
        		if(! new File(DAOFactory.DB_LOCATION).exists())
        		{
        			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
        		}
    		}
    		
    		try
        	{
        		db = mDaoFactory.getReadableDatabase();
        	}
        	catch(SQLiteException e)
        	{
        		// Records the storage state and whether ROOT_PATH + "database" exists, then
        		// rethrows so the caller still sees the failure.
        		TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
        					new File(Constants.ROOT_PATH + "database").exists());
        		
        		throw e;
        	}
			
    		// Locale.US keeps the formatted numbers in plain ASCII digits. For example, id 5 with
    		// key id 3 gives "SELECT * FROM AppLockerItem WHERE AL_Id = 5 AND AL_KeyId = 3", so a
    		// row saved under another key is not found.
    		String ssql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s AND %s = %s",  "AppLockerItem",
    				"AL_Id", id,
    				"AL_KeyId", EncryptionManager.getCurrentStoreKeyId());
			
			Cursor cu = db.rawQuery(ssql, null);
		    // test if we found the element
		    if(cu.getCount() != 0)
		    {
		    	// A fresh cursor sits before the first row, so it has to be moved before any
		    	// column is read.
		    	cu.moveToFirst();
		    	tielement = cursor2Object(cu);

			    cu.close();
			    
			    db.close();
		    }
		}
		// Null when no row has this id under the current key.
		return tielement;
	}


	@Override
	public synchronized void insert(ApplicationItemInfo telement)
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
	
			// AL_Id is not put, so the database assigns the id, and the returned row id is then
			// written back into the object.
			ContentValues cv = object2ContentValues(telement);
			
				// insertOrThrow raises SQLException on failure; the -1 test below also turns a -1
				// return into an exception.
				long newId = db.insertOrThrow("AppLockerItem", null, cv);

				if (-1 == newId)
			    {
					throw new SQLiteException("Unable to insert to AppLockerItem table");
			    }
			    
			    telement.setID(newId);
			    db.close();
		}
	}

	@Override
	public synchronized ArrayList<ApplicationItemInfo> getAll()
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			if(! new File(DAOFactory.DB_LOCATION).exists())
    		{
    			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    			
    			FilesProvider.getInstance();
        		
        		if(! new File(DAOFactory.DB_LOCATION).exists())
        		{
        			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
        		}
    		}
    		
    		try
        	{
        		db = mDaoFactory.getReadableDatabase();
        	}
        	catch(SQLiteException e)
        	{
        		TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
        					new File(Constants.ROOT_PATH + "database").exists());
        		
        		throw e;
        	}
			
			ArrayList<ApplicationItemInfo> telementList = new ArrayList<ApplicationItemInfo>();
			
			// Selects only rows whose AL_KeyId matches the current store key.
			String ssql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",  "AppLockerItem", 
					"AL_KeyId", EncryptionManager.getCurrentStoreKeyId());
			
			Cursor result = db.rawQuery(ssql, null);

			if (result.moveToFirst())
			{
			    while (!result.isAfterLast())
			    {
			    	ApplicationItemInfo tempObject = cursor2Object(result);
			    	if(tempObject != null)
			    	{
			    		telementList.add(tempObject);
			    	}
			    	
			        result.moveToNext();
			    }
			}
			
			result.close();
			
			db.close();
			
			return telementList;
		}
	}
	
	@Override
	public synchronized ArrayList<ApplicationItemInfo> getEverything()
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			if(! new File(DAOFactory.DB_LOCATION).exists())
    		{
    			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    			
    			FilesProvider.getInstance();
        		
        		if(! new File(DAOFactory.DB_LOCATION).exists())
        		{
        			throw new SQLiteException("db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
        		}
    		}
    		
    		try
        	{
        		db = mDaoFactory.getReadableDatabase();
        	}
        	catch(SQLiteException e)
        	{
        		TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
        					new File(Constants.ROOT_PATH + "database").exists());
        		
        		throw e;
        	}
			
			ArrayList<ApplicationItemInfo> telementList = new ArrayList<ApplicationItemInfo>();
			
			// Unlike getAll, there is no key filter, so rows saved under older keys are returned
			// too.
			String ssql = String.format(Locale.US, "SELECT * FROM %s",  "AppLockerItem");
			
			Cursor result = db.rawQuery(ssql, null);

			if (result.moveToFirst())
			{
			    while (!result.isAfterLast())
			    {
			    	ApplicationItemInfo tempObject = cursor2Object(result);
			    	if(tempObject != null)
			    	{
			    		telementList.add(tempObject);
			    	}
			    	
			        result.moveToNext();
			    }
			}
			
			result.close();
			
			db.close();
			
			return telementList;
		}
	}

	@Override
	public synchronized void update(ApplicationItemInfo telement)
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
			
			String tid = String.valueOf(telement.getID());
			
			ContentValues cv = this.object2ContentValues(telement);
			
			
			int countRow;
			// Matches on AL_Id. The values carry no AL_Id, so the row keeps its id while the other
			// columns are overwritten.
			countRow = db.update("AppLockerItem", cv, 	"AL_Id" + "=?", new String[] {tid});
				
			// Anything other than exactly one changed row throws; for an id that is not in the
			// table, countRow is 0.
			if (1 != countRow)
			{
				throw new SQLiteException("Updating element doesn't exist in table " + "AppLockerItem");					
		    }
			
			db.close();
		}
	}
	
	@Override
	public synchronized void delete(ApplicationItemInfo telement)
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
			
		    String tid = String.valueOf(telement.getID());
			// The deleted count is not checked, so deleting an id that is not present does nothing
			// and raises no error.
			db.delete("AppLockerItem", 
					"AL_Id" + "=?",
					new String[] {tid});
			
			db.close();
		}
	}
	
	@Override
	public ApplicationItemInfo cursor2Object(Cursor tcursor)
	{
		// Columns are read by name, so the query must return all five columns, as SELECT * does.
		String tPackageName = tcursor.getString(tcursor.getColumnIndex(
				"AL_package_name"));
		String tActivityName = tcursor.getString(tcursor.getColumnIndex(
				"AL_activity_name"));
		
		long tId = tcursor.getLong(tcursor.getColumnIndex(
				"AL_Id"));
		
		long tKeyId = tcursor.getLong(tcursor.getColumnIndex(
				"AL_KeyId"));
		
		// Only a stored value of 1 means premium; any other value gives false.
		boolean tPremium = tcursor.getInt(tcursor.getColumnIndex(
				"AL_is_premium")) == 1;
		
		return new ApplicationItemInfo(tPackageName, tActivityName, tId, tKeyId).setPremium(tPremium);
	}
	
	@Override
	public ContentValues object2ContentValues(ApplicationItemInfo telement)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("AL_package_name", telement.getPackageName());
		cv.put("AL_activity_name", telement.getActivityName());
		
		cv.put("AL_KeyId", telement.getKeyId());
		
		// The boolean is stored by SQLite as 1 or 0, which cursor2Object maps back with its == 1
		// test.
		cv.put("AL_is_premium", telement.isPremium());
		
		return cv;
	}
}
