// Stand-in for the Facebook Android SDK 3 (com.facebook.HttpMethod). It does no real sign-in.
package com.facebook;

public enum HttpMethod {
	GET
}
