/*
 * Holds one stored key: its row id, hash bytes, password, KeyType and group name. The type can be
 * set either as the enum or as an int index into the cached KeyType array.
 */
package com.lornelix.models;

import com.lornelix.enums.KeyType;

public class Key {
	private long ID;
	private byte[] hash;
	private String password;
	private KeyType type;
	private String group;

	/**
	 * Cached because values() builds a new array on every call.
	 */
	private static final KeyType[] KeyTypes = KeyType.values();

	public Key() {}

	public long getID() {
		return ID;
	}

	public void setID(long pID) {
		this.ID = pID;
	}

	/**
	 * Returns the held array itself, so a caller's writes reach this key.
	 */
	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] pHash) {
		this.hash = pHash;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pPassword) {
		this.password = pPassword;
	}

	public KeyType getType() {
		return type;
	}

	public void setType(KeyType pType) {
		this.type = pType;
	}

	/**
	 * pType is an index in KeyType declaration order.
	 */
	public void setType(int pType) {
		// An index outside the range of KeyType.values(), negative ones included, throws
		// ArrayIndexOutOfBoundsException and leaves type unchanged.
		this.type = KeyTypes[pType];
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String pGroup) {
		this.group = pGroup;
	}
}
