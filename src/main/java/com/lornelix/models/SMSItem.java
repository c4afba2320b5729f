/*
 * Holds one SMS with its text, date in epoch milliseconds and type, plus either a contact ID or a
 * contact number with the name resolved for it. The Context constructor looks up the name through
 * ContactsUtils when the object is built, so a later setContactNumber does not update the name.
 * The key id is filled in lazily from the current store key, and equality compares only the date.
 */
package com.lornelix.models;

import android.content.Context;

import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.SMSType;
import com.lornelix.utils.ContactsUtils;

import java.util.Date;

public class SMSItem {
	private long contactID;
	private String message;
	private long date;
	private SMSType smsType;
	private long keyID = -1;
	private String mContactNumber;
	private String mContactName;
	
	private boolean isSelected = false;

	/**
	 * Cached so setSmsType(int) can map a stored ordinal to the enum.
	 */
	private static final SMSType[] SMSTypes = SMSType.values();
	
	public SMSItem() {}

	public SMSItem(long pContactID, String pMessage, long pDate, SMSType pSmsType) {
		this.contactID = pContactID;
		this.message = pMessage;
		this.date = pDate;
		this.smsType = pSmsType;
	}
	
	public SMSItem(String pContactNumber, String pMessage, long pDate, SMSType pSmsType, Context pContext) {
		this.mContactNumber = pContactNumber;
		// The lookup runs only here, and no setter exists for the name.
		this.mContactName = ContactsUtils.getContactNameByNumber(pContactNumber, pContext);
		this.message = pMessage;
		this.date = pDate;
		this.smsType = pSmsType;
	}
	
	public long getContactID() {
		return this.contactID;
	}

	public void setContactID(long pContactID) {
		this.contactID = pContactID;
	}

	public String getMessageText() {
		return this.message;
	}

	public void setMessageText(String pMessageText) {
		this.message = pMessageText;
	}

	public long getDate() {
		return this.date;
	}

	public void setDate(long pDate) {
		this.date = pDate;
	}

	public SMSType getSmsType() {
		return this.smsType;
	}

	public void setSmsType(SMSType pSmsType) {
		this.smsType = pSmsType;
	}

	public void setSmsType(int pSmsType) {
		// The ordinal must lie within SMSType.values(); otherwise ArrayIndexOutOfBoundsException
		// is thrown.
		this.smsType = SMSTypes[pSmsType];
	}

	public long getKeyID() {
		// -1 means no key yet, and the first read stores the current store key id.
		if (keyID == -1) {
			keyID = EncryptionManager.getCurrentStoreKeyId();
		}
		return this.keyID;
	}

	public SMSItem setKeyID(long pKeyID) {
		this.keyID = pKeyID;
		return this;
	}
	
	public String getContactName() {
		return mContactName;
	}

	public String getContactNumber() {
		return mContactNumber;
	}

	public SMSItem setContactNumber(String pContactNumber) {
		this.mContactNumber = pContactNumber;
		return this;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public SMSItem setSelected(boolean pIsSelected) {
		this.isSelected = pIsSelected;
		return this;
	}
	
	@Override
	public String toString() {
		return this.message + "  " + new Date(this.date).toString(); 
	}
	
	@Override
	public boolean equals(Object pObject) {
		SMSItem tItem = (SMSItem) pObject;
		
		// Two messages with different text but the same timestamp count as equal.
		return (tItem.date == this.date);
	}

}
