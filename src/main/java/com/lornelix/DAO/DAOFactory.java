/*
 * Owns the app's single SQLite database file, Vault.db, kept in a "database" directory under the
 * app's root path, and hands out one lazily built instance of each table DAO. getInstance creates
 * the factory once from the application context. onCreate builds every table the first time the
 * file is created, taking table and column names from the nested holder classes. Each DAO is built
 * with whatever the db field holds when its getter first runs, so openDatabase decides whether
 * that is an open connection or null. closeDatabase and deleteDaoFactory release the connection,
 * and deleteDaoFactory also drops the singleton together with its cached DAOs.
 */
package com.lornelix.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornelix.utils.Constants;

import java.io.File;
import java.util.Locale;

public class DAOFactory extends SQLiteOpenHelper {
	
	/**
	 * Directory that holds the database file; FacebookContactDAO checks that it exists before
	 * opening a connection.
	 */
	public static final String DB_LOCATION = Constants.ROOT_PATH + "database";
	public static final String DB_NAME = "Vault.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, instead of onCreate, for files created
	 * under an older version.
	 */
	public static final int DB_VERSION = 1;
	
	/**
	 * Stored as the application context, so this long-lived singleton references no activity.
	 */
	private Context mContext;
	/**
	 * Set by openDatabase and cleared by closeDatabase or deleteDaoFactory; it stays null until
	 * openDatabase runs.
	 */
	private SQLiteDatabase db; 

	// DAO's creation
	KeyDAO mKeyDAO;
	PhotoDAO mPhotoDAO;
	VideoDAO mVideoDAO;
	ContactDAO mContactDAO;
	SMSItemDAO mSMSItemDAO;
	CallLogDAO mCallLogDAO;
	FacebookContactDAO mFacebookContactDAO;
	FacebookMessageDAO mFacebookMessageDAO;
	BreakInAttemptDAO mBreakInAttemptDAO;
	private AppLockerDAO mAppLockerDao;
	
	// Instance
	private static DAOFactory instance;
	
	//Singleton design pattern
	private DAOFactory(Context context)
	{
		// Joins the directory and the file name into one path, which is passed as the database
		// name; no cursor factory is used.
		super(context, DB_LOCATION + File.separator + DB_NAME,null, DB_VERSION);
		mContext = context.getApplicationContext();	
	}
	
	/**
	 * Builds the factory on the first call and ignores the context on every later call, returning
	 * the same instance until deleteDaoFactory clears it.
	 */
	public static DAOFactory getInstance(Context context)
	{
		if (instance == null){
			instance = new DAOFactory(context.getApplicationContext());	
			}
		return instance;
	}
	
	/**
	 * Returns the current singleton without creating one, so it gives null before the first
	 * getInstance call or after deleteDaoFactory.
	 */
	public static DAOFactory getInitializedInstance()
	{
		return instance;
	}

