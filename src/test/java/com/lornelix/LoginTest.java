/*
 * Exercises the PIN screen from first run to unlock: defining a PIN as an entry followed by a
 * confirmation, failing to store the keys, unlocking, reading back a stored key, logging wrong
 * PINs as break-in attempts and opening a notification's screen once the right PIN is entered.
 * Break-in records and notifications are awaited by polling helpers that sleep 100 ms per round
 * for up to 5 s. NewMedia registers under the media store authority and answers every query with
 * one just-added picture, so a media change notice leads to the dashboard notification.
 */
package com.lornelix;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.DashboardActivity;
import com.lornelix.activities.MainMenuActivity;
import com.lornelix.activities.SettingsActivity;
import com.lornelix.activities.SmsCallActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.DAO.KeyDAO;
import com.lornelix.enums.KeyType;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.models.Key;
import com.lornelix.utils.Constants;
import com.lornelix.utils.NotificationBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.lornelix.SettingsTest.open;
import static com.lornelix.SettingsTest.row;
import static com.lornelix.SettingsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	@Test
	public void firstRunDefinesThePinInTwoSteps() throws Exception {
		Activity login = start();
		for (char digit : "123".toCharArray())
			click(login, login.getResources().getIdentifier("buttonLogin" + digit, "id", login.getPackageName()));
		// One tap removes the last digit, so 123 becomes 12; a long press then clears the field.
		click(login, R.id.imageButtonBackspace);
		assertEquals("12", text(login, R.id.editTextPassword));
		login.findViewById(R.id.imageButtonBackspace).performLongClick();
		assertEquals("", text(login, R.id.editTextPassword));

		enterPin(login, "123");
		// A three-digit PIN is refused before confirmation starts.
		assertEquals(login.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
		enterPin(login, PIN);
		assertEquals(login.getString(R.string.activity_login_confirm_new_password), text(login, R.id.textViewPromptLogin));
		// A mismatched confirmation sends the user back to entering a new PIN, so the next two
		// entries form a fresh pair.
		enterPin(login, "4321");
		assertEquals(login.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
		assertEquals(login.getString(R.string.activity_login_enter_new_password), text(login, R.id.textViewPromptLogin));
		enterPin(login, "4321");
		enterPin(login, "4321");
		assertEquals(login.getString(R.string.password_created), ShadowToast.getTextOfLatestToast());
		assertTrue(next() instanceof MainMenuActivity);
		// After creation the keys exist, one password row is stored, the confirmed PIN validates
		// and the main store key has a positive id.
		assertTrue(EncryptionManager.getInstance().keysExist());
		assertEquals(1, DAOFactory.getInitializedInstance().getKeyDao().getAllPasswords().size());
		assertTrue(EncryptionManager.getInstance().validateMainPassword("4321"));
		assertTrue(EncryptionManager.getMainStoreKeyId() > 0);
	}

	@Test
	public void pinWhoseKeysCannotBeStoredIsNotTakenAsCreated() throws Exception {
		Activity login = start();
		enterPin(login, PIN);
		// a plain file now stands where the vault's database folder was
		File database = new File(Constants.ROOT_PATH + "database");
		// The folder is emptied first because File.delete removes only empty directories.
		for (File file : database.listFiles())
			file.delete();
		assertTrue(database.delete() && database.createNewFile());
		// This second entry is the confirmation, so key creation is attempted now and meets the
		// plain file.
		enterPin(login, PIN);
		assertEquals(login.getString(R.string.keys_not_created), ShadowToast.getTextOfLatestToast());
		// No next screen was started, the prompt is back at the first step and no keys exist.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(login.getString(R.string.activity_login_enter_new_password), text(login, R.id.textViewPromptLogin));
		assertFalse(EncryptionManager.getInstance().keysExist());
	}

	@Test
	public void definedPinUnlocksTheVault() throws Exception {
		assertTrue(definePin() instanceof MainMenuActivity);
		Activity menu = unlock(PIN);
		assertTrue(menu instanceof MainMenuActivity);
		// After unlock this flag is true in always_safe_prefs.
		assertTrue(menu.getSharedPreferences("always_safe_prefs", 0).getBoolean("processThumbnailsToJpeg", false));
	}

	@Test
	public void storedKeyStartingWithZeroReadsBackWhole() throws Exception {
		definePin();
		// Byte 0 stays 0 and the rest are i*17 cast to a byte, e.g. 15*17 = 255 becomes -1, so the
		// key starts with a zero byte and has bytes with the sign bit set.
		byte[] key = new byte[16];
		for (int i = 1; i < key.length; i++)
			key[i] = (byte) (i * 17);
		KeyDAO keys = DAOFactory.getInitializedInstance().getKeyDao();
		Key main = keys.getFirstKeyOfType(KeyType.MAIN);
		main.setHash(key);
		keys.update(main);
		// The changed key is written to the store, then the app restarts and is unlocked again
		// before the round trip.
		SettingsTest.restart();
		unlock(PIN);
		EncryptionManager em = EncryptionManager.getInstance();
		// Data encrypted with these 16 bytes must come back as 1, 2, 3 through the one-argument
		// decryption.
		assertArrayEquals(new byte[] { 1, 2, 3 }, em.symmetricDataDecryption(em.symmetricDataEncryption(new byte[] { 1, 2, 3 }, key)));
	}

	@Test
	public void wrongPinIsLoggedAsBreakIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = SettingsTest.settings(definePin()).get();
		SettingsTest.premium();
		// Premium is granted first, then the break-in settings row is tapped.
		SettingsTest.click(row(settings, R.string.settings_premium_breakin));
		// The camera feature is reported, but no camera info is registered yet.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		enterPin(start(), "1111");
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		BreakInAttempt attempt = attempts(1).get(0);
		assertEquals("1111", attempt.getBadPasword());
		assertTrue(attempt.isUnseen());
		// With no camera described, the first attempt is logged without a photo.
		assertNull(attempt.getPhoto());

		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A front-facing camera at index 0 is now described, so the next attempt can carry a
		// photo.
		ShadowCamera.addCameraInfo(0, front);
		enterPin(start(), "2222");
		// Only the 2222 record has a photo; the 1111 one still has none.
		for (BreakInAttempt each : attempts(2))
			assertEquals(each.getBadPasword().equals("2222"), each.getPhoto() != null);
	}

	/** Waits up to 5 s for this many break-in records. */
	private static List<BreakInAttempt> attempts(int count) throws InterruptedException {
		List<BreakInAttempt> all = null;
		// Rounds stop as soon as enough records exist; after 50 rounds the assert below reports
		// the count reached.
		for (int i = 0; i < 50 && (all == null || all.size() < count); i++) {
			Thread.sleep(100);
			all = DAOFactory.getInitializedInstance().getBreakInAttemptDao().getAll();
		}
		// An exact comparison, so more records than asked for also fail.
		assertEquals(count, all.size());
		return all;
	}

	@Test
	public void notificationsLeadToTheirScreenAfterTheRightPin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = SettingsTest.settings(definePin()).get();
		// what the call and SMS receivers show for a private contact
		new NotificationBuilder(app, 7, "5551234").showNotification();
		Activity login = open(tapNotification()).get();
		enterPin(login, "9999");
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		// A wrong PIN starts no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		enterPin(login, PIN);
		Intent opened = nextIntent();
		assertEquals(SmsCallActivity.class.getName(), opened.getComponent().getClassName());
		// The id and number given to the builder reach the opened screen as extras.
		assertEquals(7, opened.getLongExtra("contact_id", -1));
		assertEquals("5551234", opened.getStringExtra("contact_number"));

		SettingsTest.click(row(settings, R.string.settings_dashboard_notification));
		// Registered under MediaStore.AUTHORITY, NewMedia answers the app's media queries with a
		// picture added just now.
		Robolectric.setupContentProvider(NewMedia.class, MediaStore.AUTHORITY);
		// Sent after the dashboard notification row is tapped and the provider is in place;
		// tapNotification then waits for the resulting notification.
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		Intent tapped = tapNotification();
		// The tapped intent carries the DASHBOARD ordinal in contact_history, and after the PIN
		// the dashboard opens.
		assertEquals(Constants.RedirectFromLoginTo.DASHBOARD.ordinal(), tapped.getIntExtra("contact_history", -1));
		enterPin(open(tapped).get(), PIN);
		assertEquals(DashboardActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	/** Waits up to 5 s for the app's notification and returns the screen its tap starts. */
	private static Intent tapNotification() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each round runs the main looper's queued work, so notifications posted through it
		// appear.
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A PendingIntent may hold a stack of intents; the last one is the screen on top after the
		// tap.
		Intent[] stack = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
		// Cleared so the next wait sees only notifications posted after this one.
		nm.cancelAll();
		return stack[stack.length - 1];
	}

	/** The host's media store: a picture was just added. */
	public static class NewMedia extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose DATE_ADDED is the current time in seconds since the epoch, the unit
			// the media store uses, whatever the uri, projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATE_ADDED });
			cursor.addRow(new Object[] { System.currentTimeMillis() / 1000 });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
