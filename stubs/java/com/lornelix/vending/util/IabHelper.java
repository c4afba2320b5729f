// Stand-in for the in-app billing helper (IabHelper over the Google Play billing service), which
// cannot be had. No real billing service is behind it and no key is checked: it answers unpaid.
// Setup succeeds, the inventory holds no purchases and no details, and every purchase flow throws
// (billing is not available), unless a test has set a purchase with setPurchaseForTest. Listeners
// are called on the calling thread.
package com.lornelix.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	private static Purchase sPurchaseForTest;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * For tests only: the next purchase flow reports this purchase as bought, once. Null clears it.
	 */
	public static void setPurchaseForTest(Purchase purchase) {
		sPurchaseForTest = purchase;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		Purchase purchase = sPurchaseForTest;
		sPurchaseForTest = null;
		if (purchase == null)
			throw new IllegalStateException("Billing is not available.");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
