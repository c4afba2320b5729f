/*
 * Describes a stored photo: its source path, new path, creation date, thumbnail bytes, selectable
 * and checked flags, and an encryption key id. The key id starts at -1 and is filled from
 * EncryptionManager.getCurrentStoreKeyId() the first time getKeyID runs. After that it stays fixed
 * unless setKeyID is called.
 */
package com.lornelix.models;

import com.lornelix.ciphering.EncryptionManager;

public class Photo {
	private long ID;
	private long keyID = -1;
	private String sourcePath;
	private String newPath;
	private long creationDate;
	private byte[] thumbnail;
	private boolean selectable = false;
	private boolean checked = false;

	public long getID() {
		return ID;
	}

	public void setID(long pID) {
		this.ID = pID;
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

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String pathFrom) {
		this.sourcePath = pathFrom;
	}

	public String getNewPath() {
		return newPath;
	}

	public void setNewPath(String pathNew) {
		this.newPath = pathNew;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		int test = thumbnail.length;
		this.thumbnail = thumbnail;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		// Debug text with one field per line; ID, key and thumbnail are left out.
		return "sourcePath = " + sourcePath + "\n" + "newPath = " + newPath
				+ "\n" + "creationDate = " + creationDate + "\n";
	}
}
