/*
 * Drives SettingsActivity row by row, as a user would, and checks what each tap leaves behind:
 * preferences, started intents, dialogs, toasts and vault data. Each test builds a PIN-protected
 * app state, opens Settings from the main menu, finds rows by their title text and clicks them,
 * idling the main looper after each click. Results of started activities are handed back by hand
 * with receiveResult, because the tests build each activity separately. restart() drops the
 * in-memory singletons while the files on disk stay, so a later unlock must rebuild everything
 * from storage. This is how the tests prove that a PIN change or a second store survives a new
 * process.
 */
package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.MainMenuActivity;
import com.lornelix.activities.SettingsActivity;
import com.lornelix.activities.SplashscreenActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.utils.Constants;
import com.lornelix.utils.NotificationBuilder;
import com.lornelix.utils.PremiumMaintenance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	@Test
	public void changePinReencryptsTheVault() throws Exception {
		definePin();
		Activity menu = unlock(PIN);
		// The photo goes in before the PIN change, so the change has real data to re-encrypt; the
		// end of the test decrypts both parts with the new key.
		byte[] image = "the picture itself".getBytes();
		byte[] thumb = "its thumbnail".getBytes();
		storePhoto("/sdcard/DCIM/a.jpg", image, thumb);
		SettingsActivity settings = settings(menu).get();

		click(row(settings, R.string.settings_password));
		// Tapping the password row starts the login screen; the intent is kept so its result can
		// be fed back to Settings later.
		Intent asked = nextIntent();
		Activity login = open(asked).get();
		assertEquals(login.getString(R.string.activity_login_enter_old_password), text(login, R.id.textViewPromptLogin));
		// The old PIN is checked first; a wrong one gives a toast and the prompt stays on the
		// old-password step.
		enterPin(login, "9999");
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		enterPin(login, PIN);
		assertEquals(login.getString(R.string.activity_login_enter_new_password), text(login, R.id.textViewPromptLogin));
		// Reusing the current PIN as the new one is refused, and the screen keeps waiting for a
		// new PIN.
		enterPin(login, PIN);
		assertEquals(login.getString(R.string.password_already_in_use), ShadowToast.getTextOfLatestToast());
		// The new PIN is typed twice; the second entry confirms it and finishes the login screen.
		enterPin(login, "5678");
		enterPin(login, "5678");
		assertTrue(login.isFinishing());
		// The login screen's result is delivered to Settings, which starts the re-encryption
		// behind a progress dialog.
		shadowOf(settings).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The loop waits up to about 10 s (100 rounds of 100 ms) for the dialog to close, running
		// the main looper each round so the work's completion can reach the UI.
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());

		// After a simulated restart the old PIN is rejected, and only the new one opens the main
		// menu.
		restart();
		enterPin(start(), PIN);
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		assertTrue(unlock("5678") instanceof MainMenuActivity);
		Photo back = DAOFactory.getInitializedInstance().getPhotoDao().getAll().get(0);
		EncryptionManager em = EncryptionManager.getInstance();
		assertArrayEquals(thumb, em.symmetricDataDecryption(back.getThumbnail()));
		assertArrayEquals(image, em.symmetricDataDecryption(FilesProvider.getInstance().readFile(
				new File(Constants.ROOT_PATH + "files/" + back.getNewPath()))));
	}

	@Test
	public void newStoreIsPremiumAndKeepsItsOwnRows() throws Exception {
		SettingsActivity settings = settings(definePin()).get();
		// Without premium this row shows the upgrade dialog, starts no activity and adds no second
		// password.
		click(row(settings, R.string.settings_premium_new));
		assertEquals(settings.getString(R.string.dialog_upgrade_needed_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(nextIntent());
		assertEquals(1, DAOFactory.getInitializedInstance().getKeyDao().getAllPasswords().size());

		premium();
		click(row(settings, R.string.settings_premium_new));
		Intent asked = nextIntent();
		Activity login = open(asked).get();
		assertEquals(login.getString(R.string.activity_login_header_create_new_store), text(login, R.id.textViewHeaderLogin));
		enterPin(login, PIN);
		assertEquals(login.getString(R.string.password_already_in_use), ShadowToast.getTextOfLatestToast());
		enterPin(login, "5678");
		enterPin(login, "5678");
		shadowOf(settings).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals(2, DAOFactory.getInitializedInstance().getKeyDao().getAllPasswords().size());
		// Written while the main store is still unlocked, so this photo belongs to the main store.
		storePhoto("/sdcard/DCIM/main.jpg", new byte[] { 1 }, new byte[] { 2 });

		restart();
		unlock("5678");
		// Unlocking with the second PIN selects a different key id, and the main store's photo is
		// not visible there.
		assertNotEquals(EncryptionManager.getMainStoreKeyId(), EncryptionManager.getCurrentStoreKeyId());
		assertTrue(DAOFactory.getInitializedInstance().getPhotoDao().getAll().isEmpty());
		storePhoto("/sdcard/DCIM/fake.jpg", new byte[] { 3 }, new byte[] { 4 });
		assertEquals(1, DAOFactory.getInitializedInstance().getPhotoDao().getAll().size());
		// Back in the main store there is still exactly one photo, so the row added in the second
		// store did not leak into it.
		restart();
		unlock(PIN);
		assertEquals(EncryptionManager.getMainStoreKeyId(), EncryptionManager.getCurrentStoreKeyId());
		assertEquals(1, DAOFactory.getInitializedInstance().getPhotoDao().getAll().size());
	}

	@Test
	public void rowsWriteThePreferencesTheAppReads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		SettingsActivity settings = settings(definePin()).get();
		SharedPreferences prefs = app.getSharedPreferences("always_safe_prefs", 0);
		// Both premium-only rows must show the upgrade dialog and write nothing while the user is
		// standard.
		for (int gated : new int[] { R.string.settings_premium_breakin, R.string.settings_premium_stealth }) {
			click(row(settings, gated));
			assertEquals(settings.getString(R.string.dialog_upgrade_needed_title),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		assertFalse(prefs.contains("log_breakin_attempts") || prefs.contains("stealth"));
		premium();
		click(row(settings, R.string.settings_premium_breakin));
		click(row(settings, R.string.settings_premium_stealth));
		assertEquals(settings.getString(R.string.reboot_may_be_required), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("log_breakin_attempts", false) && prefs.getBoolean("stealth", false));

		View admin = row(settings, R.string.settings_security_administrator);
		click(admin);
		Intent asked = nextIntent();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		settle();
		// the user accepts on the system's screen
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// This stands in for the user accepting on the system screen. The component comes from the
		// intent Settings sent, so it matches what the app later queries.
		shadowOf(dpm).setActiveAdmin((ComponentName) asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("admin", false) && checked(admin));
		// A second tap turns the admin off. settle() lets the row's delayed re-check run before
		// its checkbox is read.
		click(admin);
		settle();
		assertFalse(prefs.getBoolean("admin", true) || checked(admin));

		View tracking = row(settings, R.string.settings_google_tracking);
		click(tracking);
		assertTrue(prefs.getBoolean("googleAnalyticsDisabled", false) && !checked(tracking));
		// With the opt-out preference set, a hit sent through the tracker is not recorded.
		Tracker tracker = GoogleAnalytics.getInstance(app).getTracker("UA-test");
		tracker.send(new HashMap<String, String>());
		assertTrue(tracker.getSentHits().isEmpty());
		click(row(settings, R.string.settings_dashboard_notification));
		assertTrue(prefs.getBoolean("content_notifs", false));

		View style = row(settings, R.string.settings_notifications_general);
		click(style);
		// Item 1, the second style, is the small-icon style. The row description and the stored
		// notification_type both show it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(settings.getString(R.string.small_icon), text(style, R.id.settings_description));
		click(row(settings, R.string.settings_notifications_text));
		AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(textDialog).getView()).setText("Hello");
		click(textDialog.getButton(DialogInterface.BUTTON_POSITIVE));
		click(row(settings, R.string.settings_notifications_sound));
		asked = nextIntent();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.getAction());
		// A picked URI of null, meaning no sound, is stored as "silent".
		shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
		View vibrate = row(settings, R.string.settings_notifications_vibrate);
		click(vibrate);
		assertEquals(settings.getString(R.string.on), text(vibrate, R.id.settings_description));
		assertEquals(1, prefs.getInt("notification_type", 0));
		assertEquals("Hello", prefs.getString("notification", null));
		assertEquals("silent", prefs.getString("ringtone", null));
		assertTrue(prefs.getBoolean("vibrate", false));
		// The notification built after these taps shows the chosen small icon and the custom text
		// "Hello".
		new NotificationBuilder(app, 7, "5551234").showNotification();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(R.drawable.notification_small, shown.getSmallIcon().getResId());
		assertEquals("Hello", shadowOf(shown).getContentText().toString());

		click(row(settings, R.string.settings_share));
		assertEquals(Intent.ACTION_CHOOSER, nextIntent().getAction());
		// The version row's description is the string's prefix followed by "1.0".
		assertEquals(settings.getString(R.string.settings_app_version_details) + "1.0",
				text(row(settings, R.string.settings_app_version), R.id.settings_description));
	}

	@Test
	public void stealthHidesTheLauncherEntryWhenTheLoginScreenCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		ComponentName launcher = new ComponentName(app, SplashscreenActivity.LAUNCHER_ALIAS);
		SettingsActivity settings = settings(definePin()).get();
		premium();
		click(row(settings, R.string.settings_premium_stealth));
		// Here the login screen is reached through the launcher entry while it is still enabled.
		ActivityController<Activity> login = login(pm.getLaunchIntentForPackage(app.getPackageName()));
		enterPin(login.get(), PIN);
		next();
		// Stealth takes effect only when the login screen is destroyed. Before that, the launcher
		// alias stays enabled.
		login.pause().stop().destroy();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
		// With the alias disabled the package has no launch intent, so the second login below is
		// started through an explicit intent to the splash.
		assertNull(pm.getLaunchIntentForPackage(app.getPackageName()));

		click(row(settings, R.string.settings_premium_stealth));
		login = login(new Intent(app, SplashscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		enterPin(login.get(), PIN);
		next();
		login.pause().stop().destroy();
		// Turning stealth off returns the alias to its default state, not to an explicit enabled
		// state, and the launch intent points at it again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(launcher));
		assertEquals(launcher, pm.getLaunchIntentForPackage(app.getPackageName()).getComponent());
	}

	/** Starts the splash with this intent and returns the login screen it hands over to. */
	static ActivityController<Activity> login(Intent splash) throws Exception {
		// The splash is set up only to capture the intent it starts; the login screen itself is
		// then built from that intent.
		Robolectric.buildActivity(SplashscreenActivity.class, splash).setup();
		return open(nextIntent());
	}

	private static boolean checked(View row) {
		return ((CheckBox) row.findViewById(R.id.settings_check)).isChecked();
	}

	/** Lets the row's re-check of the admin state (100 ms later) run. */
	private static void settle() throws InterruptedException {
		// Sleeps real time longer than the row's delay, then runs the tasks that are due on the
		// main looper.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new process: the in-memory state goes, the vault's files stay. */
	static void restart() throws Exception {
		// Deleting the DAO factory and clearing these classes' statics forces the next getInstance
		// or getInitializedInstance call to rebuild from disk, as a new process would.
		DAOFactory.deleteDaoFactory();
		clearStatics(EncryptionManager.class, FilesProvider.class, PremiumMaintenance.class);
	}

	/** Stores a photo in the current store, as the vault's import does. */
	static void storePhoto(String source, byte[] image, byte[] thumb) throws Exception {
		Photo photo = new Photo();
		photo.setSourcePath(source);
		// The stored name is the encrypted form of the source path. The file is written under
		// ROOT_PATH + "files/" + that name, the same path the first test reads back.
		photo.setNewPath(FilesProvider.getInstance().encryptPath(source));
		// The thumbnail goes in as plain bytes. The first test decrypts what the DAO returns to
		// get it back.
		photo.setThumbnail(thumb);
		DAOFactory.getInitializedInstance().getPhotoDao().insert(photo);
		FilesProvider.getInstance().writeFile(EncryptionManager.getInstance().symmetricDataEncryption(image),
				Constants.ROOT_PATH + "files/" + photo.getNewPath());
	}

	/** The user's own purchase, as the server's answer records it. */
	static void premium() throws Exception {
		// The argument is a time 86400000 ms (24 h) ahead of now.
		PremiumMaintenance.getInstance().makeMePremium(System.currentTimeMillis() + 86400000L);
	}

	/** Opens Settings from the main menu's action bar. */
	static ActivityController<SettingsActivity> settings(Activity menu) throws Exception {
		shadowOf(menu).clickMenuItem(R.id.action_settings);
		return open(nextIntent());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		// The activity class is taken from the intent's component by reflection. T is whatever the
		// caller assigns to, so a wrong T fails only when the result is used.
		return (ActivityController<T>) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** The Settings row with this title. */
	static View row(Activity settings, int title) {
		// The first row whose title equals the string wins; if none does, an AssertionError names
		// the title.
		String wanted = settings.getString(title);
		for (View v : rows(settings.getWindow().getDecorView()))
			if (wanted.equals(text(v, R.id.settings_title)))
				return v;
		throw new AssertionError("no row " + wanted);
	}

	private static List<View> rows(View view) {
		List<View> found = new java.util.ArrayList<View>();
		// Walks the view tree depth first. Each view with the settings_title id adds its parent as
		// a row, so rows come back in layout order.
		if (view.getId() == R.id.settings_title)
			found.add((View) view.getParent());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(rows(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	static void click(View view) {
		view.performClick();
		// Idling runs the work the click posted, so the caller's assertions see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
