// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which cannot
// be had. No real service is behind it: hits are only kept in memory, never sent anywhere.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics mAnalytics;
	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();

	Tracker(GoogleAnalytics analytics) {
		mAnalytics = analytics;
	}

	public void send(Map<String, String> params) {
		if (!mAnalytics.isAppOptOut()) {
			mSentHits.add(params);
		}
	}

	/** What send was given, oldest first (for tests). */
	public List<Map<String, String>> getSentHits() {
		return mSentHits;
	}
}
