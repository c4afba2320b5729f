// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads.AdSize), which cannot be
// had. No real ad service is behind it.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