	/**
	 * SQLiteOpenHelper calls this once, when the database file is first created; in each format
	 * call the column names must appear in the same order as the %s slots and their types.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// An INTEGER PRIMARY KEY column aliases the SQLite rowid, so an insert that leaves the id
		// out gets the next free id.
		db.execSQL(String.format(Locale.US, "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s BLOB, %s INTEGER, %s TEXT)", Keys.TABLE_NAME,
				Keys.ID_COLUMN, Keys.HASH_COLUMN, Keys.TYPE_COLUMN, Keys.GROUP_COLUMN));
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s BLOB, %s BLOB, %s INTEGER, %s BLOB)", Photos.TABLE_NAME,
				Photos.ID_COLUMN, Photos.KEY_ID_COLUMN,Photos.SOURCE_PATH_COLUMN,Photos.NEW_PATH_COLUMN,
				Photos.CREATION_DATE_COLUMN, Photos.THUMBNAIL_COLUMN));
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s BLOB, %s BLOB, %s INTEGER, %s BLOB, %s INTEGER, %s INTEGER, %s INTEGER)", Videos.TABLE_NAME,
				Videos.ID_COLUMN, Videos.KEY_ID_COLUMN,Videos.SOURCE_PATH_COLUMN,Videos.NEW_PATH_COLUMN,
				Videos.CREATION_DATE_COLUMN, Videos.THUMBNAIL_COLUMN, Videos.LENGTH_COLUMN, Videos.SIZE_COLUMN, Videos.VIDEO_ENCRYPTED));
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s BLOB, %s BLOB, %s INTEGER, %s BOOLEAN, %s BOOLEAN, %s BLOB)",
				Contacts.TABLE_NAME, Contacts.ID_COLUMN, Contacts.KEY_ID_COLUMN, Contacts.PHOTO_ID_COLUMN,Contacts.NAME_COLUMN,Contacts.NUMBER_COLUMN,
				Contacts.ACTION_COLUMN, Contacts.IS_PRIVATE_COLUMN, Contacts.IS_REMOVED_FROM_PHONE_COLUMN, Contacts.PHOTO_BLOB));
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)",
				CallLogs.TABLE_NAME, CallLogs.ID_COLUMN, CallLogs.KEY_ID_COLUMN, CallLogs.CONTACT_ID_COLUMN,
				CallLogs.TYPE_COLUMN, CallLogs.TIMESTAMP_COLUMN));
		// Unlike the other tables, the primary key here is the timestamp column, so two rows with
		// the same timestamp cannot both be stored and the id column carries no uniqueness rule.
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER, %s INTEGER, %s INTEGER, %s BLOB, %s INTEGER PRIMARY KEY, %s INTEGER)",
				SMSHistory.TABLE_NAME, SMSHistory.ID_COLUMN, SMSHistory.KEY_ID_COLUMN, SMSHistory.CONTACT_ID_COLUMN,
				SMSHistory.TEXT_COLUMN, SMSHistory.TIMESTAMP_COLUMN, SMSHistory.TYPE_COLUMN));
		
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT,%s INTEGER,%s INTEGER)",
				FacebookContacts.TABLE_NAME, FacebookContacts.ID_COLUMN, FacebookContacts.KEY_ID_COLUMN, 
				FacebookContacts.ACCESS_TOKEN_COLUMN,FacebookContacts.EXPIRATION_DATE_COLUMN, FacebookContacts.LAST_REFRESH_DATE_COLUMN));
		// AUTOINCREMENT stops SQLite from reusing the id of a deleted row; INT8 gets integer
		// affinity in SQLite.
		String createFacebookMessageTableCommand = String.format(Locale.US,
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INT8,%s TEXT)",
                FacebookMessage.TABLE_NAME, FacebookMessage.ID_COLUMN, FacebookMessage.KEY_ID_COLUMN, FacebookMessage.FACEBOOK_ID,
                FacebookMessage.MESSAGE, FacebookMessage.IS_ONGOING, FacebookMessage.IS_SECURE, FacebookMessage.TIMESTAMP, FacebookMessage.USER_ID);
		db.execSQL(createFacebookMessageTableCommand);
		
		// This table has no key id column, so its rows are not tied to any key.
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s TEXT, %s BLOB, %s INTEGER)", 
				BreakInAttempts.TABLE_NAME, BreakInAttempts.ID_COLUMN, BreakInAttempts.TIMESTAMP_COLUMN, BreakInAttempts.INVALID_PASSWORD_COLUMN,
				BreakInAttempts.PHOTO_COLUMN, BreakInAttempts.PHOTO_UNSEEN));
		
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)", 
				AppLockerItem.TABLE_NAME, AppLockerItem.ID_COLUMN, AppLockerItem.KEY_ID_COLUMN, AppLockerItem.PACKAGE_NAME,
				AppLockerItem.ACTIVITY_NAME, AppLockerItem.IS_PREMIUM));
		
	}
	
	/**
	 * Runs only when DB_VERSION exceeds the version stored in an existing file; no migration steps
	 * are defined here, so schema changes made in onCreate reach only newly created files.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each nested holder defines one table's name and column names; the DAOs and
	 * ExternalSQLiteHelper use the same constants, so schema and queries use identical strings.
	 */
	static class Keys
	{
		public static final String TABLE_NAME = "Keys";
		public static final String ID_COLUMN = "KEY_Id";
		public static final String HASH_COLUMN = "KEY_Hash";
		public static final String TYPE_COLUMN = "KEY_Type";
		public static final String GROUP_COLUMN = "KEY_Group";
	}
	
