/*
 * End-to-end tests of account registration, login, online backup, restore and premium purchase,
 * with the app's HTTP calls going to a server process ensured before each test and drained after
 * it. Each test builds its path from the step helpers: a menu from definePin, the Vault online
 * tile, signUpAndLogIn for a new account, buy or purchase to set a billing result and click an
 * upgrade button, and backUp and handle to run the upload or download service on the test thread.
 * The tests share the preferences read by expiry(), the vault under Constants.ROOT_PATH, and
 * Robolectric's queues of started activities, services, dialogs and toasts. Helpers wait on these
 * with waitUntil rather than assume that an answer has arrived.
 */
package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.MainMenuActivity;
import com.lornelix.activities.PremiumUpgradeActivity;
import com.lornelix.activities.SplashscreenActivity;
import com.lornelix.activities.pro.OnlineBackupActivity;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.activities.pro.OnlineRegisterActivity;
import com.lornelix.activities.pro.SelectBackupActivity;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.net.DownloadService;
import com.lornelix.net.UploadService;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;
import com.lornelix.vending.util.IabHelper;
import com.lornelix.vending.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online backup and premium upgrade, against the replacement server run as its own process. */
public class OnlineBackupTest extends AppTest {
	/**
	 * This is the password of every account created through signUpAndLogIn; registerThenLogIn's
	 * "abc" and "secreT" are its too-short and mismatching variants.
	 */
	private static final String PASSWORD = "secret";
	/**
	 * Milliseconds in a day, 86,400,000; the 24L keeps the product in long.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void startServer() throws Exception {
		// The server keeps its accounts between tests, which is why each test makes its names with
		// newName.
		ReplacementServerProcess.ensureRunning();
	}

	@After
	public void finishRequests() throws Exception {
		// JUnit runs this after a failing test too, so a pending response can't spill into the
		// next test.
		answerRequests();
	}

	/** The app's HTTP requests still running answer now: a test's before it ends, not in the next one's vault. */
	private static void answerRequests() throws Exception {
		// The test polls stack traces of all threads: while any thread has an AsyncHttpRequest
		// frame, a request is still in flight. Once none has one, idling the main looper delivers
		// the callbacks those requests posted.
		waitUntil(() -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					if (frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest"))
						return false;
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerThenLogIn() throws Exception {
		OnlineLoginActivity login = vaultOnline(definePin());
		click(login, R.id.ButtonRegister);
		OnlineRegisterActivity register = next();
		String name = newName();
		// Each failed attempt leaves the form in place, so the cases run in turn: login too short,
		// confirm mismatch, password too short, then success.
		register(register, "abc", PASSWORD, PASSWORD);
		awaitToast(R.string.login_too_short);
		register(register, name, PASSWORD, "secreT");
		awaitToast(R.string.pass_dont_match);
		register(register, name, "abc", "abc");
		awaitToast(R.string.pass_too_short);
		register(register, name, PASSWORD, PASSWORD);
		awaitToast(R.string.register_successful);
		// Success opens the login screen while the register screen stays usable, and the repeat of
		// the same name below relies on that to get login_already_used.
		OnlineLoginActivity login2 = next();
		register(register, name, PASSWORD, PASSWORD);
		awaitToast(R.string.login_already_used);

		logIn(login2, name, "wrong");
		awaitToast(R.string.login_incorect);
		logIn(login2, name, PASSWORD);
		final OnlineBackupActivity backup = next();
		final ProgressBar used = (ProgressBar) backup.findViewById(R.id.dashboardSecurityBar);
		// This waits for the server's quota, a max of 5 * 1024 in the same units as progress,
		// which the backup test compares with bytes / 1024. The label then shows 0 used, formatted
		// as a float.
		waitUntil(() -> used.getMax() == 5 * 1024);
		assertEquals(String.format(backup.getString(R.string.backup_storage_used), 0f), text(backup, R.id.spaceAvailable));
	}

	@Test
	public void backupUploadsEveryVaultFileThenRestarts() throws Exception {
		Activity menu = definePin();
		OnlineBackupActivity standard = loggedIn(menu, newName());
		// A standard account gets Backup and Restore disabled; buy then makes it premium.
		assertFalse(standard.findViewById(R.id.ButtonBackup).isEnabled());
		assertFalse(standard.findViewById(R.id.ButtonRestore).isEnabled());
		buy(standard, "1month");

		// With a session open, the tile goes straight to a new backup screen, which is built with
		// the premium expiry.
		OnlineBackupActivity premium = backupScreen(menu);
		assertTrue(premium.findViewById(R.id.ButtonRestore).isEnabled());
		List<File> files = backUp(premium);
		long vaultBytes = 0;
		for (File file : files)
			vaultBytes += file.length();
		// Compared as sets, so the upload must cover exactly the files directly under files and
		// database, in any order.
		assertEquals(new HashSet<File>(files), new HashSet<File>(vaultFiles()));
		assertEquals(premium.getString(R.string.upload_backup_notification_done_desc), notificationText());

		final ProgressBar used = (ProgressBar) backupScreen(unlock(PIN)).findViewById(R.id.dashboardSecurityBar);
		final long bytes = vaultBytes;
		// Integer division truncates: 3,000 uploaded bytes must show progress 2. The check bytes >
		// 1024 keeps an empty upload from passing with 0.
		waitUntil(() -> used.getProgress() == (int) (bytes / 1024) && bytes > 1024);
	}

	@Test
	public void upgradeScreenBuysPremiumOnlyThroughAPurchase() throws Exception {
		Activity menu = definePin();
		// Without a session, the month button first offers an account; later the year button, with
		// no purchase set in this test, must fail and leave the account standard.
		click(menu, R.id.buttonUpgradePremiumBreakInActivity);
		PremiumUpgradeActivity upgrade = next();
		assertEquals(upgrade.getString(R.string.subscription_type_standard), text(upgrade, R.id.textViewSubscriptionType));
		ViewGroup features = (ViewGroup) upgrade.findViewById(R.id.linearLayoutPremiumFeatures);
		// There are six feature rows, and each click must open a dialog titled with that row's
		// header; the dismiss keeps getLatestAlertDialog on the next row's dialog.
		assertEquals(6, features.getChildCount());
		for (int i = 0; i < features.getChildCount(); i++) {
			features.getChildAt(i).performClick();
			AlertDialog description = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(((TextView) features.getChildAt(i).findViewById(R.id.featureHeader)).getText(), shadowOf(description).getTitle());
			description.dismiss();
		}

		click(upgrade, R.id.buttonUpgradeForMonth);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(upgrade.getString(R.string.activity_premium_dialog_create_account_title), shadowOf(offer).getTitle());
		press(offer, DialogInterface.BUTTON_POSITIVE);
		OnlineLoginActivity login = next();
		signUpAndLogIn(login, newName());

		click(upgrade, R.id.buttonUpgradeForYear);
		// No purchase has been set in this test yet, so the year button ends in the retry toast
		// and the type stays standard.
		awaitToast(R.string.activity_premium_try_upgrading_again);
		assertEquals(upgrade.getString(R.string.subscription_type_standard), text(upgrade, R.id.textViewSubscriptionType));

		PremiumUpgradeActivity premium = purchase(upgrade, R.id.buttonUpgradeForYear, new Purchase("1year", newName()));
		assertEquals(upgrade.getString(R.string.subscription_type_premium), text(premium, R.id.textViewSubscriptionType));
		// Expiry minus now, in days and rounded: a 1year purchase must land within half a day of
		// 365.
		assertEquals(365, Math.round((expiry() - System.currentTimeMillis()) / (double) DAY));
	}

	@Test
	public void openingTheScreensStoresTheServersExpiry() throws Exception {
		Activity menu = definePin();
		String name = newName();
		// The stored expiry is taken now because freshInstall clears the preferences.
		buy(loggedIn(menu, name), "1month");
		long expiry = expiry();

		// the same account on a fresh install: the stored expiry is gone until a screen fetches it
		menu = freshInstall();
		logIn(vaultOnline(menu), name, PASSWORD);
		// The login screen forwards to the backup screen, but only its intent is checked here, and
		// no expiry has been stored yet.
		assertEquals(OnlineBackupActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals(0, expiry());
		click(menu, R.id.buttonUpgradePremiumBreakInActivity);
		PremiumUpgradeActivity upgrade = next();
		// Opening the upgrade screen fetches the server's expiry and stores the exact earlier
		// value. This screen's label still reads standard, while a new backup screen built
		// afterwards has Backup enabled.
		waitUntil(() -> expiry() == expiry);
		assertEquals(upgrade.getString(R.string.subscription_type_standard), text(upgrade, R.id.textViewSubscriptionType));
		assertTrue(backupScreen(menu).findViewById(R.id.ButtonBackup).isEnabled());
	}

	@Test
	public void restoreBringsBackTheBackedUpVaultThenDeleteRemovesIt() throws Exception {
		Activity menu = definePin();
		buy(loggedIn(menu, newName()), "1month");
		// One photo row and its file; the images_count of "1" below comes from this row.
		Photo photo = addPhoto(new byte[] { 1, 2, 3 });
		int files = backUp(backupScreen(menu)).size();
		// the vault changes after the backup
		DAOFactory.getInitializedInstance().getPhotoDao().delete(photo);
		FilesProvider.getInstance().writeFile(new byte[] { 9 }, photo.getNewPath());
		FilesProvider.getInstance().writeFile(new byte[] { 7 }, Constants.ROOT_PATH + "files/later");

		SelectBackupActivity backups = backupsScreen(unlock(PIN));
		View row = ((ListView) backups.findViewById(R.id.listView)).getChildAt(0);
		assertEquals(String.format(backups.getString(R.string.images_count), "1"), ((TextView) row.findViewById(R.id.textViewImagesCount)).getText().toString());
		AlertDialog confirm = tapRow(backups);
		// The confirm message carries the count of files the backup uploaded.
		assertEquals(String.format(backups.getString(R.string.dialog_restore_text), files), shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		// Confirming restarts at the splash and queues DownloadService, which handle runs on this
		// thread.
		assertEquals(SplashscreenActivity.class.getName(), nextIntent().getComponent().getClassName());
		handle(startedService(DownloadService.class));
		assertEquals(backups.getString(R.string.download_backup_notification_done_desc), notificationText());
		assertArrayEquals(new byte[] { 1, 2, 3 }, FilesProvider.getInstance().readFile(photo.getNewPath()));
		// The file added after the backup is gone, so the restore replaced the vault's files
		// rather than merging with them.
		assertFalse(new File(Constants.ROOT_PATH + "files/later").exists());

		menu = unlock(PIN);
		List<Photo> photos = DAOFactory.getInitializedInstance().getPhotoDao().getAll();
		assertEquals(1, photos.size());
		assertEquals(photo.getNewPath(), photos.get(0).getNewPath());

		backups = backupsScreen(menu);
		// The deletion is checked twice: the open list shows its empty label, and so does a list
		// freshly loaded from the server.
		deleteFirstBackup(backups);
		awaitToast(R.string.backup_deleted);
		assertEquals(View.VISIBLE, backups.findViewById(R.id.textViewNoBackups).getVisibility());
		assertEquals(View.VISIBLE, backupsScreen(menu).findViewById(R.id.textViewNoBackups).getVisibility());
	}

	/* ---------- the rules the jobs rest on ---------- */

	@Test
	public void staleLocalPremiumIsRevokedByTheServer() throws Exception {
		Activity menu = definePin();
		// A local expiry a day ahead, with no purchase known to the server.
		PremiumMaintenance.getInstance(menu).makeMePremium(System.currentTimeMillis() + DAY);
		OnlineBackupActivity opened = loggedIn(menu, newName());
		// the stale expiry enables Backup, but the server refuses a backup to a standard account
		click(opened, R.id.ButtonBackup);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		final AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> !connecting.isShowing());
		// Every started service left in the queue is checked, so no UploadService start may
		// appear.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			assertFalse(started.getComponent().getClassName().equals(UploadService.class.getName()));
		// the server holds no subscription: the expiry 0 is stored and the screen reloads once, gated
		OnlineBackupActivity reloaded = next();
		assertEquals(0, expiry());
		assertFalse(reloaded.findViewById(R.id.ButtonBackup).isEnabled());
		assertFalse(reloaded.getIntent().getBooleanExtra("reloadActivity", true));
	}

	@Test
	public void onlyANewTokenForAKnownPlanMakesPremium() throws Exception {
		Activity menu = definePin();
		String token = newName();
		// The first account buys a month with this token; the second account, on a fresh install,
		// replays it.
		purchase(upgradeScreen(loggedIn(menu, newName())), R.id.buttonUpgradeForMonth, new Purchase("1month", token));

		PremiumUpgradeActivity upgrade = upgradeScreen(loggedIn(freshInstall(), newName()));
		// another account's token is refused by the server, an unknown plan is never sent
		for (Purchase purchase : new Purchase[] { new Purchase("1month", token), new Purchase("lifetime", newName()) }) {
			// Each purchase is set before its click. The fixed one-second sleep and the idle give
			// the server time to answer, since no screen signals a refusal.
			IabHelper.setPurchaseForTest(purchase);
			click(upgrade, R.id.buttonUpgradeForMonth);
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertEquals(0, expiry());
		}
	}

	@Test
	public void aFailedRestorePutsTheOldVaultBack() throws Exception {
		Activity menu = definePin();
		buy(loggedIn(menu, newName()), "1month");
		backUp(backupScreen(menu));
		FilesProvider.getInstance().writeFile(new byte[] { 7 }, Constants.ROOT_PATH + "files/later");

		// the restore is confirmed after the backup was deleted: its files can't be downloaded
		SelectBackupActivity backups = backupsScreen(unlock(PIN));
		AlertDialog confirm = tapRow(backups);
		// The backup is deleted while its restore dialog is open, so the confirm that follows has
		// nothing to download.
		deleteFirstBackup(backups);
		awaitToast(R.string.backup_deleted);
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SplashscreenActivity.class.getName(), nextIntent().getComponent().getClassName());
		handle(startedService(DownloadService.class));

		assertEquals(backups.getString(R.string.download_backup_notification_failed_title), notificationTitle());
		assertArrayEquals(new byte[] { 7 }, FilesProvider.getInstance().readFile(Constants.ROOT_PATH + "files/later"));
		// replaceFirst swaps ROOT_PATH's trailing slash for ".tmp.tmp": a root ending in "vault/"
		// gives "vault.tmp.tmp". That path must not be left behind.
		assertFalse(new File(Constants.ROOT_PATH.replaceFirst("/$", ".tmp.tmp")).exists());
		assertTrue(unlock(PIN) instanceof MainMenuActivity);
	}

	@Test
	public void aVaultFileGoneBeforeItsUploadShowsTheBackupFailed() throws Exception {
		Activity menu = definePin();
		buy(loggedIn(menu, newName()), "1month");
		Photo photo = addPhoto(new byte[] { 1, 2, 3 });
		OnlineBackupActivity backup = backupScreen(menu);
		click(backup, R.id.ButtonBackup);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SplashscreenActivity.class.getName(), nextIntent().getComponent().getClassName());
		// The upload intent is taken but not run yet, so the file can be removed in between.
		Intent upload = startedService(UploadService.class);
		// the photo leaves the vault while the upload waits its turn
		new File(photo.getNewPath()).delete();
		handle(upload);
		assertEquals(backup.getString(R.string.backup_upload_error), notificationTitle());
	}

	@Test
	public void theBackupListWithoutASessionShowsNoBackups() throws Exception {
		definePin();
		// the system brings the list back after the app's process was restarted: no session is open
		SelectBackupActivity backups = Robolectric.buildActivity(SelectBackupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper is idle, the latest dialog is closed and the no-backups label shows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, backups.findViewById(R.id.textViewNoBackups).getVisibility());
	}

	/* ---------- steps ---------- */

	private static int names;

	private static String newName() {
		// nanoTime plus the static counter: two calls within the same nanosecond still differ.
		return "user" + System.nanoTime() + (names++);
	}

	/** The app installed anew (the server keeps its accounts); returns the main menu once the PIN is defined. */
	private Activity freshInstall() throws Exception {
		// Responses are drained before resetApp so none reaches the new install; clearing the
		// preferences removes the stored expiry, so expiry() reads 0 afterwards.
		answerRequests();
		resetApp();
		RuntimeEnvironment.getApplication().getSharedPreferences("always_safe_prefs", 0).edit().clear().commit();
		return definePin();
	}

	/** The main menu's "Vault online" tile. */
	private static OnlineLoginActivity vaultOnline(Activity menu) throws Exception {
		click(menu, R.id.linearLayoutVaultOnline);
		return next();
	}

	/** The tile with a session open: the login screen hands straight over to the backup screen. */
	private static OnlineBackupActivity backupScreen(Activity menu) throws Exception {
		vaultOnline(menu);
		// vaultOnline consumed the login screen; this next() returns the backup screen it
		// forwarded to.
		return next();
	}

	private static OnlineBackupActivity loggedIn(Activity menu, String name) throws Exception {
		return signUpAndLogIn(vaultOnline(menu), name);
	}

	private static OnlineBackupActivity signUpAndLogIn(OnlineLoginActivity login, String name) throws Exception {
		click(login, R.id.ButtonRegister);
		// register_successful must show before the login step takes the next screen.
		register(next(), name, PASSWORD, PASSWORD);
		awaitToast(R.string.register_successful);
		logIn(next(), name, PASSWORD);
		return next();
	}

	private static void register(Activity register, String name, String password, String confirm) {
		type(register, R.id.editTextLogin, name);
		type(register, R.id.editTextPassword, password);
		type(register, R.id.editTextPasswordConfirm, confirm);
		click(register, R.id.buttonLoginOK);
	}

	private static void logIn(Activity login, String name, String password) {
		type(login, R.id.editTextLogin, name);
		type(login, R.id.editTextPassword, password);
		click(login, R.id.buttonLoginOK);
	}

	private static PremiumUpgradeActivity upgradeScreen(OnlineBackupActivity backup) throws Exception {
		// On the backup screen, ButtonRegister leads to the upgrade screen.
		click(backup, R.id.ButtonRegister);
		return next();
	}

	/** Buys a plan on the upgrade screen, with the purchase set in the billing stand-in. */
	private static PremiumUpgradeActivity buy(OnlineBackupActivity backup, String sku) throws Exception {
		// Only "1month" picks the month button; any other sku uses the year button.
		return purchase(upgradeScreen(backup), sku.equals("1month") ? R.id.buttonUpgradeForMonth : R.id.buttonUpgradeForYear,
				new Purchase(sku, newName()));
	}

	/** Returns the upgrade screen that reloads once the server has registered the purchase. */
	private static PremiumUpgradeActivity purchase(PremiumUpgradeActivity upgrade, int button, Purchase purchase) throws Exception {
		answerRequests(); // the screens' subscription answers come before the purchase's
		// The purchase is set before the click that starts the billing flow.
		IabHelper.setPurchaseForTest(purchase);
		click(upgrade, button);
		return next();
	}

	/** Confirms Backup, takes the restart at the splash, runs the upload; returns the vault's files sent. */
	private static List<File> backUp(OnlineBackupActivity backup) throws Exception {
		click(backup, R.id.ButtonBackup);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SplashscreenActivity.class.getName(), nextIntent().getComponent().getClassName());
		Intent upload = startedService(UploadService.class);
		List<File> files = new ArrayList<File>();
		// Each entry in FILES_PATHS is relative to FOLDER_ROOT_PATH and is resolved against it
		// before the service runs.
		for (String path : upload.getStringArrayListExtra(UploadService.FILES_PATHS))
			files.add(new File(upload.getStringExtra(UploadService.FOLDER_ROOT_PATH), path));
		handle(upload);
		return files;
	}

	/** Restore on the backup screen: the list of the account's backups, once loaded. */
	private static SelectBackupActivity backupsScreen(Activity menu) throws Exception {
		click(backupScreen(menu), R.id.ButtonRestore);
		final SelectBackupActivity backups = next();
		final ListView list = (ListView) backups.findViewById(R.id.listView);
		// Either outcome ends the wait: an adapter on the list or the no-backups label. The 100 ms
		// idle then lets the rows lay out so getChildAt(0) finds one.
		waitUntil(() -> list.getAdapter() != null || backups.findViewById(R.id.textViewNoBackups).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return backups;
	}

	/** Taps the first backup; returns the restore question that follows. */
	private static AlertDialog tapRow(SelectBackupActivity backups) throws Exception {
		ListView list = (ListView) backups.findViewById(R.id.listView);
		// Clicking row 0 must bring up a new dialog, not the one seen before.
		return awaitDialog(() -> list.performItemClick(list.getChildAt(0), 0, 0));
	}

	/** The first backup's context menu, "delete", and yes. */
	private static void deleteFirstBackup(SelectBackupActivity backups) throws Exception {
		ListView list = (ListView) backups.findViewById(R.id.listView);
		AlertDialog menu = awaitDialog(() -> list.showContextMenuForChild(list.getChildAt(0)));
		// Item 0 of the context menu is the one pressed, and the positive button of the dialog it
		// opens is then pressed.
		press(awaitDialog(() -> shadowOf(menu).clickOnItem(0)), DialogInterface.BUTTON_POSITIVE);
	}

	/** A photo in the vault: its file under ROOT_PATH/files and its row. */
	private static Photo addPhoto(byte[] bytes) throws IOException {
		Photo photo = new Photo();
		photo.setSourcePath("/sdcard/DCIM/photo.jpg");
		photo.setNewPath(Constants.ROOT_PATH + "files/photo");
		// The same bytes are the thumbnail and the file content, so restore checks can compare the
		// file with them.
		photo.setThumbnail(bytes);
		FilesProvider.getInstance().writeFile(bytes, photo.getNewPath());
		DAOFactory.getInitializedInstance().getPhotoDao().insert(photo);
		return photo;
	}

	/* ---------- the host's part ---------- */

	/** The next start of the given service that the app asked for. */
	private static Intent startedService(Class<? extends Service> service) {
		// Starts of other services skipped during the search are consumed from the queue, so later
		// calls won't see them.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/** Runs an IntentService's work for one start, then delivers its results on the main thread. */
	private static void handle(Intent intent) throws Exception {
		// Robolectric builds and creates the service, then onHandleIntent is invoked by reflection
		// on this thread. This bypasses IntentService's own worker thread, so the work is done
		// when invoke returns.
		IntentService service = (IntentService) Robolectric.buildService(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(service, intent);
		// Idling afterwards runs what the work posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* ---------- reading the screens ---------- */

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long expiry() {
		// Returns 0 when the key is missing, as after freshInstall or a refused purchase.
		return RuntimeEnvironment.getApplication().getSharedPreferences("always_safe_prefs", 0).getLong("premiumExpirationTimestamp", 0);
	}

	private static String notificationText() {
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static String notificationTitle() {
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted with id 0, where the done or failed notification is
		// expected.
		return shadowOf(manager).getNotification(0);
	}

	/** Every file directly in ROOT_PATH/files and ROOT_PATH/database. */
	private static List<File> vaultFiles() {
		List<File> files = new ArrayList<File>();
		for (String dir : new String[] { "files", "database" })
			files.addAll(Arrays.asList(new File(Constants.ROOT_PATH + dir).listFiles()));
		return files;
	}

	/** Does the step, then waits for the dialog it brings up. */
	private static AlertDialog awaitDialog(Runnable step) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		step.run();
		// The check compares by identity with the dialog seen before, so a stale dialog never
		// satisfies the wait.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void awaitToast(final int text) throws Exception {
		try {
			waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// On timeout, the error names the toast actually shown, which points to the step that
			// failed.
			throw new AssertionError("toast shown: " + ShadowToast.getTextOfLatestToast());
		}
		// The reset keeps the next awaitToast from matching this toast.
		ShadowToast.reset();
	}
}
