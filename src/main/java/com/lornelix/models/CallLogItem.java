/*
 * Holds one call log entry linked to a contact by ID, with its call type, date in epoch
 * milliseconds, number, selection flag and encryption key id. Call types can be set from the enum
 * or from a stored ordinal. The key id is resolved lazily, and items sort newest first.
 */
package com.lornelix.models;

import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.CallType;

import java.util.Date;

public class CallLogItem implements Comparable<CallLogItem> {
	private long ID;
	private long contactID;
	private CallType callType;
	private long callDate;
	
	private String mNumber;	
	private boolean mIsSelected;
	
	private long keyID = -1;
	
	/**
	 * Cached once so setCallType(int) can map a stored ordinal back to the enum without calling
	 * values() on each call.
	 */
	private static final CallType[] CallTypes = CallType.values();
	
	public CallLogItem() {}
	
	public CallLogItem(long pID, long pContactID, CallType pCallType, long pCallDate) {
		this.ID = pID;
		this.contactID = pContactID;
		this.callType = pCallType;
		this.callDate = pCallDate;
	}
	
	public boolean isSelected() {
		return this.mIsSelected;
	}
	
	public CallLogItem setSelected(boolean pIsSelected) {
		this.mIsSelected = pIsSelected;
		return this;
	}

	public String getNumber() {
		return mNumber;
	}

	public CallLogItem setNumber(String pNumber) {
		this.mNumber = pNumber;
		return this;
	}

	public long getID() {
		return ID;
	}

	public void setID(long pID) {
		this.ID = pID;
	}

	public long getContactID() {
		return contactID;
	}

	public void setContactID(long pContactID) {
		this.contactID = pContactID;
	}

	public CallType getCallType() {
		return callType;
	}

	public void setCallType(CallType pCallType) {
		this.callType = pCallType;
	}
	
	public void setCallType(int pType) {
		// Expects an ordinal from 0 to values().length-1; any other number throws
		// ArrayIndexOutOfBoundsException.
		this.callType = CallTypes[pType];
	}

	public long getCallDate() {
		return callDate;
	}

	public void setCallDate(long pCallDate) {
		this.callDate = pCallDate;
	}

	public long getKeyID() {
		// While unset (-1), the first read fills in the current store key id, which then stays
		// fixed unless setKeyID changes it.
		if(keyID == -1) {
			keyID = EncryptionManager.getCurrentStoreKeyId();
		}
		return keyID;
	}

	public void setKeyID(long pKeyID) {
		this.keyID = pKeyID;
	}
	
	@Override
	public String toString() {
		return new Date(callDate).toString() + " " + callType.toString(); 
	}
	
	@Override
	public int compareTo(CallLogItem pOther) {
		// Later dates sort first: an item dated 2000 against one dated 1000 returns -1, placing it
		// ahead. Equal dates also return -1.
		if(this.callDate < pOther.callDate)
			return 1;
		else
			return -1;
	}
}
