/*
 * Holds one chat message as a plain bean: its row id, the id of the key it is stored under, the
 * contact, the text, the time, its direction, a secure flag and a user id. Values go in and out
 * only through the accessors, which check and derive nothing.
 */
package com.lornelix.models;

import java.util.Date;

/**
 * One chat message. The contact name is only shown, never stored.
 */
public class FacebookMessage {
	/**
	 * Row id; it stays 0 until setID is called, since nothing assigns it on construction.
	 */
	private long ID;
	/**
	 * -1 until set. Sent messages are stored with -1; stored rows read back their own value.
	 */
	private long keyID = -1;
	private String contactId;
	private String contactName;
	private String message;
	/**
	 * Held by reference: setTime and getTime do not copy the Date, so a caller who changes it
	 * changes this message.
	 */
	private Date time;
	private boolean outgoing;
	private boolean secure;
	private String userId;

	public long getID() {
		return ID;
	}

	public void setID(long pID) {
		this.ID = pID;
	}

	public long getKeyID() {
		return keyID;
	}

	public void setKeyID(long pKeyID) {
		this.keyID = pKeyID;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public void setOutgoing(boolean outgoing) {
		this.outgoing = outgoing;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
