/*
 * Drives the photo vault through its screens. Images reach the vault through the add menu, a share
 * intent or the dashboard, and one is viewed full screen with pinch, pan and rotate. The manage
 * menu restores or deletes them. Each test checks the effects on disk and in the photo table: an
 * imported original is gone, and its vault file holds bytes that differ from it but decrypt back
 * to it. Two tests hold the DAOFactory instance's lock while starting a job and stopping the
 * activity, then check that the screen comes back usable.
 */
package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.PhotoDAO;
import com.lornelix.activities.DashboardActivity;
import com.lornelix.activities.FullscreenPictureViewActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.models.Photo;
import com.lornelix.utils.Constants;
import com.lornelix.views.SandboxView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoVaultTest extends VaultTest {

	/**
	 * The photo table of the DAO factory for the test application; tests read its rows to see what
	 * the vault holds.
	 */
	private static PhotoDAO photos() {
		return DAOFactory.getInstance(RuntimeEnvironment.getApplication()).getPhotoDao();
	}

	/**
	 * findViewById gives null while another layout replaces the gallery, so the waits check for
	 * null before counting cells.
	 */
	private static GridView gallery(Activity pictures) {
		return (GridView) pictures.findViewById(R.id.gridView_images_gallery);
	}

	/** Menu "add", ticks every device image, Import; back on the gallery once it shows them all. */
	private static void importAll(final Activity pictures) throws Exception {
		// A negative count tells the overload to wait for as many cells as the picker showed.
		importAll(pictures, -1);
	}

	/** The same, back on the gallery once it shows this many photos (less those it could not import). */
	private static void importAll(final Activity pictures, int shown) throws Exception {
		clickMenu(pictures, R.id.menu_item_add_photos);
		GridView grid = (GridView) pictures.findViewById(R.id.gridView_add_photos_to_vault);
		// getChildCount counts the cells laid out in the picker, not the adapter's items, so only
		// those cells are ticked.
		for (int i = 0; i < grid.getChildCount(); i++)
			grid.getChildAt(i).findViewById(R.id.layout_gallery_add_image).performClick();
		// Example: with two device images where one cannot be stored, the caller passes 1, so the
		// wait ends at one gallery cell rather than two.
		final int count = shown < 0 ? grid.getChildCount() : shown;
		click(pictures, R.id.buttonImport);
		// The grid is looked up again in each check, because the one found before Import belongs
		// to the picker layout.
		waitUntil(() -> gallery(pictures) != null && gallery(pictures).getChildCount() == count);
	}

	/** A photo went into the vault: its original is gone and its vault file decrypts to its bytes. */
	private static void assertInVault(String source, byte[] bytes) throws Exception {
		// The original must be gone, and the stored bytes must not equal it, so they are not a
		// plain copy. Decrypting them must still give it back.
		assertFalse(new File(source).exists());
		byte[] stored = read(vaultFile(source));
		assertFalse(Arrays.equals(bytes, stored));
		assertArrayEquals(bytes, decrypt(stored));
	}

	@Test
	public void addImportsTheTickedPhotosAndTheGalleryShowsThem() throws Exception {
		byte[] red = jpeg(64, 48, 0xFFCC0000), blue = jpeg(64, 48, 0xFF0000CC);
		Uri older = media(IMAGES, "DCIM/", "older.jpg", red);
		Uri newer = media(IMAGES, "DCIM/", "newer.jpg", blue);
		final Activity pictures = openTile(R.id.linearLayoutPhotos).get();
		assertEquals(View.VISIBLE, pictures.findViewById(R.id.textViewNoPhotos).getVisibility());

		clickMenu(pictures, R.id.menu_item_add_photos);
		GridView grid = (GridView) pictures.findViewById(R.id.gridView_add_photos_to_vault);
		// The picker lists the most recently added image first, so index 0 is newer.jpg and index
		// 1 is older.jpg.
		assertEquals(ContentUris.parseId(newer), grid.getAdapter().getItemId(0));
		assertEquals(ContentUris.parseId(older), grid.getAdapter().getItemId(1));
		grid.getChildAt(0).findViewById(R.id.layout_gallery_add_image).performClick();
		grid.getChildAt(1).findViewById(R.id.layout_gallery_add_image).performClick();
		// The button label carries the number of ticked images.
		assertEquals("Import (2)", ((Button) pictures.findViewById(R.id.buttonImport)).getText().toString());
		click(pictures, R.id.buttonImport);
		waitUntil(() -> gallery(pictures) != null && gallery(pictures).getChildCount() == 2);

		assertInVault(path(newer), blue);
		assertInVault(path(older), red);
		List<Photo> rows = photos().getAll();
		// Rows come back in the picker's order, newest first.
		assertEquals(path(newer), rows.get(0).getSourcePath());
		assertEquals(path(older), rows.get(1).getSourcePath());
		for (Photo row : rows) {
			// new rows belong to the store that is open
			assertTrue(row.getKeyID() > 0);
			assertEquals(EncryptionManager.getCurrentStoreKeyId(), row.getKeyID());
			// The creation date is in milliseconds and must lie within ten minutes (600000 ms) of
			// now.
			assertTrue(Math.abs(System.currentTimeMillis() - row.getCreationDate()) < 600000);
			byte[] thumbnail = decrypt(row.getThumbnail());
			// Thumbnails are stored encrypted and decode to a height of 150 px, even though the
			// source is only 48 px high.
			assertEquals(150, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getHeight());
		}
		assertEquals(View.GONE, pictures.findViewById(R.id.textViewNoPhotos).getVisibility());
		// The cells' images are filled in after the gallery appears, so the test waits until both
		// show a bitmap.
		waitUntil(() -> shown((ImageView) gallery(pictures).getChildAt(0).findViewById(R.id.layout_gallery_image)) != null
				&& shown((ImageView) gallery(pictures).getChildAt(1).findViewById(R.id.layout_gallery_image)) != null);
		assertEquals(150, shown((ImageView) gallery(pictures).getChildAt(1).findViewById(R.id.layout_gallery_image)).getHeight());
		// a cell that is not laid out yet decodes its thumbnail at the cell's size too
		ImageView fresh = (ImageView) gallery(pictures).getAdapter().getView(0, null, gallery(pictures)).findViewById(R.id.layout_gallery_image);
		waitUntil(() -> shown(fresh) != null);
		assertEquals(150, shown(fresh).getHeight());
	}

	@Test
	public void aPhotoThatCannotBeStoredStaysOnTheDeviceAndLeavingEndsTheImport() throws Exception {
		String p1 = path(media(IMAGES, "DCIM/", "one.jpg", jpeg(64, 48, 0xFFCC0000)));
		String p2 = path(media(IMAGES, "DCIM/", "two.jpg", jpeg(64, 48, 0xFF00CC00)));
		ActivityController<Activity> controller = openTile(R.id.linearLayoutPhotos);
		final Activity pictures = controller.get();
		// a folder stands where two.jpg's vault file goes
		assertTrue(vaultFile(p2).mkdirs());
		// Only one.jpg reaches the gallery, so the wait expects one cell.
		importAll(pictures, 1);
		assertEquals(pictures.getString(R.string.failed_to_import), ShadowToast.getTextOfLatestToast());
		// A photo that failed to import is not deleted from the device.
		assertTrue(new File(p2).exists());
		assertEquals(p1, photos().getAll().get(0).getSourcePath());

		// the user leaves while two photos are imported: the import stops and its dialog goes
		assertTrue(vaultFile(p2).delete());
		media(IMAGES, "DCIM/", "three.jpg", jpeg(64, 48, 0xFF0000CC));
		clickMenu(pictures, R.id.menu_item_add_photos);
		GridView grid = (GridView) pictures.findViewById(R.id.gridView_add_photos_to_vault);
		for (int i = 0; i < 2; i++)
			grid.getChildAt(i).findViewById(R.id.layout_gallery_add_image).performClick();
		// While this test holds the lock, any import work that synchronizes on the same instance
		// cannot go on until the activity has paused and stopped.
		synchronized (DAOFactory.getInstance(pictures)) {
			click(pictures, R.id.buttonImport);
			controller.pause().stop();
		}
		// The progress dialog opened by the import, taken before the activity comes back.
		Dialog progress = ShadowDialog.getLatestDialog();
		controller.restart().resume();
		// After the restart the dialog must close; if it stayed open, this wait would never end.
		waitUntil(() -> !progress.isShowing());
	}

	@Test
	public void tapShowsThePhotoDecryptedFullScreenAndTheGalleryComesBack() throws Exception {
		// A 1000x750 picture, large enough for the viewer's zoom limits to show.
		media(IMAGES, "DCIM/", "field.jpg", jpeg(1000, 750, 0xFF00AA00));
		ActivityController<Activity> controller = openTile(R.id.linearLayoutPhotos);
		final Activity pictures = controller.get();
		importAll(pictures);

		gallery(pictures).getChildAt(0).performClick();
		// The viewer intent is taken from the shadow and its activity is built by hand below.
		Intent intent = nextIntent();
		assertEquals(FullscreenPictureViewActivity.class.getName(), intent.getComponent().getClassName());
		// the gallery leaves the screen: from API 28 its state is saved after onStop
		controller.pause().stop().saveInstanceState(new Bundle());
		Activity viewer = controller(intent).get();
		ViewGroup content = (ViewGroup) viewer.findViewById(android.R.id.content);
		SandboxView view = (SandboxView) content.getChildAt(0);
		Bitmap picture = view.getBitmap();
		assertEquals(1000, picture.getWidth());
		assertEquals(750, picture.getHeight());
		// Centre pixel: green (bits 8-15) above 150 and red (bits 16-23) below 60, which allows
		// for JPEG error on 0xFF00AA00.
		int pixel = picture.getPixel(500, 375);
		assertTrue((pixel >> 8 & 0xFF) > 150 && (pixel >> 16 & 0xFF) < 60);

		// the first drawing fits its width (1200 px): nothing to pan until a pinch zooms in
		idle();
		// One draw into an off-screen bitmap of the view's size, so the view has drawn once before
		// the drag is tried.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse(drag(view));
		touch(view, MotionEvent.ACTION_DOWN, 500, 1000);
		// The pointer index 1 is shifted into the action's upper bits, making a second finger go
		// down 200 px from the first.
		assertTrue(touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 500, 1000, 700, 1000));
		// The fingers spread from 200 to 400 px apart, which zooms in so that a drag afterwards
		// can pan.
		assertTrue(touch(view, MotionEvent.ACTION_MOVE, 400, 1000, 800, 1000));
		touch(view, MotionEvent.ACTION_UP, 400, 1000);
		assertTrue(drag(view));
		// The content's second child turns the picture by 90 degrees on each click.
		content.getChildAt(1).performClick();
		assertEquals(90f, view.getRotation(), 0f);
		content.getChildAt(1).performClick();
		assertEquals(180f, view.getRotation(), 0f);
		// pinching in again and again stops at a quarter of the picture's own size (250 px wide)
		for (int i = 0; i < 3; i++) {
			// Each pinch brings the fingers from 800 px apart down to 200 px. Repeated three
			// times, it would shrink the picture far below the limit if there were none.
			touch(view, MotionEvent.ACTION_DOWN, 200, 1000);
			touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 1000, 1000, 1000);
			touch(view, MotionEvent.ACTION_MOVE, 500, 1000, 700, 1000);
			touch(view, MotionEvent.ACTION_UP, 500, 1000);
		}
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// A point 100 px right of centre is still green: at the 250 px minimum width, the picture
		// reaches 125 px either side of centre, even after the 180-degree turn.
		assertTrue((screen.getPixel(view.getWidth() / 2 + 100, view.getHeight() / 2) >> 8 & 0xFF) > 150);

		controller.restart().resume();
		// Coming back from the viewer, the gallery must rebuild with its one photo.
		waitUntil(() -> gallery(pictures) != null && gallery(pictures).getChildCount() == 1);
	}

	/**
	 * A one-finger move of 100 px to the left. The result is whether the view consumed the move,
	 * which it only does when there is room to pan.
	 */
	private static boolean drag(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 600, 1000);
		boolean panned = touch(view, MotionEvent.ACTION_MOVE, 500, 1000);
		touch(view, MotionEvent.ACTION_UP, 500, 1000);
		return panned;
	}

	/**
	 * Each (x, y) pair in xy becomes a pointer with ids 0, 1, ..., so two pairs make a two-finger
	 * event. The result is whether the view consumed the event.
	 */
	private static boolean touch(View view, int action, float... xy) {
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now. The precision is 1, and meta state, buttons,
		// device, edge flags, source and flags are all zero.
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void manageRestoresOrDeletesTheTickedPhotos() throws Exception {
		byte[] a = jpeg(64, 48, 0xFFCC0000), b = jpeg(64, 48, 0xFF00CC00), c = jpeg(64, 48, 0xFF0000CC);
		String pa = path(media(IMAGES, "DCIM/", "a.jpg", a));
		String pb = path(media(IMAGES, "Pictures/trip/", "b.jpg", b));
		String pc = path(media(IMAGES, "DCIM/", "c.jpg", c));
		final Activity pictures = openTile(R.id.linearLayoutPhotos).get();
		importAll(pictures);
		// b's folder can no longer be made: where its parent was, there is now a plain file
		File trip = new File(pb).getParentFile();
		// Both delete calls only succeed on empty folders, which holds once b has been imported. A
		// plain file then takes the parent's name.
		assertTrue(trip.delete() && trip.getParentFile().delete() && trip.getParentFile().createNewFile());

		clickMenu(pictures, R.id.menu_item_manage_photos);
		// Manage cells follow the row order of getAll, so a source path's index in this list picks
		// its cell.
		List<String> sources = new ArrayList<String>();
		for (Photo row : photos().getAll())
			sources.add(row.getSourcePath());
		gallery(pictures).getChildAt(sources.indexOf(pa)).performClick();
		gallery(pictures).getChildAt(sources.indexOf(pb)).performClick();
		assertEquals("Restore (2)", ((Button) pictures.findViewById(R.id.buttonRestore)).getText().toString());
		click(pictures, R.id.buttonRestore);
		// The restore is done when one row and one cell remain.
		waitUntil(() -> photos().getAll().size() == 1 && gallery(pictures).getChildCount() == 1);
		// a goes back to its own path. b's folder cannot be made, so b lands under ROOT_PATH in
		// restored_files with its own file name.
		assertArrayEquals(a, read(new File(pa)));
		assertArrayEquals(b, read(new File(Constants.ROOT_PATH + "restored_files", new File(pb).getName())));
		assertFalse(vaultFile(pa).exists());
		assertFalse(vaultFile(pb).exists());

		// a folder now stands where c was: c cannot be put back, so it stays in the vault
		assertTrue(new File(pc).mkdir());
		clickMenu(pictures, R.id.menu_item_manage_photos);
		gallery(pictures).getChildAt(0).performClick();
		click(pictures, R.id.buttonRestore);
		// The failure only shows as a toast, so the test waits for its text.
		waitUntil(() -> pictures.getString(R.string.restoring_images_toast_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, photos().getAll().size());
		// c's vault file is kept. Deleting the folder clears the way for the delete step.
		assertTrue(vaultFile(pc).exists() && new File(pc).delete());

		clickMenu(pictures, R.id.menu_item_manage_photos);
		gallery(pictures).getChildAt(0).performClick();
		click(pictures, R.id.buttonDelete);
		// Delete asks first; the positive button carries it out.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pictures.getString(R.string.dialog_delete_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> pictures.findViewById(R.id.textViewNoPhotos).getVisibility() == View.VISIBLE);
		assertTrue(photos().getAll().isEmpty());
		assertFalse(vaultFile(pc).exists());
		// Deleting removes the vault file and does not put the original back.
		assertFalse(new File(pc).exists());
	}

	@Test
	public void leavingWhileARestoreRunsLeavesTheGalleryUsable() throws Exception {
		byte[] a = jpeg(64, 48, 0xFFCC0000);
		String pa = path(media(IMAGES, "DCIM/", "a.jpg", a));
		ActivityController<Activity> controller = openTile(R.id.linearLayoutPhotos);
		final Activity pictures = controller.get();
		importAll(pictures);
		clickMenu(pictures, R.id.menu_item_manage_photos);
		gallery(pictures).getChildAt(0).performClick();
		// The same lock hold as in the import test, this time around a restore.
		synchronized (DAOFactory.getInstance(pictures)) {
			click(pictures, R.id.buttonRestore);
			controller.pause().stop();
		}
		controller.restart().resume();
		// Once the restore has finished, the restarted gallery is empty and a is back on the
		// device.
		waitUntil(() -> pictures.findViewById(R.id.textViewNoPhotos).getVisibility() == View.VISIBLE);
		assertArrayEquals(a, read(new File(pa)));
	}

	@Test
	public void sharedImagesAreImported() throws Exception {
		byte[] one = jpeg(64, 48, 0xFFCC0000), two = jpeg(64, 48, 0xFF00CC00), three = jpeg(64, 48, 0xFF0000CC);
		String p1 = path(media(IMAGES, "DCIM/", "one.jpg", one));
		Uri u2 = media(IMAGES, "DCIM/", "two.jpg", two), u3 = media(IMAGES, "DCIM/", "three.jpg", three);
		String p2 = path(u2), p3 = path(u3);
		definePin();

		// a file stream is looked up by its path
		Activity shared = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p1)))).get();
		// The share screen finishes at once and leaves the import to go on without it.
		assertTrue(shared.isFinishing());
		// The multiple-share form passes content Uris as a list extra.
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(u2, u3))));
		// The import is done once all three rows exist and every original is gone.
		waitUntil(() -> photos().getAll().size() == 3 && !new File(p1).exists() && !new File(p2).exists() && !new File(p3).exists());
		assertInVault(p1, one);
		assertInVault(p2, two);
		assertInVault(p3, three);

		// a stream that the device's media do not know
		share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p1 + ".unknown.jpg"))));
		// An unknown stream only produces the failure toast and adds no row.
		waitUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.failed_to_import).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, photos().getAll().size());
	}

	@Test
	public void dashboardImportsNewPhotosIntoTheVault() throws Exception {
		byte[] one = jpeg(64, 48, 0xFFCC0000), two = jpeg(64, 48, 0xFF00CC00);
		String p1 = path(media(IMAGES, "DCIM/", "one.jpg", one)), p2 = path(media(IMAGES, "DCIM/", "two.jpg", two));
		String p3 = path(media(IMAGES, "DCIM/", "three.jpg", jpeg(64, 48, 0xFF0000CC)));
		// definePin leaves the main menu open, and its action bar reaches the dashboard.
		Activity menu = definePin();
		// a folder stands where three.jpg's vault file goes
		assertTrue(vaultFile(p3).mkdirs());
		clickMenu(menu, R.id.action_dashboard);
		final Activity dashboard = next();
		// The dashboard fills in its automatic entries later, so the test waits for the NEW_PHOTOS
		// one.
		waitUntil(() -> entry(dashboard, "NEW_PHOTOS") != null);
		entry(dashboard, "NEW_PHOTOS").performClick();
		// Confirming the dialog runs the import of new photos.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// done: the dashboard starts again
		Intent restart = nextIntent();
		assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(2, photos().getAll().size());
		assertInVault(p1, one);
		assertInVault(p2, two);
		// The failure of three.jpg shows as a toast, and the file stays on the device.
		assertEquals(menu.getString(R.string.failed_to_import), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(p3).exists());

		// no thumbnail can be made of three.jpg: it stays too
		assertTrue(vaultFile(p3).delete());
		// With no stub bitmap, no thumbnail can be made, so three.jpg fails even with its path
		// free.
		ShadowMediaStore.setStubBitmapForThumbnails(null);
		// The restarted dashboard is built from the intent the first run started.
		final Activity again = controller(restart).get();
		waitUntil(() -> entry(again, "NEW_PHOTOS") != null);
		entry(again, "NEW_PHOTOS").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DashboardActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertTrue(new File(p3).exists());
		assertEquals(2, photos().getAll().size());
	}

	/**
	 * Walks the automatic-optimizations list and returns the first child whose tag, turned into a
	 * string, equals item, or null if none does. String.valueOf turns a null tag into "null", so
	 * untagged children are skipped.
	 */
	static View entry(Activity dashboard, String item) {
		ViewGroup automatic = (ViewGroup) dashboard.findViewById(R.id.dashboardAutomaticOptimizations);
		for (int i = 0; i < automatic.getChildCount(); i++)
			if (String.valueOf(automatic.getChildAt(i).getTag()).equals(item))
				return automatic.getChildAt(i);
		return null;
	}
}
