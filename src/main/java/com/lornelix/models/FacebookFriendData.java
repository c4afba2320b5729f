/*
 * Carries one friend's name, avatar URL, account id, online status and a secure flag for display.
 * The constructor sets everything except the secure flag, which stays false until setSecure is
 * called.
 */
package com.lornelix.models;

public class FacebookFriendData {

	private String mName;
	private String mAvatarUrl;
	private String mFacebookId;
	
	/**
	 * Package-private, so classes in the models package can read or write these flags directly as
	 * well as through the accessors.
	 */
	boolean isOnline;
	boolean isSecure;
	
	public FacebookFriendData(String pName, String pAvatarUrl, String pFacebookId, boolean pIsOnline) {
		mName = pName;
		mAvatarUrl = pAvatarUrl;
		mFacebookId = pFacebookId;
		isOnline = pIsOnline;
	}

	public String getName() {
		return mName;
	}

	public void setmName(String pName) {
		this.mName = pName;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public void setmAvatarUrl(String pAvatarUrl) {
		this.mAvatarUrl = pAvatarUrl;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	public void setmFacebookId(String pFacebookId) {
		this.mFacebookId = pFacebookId;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean pIsOnline) {
		this.isOnline = pIsOnline;
	}

	/**
	 * Returns the same field as getName; the m-prefixed getters mirror the m-prefixed setters.
	 */
	public String getmName() {
		return mName;
	}

	public String getmAvatarUrl() {
		return mAvatarUrl;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean pIsSecure) {
		this.isSecure = pIsSecure;
	}
}
