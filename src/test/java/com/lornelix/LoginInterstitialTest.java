/*
 * Counts interstitial ad requests over three unlocks: a plain PIN unlock adds one, reaching the
 * login screen from the password settings row adds none, and after premium an unlock adds none.
 */
package com.lornelix;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;
import com.lornelix.activities.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginInterstitialTest extends AppTest {

	@Test
	public void interstitialIsAskedForOnlyForAPlainUnlockOfAStandardUser() throws Exception {
		definePin();
		// Later counts are compared with this baseline, so requests made before the test don't
		// matter.
		int asked = InterstitialAd.getAllAdRequestCount();
		Activity menu = unlock(PIN);
		assertEquals(asked + 1, InterstitialAd.getAllAdRequestCount());

		shadowOf(menu).clickMenuItem(R.id.action_settings);
		Activity settings = next();
		((ViewGroup) settings.findViewById(R.id.password_settings)).getChildAt(0).performClick();
		assertEquals(LoginActivity.class, next().getClass());
		assertEquals(asked + 1, InterstitialAd.getAllAdRequestCount());

		MainMenuTest.premium();
		unlock(PIN);
		assertEquals(asked + 1, InterstitialAd.getAllAdRequestCount());
	}
}
