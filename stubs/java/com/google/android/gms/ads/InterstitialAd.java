// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads.InterstitialAd),
// which cannot be had. No real ad service is behind it: it counts the requests it is given but
// never loads an ad, so isLoaded() stays false, show() shows nothing and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private String mAdUnitId;
	private AdListener mAdListener;
	private int mAdRequestCount;
	private static int sAllAdRequestCount;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mAdRequestCount++;
		sAllAdRequestCount++;
	}

	/** How many times loadAd was called (for tests). */
	public int getAdRequestCount() {
		return mAdRequestCount;
	}

	/** How many times loadAd was called on any interstitial (for tests: callers may keep none). */
	public static int getAllAdRequestCount() {
		return sAllAdRequestCount;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
