/*
 * Checked exception with no message or fields of its own.
 */
package com.lornelix.exceptions;

public class AppNotInstalledException extends Exception {

	private static final long serialVersionUID = 4010959679618661264L;

}
