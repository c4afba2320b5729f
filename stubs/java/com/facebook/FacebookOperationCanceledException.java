// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookOperationCanceledException). It does
// no real sign-in.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
