// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookException). It does no real sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
