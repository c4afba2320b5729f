/*
 * Stores failed unlock attempts, each with a timestamp, the wrong password, a photo blob and an
 * unseen flag, in the BreakInAttempts table. It follows the same pattern as the other DAO: lock
 * this object and the shared DAOFactory, open a database from the factory, run one statement, then
 * close. On top of plain CRUD it offers getUnseen and setAllAsSeen, which track which attempts
 * have been viewed. getAll returns the newest attempts first, getEverything is not supported, and
 * no query filters by store key.
 */
package com.lornelix.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class BreakInAttemptDAO implements IDAO<BreakInAttempt>
{
	/**
	 * Reassigned from mDaoFactory at the start of every method that uses it.
	 */
	private SQLiteDatabase db;
	/**
	 * Locking on the factory serialises database work with any other DAO that shares the same
	 * instance.
	 */
	private DAOFactory mDaoFactory;
	
	public BreakInAttemptDAO(SQLiteDatabase db, DAOFactory pDaoFactory)
	{
		this.db = db;
		this.mDaoFactory = pDaoFactory;
	}
	
	
	@Override
	public synchronized BreakInAttempt getById (long id)
	{
		Log.v("DAO", getClass().getName().toString());
		
		BreakInAttempt breakInAttempt = null;
		
		synchronized (mDaoFactory)
		{
			if(! new File(DAOFactory.DB_LOCATION).exists())
    		{
    			TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
    			
    			// Gives FilesProvider a chance to recreate the directories before the second
    			// existence check decides whether to throw.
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
        		// Logs the storage state and whether the database directory exists, then rethrows
        		// the original exception.
        		TestFlight.passCheckpoint("Database open failed " + Environment.getExternalStorageState() + " " +
        					new File(Constants.ROOT_PATH + "database").exists());
        		
        		throw e;
        	}
			
		    // For example, id 7 gives "SELECT * FROM BreakInAttempts WHERE BIN_Id = 7"; unlike the
		    // app locker queries, there is no key id condition.
		    String ssql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %s",  "BreakInAttempts",
				    "BIN_Id", id);
				
			Cursor cu = db.rawQuery(ssql, null);
			 // test if we found the element
			if(cu.getCount() != 0)
		    {
		    	cu.moveToFirst();
		    	breakInAttempt = cursor2Object(cu);
		
			    cu.close();
			    
			    db.close();
			}
		}
	
		return breakInAttempt;
	}


	@Override
	public synchronized void insert(BreakInAttempt breakInAttempt)
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
	
			ContentValues cv = object2ContentValues(breakInAttempt);
			
			// When the object already has a positive id, object2ContentValues includes BIN_Id, so
			// that id is inserted as given and a duplicate makes insertOrThrow throw.
			long newId = db.insertOrThrow("BreakInAttempts", null, cv);
	
		    if (-1 == newId)
		    {
		    	throw new SQLiteException("Unable to insert to BreakInAttempts table");
		    }

		    db.close();
		    // Safe to run after close because newId is already held in a local variable.
		    breakInAttempt.setID(newId);
		}
	}
	
	@Override
	public synchronized ArrayList<BreakInAttempt> getAll()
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
		
			ArrayList<BreakInAttempt> breakInAttempts = new ArrayList<BreakInAttempt>();
		
			// Sorting by BIN_Timestamp in descending order puts the most recent attempt first.
			String ssql = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC", "BreakInAttempts",
			    		"BIN_Timestamp");
			
			Cursor cu = db.rawQuery(ssql, null);
	
			if (cu.moveToFirst())
			{
			    while (!cu.isAfterLast())
			    {
			    	// Every row is added directly, without the null filtering done in
			    	// AppLockerDAO.
			    	breakInAttempts.add(cursor2Object(cu));   	
			        cu.moveToNext();
			    }
			}
			
			cu.close();
			db.close();
			
			return breakInAttempts;		
		}
	}
	 
	@Override
	public synchronized ArrayList<BreakInAttempt> getEverything()
	{
		// Always throws; callers are expected to use getAll.
		throw new UnsupportedOperationException("This operation isn't needed for this type. Instead of this use 'getAll()' method.");
	}
	
	@Override
	public synchronized void update(BreakInAttempt t)
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
			
			String tid = String.valueOf(t.getID());
			
			ContentValues cv = this.object2ContentValues(t);
			int countRow;
			// If the id is positive, the values also set BIN_Id to that same id, so the key does
			// not change.
			countRow = db.update("BreakInAttempts", cv, 	"BIN_Id" + "=?", new String[] { tid });
				
			// An id with no matching row gives countRow 0 and throws.
			if (1 != countRow)
			{
				throw new SQLiteException("Updating element doesn't exist in table " + "BreakInAttempts");					
		    }
				
			db.close();
		}
	}
	
	@Override
	public synchronized void delete(BreakInAttempt t)
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
			
		    String tid = String.valueOf(t.getID());
			// No row count is checked, so a missing id is ignored.
			db.delete("BreakInAttempts", "BIN_Id" + "=?", new String[] { tid });
			
			db.close();
		}
	}
	
	@Override
	public ContentValues object2ContentValues(BreakInAttempt breakInAttempt)
	{
		ContentValues values = new ContentValues();
		
		// A new attempt with id 0 leaves BIN_Id out, so the database assigns it; an attempt with
		// id 12 writes BIN_Id = 12.
		if(breakInAttempt.getID() > 0)
		{
			values.put("BIN_Id", breakInAttempt.getID());
		}
		
		values.put("BIN_Timestamp", breakInAttempt.getDateTime());
		values.put("BIN_InvalidPassword", breakInAttempt.getBadPasword());
		values.put("BIN_Photo", breakInAttempt.getPhoto());
		// Stored as 1 or 0, matching the == 1 test in cursor2Object and the BIN_Unseen = 1 filter
		// in getUnseen.
		values.put("BIN_Unseen", breakInAttempt.isUnseen() ? 1 : 0);
		
		return values;
	}

	@Override
	public BreakInAttempt cursor2Object(Cursor cursor)
	{
		BreakInAttempt breakInAttempt = new BreakInAttempt();
		// The id is read as an int and widened to long before being set.
		long id = cursor.getInt(cursor.getColumnIndex("BIN_Id"));
		breakInAttempt.setID(id);
		String badPassword = cursor.getString(cursor.getColumnIndex("BIN_InvalidPassword"));
		breakInAttempt.setBadPasword(badPassword);
		long date = cursor.getLong(cursor.getColumnIndex("BIN_Timestamp"));
		breakInAttempt.setDateTime(date);
		byte [] photo = cursor.getBlob(cursor.getColumnIndex("BIN_Photo"));
		breakInAttempt.setPhoto(photo);
		// Only 1 counts as unseen; 0 or any other value reads as seen.
		boolean unseen = cursor.getInt(cursor.getColumnIndex("BIN_Unseen")) == 1;
		breakInAttempt.setUnseen(unseen);
		return breakInAttempt;
	}

	/**
	 * Returns the attempts still flagged unseen, in the order SQLite returns them, because the
	 * query has no ORDER BY. The result is an empty list when none are flagged.
	 */
	public synchronized ArrayList<BreakInAttempt> getUnseen()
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
		
			ArrayList<BreakInAttempt> breakInAttempts = new ArrayList<BreakInAttempt>();
		
		    String ssql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = 1", "BreakInAttempts",
		    		"BIN_Unseen");
			
			Cursor cu = db.rawQuery(ssql, null);
	
			if (cu.moveToFirst())
			{
			    while (!cu.isAfterLast())
			    {
			    	breakInAttempts.add(cursor2Object(cu));   	
			        cu.moveToNext();
			    }
			}
			
			cu.close();
			db.close();
			
			return breakInAttempts;		
		}
	}

	public synchronized void setAllAsSeen()
	{
		Log.v("DAO", getClass().getName().toString());
		
		synchronized (mDaoFactory)
		{
			db = mDaoFactory.getWritableDatabase();
		
			
			// There is no WHERE clause, so every row is cleared, and getUnseen returns an empty
			// list until a new unseen attempt is inserted.
			String ssql = String.format(Locale.US, "UPDATE %s SET %s = 0", "BreakInAttempts", "BIN_Unseen");
			
			// the update only runs once the cursor is moved
			Cursor cu = db.rawQuery(ssql, null);
			cu.moveToFirst();
			cu.close();
			// The connection is closed only after the cursor has been moved and closed, which
			// keeps the update from being cut off.
			db.close(); 
		}
	}
}
