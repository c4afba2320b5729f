// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics),
// which cannot be had. No real service is behind it: nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private Tracker mDefaultTracker;
	private boolean mAppOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** The first tracker made becomes the default one. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(this);
			mTrackers.put(trackingId, tracker);
			if (mDefaultTracker == null) {
				mDefaultTracker = tracker;
			}
		}
		return tracker;
	}

	public synchronized Tracker getDefaultTracker() {
		return mDefaultTracker;
	}

	/** While opted out, trackers keep nothing of what they are given. */
	public void setAppOptOut(boolean optOut) {
		mAppOptOut = optOut;
	}

	boolean isAppOptOut() {
		return mAppOptOut;
	}
}
