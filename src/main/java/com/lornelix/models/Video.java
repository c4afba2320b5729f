package com.lornelix.models;

/**
 * A video in the vault. The common fields, including the key id that binds to the current store
 * on the first getKeyID call, come from Photo.
 */
public class Video extends Photo {
	/**
	 * Size in bytes and length in milliseconds, as MediaStore gives them.
	 */
	private long size;
	private long length;
	/**
	 * True while the vault file holds ciphertext; false after it was decrypted in place to play.
	 */
	private boolean encrypted = false;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
