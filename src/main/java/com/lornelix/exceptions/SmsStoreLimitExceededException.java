/*
 * Subclass of PremiumException, so a catch for PremiumException handles it.
 */
package com.lornelix.exceptions;

public class SmsStoreLimitExceededException extends PremiumException {

	private static final long serialVersionUID = -4973627831115780614L;

}
