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
import com.lornelix.models.FacebookMessage;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This class take in charge CRUD operations on FacebookMessage table
 *
 */
public class FacebookMessageDAO implements IDAO<FacebookMessage> {

    // access the database
    private SQLiteDatabase db;
    /**
     * Each operation replaces db with a fresh handle from the factory and closes it before
     * returning. The field is only touched while the factory lock is held.
     */
    private DAOFactory mDaoFactory;

    public FacebookMessageDAO(SQLiteDatabase database, DAOFactory pDaoFactory) {
        // The database passed in is kept only until the first operation replaces it.
        db = database;
        mDaoFactory = pDaoFactory;
    }

    /**
     * Gets object from its table
     *
     * @param id message's Id in table
     * @return transformed FacebookMessage from Cursor
     */
    @Override
    public synchronized FacebookMessage getById(long id) {
        Log.v("DAO", getClass().getName().toString());

        // getting lock not to give multiple access to the database
        synchronized (mDaoFactory) {
            // Cursor to get data from database
            Cursor cursor;

            FacebookMessage facebookmessage = null;

            // Locale.US keeps the formatted ID in ASCII digits whatever the device locale. The ID
            // is a long, so it can be placed in the SQL directly.
            String query = String
                    .format(Locale.US,
                            "SELECT * FROM %s WHERE %s = %s",
                            "FacebookMessage", "FBN_Id",
                            id);

            // open database
            if (!new File(DAOFactory.DB_LOCATION).exists()) {
                TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
                FilesProvider.getInstance();
                if (!new File(DAOFactory.DB_LOCATION).exists()) {
                    throw new SQLiteException(
                            "db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
                }
            }

            try {
                db = mDaoFactory.getReadableDatabase();
            } catch (SQLiteException ex) {
                // The checkpoint records storage state and whether the database folder exists. The
                // exception is then rethrown unchanged.
                TestFlight.passCheckpoint("Database open failed "
                        + Environment.getExternalStorageState() + " "
                        + new File(Constants.ROOT_PATH + "database").exists());
                throw ex;
            }

            cursor = db.rawQuery(query, null);

            // An empty result leaves the return value null rather than throwing.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                facebookmessage = cursor2Object(cursor);
            }

            // close cursor
            cursor.close();

            // close database
            db.close();

            return facebookmessage;
        }
    }

    /**
     * Add object to its table
     *
     * @param object object we want to insert into table
     */
    @Override
    public synchronized void insert(FacebookMessage object) {
        Log.v("DAO", getClass().getName().toString());

        synchronized (mDaoFactory) {
            // insert message into database
            long id;

            // open database
            ContentValues values;

            values = object2ContentValues(object);

            // Values are built before the database is opened, so encryption work is not done with
            // the handle held.
            db = mDaoFactory.getWritableDatabase();
            id = db.insertOrThrow("FacebookMessage", null, values);

            if (-1 == id) {
                throw new SQLiteException("Unable to insert to FacebookMessage table");
            }

            // close database
            db.close();

            // The generated row ID is assigned only after the insert has succeeded.
            object.setID(id);
        }
    }

