// Stand-in for the Facebook Android SDK 3 (com.facebook.AccessTokenSource). It does no real sign-in.
package com.facebook;

public enum AccessTokenSource {
	CLIENT_TOKEN
}
