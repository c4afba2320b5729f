// Stand-in for the in-app billing helper's Purchase (a Google Play billing purchase), which cannot
// be had. No real billing service is behind it: only a test makes one.
package com.lornelix.vending.util;

public class Purchase {
	private final String mSku;
	private final String mToken;

	public Purchase(String sku, String token) {
		mSku = sku;
		mToken = token;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
