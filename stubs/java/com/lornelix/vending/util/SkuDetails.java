// Stand-in for the in-app billing helper's SkuDetails (a Google Play product's details), which
// cannot be had. No real billing service is behind it.
package com.lornelix.vending.util;

public class SkuDetails {
	private final String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
