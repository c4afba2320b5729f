/*
 * Drives the app locker end to end under Robolectric. A shadow package manager holds fake apps and
 * a shadow activity manager names the app on top, while the real AppLockerService singleton polls
 * that top task from its own thread. Each test opens the locked-apps list from the menu that
 * definePin returns, adds apps through the selection screen, and then checks the rows, the stored
 * DAO rows and the intents the service and screens start. Started intents are read off the
 * application shadow in queue order, so helpers must consume them in the order the app fires them.
 * Uncaught exceptions from any thread are collected, and stopLocker fails the test on them.
 */
package com.lornelix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.CrashDialogActivity;
import com.lornelix.activities.LockedAppsListActivity;
import com.lornelix.activities.LoginActivity;
import com.lornelix.activities.SelectAppsToBlockActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.models.ApplicationItemInfo;
import com.lornelix.services.AppLockerService;
import com.lornelix.utils.PremiumMaintenance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app locker, from the main menu's App locker tile: locking apps, the service that guards them,
 * the fake crash screen, unlocking, and apps uninstalled since they were locked.
 */
public class AppLockerTest extends AppTest {
	/**
	 * Fake packages; install gives each one an activity named after the package plus ".Main", the
	 * name the intent checks below expect.
	 */
	static final String MAIL = "com.example.mail", MAPS = "com.example.maps", NOTES = "com.example.notes";
	/**
	 * HOME is never installed and serves only as a top task; VAULT is this app's own package,
	 * which must never be stored as a locked app.
	 */
	private static final String HOME = "com.android.launcher", VAULT = "com.lornelix";

	private AppLockerService locker;
	/**
	 * Filled by the default handler on whatever thread crashes, so it is a copy-on-write list that
	 * other threads may add to while the test thread reads it.
	 */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler handler;

