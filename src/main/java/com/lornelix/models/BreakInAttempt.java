/*
 * Records one failed unlock: the rejected password text, the time as a long, an optional photo as
 * raw bytes and an unseen flag, plus a database-style ID, all reached through plain getters and
 * setters.
 */
package com.lornelix.models;

public class BreakInAttempt {
	
	private long ID;
	private String mBadPasword;
	private long mDateTime;
	private byte[] mPhoto;
	/**
	 * Defaults to false; the three-argument constructor does not set it, so it must be set
	 * explicitly.
	 */
	private boolean mUnseen;
	
	public BreakInAttempt (String pBadPassword, long pTime, byte[] pPhoto) {
		mBadPasword = pBadPassword;
		mDateTime = pTime;
		mPhoto = pPhoto;
	}
	
	public BreakInAttempt() {
	}

	public long getID() {
		return ID;
	}

	public void setID(long ID) {
		this.ID = ID;
	}

	public String getBadPasword() {
		return mBadPasword;
	}

	public void setBadPasword(String pBadPasword) {
		this.mBadPasword = pBadPasword;
	}

	public long getDateTime() {
		return mDateTime;
	}

	public void setDateTime(long pDateTime) {
		this.mDateTime = pDateTime;
	}

	public byte[] getPhoto() {
		return mPhoto;
	}

	public void setPhoto(byte[] pPhoto) {
		this.mPhoto = pPhoto;
	}

	public boolean isUnseen() {
		return mUnseen;
	}

	public void setUnseen(boolean pUnseen) {
		this.mUnseen = pUnseen;
	}
}
