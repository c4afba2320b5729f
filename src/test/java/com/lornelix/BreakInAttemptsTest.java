/*
 * Drives the break-in log screen from end to end: a PIN is defined through AppTest's steps, the
 * main menu's action opens the screen, wrong PINs are typed at the launcher, and the rows that
 * result are checked, opened and deleted. The FrontCamera shadow replaces Camera.takePicture so
 * the app's JPEG callback gets real picture bytes. The tests share the DAO singleton, which
 * AppTest resets before each test, and ShadowCamera's static camera list, which the first test
 * fills and then clears.
 */
package com.lornelix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lornelix.DAO.BreakInAttemptDAO;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.BreakInAttemptsActivity;
import com.lornelix.activities.FullscreenPictureViewActivity;
import com.lornelix.activities.PremiumUpgradeActivity;
import com.lornelix.adapters.BreakInAttemptsArrayListAdapter;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.utils.Common;
import com.lornelix.utils.PremiumMaintenance;
import com.lornelix.views.SandboxView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The break-in attempts screen, from the main menu's action: wrong PINs logged with the front camera's photo. */
@Config(shadows = BreakInAttemptsTest.FrontCamera.class)
public class BreakInAttemptsTest extends AppTest {

	/** The device's front camera: its picture is a small JPEG (Robolectric's camera hands over no bytes). */
	@Implements(Camera.class)
	public static class FrontCamera extends ShadowCamera {
		/**
		 * The Camera that this shadow wraps, handed back to the callback as its second argument.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			// A blank 64x48 bitmap encoded at quality 90; only the jpeg callback is called, and
			// shutter and raw are ignored.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			jpeg.onPictureTaken(picture.toByteArray(), camera);
		}
	}

	/**
	 * One test for the whole flow, because each step needs the state the one before left behind:
	 * premium status, two logged attempts, their rows.
	 */
	@Test
	public void breakInAttempts() throws Exception {
		BreakInAttemptsActivity screen = open(definePin());
		// The toggle is found through the action bar's custom view, not the activity's content
		// layout.
		ToggleButton logging = (ToggleButton) screen.getSupportActionBar().getCustomView().findViewById(R.id.toggleButtonActionBar);

		// A standard user: the toggle springs back and the upgrade is offered; the banner opens the upgrade screen.
		logging.performClick();
		assertFalse(logging.isChecked());
		assertEquals(screen.getString(R.string.dialog_upgrade_needed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Read with a default of false, so a key that was never written also passes.
		assertFalse(screen.getSharedPreferences("always_safe_prefs", 0).getBoolean("log_breakin_attempts", false));
		click(screen, R.id.buttonUpgradePremiumBreakInActivity);
		// Only the started intent is checked; the upgrade screen itself is never built.
		assertEquals(PremiumUpgradeActivity.class.getName(), nextIntent().getComponent().getClassName());

		// The purchase, set by the test's own call where the server's answer would set it.
		PremiumMaintenance.getInstance(screen).makeMePremium(System.currentTimeMillis() + 86400000L);
		// The expiry is 86400000 ms (24 h) after now, so the premium status is valid for the rest
		// of the test.
		logging.performClick();
		assertTrue(logging.isChecked());
		assertEquals(screen.getString(R.string.breakin_toast_enabled), ShadowToast.getTextOfLatestToast());

		// Wrong PINs at the start: with a front camera the attempt has a photo, without one it has none.
		shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera id 0 is registered as front facing, so the capture on a wrong PIN reaches
		// FrontCamera.takePicture.
		ShadowCamera.addCameraInfo(0, front);
		Activity login = start();
		enterPin(login, "5555");
		// The attempt is stored off the main thread, so the DAO is polled until the first attempt
		// appears.
		waitUntil(() -> dao().getAll().size() == 1);
		// With no camera info left, the next attempt is stored without a photo.
		ShadowCamera.clearCameraInfo();
		// An empty string presses only OK; the empty PIN counts as a wrong attempt, and its row
		// shows the breakin_empty_pass text.
		enterPin(login, "");
		waitUntil(() -> dao().getAll().size() == 2);
		enterPin(login, PIN);

		screen = open(next());
		// Opening the screen leaves no attempt unseen in the DAO, yet both rows below still show
		// the new marker.
		assertTrue(dao().getUnseen().isEmpty());
		ListView rows = (ListView) screen.findViewById(R.id.listViewBreakInAttempts);
		View photo = row(rows, "5555");
		View none = row(rows, screen.getString(R.string.breakin_empty_pass));
		BreakInAttempt attempt = null;
		for (BreakInAttempt each : dao().getAll())
			if (each.getBadPasword().equals("5555"))
				attempt = each;
		assertNotNull(attempt.getPhoto());
		for (View row : Arrays.asList(photo, none))
			assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewAttemptNew).getVisibility());
		assertEquals(Common.getFormattedDate(attempt.getDateTime()), ((TextView) photo.findViewById(R.id.textViewDate)).getText().toString());
		ImageView thumb = (ImageView) photo.findViewById(R.id.imageThumb);
		// The thumbnail shows dummy_picture until the photo is loaded, so the test waits for a
		// different drawable.
		waitUntil(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.dummy_picture);
		assertEquals(R.drawable.silhouette, shadowOf(((ImageView) none.findViewById(R.id.imageThumb)).getDrawable()).getCreatedFromResId());

		// Tap, or "view" after a long press: the photo full screen.
		photo.performClick();
		showsPhoto(nextIntent(), attempt.getID());
		photo.performLongClick();
		// A row with a photo offers View at index 0 and Delete at index 1.
		assertArrayEquals(new String[] { "View", "Delete" }, items());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		showsPhoto(nextIntent(), attempt.getID());

		// Delete: the photo's row, then the other (its menu offers delete only).
		row(rows, "5555").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, rows.getAdapter().getCount());
		row(rows, screen.getString(R.string.breakin_empty_pass)).performLongClick();
		// A row without a photo offers Delete only, so index 0 deletes it.
		assertArrayEquals(new String[] { "Delete" }, items());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(dao().getAll().isEmpty());
		// With no attempts left, the list is GONE and the no-items text is shown in its place.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNoItems).getVisibility());
		assertEquals(View.GONE, rows.getVisibility());
	}

