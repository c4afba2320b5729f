/*
 * Checked base exception; catching it also catches its subclasses.
 */
package com.lornelix.exceptions;

public class PremiumException extends Exception {

	private static final long serialVersionUID = -7785333803012666135L;

}
