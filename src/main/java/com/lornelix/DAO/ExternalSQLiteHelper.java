/*
 * Opens an SQLite file whose name, version and cursor factory the caller chooses, and on first
 * creation gives it only the Photos and Videos tables, with the same column layout DAOFactory uses
 * for them. Names come from DAOFactory's nested holders, so both schemas stay in step.
 */
package com.lornelix.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornelix.DAO.DAOFactory.Photos;
import com.lornelix.DAO.DAOFactory.Videos;

public class ExternalSQLiteHelper extends SQLiteOpenHelper {

	public ExternalSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s BLOB, %s BLOB, %s INTEGER, %s BLOB)", Photos.TABLE_NAME,
				Photos.ID_COLUMN, Photos.KEY_ID_COLUMN,Photos.SOURCE_PATH_COLUMN,Photos.NEW_PATH_COLUMN,
				Photos.CREATION_DATE_COLUMN, Photos.THUMBNAIL_COLUMN));
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s BLOB, %s BLOB, %s INTEGER, %s BLOB, %s INTEGER, %s INTEGER, %s INTEGER)", Videos.TABLE_NAME,
				Videos.ID_COLUMN, Videos.KEY_ID_COLUMN,Videos.SOURCE_PATH_COLUMN,Videos.NEW_PATH_COLUMN,
				Videos.CREATION_DATE_COLUMN, Videos.THUMBNAIL_COLUMN, Videos.LENGTH_COLUMN, Videos.SIZE_COLUMN, Videos.VIDEO_ENCRYPTED));
	}

	/**
	 * No migration steps are defined, so passing a higher version leaves an existing file's tables
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
