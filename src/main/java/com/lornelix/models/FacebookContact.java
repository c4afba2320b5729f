/*
 * Stores an access-token record: an ID, the user access token, its expiration and last refresh
 * dates, and an encryption key id. The key id starts at -1 and is taken from the current store key
 * the first time getKeyID runs, then stays fixed unless setKeyID changes it.
 */
package com.lornelix.models;

import com.lornelix.ciphering.EncryptionManager;

import java.util.Date;

public class FacebookContact {
	private long ID;
	private String userAccessToken;
	private long keyID = -1;
	private Date expirationDate;
	private Date lastRefreshDate;

	public long getID() {
		return ID;
	}

	public void setID(long pID) {
		ID = pID;
	}

	public String getUserAccessToken() {
		return userAccessToken;
	}

	public void setUserAccessToken(String pUserAccessToken) {
		this.userAccessToken = pUserAccessToken;
	}

	public long getKeyID() {
		if (keyID == -1) {
			keyID = EncryptionManager.getCurrentStoreKeyId();
		}
		return keyID;
	}

	public void setKeyID(long pKeyID) {
		this.keyID = pKeyID;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date pExpirationDate) {
		expirationDate = pExpirationDate;
	}

	public Date getLastRefreshDate() {
		return lastRefreshDate;
	}

	public void setLastRefreshDate(Date pLastRefreshDate) {
		lastRefreshDate = pLastRefreshDate;
	}
}
