// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Fields), which cannot
// be had. No real service is behind it.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
}
