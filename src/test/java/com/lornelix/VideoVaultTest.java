/*
 * Robolectric tests of the video vault. Each test puts videos into the device's MediaStore, then
 * imports them through the videos screen's add menu, a share intent or the dashboard. It checks
 * that every video left its folder and its MediaStore row, that its vault file holds ciphertext
 * that decrypts to the original, and what its DAO row records. Restore and delete go through the
 * manage menu. Failures are forced by replacing folders with plain files, deleting the vault or
 * restore folder, or turning a vault file into a directory. Other tests recreate the screen while
 * queued AsyncTasks wait, check decryption for the player and re-encryption on resume, and compare
 * EncryptionManager's whole-array and stepwise in-place results.
 */
package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.VideoDAO;
import com.lornelix.activities.DashboardActivity;
import com.lornelix.activities.VideosActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.models.Video;
import com.lornelix.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoVaultTest extends VaultTest {

	private static VideoDAO videos() {
		// Rows come from the app's database through DAOFactory, so getAll reflects what the
		// background tasks have committed.
		return DAOFactory.getInstance(RuntimeEnvironment.getApplication()).getVideoDao();
	}

	private static ListView gallery(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView_video_gallery);
	}

	private static String text(View row, int id) {
		// Whitespace runs collapse to one space, so a label laid out as "2\nMB" compares as "2
		// MB".
		return ((TextView) row.findViewById(id)).getText().toString().replaceAll("\\s+", " ");
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null until a dialog has been shown; otherwise the message's text.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Menu "add", ticks every device video, Import; back on the gallery once it lists them all. */
	private static void importAll(final Activity screen) throws Exception {
		clickMenu(screen, R.id.menu_item_add_videos);
		ListView list = (ListView) screen.findViewById(R.id.listView_add_videos_to_vault);
		// Only rows the ListView has laid out are children; the tall test screen is what lets
		// every device video be ticked.
		for (int i = 0; i < list.getChildCount(); i++)
			list.getChildAt(i).performClick();
		final int count = list.getChildCount();
		click(screen, R.id.buttonImport);
		// The gallery view can be absent while the picker shows, so it is checked for null before
		// its rows are counted.
		waitUntil(() -> gallery(screen) != null && gallery(screen).getChildCount() == count);
	}

	/** A video went into the vault: gone from its folder and from MediaStore, its vault file decrypts to its bytes. */
	private static void assertInVault(Uri uri, String source, byte[] bytes) throws Exception {
		assertFalse(new File(source).exists());
		byte[] stored = read(vaultFile(source));
		// Stored bytes that differ from the original show the file was encrypted, not only moved.
		assertFalse(Arrays.equals(bytes, stored));
		assertArrayEquals(bytes, decrypt(stored));
		// The MediaStore row is gone as well as the file.
		assertEquals(0, resolver().query(uri, null, null, null, null).getCount());
	}

	@Test
	public void addImportsTheTickedVideosAndTheGalleryListsThem() throws Exception {
		// 2 MB and 300 KB payloads with different seeds, so neither file can match the other.
		byte[] older = randomBytes(2 * 1024 * 1024, 1), newer = randomBytes(300 * 1024, 2);
		Uri olderUri = media(VIDEOS, "Movies/", "older.mp4", older), newerUri = media(VIDEOS, "DCIM/", "newer.mp4", newer);
		String olderPath = path(olderUri), newerPath = path(newerUri);
		final Activity screen = openTile(R.id.linearLayoutVideos).get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNoVideos).getVisibility());

		clickMenu(screen, R.id.menu_item_add_videos);
		ListView list = (ListView) screen.findViewById(R.id.listView_add_videos_to_vault);
		// The picker lists the video inserted second first: item 0 carries newerUri's row id.
		assertEquals(ContentUris.parseId(newerUri), list.getAdapter().getItemId(0));
		assertEquals(ContentUris.parseId(olderUri), list.getAdapter().getItemId(1));
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		// The button's label counts the ticked rows.
		assertEquals("Import (2)", ((Button) screen.findViewById(R.id.buttonImport)).getText().toString());
		click(screen, R.id.buttonImport);
		waitUntil(() -> gallery(screen) != null && gallery(screen).getChildCount() == 2);

		assertInVault(newerUri, newerPath, newer);
		assertInVault(olderUri, olderPath, older);
		List<Video> rows = videos().getAll();
		for (Video row : rows) {
			assertTrue(row.isEncrypted());
			// new rows belong to the store that is open
			assertTrue(row.getKeyID() > 0);
			// The key id is positive and equals the open store's key id.
			assertEquals(EncryptionManager.getCurrentStoreKeyId(), row.getKeyID());
			// Creation dates are milliseconds, within 10 minutes of now.
			assertTrue(System.currentTimeMillis() - row.getCreationDate() < 10 * 60 * 1000);
		}
		// Gallery rows follow getAll's order, so the older video sits at index 1 when row 0 is the
		// newer one, and at index 0 otherwise.
		View first = gallery(screen).getChildAt(rows.get(0).getSourcePath().equals(newerPath) ? 1 : 0);
		assertEquals(new File(olderPath).getName(), text(first, R.id.text_name));
		// 2 * 1024 * 1024 bytes is shown as "2 MB".
		assertEquals("2 MB", text(first, R.id.text_size));
		// The 65000 ms duration media gives every row, shown as hours:minutes:seconds.
		assertEquals("00:01:05", text(first, R.id.text_duration));
		final ImageView thumb = (ImageView) first.findViewById(R.id.imageThumb);
		waitUntil(() -> shown(thumb) != null);
		// The shown thumbnail is 150 px high, not the 200 px of the stub bitmap.
		assertEquals(150, shown(thumb).getHeight());
	}

	@Test
	public void manageRestoresOrDeletesTheTickedVideos() throws Exception {
		byte[] a = randomBytes(200 * 1024, 1), b = randomBytes(200 * 1024, 2), c = randomBytes(200 * 1024, 3);
		String pa = path(media(VIDEOS, "DCIM/", "a.mp4", a));
		// A nested folder, so that its parent can be turned into a plain file later.
		String pb = path(media(VIDEOS, "Movies/trip/", "b.mp4", b));
		String pc = path(media(VIDEOS, "DCIM/", "c.mp4", c));
		final Activity screen = openTile(R.id.linearLayoutVideos).get();
		importAll(screen);
		// b's folder can no longer be made: where its parent was, there is now a plain file
		File trip = new File(pb).getParentFile();
		// After the import, trip and Movies are empty and can be deleted; a plain file named like
		// Movies then blocks every attempt to recreate b's folder. The && chain fails the
		// assertion on the first step that does not succeed.
		assertTrue(trip.delete() && trip.getParentFile().delete() && trip.getParentFile().createNewFile());

		clickMenu(screen, R.id.menu_item_manage_videos);
		List<String> sources = new ArrayList<String>();
		for (Video row : videos().getAll())
			sources.add(row.getSourcePath());
		// Gallery rows follow getAll's order, so a source's index in that list is its row index.
		gallery(screen).getChildAt(sources.indexOf(pa)).performClick();
		gallery(screen).getChildAt(sources.indexOf(pb)).performClick();
		assertEquals("Restore (2)", ((Button) screen.findViewById(R.id.buttonRestore)).getText().toString());
		click(screen, R.id.buttonRestore);
		waitUntil(() -> videos().getAll().size() == 1 && gallery(screen).getChildCount() == 1);
		// a goes back to its own path; b's folder cannot be made, so b lands in ROOT_PATH +
		// "restored_files" under its own name.
		assertArrayEquals(a, read(new File(pa)));
		assertArrayEquals(b, read(new File(Constants.ROOT_PATH + "restored_files", new File(pb).getName())));
		// The dialog names that fallback folder after the message string.
		waitUntil(() -> (screen.getString(R.string.moving_restored_video_failed) + " " + Constants.ROOT_PATH + "restored_files").equals(latestMessage()));
		assertFalse(vaultFile(pa).exists());
		assertFalse(vaultFile(pb).exists());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan the restored file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());

		clickMenu(screen, R.id.menu_item_manage_videos);
		gallery(screen).getChildAt(0).performClick();
		click(screen, R.id.buttonDelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Delete asks for confirmation before anything is removed.
		assertEquals(screen.getString(R.string.dialog_delete_confirm), latestMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen.findViewById(R.id.textViewNoVideos).getVisibility() == View.VISIBLE);
		assertTrue(videos().getAll().isEmpty());
		assertFalse(vaultFile(pc).exists());
		// c's original was moved away at import time, and delete does not bring it back.
		assertFalse(new File(pc).exists());
	}

	@Test
	public void aRestoreThatFailsIsReportedAndTheVideoStaysInTheVault() throws Exception {
		byte[] a = randomBytes(200 * 1024, 1);
		Uri uri = media(VIDEOS, "Movies/trip/", "a.mp4", a);
		String pa = path(uri);
		final Activity screen = openTile(R.id.linearLayoutVideos).get();
		importAll(screen);
		// neither its folder nor the vault's restore folder can be made
		File trip = new File(pa).getParentFile();
		// Same block as in the previous test, this time for a's only folder.
		assertTrue(trip.delete() && trip.getParentFile().delete() && trip.getParentFile().createNewFile());
		// The restore folder already exists, so delete succeeds only because it is empty; without
		// it the fallback has nowhere to go either.
		assertTrue(new File(Constants.ROOT_PATH + "restored_files").delete());

		clickMenu(screen, R.id.menu_item_manage_videos);
		gallery(screen).getChildAt(0).performClick();
		click(screen, R.id.buttonRestore);
		waitUntil(() -> screen.getString(R.string.restoring_videos_toast_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The failed restore keeps the row, and the vault file still decrypts to the original
		// bytes.
		assertEquals(1, videos().getAll().size());
		assertArrayEquals(a, decrypt(read(vaultFile(pa))));
	}

	@Test
	public void sharedVideosAreImported() throws Exception {
		byte[] one = randomBytes(200 * 1024, 1), two = randomBytes(200 * 1024, 2), three = randomBytes(200 * 1024, 3);
		Uri u1 = media(VIDEOS, "DCIM/", "one.mp4", one), u2 = media(VIDEOS, "DCIM/", "two.mp4", two), u3 = media(VIDEOS, "DCIM/", "three.mp4", three);
		final String p1 = path(u1), p2 = path(u2), p3 = path(u3);
		// Imports need a defined PIN, so the first run is done before anything is shared.
		definePin();

		// a file stream: its MediaStore row is found by its path
		Activity shared = share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p1)))).get();
		// The share screen finishes at once; the import goes on in the background.
		assertTrue(shared.isFinishing());
		// Several content Uris under a wildcard type go to the same single matching screen.
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(u2, u3))));
		assertEquals(shared.getString(R.string.videos_are_being_imported), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> videos().getAll().size() == 3);
		assertInVault(u1, p1, one);
		assertInVault(u2, p2, two);
		assertInVault(u3, p3, three);

		// a stream that the device's media do not know
		share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p1 + ".unknown.mp4"))));
		waitUntil(() -> shared.getString(R.string.failed_to_import_video).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, videos().getAll().size());

		// a file stream whose path differs from its MediaStore row's in case alone
		Uri u4 = media(VIDEOS, "DCIM/", "four.mp4", one);
		// The earlier failure toast has the same text, so it is cleared first; otherwise the wait
		// below would pass at once.
		ShadowToast.reset();
		share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path(u4).toUpperCase()))));
		waitUntil(() -> shared.getString(R.string.failed_to_import_video).equals(ShadowToast.getTextOfLatestToast()));
		// The path lookup is case-sensitive, so nothing is imported.
		assertEquals(3, videos().getAll().size());
	}

	/** The dashboard's new-videos entry, confirmed; returns the dashboard once it has started again (the import is done). */
	private static Activity importNewVideosFromDashboard(Activity menu) throws Exception {
		clickMenu(menu, R.id.action_dashboard);
		// The dashboard's entries load in the background, so the wait polls until the NEW_VIDEOS
		// entry exists.
		final Activity dashboard = next();
		waitUntil(() -> PhotoVaultTest.entry(dashboard, "NEW_VIDEOS") != null);
		PhotoVaultTest.entry(dashboard, "NEW_VIDEOS").performClick();
		// Confirms the import in the dialog the entry opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dashboard starts itself again once the import is done, which is what this next
		// intent shows.
		assertEquals(DashboardActivity.class.getName(), nextIntent().getComponent().getClassName());
		return dashboard;
	}

	@Test
	public void aVideoThatCannotBeMovedIntoTheVaultStaysOnTheDevice() throws Exception {
		byte[] clip = randomBytes(200 * 1024, 1);
		String source = path(media(VIDEOS, "DCIM/", "clip.mp4", clip));
		Activity menu = definePin();
		// the vault's folder is gone: the video can be neither renamed nor copied into it
		assertTrue(new File(Constants.ROOT_PATH + "files").delete());
		click(menu, R.id.linearLayoutVideos);
		final Activity screen = controller(nextIntent()).get();
		clickMenu(screen, R.id.menu_item_add_videos);
		((ListView) screen.findViewById(R.id.listView_add_videos_to_vault)).getChildAt(0).performClick();
		click(screen, R.id.buttonImport);
		// The gallery is shown again even though the import failed.
		waitUntil(() -> gallery(screen) != null);
		assertArrayEquals(clip, read(new File(source)));
		// The video's MediaStore row is kept, so the count is still 1.
		assertEquals(1, mediaCount(VIDEOS));
		assertTrue(videos().getAll().isEmpty());

		// nor can the device make a thumbnail for it
		ShadowMediaStore.setStubBitmapForThumbnails(null);
		Activity dashboard = importNewVideosFromDashboard(menu);
		assertEquals(dashboard.getString(R.string.failed_to_import_video), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(clip, read(new File(source)));
		assertEquals(1, mediaCount(VIDEOS));
		assertTrue(videos().getAll().isEmpty());
	}

	@Test
	public void importAndRestoreGoOnWhenTheScreenIsRecreated() throws Exception {
		byte[] clip = randomBytes(200 * 1024, 1);
		Uri uri = media(VIDEOS, "DCIM/", "clip.mp4", clip);
		String source = path(uri);
		ActivityController<Activity> controller = openTile(R.id.linearLayoutVideos);
		clickMenu(controller.get(), R.id.menu_item_add_videos);
		((ListView) controller.get().findViewById(R.id.listView_add_videos_to_vault)).getChildAt(0).performClick();
		// the import starts once the screen has turned
		List<Runnable> queued = new ArrayList<Runnable>();
		// AsyncTasks are only queued, not run, so the click below starts the import before the
		// screen is recreated, and it finishes afterwards.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		click(controller.get(), R.id.buttonImport);
		controller.recreate();
		// Indexed by size on each round, so tasks that a running task queues also run.
		for (int i = 0; i < queued.size(); i++)
			queued.get(i).run();
		waitUntil(() -> videos().getAll().size() == 1);
		assertInVault(uri, source, clip);

		controller.pause().stop();
		// Stop, then restart, makes the screen reload its gallery from the database.
		controller.restart().resume();
		waitUntil(() -> gallery(controller.get()).getChildCount() == 1);
		clickMenu(controller.get(), R.id.menu_item_manage_videos);
		gallery(controller.get()).getChildAt(0).performClick();
		// Tasks before this index have run; only those the restore queues are run after the second
		// recreate.
		int done = queued.size();
		click(controller.get(), R.id.buttonRestore);
		controller.recreate();
		for (int i = done; i < queued.size(); i++)
			queued.get(i).run();
		waitUntil(() -> videos().getAll().isEmpty());
		assertArrayEquals(clip, read(new File(source)));
	}

	@Test
	public void playDecryptsForThePlayerAndTheScreenEncryptsItAgain() throws Exception {
		// 1.5 MB, more than one 1 MB in-place step.
		byte[] clip = randomBytes(1536 * 1024, 5);
		String source = path(media(VIDEOS, "DCIM/", "clip.mp4", clip));
		ActivityController<Activity> controller = openTile(R.id.linearLayoutVideos);
		final Activity screen = controller.get();
		importAll(screen);
		File vault = vaultFile(source);
		byte[] encrypted = read(vault);
		// The thumbnail is stored encrypted in the row; its decrypted bytes must survive every
		// decrypt and re-encrypt cycle below.
		byte[] thumbnail = decrypt(videos().getAll().get(0).getThumbnail());

		// no player on the device: the error dialog, and OK encrypts the video again
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		gallery(screen).getChildAt(0).performClick();
		waitUntil(() -> screen.getString(R.string.movie_player_not_found).equals(latestMessage()));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// While the dialog shows, the vault file holds the plain bytes and the row is marked not
		// encrypted.
		assertArrayEquals(clip, read(vault));
		assertFalse(videos().getAll().get(0).isEncrypted());
		assertArrayEquals(thumbnail, decrypt(videos().getAll().get(0).getThumbnail()));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> videos().getAll().get(0).isEncrypted());
		// Re-encrypting gives back the very bytes of the first ciphertext.
		assertArrayEquals(encrypted, read(vault));
		assertArrayEquals(thumbnail, decrypt(videos().getAll().get(0).getThumbnail()));

		// a player: it gets the decrypted file; back on the screen the video is encrypted again
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		gallery(screen).getChildAt(0).performClick();
		Intent play = nextIntent();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		// The player is handed the vault file itself, decrypted where it lies.
		assertEquals(vault.getPath(), play.getData().getPath());
		assertArrayEquals(clip, read(vault));
		assertArrayEquals(thumbnail, decrypt(videos().getAll().get(0).getThumbnail()));
		controller.pause().stop();
		controller.restart().resume();
		// Resuming the screen encrypts the file again.
		waitUntil(() -> videos().getAll().get(0).isEncrypted());
		assertArrayEquals(encrypted, read(vault));
		assertArrayEquals(thumbnail, decrypt(videos().getAll().get(0).getThumbnail()));
		final ImageView thumb = (ImageView) gallery(screen).getChildAt(0).findViewById(R.id.imageThumb);
		waitUntil(() -> shown(thumb) != null);
		assertEquals(150, shown(thumb).getHeight());

		// the vault file cannot be opened: nothing is played and the video stays encrypted
		assertTrue(vault.delete() && vault.mkdir());
		gallery(screen).getChildAt(0).performClick();
		waitUntil(() -> screen.getString(R.string.cannot_play_video_dialog_message).equals(ShadowToast.getTextOfLatestToast()));
		// No activity was started, and the row stays marked encrypted.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(videos().getAll().get(0).isEncrypted());
		// played, then it cannot be opened to encrypt it again: it stays marked decrypted
		assertTrue(vault.delete());
		Files.write(vault.toPath(), encrypted);
		gallery(screen).getChildAt(0).performClick();
		// Consumes the VIEW intent; the file is decrypted at this point.
		nextIntent();
		assertTrue(vault.delete() && vault.mkdir());
		controller.pause().stop();
		controller.restart().resume();
		// isBusy goes false once the resume work has finished, even though re-encryption failed.
		waitUntil(() -> !((VideosActivity) screen).isBusy);
		// The failed re-encryption leaves the row marked decrypted.
		assertFalse(videos().getAll().get(0).isEncrypted());
	}

	@Test
	public void dashboardImportsNewVideosIntoTheVault() throws Exception {
		byte[] one = randomBytes(200 * 1024, 1), two = randomBytes(200 * 1024, 2);
		Uri u1 = media(VIDEOS, "DCIM/", "one.mp4", one), u2 = media(VIDEOS, "DCIM/", "two.mp4", two);
		String p1 = path(u1), p2 = path(u2);
		Activity menu = definePin();
		importNewVideosFromDashboard(menu);
		assertEquals(2, videos().getAll().size());
		assertInVault(u1, p1, one);
		assertInVault(u2, p2, two);
	}

	@Test
	public void encryptionRoundTripsWholeAndInPlaceAlike() throws Exception {
		// Defining the PIN opens a store, so EncryptionManager has a key to work with.
		definePin();
		EncryptionManager manager = EncryptionManager.getInstance();
		byte[] plain = randomBytes(1536 * 1024, 7);
		byte[] whole = manager.symmetricDataEncryption(plain);
		assertFalse(Arrays.equals(plain, whole));
		assertArrayEquals(plain, manager.symmetricDataDecryption(whole));

		File file = new File(Constants.ROOT_PATH + "files", "clip");
		FileOutputStream out = new FileOutputStream(file);
		out.write(plain);
		out.close();
		manager.symetricEncryptInPlace(file);
		// In-place encryption yields the same bytes as encrypting the whole array.
		assertArrayEquals(whole, read(file));
		manager.symetricDecryptInPlaceStart(file);
		List<Integer> steps = new ArrayList<Integer>();
		// After the Start call, each Update returns the running total of bytes done, and -1 when
		// finished.
		for (int done; (done = manager.symetricCryptInPlaceUpdate(file)) != -1;)
			steps.add(done);
		// 1536 KiB goes in 1 MB steps: 1048576 first, then 1572864, then -1.
		assertEquals(Arrays.asList(1024 * 1024, 1536 * 1024), steps);
		assertArrayEquals(plain, read(file));
		manager.symetricEncryptInPlaceStart(file);
		while (manager.symetricCryptInPlaceUpdate(file) != -1)
			;
		// Stepwise in-place encryption also matches the whole-array ciphertext.
		assertArrayEquals(whole, read(file));
		manager.symetricDecryptInPlace(file);
		// The one-call in-place decryption restores the plain bytes.
		assertArrayEquals(plain, read(file));
	}
}
