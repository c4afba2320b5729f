/*
 * Checked exception with no message or fields of its own.
 */
package com.lornelix.ciphering;

public class NoEncryptionManagerInstanceException extends Exception {
	private static final long serialVersionUID = 3912759727066107422L;

}