	static class Photos
	{
		public static final String TABLE_NAME = "Photos";
		public static final String ID_COLUMN = "PH_Id";
		public static final String KEY_ID_COLUMN = "PH_KeyId";
		public static final String SOURCE_PATH_COLUMN = "PH_SourcePath";
		public static final String NEW_PATH_COLUMN = "PH_NewPath";
		public static final String CREATION_DATE_COLUMN = "PH_CreationDate";
		public static final String THUMBNAIL_COLUMN = "PH_Tumbnail";
	}
	
	static class Videos
	{
		public static final String TABLE_NAME = "Videos";
		public static final String ID_COLUMN = "VID_Id";
		public static final String KEY_ID_COLUMN = "VID_KeyId";
		public static final String SOURCE_PATH_COLUMN = "VID_SourcePath";
		public static final String NEW_PATH_COLUMN = "VID_NewPath";
		public static final String CREATION_DATE_COLUMN = "VID_CreationDate";
		public static final String THUMBNAIL_COLUMN = "VID_Tumbnail";
		public static final String LENGTH_COLUMN = "VID_Length";
		public static final String SIZE_COLUMN = "VID_Size";
		public static final String VIDEO_ENCRYPTED = "VID_Encrypted";
	}

	static class Contacts {
		
		public static final String TABLE_NAME = "Contacts";
		public static final String ID_COLUMN = "CON_Id";
		public static final String KEY_ID_COLUMN = "CON_KeyId";
		public static final String PHOTO_ID_COLUMN = "photo_id";
		public static final String NAME_COLUMN = "CON_Name";
		public static final String NUMBER_COLUMN = "CON_Number";
		public static final String ACTION_COLUMN = "CON_Action";
		public static final String IS_PRIVATE_COLUMN = "is_private";
		public static final String IS_REMOVED_FROM_PHONE_COLUMN = "is_removed_from_phone";
		public static final String PHOTO_BLOB = "photo_blob";
	}
	
	/**
	 * Public, like SMSHistory, so code outside this package can name these columns; the other
	 * holders are package-private.
	 */
	public static class CallLogs
	{
		public static final String TABLE_NAME = "CallLogs";
		public static final String ID_COLUMN = "CALL_Id";
		public static final String KEY_ID_COLUMN = "CALL_KeyId";
		public static final String CONTACT_ID_COLUMN = "ContactId";
		public static final String TYPE_COLUMN = "CALL_Type";
		public static final String TIMESTAMP_COLUMN = "Timestamp";
	}
	
	public static class SMSHistory
	{
		public static final String TABLE_NAME = "SMSHistory";
		
		public static final String ID_COLUMN = "SMS_Id";
		public static final String KEY_ID_COLUMN = "SMS_KeyId";
		public static final String CONTACT_ID_COLUMN = "ContactId";
		public static final String TEXT_COLUMN = "SMS_Text";
		public static final String TIMESTAMP_COLUMN = "Timestamp";
		public static final String TYPE_COLUMN = "SMS_Type";
		
	}


	static class FacebookContacts {

		public static final String TABLE_NAME = "FacebookContacts";

		public static final String ID_COLUMN = "FB_Id";
		public static final String KEY_ID_COLUMN = "FB_KeyId";
		public static final String PRIVATE_KEY_ID_COLUMN = "FB_PrivateKeyId";
		public static final String ACCESS_TOKEN_COLUMN = "FB_AccessToken";
		public static final String EXPIRATION_DATE_COLUMN = "FB_EXPIRATION_REFRESH";
		public static final String LAST_REFRESH_DATE_COLUMN = "FB_LAST_REFRESH";
	}
	
	static class FacebookMessage {
		
		public static final String TABLE_NAME = "FacebookMessage";
		public static final String ID_COLUMN = "FBN_Id";
		public static final String KEY_ID_COLUMN = "FBN_KeyId";
		public static final String FACEBOOK_ID = "FBN_Facebook_Id";
		public static final String MESSAGE = "FBN_Message";
		public static final String IS_ONGOING = "FBN_IsOngoing";
		public static final String IS_SECURE = "FBN_IsSecure";
		public static final String TIMESTAMP = "FBN_Time";
		public static final String USER_ID = "FBN_UserId";

	}
	
	static class BreakInAttempts {
		
