/*
 * Represents a contact with name, number, photo id and bytes, lookup key, and flags for selection,
 * privacy and whether it was removed from the phone. Action types can be assigned as an enum or as
 * an ordinal. The encryption key id is taken from the current store key when first read, and
 * several setters return this for chaining. Two contacts are equal when their display names match
 * and ContactsUtils treats their numbers as the same.
 */
package com.lornelix.models;

import android.text.TextUtils;

import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.ContactActionType;
import com.lornelix.utils.ContactsUtils;

public class Contact {
	private long ID;
	private String displayName;
	private String number;
	private ContactActionType actionType;
	/**
	 * -1 marks that no key is assigned; getKeyID replaces it on first read.
	 */
	private long KeyID = -1;
	private long photoID;
	private String lookUpKey;
	private boolean isSelected = false;
	private boolean isSelectable = false;
	private boolean isPrivateContact;
	private boolean isRemovedFromPhone = false;

	/**
	 * Cached enum array that setActionType(int) uses to map stored ordinals.
	 */
	private static final ContactActionType[] ContactActionTypes = ContactActionType
			.values();

	private byte[] photo;

	public Contact() {
	}

	public Contact(long pID, String pDisplayName, String pNumber,
			long pPhotoID, boolean pIsPrivateContact) {
		// Delegates with isRemovedFromPhone set to false.
		this(pID, pDisplayName, pNumber, pPhotoID, pIsPrivateContact, false);
	}
	
	public Contact(long pID, String pDisplayName, String pNumber,
	long pPhotoID, boolean pIsPrivateContact, boolean pIsRemovedFromPhone) {
		this.ID = pID;
		this.displayName = pDisplayName;
		this.number = pNumber;
		this.photoID = pPhotoID;
		this.isPrivateContact = pIsPrivateContact;
		this.isRemovedFromPhone = pIsRemovedFromPhone;
	}

	public long getID() {
		return this.ID;
	}

	public void setID(long pID) {
		this.ID = pID;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String pDisplayName) {
		this.displayName = pDisplayName;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String pNumber) {
		this.number = pNumber;
	}

	public ContactActionType getActionType() {
		return this.actionType;
	}

	public Contact setActionType(ContactActionType pActionType) {
		this.actionType = pActionType;
		return this;
	}

	public void setActionType(int pActionType) {
		// The int must be a valid ordinal of ContactActionType; out-of-range values throw
		// ArrayIndexOutOfBoundsException.
		this.actionType = ContactActionTypes[pActionType];
	}

	public long getKeyID() {
		// Once resolved, the stored key id stays fixed unless setKeyID changes it, including back
		// to -1.
		if (KeyID == -1) {
			KeyID = EncryptionManager.getCurrentStoreKeyId();
		}
		return KeyID;
	}

	public Contact setKeyID(long pKeyID) {
		this.KeyID = pKeyID;
		return this;
	}

	public long getPhotoID() {
		return this.photoID;
	}

	public void setPhotoID(long pPhotoID) {
		this.photoID = pPhotoID;
	}

	public String getLookUpKey() {
		return this.lookUpKey;
	}

	public Contact setLookUpKey(String pLookUpKey) {
		this.lookUpKey = pLookUpKey;
		return this;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean pIsSelected) {
		this.isSelected = pIsSelected;
	}

	public boolean isSelectable() {
		return isSelectable;
	}

	public void setSelectable(boolean pIsSelectable) {
		this.isSelectable = pIsSelectable;
	}

	public boolean isPrivateContact() {
		return isPrivateContact;
	}

	public Contact setPrivateContact(boolean pIsPrivateContact) {
		this.isPrivateContact = pIsPrivateContact;
		return this;
	}
	
	public boolean isRemovedFromPhone() {
		return isRemovedFromPhone;
	}

	public Contact setRemovedFromPhone(boolean pIsRemovedFromPhone) {
		this.isRemovedFromPhone = pIsRemovedFromPhone;
		return this;
	}

	@Override
	public String toString() {
		return this.displayName + " " + this.number;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] pPhoto) {
		this.photo = pPhoto;
	}

	@Override
	public boolean equals(Object o) {
		// Any argument that is not a Contact, null included, is unequal.
		if (!(o instanceof Contact))
			return false;
		Contact tContact = (Contact) o;

		// TextUtils.equals treats two null names as equal. Number comparison goes through
		// ContactsUtils.isTheSameNumber rather than String.equals.
		return (TextUtils.equals(tContact.displayName, this.displayName) && ContactsUtils
				.isTheSameNumber(this.number, tContact.getNumber()));
	}

}
