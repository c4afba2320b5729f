/*
 * Base class for the vault tests. Before each test it registers a MediaStore provider that wraps
 * Robolectric's fake, so the app's ContentResolver reaches it. It also gives helpers that put a
 * media row plus its real file on the device and build JPEG or seeded random payloads. Other
 * helpers walk from the inherited PIN setup to a screen through its intent, or pick a share target
 * from the manifest's filters. The rest advance the paused main looper, locate and decrypt a
 * source's vault file, and tell a loaded thumbnail from the placeholder. mediaStore must run
 * before media, path or mediaCount, because each goes through the registered provider.
 */
package com.lornelix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.utils.Constants;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vault's tests: the device's media come from Robolectric's MediaStore provider (it picks each
 * file's path; the real bytes are written there; the media scanner is idle), its thumbnails are a 300x200 picture, and the
 * screen is large enough for the galleries' 500 px cells.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h2000dp")
public abstract class VaultTest extends AppTest {
	/**
	 * media compares its table against this constant by identity, so any other Uri instance, even
	 * an equal one, is given the video MIME type.
	 */
	protected static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	protected static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	@Before
	public void mediaStore() {
		// Registering under MediaStore.AUTHORITY routes every MediaStore Uri the app or these
		// helpers use to Media below.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Every thumbnail the device makes is this 300x200 bitmap; a test can pass null instead to
		// make thumbnail creation fail.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
	}

	/** Robolectric's MediaStore, which does not know the media scanner's state: here it is idle. */
	public static class Media extends ContentProvider {
		/**
		 * Built in onCreate; every method other than query only forwards to it.
		 */
		private ContentProvider media;

		@Override
		public boolean onCreate() {
			media = Robolectric.buildContentProvider(FakeMediaProvider.class).create().get();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The scanner Uri gets a cursor that has the requested columns but no rows; every
			// other Uri is answered by the fake provider.
			if (uri.equals(MediaStore.getMediaScannerUri()))
				return new MatrixCursor(projection);
			return media.query(uri, projection, selection, args, order);
		}

		@Override
		public String getType(Uri uri) {
			return media.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return media.insert(uri, values);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return media.delete(uri, selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return media.update(uri, values, selection, args);
		}
	}

	protected static ContentResolver resolver() {
		// The application's resolver, so queries reach the providers registered for this run.
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Puts a file on the device: its MediaStore row (in folder, e.g. "DCIM/") and its bytes. */
	protected static Uri media(Uri table, String folder, String name, byte[] bytes) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Only the IMAGES table gets "image/jpeg"; a row in any other table is typed "video/mp4".
		values.put(MediaStore.MediaColumns.MIME_TYPE, table == IMAGES ? "image/jpeg" : "video/mp4");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		values.put(MediaStore.MediaColumns.SIZE, bytes.length);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		// Set on image rows too; 65000 ms is shown on the video screen as 00:01:05.
		values.put(MediaStore.Video.VideoColumns.DURATION, 65000);
		// The provider picks the file's DATA path from the folder and name; it is read back just
		// below to write the real bytes there.
		Uri uri = resolver().insert(table, values);
		File file = new File(path(uri));
		// The provider does not create the folder, and nested ones such as "Movies/trip/" need
		// their parents too.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return uri;
	}

	protected static String path(Uri uri) {
		// Expects the row to exist: moveToFirst's result is not checked before reading column 0.
		Cursor cursor = resolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	protected static int mediaCount(Uri table) {
		// Counts every row of the table, e.g. 1 when a video failed to enter the vault and stayed
		// listed.
		Cursor cursor = resolver().query(table, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	protected static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A solid-colour picture at quality 90; the result's size depends on the dimensions and
		// the encoder.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	protected static byte[] randomBytes(int length, long seed) {
		byte[] bytes = new byte[length];
		// The same length and seed always give the same bytes, so different seeds make distinct
		// files whose contents a test can check again.
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	/** First run, then the main menu's tile; returns the screen it opens, with its lifecycle. */
	protected static <T extends Activity> ActivityController<T> openTile(int tile) throws Exception {
		// The screen after the first PIN is defined is the main menu, whose tile starts the screen
		// named by the next intent.
		Activity menu = definePin();
		click(menu, tile);
		return controller(nextIntent());
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> controller(Intent intent) throws Exception {
		// The class comes from the intent's component name; asSubclass throws if that class is not
		// an Activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the screen through create, start and resume, so its views and menu exist
		// when it is returned.
		return (ActivityController<T>) Robolectric.buildActivity(screen, intent).setup();
	}

	/** Another app shares to the vault: the system picks our screen by its intent filter. */
	protected static <T extends Activity> ActivityController<T> share(Intent intent) throws Exception {
		List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		// Exactly one of the app's screens must declare a matching filter, or the test fails here.
		assertEquals(1, targets.size());
		// Makes the intent explicit so that controller can load the chosen screen's class.
		intent.setClassName(targets.get(0).activityInfo.packageName, targets.get(0).activityInfo.name);
		return controller(intent);
	}

	protected static void idle() {
		// Moves the paused main looper's clock ahead by 50 ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets the app's background work and the main looper run until the condition holds (30 s at most). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 300 rounds of a 100 ms sleep come to about 30 s; the real sleep lets background threads
		// progress, and idle runs what they post to the main looper.
		for (int i = 0; i < 300; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	protected static void clickMenu(Activity activity, int id) {
		// idle runs the work the menu handler posts, so the screen has changed by the time the
		// caller looks at it.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected static File vaultFile(String sourcePath) throws Exception {
		// The vault keeps a source's encrypted copy under ROOT_PATH + "files", named by the md5
		// that EncryptionManager gives for the source path.
		return new File(Constants.ROOT_PATH + "files", EncryptionManager.getInstance().md5(sourcePath));
	}

	protected static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	protected static byte[] decrypt(byte[] data) throws Exception {
		// Decrypts with the singleton EncryptionManager, so the PIN must have been defined first
		// in the same test.
		return EncryptionManager.getInstance().symmetricDataDecryption(data);
	}

	/** The picture an ImageView shows once its loader is done: null while the placeholder shows. */
	protected static Bitmap shown(ImageView view) {
		Drawable drawable = view.getDrawable();
		// The placeholder is decoded afresh from the resource, so sameAs compares pixels rather
		// than object identity.
		Bitmap placeholder = BitmapFactory.decodeResource(view.getResources(), R.drawable.dummy_picture);
		// Any drawable that is not a BitmapDrawable, or no drawable at all, counts as not loaded.
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		return bitmap == null || bitmap.sameAs(placeholder) ? null : bitmap;
	}
}