	/** The device: three installed apps, the home screen in front; an uncaught exception kills the process. */
	@Before
	public void device() throws Exception {
		install(MAIL, "Mail", true);
		install(MAPS, "Maps", true);
		install(NOTES, "Notes", true);
		top(HOME);
		locker = AppLockerService.getInstance(RuntimeEnvironment.getApplication());
		// The old handler is kept for stopLocker to restore; the replacement records the exception
		// instead of killing the process, so a crash in the service's polling still fails the
		// test.
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopLocker() {
		// The service is destroyed before the handler is restored, so an exception from its last
		// poll still lands in crashes.
		locker.onDestroy();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// Comparing with an empty list makes a failure print the collected throwables.
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void lockApps() throws Exception {
		ActivityController<LockedAppsListActivity> list = openLocker(definePin());
		// A fresh locker has no rows, so only the empty-list text shows.
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.textViewNoApps).getVisibility());

		SelectAppsToBlockActivity select = add(list, MAIL, MAPS);
		// The returned selection screen is closed but still holds every app it offered.
		assertTrue(labels((ListView) select.findViewById(R.id.all_appps_list)).containsAll(Arrays.asList("Mail", "Maps", "Notes")));
		ListView rows = (ListView) list.get().findViewById(R.id.locked_apps_list);
		assertEquals(Arrays.asList("Mail", "Maps"), labels(rows));
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.padlock).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.app_checkbox).getVisibility());
		assertEquals(View.GONE, list.get().findViewById(R.id.textViewNoApps).getVisibility());
		// Each stored row carries the id of the current store key.
		for (ApplicationItemInfo app : DAOFactory.getInitializedInstance().getAppLockerDao().getEverything())
			assertEquals(EncryptionManager.getCurrentStoreKeyId(), app.getKeyId());
		assertEquals(Arrays.asList(MAIL, MAPS), stored());
	}

	@Test
	public void lockedAppInFrontAsksForThePin() throws Exception {
		Activity menu = definePin();
		// Hands the menu's start request to the singleton before MAIL is locked.
		startLocker();
		add(openLocker(menu), MAIL);

		// While the screen is off the service does not look.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling delivers the screen-off broadcast before MAIL comes to the front.
		shadowOf(Looper.getMainLooper()).idle();
		front(MAIL);
		// A full second with MAIL in front must start nothing while the screen is off.
		assertNull(startedWithin(1000));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// After screen on, the service answers MAIL in front with home plus the login screen for
		// MAIL.
		LoginActivity login = build(lockScreen(LoginActivity.class, MAIL));
		// The vault is put on top, as it would be while its login screen shows.
		front(VAULT);

		// A wrong PIN shows a toast, starts nothing, keeps the screen open and records no break-in
		// attempt.
		enterPin(login, "9999");
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		assertNull(startedWithin(500));
		assertFalse(login.isFinishing());
		assertTrue(DAOFactory.getInitializedInstance().getBreakInAttemptDao().getAll().isEmpty());

		enterPin(login, PIN);
		// The right PIN starts MAIL's main activity by explicit component and closes the login
		// screen.
		Intent app = nextIntent();
		assertEquals(new ComponentName(MAIL, MAIL + ".Main"), app.getComponent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void premiumLockShowsTheFakeCrashForThatAppOnly() throws Exception {
		ActivityController<LockedAppsListActivity> list = openLocker(definePin());
		add(list, MAIL, MAPS);

		// Row 0 is Mail and item 1 is premium; without premium the upgrade dialog opens instead.
		lockMode(list.get(), 0, 1);
		assertEquals(list.get().getString(R.string.dialog_upgrade_needed_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The pause gives any background write of the mode time to land, so the check below would
		// see it.
		Thread.sleep(500);
		assertFalse(lockedApp(MAIL).isPremium());

		// The purchase, set by the test's own call where the server's answer would set it.
		PremiumMaintenance.getInstance(list.get()).makeMePremium(System.currentTimeMillis() + 86400000L);
		// Premium now expires 86,400,000 ms (one day) after the current time, so the same choice
		// is accepted and stored.
		lockMode(list.get(), 0, 1);
		waitUntil(() -> lockedApp(MAIL).isPremium());

		front(MAIL);
		// Premium lock answers with the fake crash screen instead of the login screen.
		Intent crashIntent = lockScreen(CrashDialogActivity.class, MAIL);
		CrashDialogActivity crash = build(crashIntent);
		// The crash text is built from the app's label and package, here "Mail" and MAIL.
		assertEquals(crash.getString(R.string.crash, "Mail", MAIL),
				((TextView) crash.findViewById(R.id.crash_text)).getText().toString());
		// OK only closes the crash screen and starts nothing, so the app stays locked.
		click(crash, R.id.crash_ok);
		assertTrue(crash.isFinishing());
		assertNull(startedWithin(0));

		// A second crash screen is built from the same intent to try the other gesture.
		crash = build(crashIntent);
		// A long press on OK leads to the PIN screen, which carries the same package, activity and
		// from_applocker extras.
		crash.findViewById(R.id.crash_ok).performLongClick();
		Intent pin = nextIntent();
		assertEquals(LoginActivity.class.getName(), pin.getComponent().getClassName());
		assertEquals(MAIL, pin.getStringExtra("package_name"));
		assertEquals(MAIL + ".Main", pin.getStringExtra("activity_name"));
		assertTrue(pin.getBooleanExtra("from_applocker", false));
		assertTrue(crash.isFinishing());

		// MAPS kept basic lock, so it still gets the login screen.
		front(MAPS);
		lockScreen(LoginActivity.class, MAPS);
	}

	@Test
	public void unlockApps() throws Exception {
		ActivityController<LockedAppsListActivity> list = openLocker(definePin());
		add(list, MAIL, MAPS, NOTES);
		LockedAppsListActivity screen = list.get();
		ListView rows = (ListView) screen.findViewById(R.id.locked_apps_list);

		// Long-presses Maps, picks context item 1 and confirms, which removes Maps.
		contextMenu(rows, 1, 1);
		yes();
		waitUntil(() -> labels(rows).equals(Arrays.asList("Mail", "Notes")));

		// Manage shows the button bar and the row checkboxes; Cancel hides both again.
		shadowOf(screen).clickMenuItem(R.id.apps_manage);
		View buttons = screen.findViewById(R.id.buttons_layout);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.app_checkbox).getVisibility());
		click(screen, R.id.cancel);
		assertEquals(View.GONE, buttons.getVisibility());
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.app_checkbox).getVisibility());

		shadowOf(screen).clickMenuItem(R.id.apps_manage);
		// With Mail and Notes left, ticking row 1 (Notes) enables Restore.
		rows.performItemClick(null, 1, 1);
		assertTrue(screen.findViewById(R.id.restore).isEnabled());
		click(screen, R.id.restore);
		yes();
		waitUntil(() -> labels(rows).equals(Arrays.asList("Mail")));
		// Restoring also ends manage mode, so the bar hides.
		assertEquals(View.GONE, buttons.getVisibility());
		assertEquals(Arrays.asList(MAIL), stored());
	}

	@Test
	public void manageWhileTheListReloadsKeepsTheRows() throws Exception {
		ActivityController<LockedAppsListActivity> list = openLocker(definePin());
		add(list, MAIL, MAPS);
		ListView rows = (ListView) list.get().findViewById(R.id.locked_apps_list);
		// Slow storage (the database held): Manage is tapped while the reload on return waits.
		synchronized (DAOFactory.getInitializedInstance()) {
			// While the DAO's monitor is held, the reload that resume starts cannot finish, so
			// Manage is tapped against the old adapter.
			list.pause().resume();
			shadowOf(list.get()).clickMenuItem(R.id.apps_manage);
			assertEquals(Arrays.asList("Mail", "Maps"), labels(rows));
		}
		ListAdapter manage = rows.getAdapter();
		// Once the monitor is released, the reload swaps in a new adapter, and both rows must
		// survive it.
		waitUntil(() -> rows.getAdapter() != manage);
		assertEquals(Arrays.asList("Mail", "Maps"), labels(rows));
	}

	@Test
	public void uninstalledAppLeavesTheListAndRowsKeepTheirApps() throws Exception {
		ActivityController<LockedAppsListActivity> list = openLocker(definePin());
		add(list, MAIL, MAPS, NOTES);
		ListView rows = (ListView) list.get().findViewById(R.id.locked_apps_list);

		// The service goes down: its polling stops and the list's notifications find it gone.
		locker.onDestroy();
		// With the service destroyed, MAIL in front starts nothing.
		front(MAIL);
		assertNull(startedWithin(1000));

		uninstall(MAPS);
		// The reload drops uninstalled MAPS from the rows at once, and from storage in the
		// background.
		reload(list);
		assertEquals(Arrays.asList("Mail", "Notes"), labels(rows));
		waitUntil(() -> stored().equals(Arrays.asList(MAIL, NOTES)));

		// Rows still map to their own apps: item 1 of row 1 removes Notes, not a stale neighbour.
		contextMenu(rows, 1, 1);
		yes();
		waitUntil(() -> labels(rows).equals(Arrays.asList("Mail")));
		assertEquals(Arrays.asList(MAIL), stored());

		uninstall(MAIL);
		// Once the last locked app is gone, the list hides and the empty text shows.
		reload(list);
		waitUntil(() -> list.get().findViewById(R.id.textViewNoApps).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, rows.getVisibility());
	}

	@Test
	public void addOffersLauncherAppsAndStoresNeitherTheVaultNorAnAppTwice() throws Exception {
		// Sync has no launcher filter, so the selection screen must not offer it.
		install("com.example.sync", "Sync", false);
		ActivityController<LockedAppsListActivity> list = openLocker(definePin());
		add(list, MAIL);
		// Picking MAIL again along with VAULT and NOTES adds only NOTES to storage.
		SelectAppsToBlockActivity select = add(list, MAIL, VAULT, NOTES);
		List<String> offered = labels((ListView) select.findViewById(R.id.all_appps_list));
		assertTrue(offered.containsAll(Arrays.asList("Mail", "Maps", "Notes")));
		assertFalse(offered.contains("Sync"));
		assertEquals(Arrays.asList(MAIL, NOTES), stored());
	}

	@Test
	public void theRightPinLetsTheAppInOnce() throws Exception {
		Activity menu = definePin();
		add(openLocker(menu), MAIL);
		front(MAIL);
		LoginActivity login = build(lockScreen(LoginActivity.class, MAIL));
		front(VAULT);
		enterPin(login, PIN);
		assertEquals(MAIL, nextIntent().getComponent().getPackageName());

		front(MAIL);
		// Right after the PIN, MAIL may return to the front without a new lock screen.
		assertNull(startedWithin(500));
		// Once home has been in front, MAIL is locked again.
		front(HOME);
		front(MAIL);
		lockScreen(LoginActivity.class, MAIL);
	}

	// ---- the device (the host's part) ----

	static void install(String pkg, String label, boolean launcher) throws Exception {
		// Registers both the package and its ".Main" activity; the label shown in rows comes from
		// nonLocalizedLabel.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.applicationInfo = new ApplicationInfo();
		activity.applicationInfo.packageName = pkg;
		activity.applicationInfo.nonLocalizedLabel = label;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = activity.applicationInfo;
		pm.installPackage(info);
		pm.addOrUpdateActivity(activity);
		// Only launcher apps get a MAIN/LAUNCHER filter, which is what the selection screen lists.
		if (launcher) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
		}
	}

	static void uninstall(String pkg) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.removeActivity(new ComponentName(pkg, pkg + ".Main"));
		pm.removePackage(pkg);
	}

	/** The app whose activity is on top of the running tasks. */
	private static void top(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// A single running task, so the service's lookup of the front app sees exactly pkg.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Brings the app to the front for long enough for the service's polling to see it. */
	private static void front(String pkg) throws InterruptedException {
		top(pkg);
		// One second of real time lets the service's polling, which runs apart from the test
		// thread, see the new top.
		Thread.sleep(1000);
	}

	/** The host delivers the main menu's startService of the locker to the running service. */
	private void startLocker() {
		Intent start;
		// Drains every queued service start and skips other services; each locker start must
		// return 1 (START_STICKY).
		while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (start.getComponent().getClassName().equals(AppLockerService.class.getName()))
				assertEquals(1, locker.onStartCommand(start, 0, 1));
	}

	// ---- the screens ----

	/** Main menu, App locker tile: the list of locked apps, loaded. */
	static ActivityController<LockedAppsListActivity> openLocker(Activity menu) throws Exception {
		click(menu, R.id.linearLayoutAppLocker);
		ActivityController<LockedAppsListActivity> list = screen(LockedAppsListActivity.class);
		ListView rows = (ListView) list.get().findViewById(R.id.locked_apps_list);
		// The list loads in the background; its adapter is set only when the load ends.
		waitUntil(() -> rows.getAdapter() != null);
		return list;
	}

	/** The list's menu "add": ticks the apps, presses Lock and returns to the list; gives the closed selection screen. */
	static SelectAppsToBlockActivity add(ActivityController<LockedAppsListActivity> list, String... pkgs) throws Exception {
		shadowOf(list.get()).clickMenuItem(R.id.apps_add);
		// Paused as when the selection screen covers it, so the later resume triggers a reload.
		list.pause();
		SelectAppsToBlockActivity select = screen(SelectAppsToBlockActivity.class).get();
		ListView apps = (ListView) select.findViewById(R.id.all_appps_list);
		waitUntil(() -> apps.getAdapter() != null);
		List<String> packages = new ArrayList<String>();
		// Positions follow the offered package order, so each package is clicked at its own index.
		for (int i = 0; i < apps.getCount(); i++)
			packages.add(((ResolveInfo) apps.getItemAtPosition(i)).activityInfo.packageName);
		for (String pkg : pkgs)
			apps.performItemClick(null, packages.indexOf(pkg), packages.indexOf(pkg));
		// Slow storage (the database held): the selection screen stays open until its locks are stored.
		synchronized (DAOFactory.getInitializedInstance()) {
			// While storage is held, Lock cannot finish the screen; after 200 ms and an idle it
			// must still be open.
			click(select, R.id.lock_button);
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(select.isFinishing());
		}
		// Once released, the store completes and the screen finishes itself.
		waitUntil(select::isFinishing);
		resume(list);
		return select;
	}

	private static void reload(ActivityController<LockedAppsListActivity> list) throws Exception {
		list.pause();
		resume(list);
	}

	private static void resume(ActivityController<LockedAppsListActivity> list) throws Exception {
		ListView rows = (ListView) list.get().findViewById(R.id.locked_apps_list);
		// A reload counts as done when the list gets a new adapter object, so the old one is kept
		// to compare against.
		ListAdapter before = rows.getAdapter();
		list.resume();
		waitUntil(() -> rows.getAdapter() != before);
	}

	/** Taps row `row` and picks `mode` (0 basic, 1 premium) in the lock mode dialog. */
	private static void lockMode(Activity screen, int row, int mode) {
		((ListView) screen.findViewById(R.id.locked_apps_list)).performItemClick(null, row, row);
		// Item index mode picks the lock type; idling runs the dialog's handler.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses row `row` and picks item `item` of the context menu that opens. */
	static void contextMenu(ListView rows, int row, int item) {
		// The long press must be consumed, or no context menu dialog opens.
		assertTrue(rows.getChildAt(row).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes() {
		// Positive button, then an idle so its handler runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The labels the rows show. */
	static List<String> labels(ListView rows) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			labels.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.app_name)).getText().toString());
		return labels;
	}

	private static List<String> stored() {
		List<String> packages = new ArrayList<String>();
		// Reads storage directly, apart from any screen.
		for (ApplicationItemInfo app : DAOFactory.getInitializedInstance().getAppLockerDao().getAll())
			packages.add(app.getPackageName());
		return packages;
	}

	private static ApplicationItemInfo lockedApp(String pkg) {
		for (ApplicationItemInfo app : DAOFactory.getInitializedInstance().getAppLockerDao().getAll())
			if (app.getPackageName().equals(pkg))
				return app;
		return null;
	}

	/** The service's answer to a locked app in front: home, and the screen for that app. */
	private static Intent lockScreen(Class<? extends Activity> screen, String pkg) throws Exception {
		Intent first = nextIntent(), second = nextIntent();
		// The two starts may come in either order: home is the one without a component, and the
		// other must be the screen.
		Intent home = first.getComponent() == null ? first : second, intent = home == first ? second : first;
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("from_applocker", false));
		assertEquals(pkg, intent.getStringExtra("package_name"));
		assertEquals(pkg + ".Main", intent.getStringExtra("activity_name"));
		return intent;
	}

	/** The next activity the app starts, as a controller, checked to be of the given class. */
	static <T extends Activity> ActivityController<T> screen(Class<T> type) throws Exception {
		Intent intent = nextIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup drives the new activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T build(Intent intent) throws Exception {
		// The class is looked up from the intent's component, so the caller's T must match it.
		return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** The next activity the app starts within `millis`, or null. */
	static Intent startedWithin(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Idles and polls every 50 ms until the deadline; with 0 it still checks once, since
		// do-while runs its body first. At 500 that is about 10 polls.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
