package com.lornelix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.net.AuthApiClient;
import com.lornelix.receivers.PhoneCallBroadcastReceiver;
import com.lornelix.receivers.SMSBroadcastReceiver;
import com.lornelix.services.AppLockerService;
import com.lornelix.services.ContentChangeListenerService;
import com.lornelix.utils.Constants;
import com.lornelix.utils.ContactsUtils;
import com.lornelix.utils.PremiumMaintenance;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shared start of the app's tests: a fresh vault before each test (the singletons and the files
 * under ROOT_PATH outlive a test inside one sandbox), and the steps a person takes through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PIN = "1234";

	@Before
	public void resetApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DAOFactory.deleteDaoFactory();
		clearStatics(EncryptionManager.class, FilesProvider.class, PremiumMaintenance.class, AppLockerService.class,
				GoogleAnalytics.class, PhoneCallBroadcastReceiver.class, AuthApiClient.class, ContactsUtils.class,
				SMSBroadcastReceiver.class, ContentChangeListenerService.class);
		delete(new File(Constants.ROOT_PATH));
		FilesProvider.getInstance();
		runService(AppLockerService.class);
		runService(ContentChangeListenerService.class);
	}

	/** The host's part for a service: creates it and answers the app's bindService with its binder. */
	protected static <T extends Service> T runService(Class<T> service) {
		Application app = RuntimeEnvironment.getApplication();
		T running = Robolectric.buildService(service).create().get();
		Intent intent = new Intent(app, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), running.onBind(intent));
		return running;
	}

	/** Sets every static field that is not final back to its default. */
	protected static void clearStatics(Class<?>... classes) throws IllegalAccessException {
		for (Class<?> c : classes)
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object) false
							: f.getType() == long.class ? (Object) 0L : f.getType() == int.class ? (Object) 0 : null);
				}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** The launcher start: the screen the splash hands over to. */
	protected static Activity start() throws Exception {
		return Launch.start();
	}

	/** Types the digits on the login keypad and presses OK. */
	protected static void enterPin(Activity login, String digits) {
		for (char digit : digits.toCharArray())
			click(login, login.getResources().getIdentifier("buttonLogin" + digit, "id", login.getPackageName()));
		click(login, R.id.buttonLoginOK);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s (background tasks included) for the next activity that the app starts, and starts it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next() throws Exception {
		Intent intent = nextIntent();
		if (intent == null)
			throw new AssertionError("no activity was started");
		return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Waits up to 10 s (background tasks included) for the next activity that the app starts; null if none. */
	protected static Intent nextIntent() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(100);
		}
		return null;
	}

	/** Runs the main looper until the condition holds, for up to 30 s (the app works on its own threads too). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** First run: defines PIN in its two steps and returns the main menu that opens. */
	protected static <T extends Activity> T definePin() throws Exception {
		Activity login = start();
		enterPin(login, PIN);
		enterPin(login, PIN);
		return next();
	}

	/** Starts the app again and unlocks it with the PIN; returns the screen that opens. */
	protected static <T extends Activity> T unlock(String pin) throws Exception {
		enterPin(start(), pin);
		return next();
	}
}
