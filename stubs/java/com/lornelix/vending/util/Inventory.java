// Stand-in for the in-app billing helper's Inventory (what the Google Play billing service says
// the user owns), which cannot be had. No real billing service is behind it: it holds no
// purchases and no SKU details.
package com.lornelix.vending.util;

public class Inventory {

	public boolean hasDetails(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