		public static final String TABLE_NAME = "BreakInAttempts";
		public static final String ID_COLUMN = "BIN_Id";
		public static final String TIMESTAMP_COLUMN = "BIN_Timestamp";
		public static final String INVALID_PASSWORD_COLUMN = "BIN_InvalidPassword";
		public static final String PHOTO_COLUMN = "BIN_Photo";
		public static final String PHOTO_UNSEEN = "BIN_Unseen";
		
	}
	
	static class AppLockerItem {
		
		public static final String TABLE_NAME = "AppLockerItem";
		public static final String ID_COLUMN = "AL_Id";
		public static final String KEY_ID_COLUMN = "AL_KeyId";
		public static final String PACKAGE_NAME = "AL_package_name";
		public static final String ACTIVITY_NAME = "AL_activity_name";
		public static final String IS_PREMIUM = "AL_is_premium";
		
	}

	/**
	 * Each getter builds its DAO on the first call, passing the current db (null if openDatabase
	 * has not run) and this factory, then returns the cached DAO; later changes to db do not reach
	 * a DAO that already exists.
	 */
	public BreakInAttemptDAO getBreakInAttemptDao() {
		if (mBreakInAttemptDAO == null) {
			mBreakInAttemptDAO = new BreakInAttemptDAO(this.db, this);
		}
		return this.mBreakInAttemptDAO;
	}
	
	public CallLogDAO getCallLogDao() {
		if (mCallLogDAO == null) {
			mCallLogDAO = new CallLogDAO(this.db, this);
		}
		return this.mCallLogDAO;

	}
	
	/**
	 * The contact, photo, SMS and video DAOs also receive the application context.
	 */
	public ContactDAO getContactDao() {
		if (mContactDAO == null) {
			mContactDAO = new ContactDAO(this.db, this.mContext, this);
		}
		return this.mContactDAO;
	}
	
	public FacebookContactDAO getFacebookContactDao() {
		if (mFacebookContactDAO == null) {
			mFacebookContactDAO = new FacebookContactDAO(this.db, this);
		}
		return this.mFacebookContactDAO;
	}
	public FacebookMessageDAO getFacebookMessageDao(){
		
		if (mFacebookMessageDAO == null) {
			mFacebookMessageDAO = new FacebookMessageDAO(this.db, this);
		}
		return this.mFacebookMessageDAO;
	}
	
	public KeyDAO getKeyDao() {
		
		if (mKeyDAO == null) {
			mKeyDAO = new KeyDAO(this.db, this);
		}
		return this.mKeyDAO;

	}
	
	public PhotoDAO getPhotoDao() {
		if (mPhotoDAO == null) {
			mPhotoDAO = new PhotoDAO(this.db, this.mContext, this);
		}
		return this.mPhotoDAO;
	}
	
	public SMSItemDAO getSMSItemDao() {
		if (mSMSItemDAO == null) {
			mSMSItemDAO = new SMSItemDAO(this.db, this.mContext, this);
		}
		return this.mSMSItemDAO;
	}
	
	public VideoDAO getVideoDao() {
		if (mVideoDAO == null) {
			mVideoDAO = new VideoDAO(this.db, this.mContext, this);
		}
		return this.mVideoDAO;
	}
	
	public AppLockerDAO getAppLockerDao() {
		if (mAppLockerDao == null) {
			mAppLockerDao = new AppLockerDAO(this.db, this);
		}
		return this.mAppLockerDao;
	}
	
	/**
	 * Returns null until openDatabase runs, and again after closeDatabase.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Does nothing when there is no open connection; clearing the field lets openDatabase open a
	 * new one later.
	 */
	public void closeDatabase() {
		if (this.db != null && this.db.isOpen()){
			this.db.close();
			this.db = null;
		}
	}

	/**
	 * Opens again when the field is null or the connection was closed elsewhere;
	 * getWritableDatabase creates the file and runs onCreate when needed.
	 */
	public void openDatabase() {
		if (this.db == null || !this.db.isOpen()) {
			this.db = this.getWritableDatabase();
		}
	}

	/**
	 * Closes the connection and drops the singleton, so the next getInstance builds a new factory,
	 * and the old factory's cached DAOs go with it.
	 */
	public static void deleteDaoFactory() {
		if (instance != null && instance.db != null) {
			instance.db.close();
			instance.db = null;
		}
		instance = null;
	}
}
