// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest), which cannot
// be had. No real ad service is behind it: a request carries nothing and goes nowhere.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
