/*
 * Decrypts a wrapped stream like CipherInputStream, but available() reports the raw underlying
 * stream's count rather than the bytes already decrypted and buffered.
 */
package com.lornelix.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class MyCipherInputStream extends CipherInputStream {
	
	InputStream is;
	
	public MyCipherInputStream(InputStream input, Cipher c) {
		super(input, c);
		is = input;
	}	
	
	@Override
	public int available() throws IOException {
		return is.available();
	}

}
