// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener), which
// cannot be had. No real ad service is behind it, so the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
