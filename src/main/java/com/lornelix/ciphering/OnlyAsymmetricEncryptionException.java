/*
 * Checked exception with no message or fields of its own.
 */
package com.lornelix.ciphering;

public class OnlyAsymmetricEncryptionException extends Exception {

	private static final long serialVersionUID = -1893032274521144327L;

}
