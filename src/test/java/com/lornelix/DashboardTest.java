/*
 * Drives the vault's dashboard screen under Robolectric. Each test defines a PIN, seeds the media
 * store and the vault's DAOs, opens the dashboard from the main menu, and reads back its three
 * sections and its percentage. A nested content provider is registered before each test under the
 * media store authority. It answers the app's media queries from an in-memory SQLite database, and
 * its static scanning flag decides whether the scanner looks busy. The static helpers
 * openDashboard, checkup, texts, score and tap can be reused elsewhere. Any step that shows a new
 * dashboard must be followed by checkup, because the score text stays empty until the background
 * checkup posts it.
 */
package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.BreakInAttemptsActivity;
import com.lornelix.activities.PremiumUpgradeActivity;
import com.lornelix.activities.SettingsActivity;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.SMSType;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.models.Photo;
import com.lornelix.models.SMSItem;
import com.lornelix.models.Video;
import com.lornelix.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {
	/**
	 * DAY counts seconds, not milliseconds, to match the second-based timestamps the tests pass to
	 * addMedia.
	 */
	private static final long DAY = 24 * 3600;

	@Before
	public void mediaStore() {
		// Setting up the provider also runs its onCreate, so each test starts with an empty db and
		// scanning set to false.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Any thumbnail the app asks for comes back as this 200x150 bitmap. Nothing has to decode
		// the media files, which hold only their own path as bytes.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void checkupScoresTheVaultAndEachEntryLeadsWhereItSays() throws Exception {
		Activity menu = definePin();
		// Media dates are in seconds, the unit of the media store's date_modified column.
		long now = System.currentTimeMillis() / 1000;
		// The 2-day-old photo counts as new and the 4-day-old one does not, giving "1 new photos".
		// The cutoff therefore lies between 2 and 4 days back.
		addMedia("images", "DCIM/new.jpg", now - 2 * DAY);
		addMedia("images", "DCIM/old.jpg", now - 4 * DAY);
		addMedia("video", "DCIM/new.mp4", now);
		// Only an unseen attempt is counted, which yields "1 new break-in attempts".
		BreakInAttempt attempt = new BreakInAttempt("1111", now, null);
		attempt.setUnseen(true);
		DAOFactory.getInstance(menu).getBreakInAttemptDao().insert(attempt);

		Activity dashboard = openDashboard(menu);
		assertEquals(Arrays.asList("1 new photos", "1 new videos", "1 new break-in attempts"), texts(dashboard, R.id.dashboardAutomaticOptimizations));
		assertEquals(Arrays.asList("Default notification style", "Default notification text", "Stealth mode is off", "No fake vault",
				"No online backup"), texts(dashboard, R.id.dashboardManualOptimizations));
		assertEquals(Arrays.asList("SMS storage: You are within the message storage limit"), texts(dashboard, R.id.dashboardCompletedOptimizations));
		assertEquals("12%", score(dashboard));

		// Within the limit, the SMS entry starts no activity; the null check below proves that.
		tap(dashboard, "SMS storage");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		tap(dashboard, "1 new photos");
		assertEquals("Add photos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tap(dashboard, "1 new videos");
		assertEquals("Add videos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// entries and targets are parallel arrays. Each tap must start the activity at the same
		// index, and each intent is taken before the next tap.
		String[] entries = {"1 new break-in attempts", "Default notification style", "Default notification text", "Stealth mode is off",
				"No fake vault", "No online backup"};
		Class<?>[] targets = {BreakInAttemptsActivity.class, SettingsActivity.class, SettingsActivity.class, SettingsActivity.class,
				SettingsActivity.class, OnlineLoginActivity.class};
		for (int i = 0; i < entries.length; i++) {
			tap(dashboard, entries[i]);
			assertEquals(targets[i].getName(), nextIntent().getComponent().getClassName());
		}
	}

	@Test
	public void newPhotosAndVideosMoveIntoTheVaultOnlyWhenConfirmed() throws Exception {
		Activity menu = definePin();
		long now = System.currentTimeMillis() / 1000;
		File photo = addMedia("images", "DCIM/new.jpg", now);
		File video = addMedia("video", "DCIM/new.mp4", now);
		Activity dashboard = openDashboard(menu);
		tap(dashboard, "1 new photos");
		// Declining leaves the source photo where it was.
		MainMenuTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(photo.exists());

		tap(dashboard, "1 new photos");
		MainMenuTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// A confirmed import ends on a fresh dashboard, so its checkup is waited for again before
		// the toast and sections are read.
		dashboard = checkup(next());
		assertEquals(menu.getString(R.string.processing_images_toast_done), ShadowToast.getTextOfLatestToast());
		assertFalse(photo.exists());
		Photo hidden = DAOFactory.getInstance(menu).getPhotoDao().getAll().get(0);
		// addMedia wrote the path as the file's content. Decrypting the vault copy must therefore
		// give "DCIM/new.jpg" back, which proves the copy was encrypted with the vault key.
		byte[] encrypted = Files.readAllBytes(new File(Constants.ROOT_PATH + "files", hidden.getNewPath()).toPath());
		assertEquals("DCIM/new.jpg", new String(EncryptionManager.getInstance(menu).symmetricDataDecryption(encrypted)));

		tap(dashboard, "1 new videos");
		MainMenuTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		dashboard = checkup(next());
		assertEquals(menu.getString(R.string.processing_videos_toast_done), ShadowToast.getTextOfLatestToast());
		assertFalse(video.exists());
		Video moved = DAOFactory.getInstance(menu).getVideoDao().getAll().get(0);
		// The video is only checked to exist under the vault's files directory; its content is not
		// decrypted.
		assertTrue(new File(Constants.ROOT_PATH + "files", moved.getNewPath()).exists());
		assertFalse(texts(dashboard, R.id.dashboardAutomaticOptimizations).contains("1 new videos"));
	}

	@Test
	public void everythingInOrderScoresFullAndSaysSo() throws Exception {
		Activity menu = definePin();
		MainMenuTest.premium();
		EncryptionManager.getInstance(menu).createKeyForFakeStore("5678");
		// Non-default values for each preference move every manual entry out of its section,
		// together with premium and a fake-store key.
		menu.getSharedPreferences("always_safe_prefs", 0).edit().putInt("notification_type", 1).putString("notification", "Hello")
				.putBoolean("stealth", true).putBoolean("logged_into_backup", true).commit();
		Activity dashboard = openDashboard(menu);
		assertEquals(Arrays.asList("Nothing here"), texts(dashboard, R.id.dashboardAutomaticOptimizations));
		assertEquals(Arrays.asList("Nothing here"), texts(dashboard, R.id.dashboardManualOptimizations));
		assertEquals(Arrays.asList("SMS storage: Unlimited storage with your premium subscription"), texts(dashboard, R.id.dashboardCompletedOptimizations));
		assertEquals("100%", score(dashboard));
	}

	@Test
	public void smsStoreNearOrOverItsLimitLeadsToTheUpgrade() throws Exception {
		Activity menu = definePin();
		// At i == 70 the loop has inserted rows 0 to 69, so the store holds exactly 70 messages.
		// After the loop it holds 100, which is the limit.
		for (int i = 0; i < 100; i++) {
			if (i == 70) {
				Activity dashboard = openDashboard(menu);
				assertTrue(texts(dashboard, R.id.dashboardManualOptimizations).contains("SMS storage: You store 70 of 100 messages allowed. Upgrade to store more."));
				tap(dashboard, "SMS storage");
				assertEquals(PremiumUpgradeActivity.class.getName(), nextIntent().getComponent().getClassName());
			}
			DAOFactory.getInstance(menu).getSMSItemDao().insert(new SMSItem(1, "hi", i, SMSType.INCOMING));
		}
		Activity dashboard = openDashboard(menu);
		assertTrue(texts(dashboard, R.id.dashboardManualOptimizations).contains("SMS storage: You have reached the limit of 100 stored messages. Upgrade to store more."));
		assertEquals("34%", score(dashboard));
	}

	@Test
	public void refusesWhileTheScannerRunsAndSkipsPhoneChecksWithoutTelephony() throws Exception {
		Activity menu = definePin();
		// While scanning is set, the provider's scanner query returns one row, and the dashboard
		// answers with the refusal dialog.
		MediaStoreProvider.scanning = true;
		shadowOf(menu).clickMenuItem(R.id.action_dashboard);
		Activity dashboard = next();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.dashboard_dialog_media_scanner_running_title), shadowOf(refusal).getTitle().toString());
		MainMenuTest.press(refusal, DialogInterface.BUTTON_POSITIVE);
		// After the refusal is confirmed, the dashboard finishes without posting a score, so the
		// score text stays empty.
		assertTrue(dashboard.isFinishing());
		assertEquals("", score(dashboard));

		MediaStoreProvider.scanning = false;
		// With no phone type, the two notification entries and the SMS storage entry are left out,
		// as the section assertions below show.
		shadowOf((TelephonyManager) menu.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		dashboard = openDashboard(menu);
		assertEquals(Arrays.asList("Stealth mode is off", "No fake vault", "No online backup"), texts(dashboard, R.id.dashboardManualOptimizations));
		assertEquals(Arrays.asList("Nothing here"), texts(dashboard, R.id.dashboardCompletedOptimizations));
		assertEquals("67%", score(dashboard));
	}

	static Activity openDashboard(Activity menu) throws Exception {
		shadowOf(menu).clickMenuItem(R.id.action_dashboard);
		return checkup(next());
	}

	/** Waits up to 10 s for the dashboard's checkup to show its score. */
	static Activity checkup(Activity dashboard) throws InterruptedException {
		// Each round sleeps 100 ms and then idles the main looper, so results posted from the
		// checkup's background work get run. The method returns even if the score is still empty,
		// and the caller's assertions then fail.
		for (int i = 0; i < 100 && score(dashboard).isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dashboard;
	}

	/** The entries of a section: their headers, and the SMS entry's text too. */
	static List<String> texts(Activity dashboard, int section) {
		List<String> texts = new ArrayList<String>();
		ViewGroup group = (ViewGroup) dashboard.findViewById(section);
		for (int i = 0; i < group.getChildCount(); i++) {
			View entry = group.getChildAt(i);
			String header = ((TextView) entry.findViewById(R.id.messageHeader)).getText().toString();
			// Only the SMS entry adds its message text, joined with ": ". A section's "Nothing
			// here" placeholder is read like any other header.
			texts.add(header.equals("SMS storage") ? header + ": " + ((TextView) entry.findViewById(R.id.messageText)).getText() : header);
		}
		return texts;
	}

	static String score(Activity dashboard) {
		return ((TextView) dashboard.findViewById(R.id.percentSafe)).getText().toString();
	}

	/** Taps the entry with this header. */
	static void tap(Activity dashboard, String header) {
		// All three sections are searched, and every entry with a matching header is clicked. A
		// header that matches nothing clicks nothing and raises no error.
		for (int section : new int[] {R.id.dashboardAutomaticOptimizations, R.id.dashboardManualOptimizations, R.id.dashboardCompletedOptimizations}) {
			ViewGroup group = (ViewGroup) dashboard.findViewById(section);
			for (int i = 0; i < group.getChildCount(); i++)
				if (((TextView) group.getChildAt(i).findViewById(R.id.messageHeader)).getText().toString().equals(header))
					group.getChildAt(i).performClick();
		}
		// Idling runs what the click posted, such as a dialog or an activity start, before the
		// caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The file holds its own path as bytes, so its size equals the path's length. The row goes
	 * straight into db, because the provider's insert stores nothing.
	 */
	static File addMedia(String table, String path, long modified) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), path.getBytes());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		MediaStoreProvider.db.insert(table, null, values);
		return file;
	}

	/** This machine's media store: the images and videos on external storage (the host gives their thumbnails). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * db and scanning are static so that the static addMedia and each test can reach the
		 * provider's state. onCreate resets both.
		 */
		static SQLiteDatabase db;
		static boolean scanning;

		@Override
		public boolean onCreate() {
			scanning = false;
			// A null path gives an in-memory database, which is discarded with each new provider.
			db = SQLiteDatabase.create(null);
			for (String table : new String[] {"images", "video"})
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER, title TEXT, duration INTEGER DEFAULT 0, _size INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			// The scanner URI has "none" as its first segment. It gets a cursor shaped like the
			// requested projection, holding one row only while scanning is set.
			if (path.get(0).equals("none")) {
				MatrixCursor cursor = new MatrixCursor(projection);
				if (scanning)
					cursor.addRow(new Object[] {"external"});
				return cursor;
			}
			// A URI with a row id replaces any caller selection with a lookup by that _id.
			if (path.size() > 3) {
				selection = "_id=?";
				args = new String[] {path.get(3)};
			}
			return db.query(path.get(1), projection, selection, args, null, null, order);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// The given selection is ignored: the row is chosen by the URI's last segment within
			// the table named by segment 1.
			return db.delete(uri.getPathSegments().get(1), "_id=?", new String[] {uri.getLastPathSegment()});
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
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