	/**
	 * Attempts are inserted straight into the DAO, at times 1 and 2, instead of being made by
	 * typing PINs.
	 */
	@Test
	public void aLongPressOrARowWithoutPhotoOpensNoPicture() throws Exception {
		Activity menu = definePin();
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
		dao().insert(new BreakInAttempt("", 1, null));
		dao().insert(new BreakInAttempt("5555", 2, picture.toByteArray()));
		BreakInAttemptsActivity screen = open(menu);
		ListView rows = (ListView) screen.findViewById(R.id.listViewBreakInAttempts);

		// A finger held on the photo's row: the menu opens, and lifting the finger opens nothing.
		View photo = row(rows, "5555");
		// A held finger: DOWN, one second of looper time so the long-press timeout passes, then UP
		// at event time 1000.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { "View", "Delete" }, items());
		// The UP that follows a long press must not count as a tap that opens the photo.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Delete: the row left, which takes the photo row's view, opens nothing when tapped.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The row left has no photo, so tapping it must start nothing.
		row(rows, screen.getString(R.string.breakin_empty_pass)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** Main menu, break-in attempts action. */
	private static BreakInAttemptsActivity open(Activity menu) throws Exception {
		// Picks the options item on the menu activity; AppLockerTest's helper then supplies the
		// screen that opened.
		shadowOf(menu).clickMenuItem(R.id.action_break_in_attempts);
		return AppLockerTest.screen(BreakInAttemptsActivity.class).get();
	}

	private static BreakInAttemptDAO dao() {
		// Fetched fresh each time from the factory that AppTest deletes before each test.
		return DAOFactory.getInstance(RuntimeEnvironment.getApplication()).getBreakInAttemptDao();
	}

	/** The row whose PIN text is `pin`. */
	private static View row(ListView rows, String pin) {
		// Idles 100 ms so the list can lay out its rows, then searches only the children it has
		// created; throws AssertionError when no row matches.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (((TextView) row.findViewById(R.id.textViewPassword)).getText().toString().equals(pin))
				return row;
		}
		throw new AssertionError("no row for " + pin);
	}

	private static String[] items() {
		// The latest dialog's items as strings, so they compare with assertArrayEquals.
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++)
			texts[i] = items[i].toString();
		return texts;
	}

	/**
	 * The intent must name the full-screen viewer and carry the attempt id (-1 when absent); the
	 * built screen's first content child must be a SandboxView with a decoded bitmap.
	 */
	private static void showsPhoto(Intent intent, long id) throws Exception {
		assertEquals(FullscreenPictureViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getLongExtra(BreakInAttemptsArrayListAdapter.BREAKIN_ID, -1));
		Activity full = AppLockerTest.build(intent);
		SandboxView view = (SandboxView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(view.getBitmap());
	}
}
