// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState). It does no real sign-in.
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
