/*
 * Robolectric tests of the main menu, each reaching it through the inherited PIN steps (definePin
 * for a first entry, unlock(PIN) for later ones) and then checking what the menu starts or shows.
 * The first test records the services started and bound on entry, the last analytics hit, the ad
 * request and the break-in icon. It then clicks each tile and menu item and checks the screen or
 * intent that follows. The other tests each vary one input: a premium expiry with no telephony, an
 * unseen break-in attempt, and repeated back presses against the rate dialog.
 */
package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdView;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.BreakInAttemptsActivity;
import com.lornelix.activities.ContactsListActivity;
import com.lornelix.activities.DashboardActivity;
import com.lornelix.activities.FacebookChatActivity;
import com.lornelix.activities.LockedAppsListActivity;
import com.lornelix.activities.PicturesActivity;
import com.lornelix.activities.PremiumUpgradeActivity;
import com.lornelix.activities.SettingsActivity;
import com.lornelix.activities.VideosActivity;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.services.AppLockerService;
import com.lornelix.services.ContentChangeListenerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTest {

	@Test
	public void menuOpensEveryScreenAndStartsItsBackgroundWork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity menu = definePin();
		List<String> services = new ArrayList<String>();
		// Drains every queued started-service intent, so the containsAll check below passes
		// whatever the order or any extra services started.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
			services.add(service.getComponent().getClassName());
		assertTrue(services.containsAll(Arrays.asList(ContentChangeListenerService.class.getName(), AppLockerService.class.getName())));
		// Exactly two bound connections are expected: one more or one fewer fails here.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getDefaultTracker().getSentHits();
		// Only the newest hit is read, so hits sent by earlier screens don't matter.
		assertEquals("Home screen", hits.get(hits.size() - 1).get(Fields.SCREEN_NAME));
		assertEquals(1, ((AdView) menu.findViewById(R.id.adViewMainMenu)).getAdRequestCount());
		// With no break-in attempt stored, the icon is the plain drawable, not the
		// actionbar_breakin_new one the third test expects.
		assertEquals(R.drawable.actionbar_breakin, breakInIcon(menu));

		// tiles and screens are parallel arrays: index i of one is the view clicked and index i of
		// the other is the activity it must open. For example, index 5, linearLayoutVaultOnline,
		// opens OnlineLoginActivity. Keep both arrays in the same length and order.
		int[] tiles = {R.id.linearLayoutPhotos, R.id.linearLayoutVideos, R.id.linearLayoutSmsAndCallLogs, R.id.linearLayoutAppLocker,
				R.id.linearLayoutFacebook, R.id.linearLayoutVaultOnline, R.id.buttonUpgradePremiumBreakInActivity, R.id.action_break_in_attempts};
		Class<?>[] screens = {PicturesActivity.class, VideosActivity.class, ContactsListActivity.class, LockedAppsListActivity.class,
				FacebookChatActivity.class, OnlineLoginActivity.class, PremiumUpgradeActivity.class, BreakInAttemptsActivity.class};
		for (int i = 0; i < tiles.length; i++) {
			click(menu, tiles[i]);
			assertEquals(screens[i], next().getClass());
		}
		shadowOf(menu).clickMenuItem(R.id.action_dashboard);
		// The dashboard is checked only by the intent's class name, while settings below is
		// checked on the built activity.
		assertEquals(DashboardActivity.class.getName(), nextIntent().getComponent().getClassName());
		shadowOf(menu).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class, next().getClass());
		shadowOf(menu).clickMenuItem(R.id.action_share);
		// Share goes through a chooser: the outer intent holds the title, and the ACTION_SEND
		// intent travels in EXTRA_INTENT.
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(menu.getString(R.string.settings_share_choose_method), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(menu.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void premiumUserWithoutTelephonyHasNoBannerNorSmsTile() throws Exception {
		definePin();
		// Both the expiry and the phone type are set before unlock, because the assertions below
		// read the menu built with them.
		premium();
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Activity menu = unlock(PIN);
		assertEquals(menu.getString(R.string.activity_premium_text_view_features),
				((Button) menu.findViewById(R.id.buttonUpgradePremiumBreakInActivity)).getText().toString());
		AdView banner = (AdView) menu.findViewById(R.id.adViewMainMenu);
		assertEquals(View.GONE, banner.getVisibility());
		// GONE alone isn't enough; a request count of 0 shows that no ad was asked for either.
		assertEquals(0, banner.getAdRequestCount());
		click(menu, R.id.linearLayoutSmsAndCallLogs);
		// A null here means no activity start was queued after the click on the SMS tile.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void breakInIconShowsUnseenAttemptsUntilTheyAreOpened() throws Exception {
		definePin();
		// The time is in seconds, from the division by 1000, and the attempt is flagged unseen
		// before the insert so the menu built on unlock finds it.
		BreakInAttempt attempt = new BreakInAttempt("1111", System.currentTimeMillis() / 1000, null);
		attempt.setUnseen(true);
		DAOFactory.getInstance(RuntimeEnvironment.getApplication()).getBreakInAttemptDao().insert(attempt);
		Activity menu = unlock(PIN);
		assertEquals(R.drawable.actionbar_breakin_new, breakInIcon(menu));
		click(menu, R.id.action_break_in_attempts);
		assertEquals(BreakInAttemptsActivity.class, next().getClass());
		// The same menu instance is read after the attempts screen opens, so the icon must revert
		// without the menu being rebuilt.
		assertEquals(R.drawable.actionbar_breakin, breakInIcon(menu));
	}

	@Test
	public void backAsksToRateUntilRatedThenLeaves() throws Exception {
		// Three rounds: the negative button still finishes, the positive one opens the market page
		// and finishes, and after that a back press finishes with no dialog at all.
		Activity menu = definePin();
		menu.onBackPressed();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(rate).getTitle().toString());
		press(rate, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(menu.isFinishing());

		menu = unlock(PIN);
		menu.onBackPressed();
		rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		press(rate, DialogInterface.BUTTON_POSITIVE);
		Intent market = nextIntent();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.lornelix"), market.getData());
		assertTrue(menu.isFinishing());

		menu = unlock(PIN);
		// reset clears the last recorded dialog, so the null below shows that this back press
		// built none rather than reading a stale one.
		ShadowAlertDialog.reset();
		menu.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(menu.isFinishing());
	}

	/**
	 * Idles the main looper after the click so that work the click posted, such as an intent start
	 * or finish(), runs before the caller asserts.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Acts as a premium user: the subscription's expiry, a day from now. */
	static void premium() {
		// commit() writes synchronously, so a screen built right after reads the value; the L
		// makes the product a long.
		RuntimeEnvironment.getApplication().getSharedPreferences("always_safe_prefs", 0).edit()
				.putLong("premiumExpirationTimestamp", System.currentTimeMillis() + 24 * 3600 * 1000L).commit();
	}

	private static int breakInIcon(Activity menu) {
		// Index 0 of getCompoundDrawables is the left drawable; its shadow gives the resource id
		// it came from, which can be compared with R.drawable constants.
		Drawable icon = ((TextView) menu.findViewById(R.id.action_break_in_attempts)).getCompoundDrawables()[0];
		return shadowOf(icon).getCreatedFromResId();
	}
}
