/*
 * Loads Google Mobile Ads interstitial and banner ads for an activity, and skips loading whenever
 * PremiumMaintenance reports the user as premium. Interstitials show on their own as soon as they
 * finish loading. displayInterstitial shows one by hand and does nothing until loading completes.
 * Banners are looked up in the activity's layout and hidden for premium users.
 */
package com.lornelix.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
	public final static String TAG = "lockerAdvertising";
	
	public final static String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public final static String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
	
	/**
	 * For premium users the returned ad has no unit id and is never loaded, so callers still get
	 * an object, and displayInterstitial on it shows nothing.
	 */
	public static InterstitialAd prepareInterstitial(final Activity hostActivity) {
		final InterstitialAd ad = new InterstitialAd(hostActivity);
		
		if(!PremiumMaintenance.getInstance(hostActivity).isPremium()) {
			Log.v(TAG, "user is not premium");
			ad.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
		
			AdRequest adRequest = new AdRequest.Builder().build();
			ad.loadAd(adRequest);
		
			// The listener shows the ad from onAdLoaded, so a successful load is enough to display
			// it without a later displayInterstitial call.
			ad.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if(hostActivity != null) {
						ad.show();
					}
				}
			});
			
		}
		return ad;
	}
	
	public static void displayInterstitial(final InterstitialAd interstitial) {
		if(interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	/**
	 * adViewId must name an AdView in the host activity's current layout, or the cast or the
	 * setVisibility call fails.
	 */
	public static AdView prepareAdView(final Activity hostActivity, final int adViewId) {
		AdView adView = (AdView)hostActivity.findViewById(adViewId);
		
		if(PremiumMaintenance.getInstance(hostActivity).isPremium()) {
			adView.setVisibility(View.GONE);
		} else {		
			// Unit id and size are set in code before loadAd, since the ad library needs both
			// before a request.
			adView.setAdUnitId(BANNER_AD_UNIT_ID);		
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.VISIBLE);
		
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		return adView;
	}
	
	/**
	 * Same as prepareAdView except it does not operate with ad unit from a static variable BANNER_AD_UNIT_ID
	 * 
	 * @param hostActivity
	 * @param adViewId
	 * @return AdView - matching the selected adViewId (found on hostActivity)
	 */
	public static AdView prepareAdViewWithDefinedUnitId(final Activity hostActivity, final int adViewId) {
		AdView adView = (AdView)hostActivity.findViewById(adViewId);
		
		if(PremiumMaintenance.getInstance(hostActivity).isPremium()) {
			adView.setVisibility(View.GONE);
		} else {		
			// Relies on the unit id and size already being configured on the view, such as in the
			// layout XML.
			adView.setVisibility(View.VISIBLE);
		
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		return adView;
	}
}
