/*
 * Unchecked exception, so callers need not declare or catch it.
 */
package com.lornelix.exceptions;

public class NoPremiumMaintenanceInstanceException extends RuntimeException {

	private static final long serialVersionUID = 3902053955127691772L;

}