    /**
     * Get all object from DB table
     *
     * @return list of objects in their table in the database
     */
    @Override
    public synchronized ArrayList<FacebookMessage> getAll() {
        Log.v("DAO", getClass().getName().toString());
        // get lock
        synchronized (mDaoFactory) {
            // current selected object
            FacebookMessage tObject;

            // array that's going to be filled
            ArrayList<FacebookMessage> allMessages;
            allMessages = new ArrayList<FacebookMessage>();

            // request instruction
            String query = String.format(Locale.US, "SELECT * FROM %s",
                    "FacebookMessage");

            // cursor to make request
            Cursor result;

            // open database

            if (!new File(DAOFactory.DB_LOCATION).exists()) {
                TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
                FilesProvider.getInstance();
                if (!new File(DAOFactory.DB_LOCATION).exists()) {
                    throw new SQLiteException(
                            "db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
                }
            }

            try {
                db = mDaoFactory.getReadableDatabase();
            } catch (SQLiteException ex) {
                TestFlight.passCheckpoint("Database open failed "
                        + Environment.getExternalStorageState() + " "
                        + new File(Constants.ROOT_PATH + "database").exists());
                throw ex;
            }

            result = db.rawQuery(query, null);

            // there's at least one result
            if (result.moveToFirst()) {
                // if result cursor isn't after last result
                while (!result.isAfterLast()) {
                    // instantiate object
                    tObject = cursor2Object(result);
                    // if the object was properly instantiate, add to array
                    if (tObject != null) {
                        allMessages.add(tObject);
                    }

                    // move to next cursor
                    result.moveToNext();
                }
            }

            // close all non persistent thing
            result.close();
            db.close();

            return allMessages;
        }
    }

    /**
     * Update object in its table
     *
     * @param object object we want to update in table
     */
    @Override
    public synchronized void update(FacebookMessage object) {
        Log.v("DAO", getClass().getName().toString());

        // lock database
        synchronized (mDaoFactory) {
            // get ID
            String idAsString = String.valueOf(object.getID());

            // convert object to content values
            ContentValues values = object2ContentValues(object);

            // open database
            db = mDaoFactory.getWritableDatabase();

            // update database
            if (db.update("FacebookMessage", values, "FBN_Id=?", new String[]{idAsString}) != 1) {
                throw new SQLiteException("Updating element doesn't exist in table FacebookMessage");
            }

            // close database
            db.close();
        }
    }

    /**
     * Delete object in its table
     *
     * @param object object we want to delete in table
     */
    @Override
    public synchronized void delete(FacebookMessage object) {
        Log.v("DAO", getClass().getName().toString());

        // lock database
        synchronized (mDaoFactory) {
            // get ID
            String idAsString = String.valueOf(object.getID());

            // open database
            db = mDaoFactory.getWritableDatabase();

            // The number of deleted rows is not checked, so deleting an ID that isn't present is a
            // no-op.
            db.delete("FacebookMessage", "FBN_Id=?", new String[]{idAsString});

            // close database
            db.close();
        }
    }

    /**
     * Converts FacebookMessage into a ContentValues
     *
     * @param facebookmessage Object we want to be converted
     * @return Content values object equivalent to FacebookMessage
     */
    @Override
    public ContentValues object2ContentValues(FacebookMessage facebookmessage) {
        ContentValues values = new ContentValues();
        EncryptionManager eManager = null;
        try {
            eManager = EncryptionManager.getInstance(AlwaysSafeApplication.getMyApplication());
        } catch (Exception e1) {
            TestFlight.passCheckpoint("error getting emanager");
            TestFlight.log(e1.toString());
        }
        // If the manager can't be obtained, the values stay empty. If a later put throws, the
        // values keep only the columns already added. For example, a null time leaves only the
        // key, contact, message and the two flags. Callers write whatever is returned.
        if (eManager != null) {
            try {
                values.put("FBN_KeyId", facebookmessage.getKeyID());
                values.put("FBN_Facebook_Id",
                        eManager.encryptStringToString(facebookmessage.getContactId()));
                values.put("FBN_Message",
                        eManager.encryptStringToString(facebookmessage.getMessage()));
                // FBN_IsOngoing holds the outgoing flag. cursor2Object reads it back under the
                // same column name, so both sides must change together.
                values.put("FBN_IsOngoing", (facebookmessage.isOutgoing() ? 1 : 0));
                values.put("FBN_IsSecure", (facebookmessage.isSecure() ? 1 : 0));
                // Time is stored as epoch milliseconds: a Date 1.5 seconds after the epoch is
                // stored as 1500.
                values.put("FBN_Time", facebookmessage.getTime().getTime());
                values.put("FBN_UserId", facebookmessage.getUserId());

            } catch (Exception e) {
                e.printStackTrace();
                TestFlight.passCheckpoint("error converting to content values");
                TestFlight.log(e.toString());
            }
        }

        return values;
    }

    /**
     * Converts Cursor into FacebookMessage
     *
     * @param cursor cursor that has to be converted
     * @return FacebookMessage from Cursor
     */
    @Override
    public FacebookMessage cursor2Object(Cursor cursor) {
        // The object is created before the try so that a failure midway can replace it with null
        // as a whole.
        FacebookMessage facebookmessage = new FacebookMessage();

        try {

            EncryptionManager eManager = null;
            eManager = EncryptionManager.getInstance();

            facebookmessage.setID(cursor.getInt(cursor.getColumnIndex("FBN_Id")));
            facebookmessage.setKeyID(cursor.getInt(cursor.getColumnIndex("FBN_KeyId")));

            facebookmessage.setMessage(eManager.decryptStringToString(cursor
                    .getString(cursor.getColumnIndex("FBN_Message"))));
            facebookmessage.setContactId(eManager.decryptStringToString(cursor.getString(cursor
                    .getColumnIndex("FBN_Facebook_Id"))));

            facebookmessage.setTime(new Date(cursor.getLong(cursor
                    .getColumnIndex("FBN_Time"))));
            // Flags are written as 1 or 0. Only exactly 1 reads back as true.
            facebookmessage.setSecure(cursor.getInt(cursor.getColumnIndex("FBN_IsSecure")) == 1 ? true
                    : false);

            facebookmessage.setOutgoing(cursor.getInt(cursor.getColumnIndex("FBN_IsOngoing")) == 1 ? true
                    : false);

            facebookmessage.setUserId(cursor.getString(cursor
                    .getColumnIndex("FBN_UserId")));


        } catch (Exception ex) {
            TestFlight.passCheckpoint(ex.toString());
            ex.printStackTrace();
            // Any read or decrypt failure turns the whole row into null. List readers skip it, so
            // an undecryptable row silently disappears from results, and getById returns null for
            // it.
            facebookmessage = null;
        }

        return facebookmessage;
    }

    public synchronized ArrayList<FacebookMessage> getByFacebookId(String fbid, String userId) {
        Log.v("DAO", getClass().getName().toString());

        // get lock
        synchronized (mDaoFactory) {
            // current selected object
            FacebookMessage tObject;

            // array that's going to be filled
            ArrayList<FacebookMessage> allMessages;
            allMessages = new ArrayList<FacebookMessage>();
            try {
                EncryptionManager eManager = null;

                eManager = EncryptionManager.getInstance();
                String query = String.format(Locale.US,
                        "SELECT * FROM %s WHERE %s = ? and %s = ?",
                        "FacebookMessage", "FBN_Facebook_Id", "FBN_UserId");
                // The contact ID is encrypted before it is bound, because the column holds
                // ciphertext. A row matches only if encrypting the same ID again gives exactly the
                // stored string. String.valueOf turns a null user ID into the text "null", which
                // never matches SQL NULL.
                String[] queryArgs = new String[]{
                        String.valueOf(eManager.encryptStringToString(fbid)), String.valueOf(userId)};

                // cursor to make request
                Cursor result;

                // open database

                if (!new File(DAOFactory.DB_LOCATION).exists()) {
                    TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
                    FilesProvider.getInstance();
                    if (!new File(DAOFactory.DB_LOCATION).exists()) {
                        throw new SQLiteException(
                                "db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
                    }
                }

                try {
                    db = mDaoFactory.getReadableDatabase();
                } catch (SQLiteException ex) {
                    TestFlight.passCheckpoint("Database open failed "
                            + Environment.getExternalStorageState() + " "
                            + new File(Constants.ROOT_PATH + "database").exists());
                    throw ex;
                }

                result = db.rawQuery(query, queryArgs);

                // there's at least one result
                if (result.moveToFirst()) {
                    // if result cursor isn't after last result
                    while (!result.isAfterLast()) {
                        // instantiate object
                        tObject = cursor2Object(result);
                        // if the object was properly instantiate, add to array
                        if (tObject != null) {
                            allMessages.add(tObject);
                        }

                        // move to next cursor
                        result.moveToNext();
                    }
                }

                // close all non persistent thing
                result.close();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return allMessages;
        }
    }

    @Override
    public synchronized ArrayList<FacebookMessage> getEverything() {
        Log.v("DAO", getClass().getName().toString());
        // get lock
        synchronized (mDaoFactory) {
            // current selected object
            FacebookMessage tObject;

            // array that's going to be filled
            ArrayList<FacebookMessage> allMessages;
            allMessages = new ArrayList<FacebookMessage>();

            // request instruction
            String query = String.format(Locale.US, "SELECT * FROM %s",
                    "FacebookMessage");

            // cursor to make request
            Cursor result;

            // open database

            if (!new File(DAOFactory.DB_LOCATION).exists()) {
                TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
                FilesProvider.getInstance();
                if (!new File(DAOFactory.DB_LOCATION).exists()) {
                    throw new SQLiteException(
                            "db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
                }
            }

            try {
                db = mDaoFactory.getReadableDatabase();
            } catch (SQLiteException ex) {
                TestFlight.passCheckpoint("Database open failed "
                        + Environment.getExternalStorageState() + " "
                        + new File(Constants.ROOT_PATH + "database").exists());
                throw ex;
            }

            result = db.rawQuery(query, null);

            // there's at least one result
            if (result.moveToFirst()) {
                // if result cursor isn't after last result
                while (!result.isAfterLast()) {
                    // instantiate object
                    tObject = cursor2Object(result);
                    // if the object was properly instantiate, add to array
                    if (tObject != null) {
                        allMessages.add(tObject);
                    }

                    // move to next cursor
                    result.moveToNext();
                }
            }

            // close all non persistent thing
            result.close();
            db.close();

            return allMessages;
        }
    }

    /**
     * Returns at most the newest messages per contact for one user. Rows that can't be decrypted
     * are dropped.
     */
    public synchronized ArrayList<FacebookMessage> getNewestForAllContacts(String userId) {
        Log.v("DAO", getClass().getName().toString());
        synchronized (mDaoFactory) {
            ArrayList<FacebookMessage> allMessages;
            allMessages = new ArrayList<FacebookMessage>();
            FacebookMessage tObject;
            // newest message of every contact for the given user
            String query = String
                    .format(Locale.US,
                            "SELECT * from %s t  inner join ( select %s, max(%s) as MaxDate, %s  from %s  group by %s, %s ) tm  on t.%s = tm.%s and t.%s = tm.MaxDate and tm.%s = t.%s where tm.%s = ?",
                            "FacebookMessage", "FBN_Facebook_Id",
                            "FBN_Time", "FBN_UserId",
                            "FacebookMessage", "FBN_Facebook_Id", "FBN_UserId",
                            "FBN_Facebook_Id", "FBN_Facebook_Id",
                            "FBN_Time", "FBN_UserId",
                            "FBN_UserId", "FBN_UserId");

            Cursor result;

            // open database
            if (!new File(DAOFactory.DB_LOCATION).exists()) {
                TestFlight.passCheckpoint("DB DIRECTORY DOESN'T EXIST BEFORE TRY TO OPEN");
                FilesProvider.getInstance();
                if (!new File(DAOFactory.DB_LOCATION).exists()) {
                    throw new SQLiteException(
                            "db directory doesn't exist and couldn't be created " + Environment.getExternalStorageState());
                }
            }
            try {
                db = mDaoFactory.getReadableDatabase();
            } catch (SQLiteException ex) {
                TestFlight.passCheckpoint("Database open failed "
                        + Environment.getExternalStorageState() + " "
                        + new File(Constants.ROOT_PATH + "database").exists());
                throw ex;
            }
            // A null userId is bound as the string "null" by String.valueOf, not as SQL NULL.
            result = db.rawQuery(query, new String[]{String.valueOf(userId)});
            if (result.moveToFirst()) {
                while (!result.isAfterLast()) {
                    tObject = cursor2Object(result);
                    if (tObject != null) {
                        allMessages.add(tObject);
                    }
                    result.moveToNext();
                }
            }
            // close all non persistent thing
            result.close();
            db.close();
            return allMessages;
        }
    }

}
