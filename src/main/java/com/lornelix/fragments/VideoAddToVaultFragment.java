/*
 * Lists the device's videos from MediaStore, highest ids first, so the user can select some and
 * import them into the vault. The cursor is opened in onStart and closed in onStop. The keys of
 * the adapter's checkedStates are taken as MediaStore video ids. The import button runs
 * LoadVideosToVaultTask, which hands each video's content URI to the hosting VideosActivity and
 * then switches it back to its gallery fragment; the cancel button does that switch directly.
 */
package com.lornelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.IDAO;
import com.lornelix.R;
import com.lornelix.activities.VideosActivity;
import com.lornelix.adapters.AddVideoCursorAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Video;

import java.util.ArrayList;

public class VideoAddToVaultFragment extends SherlockFragment {
	public Button importButton;
	public Button cancelButton;
	public ListView listView;

	AddVideoCursorAdapter mAdapter;
	Cursor mVideoCursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_add, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		listView = (ListView) getView().findViewById(
				R.id.listView_add_videos_to_vault);
		importButton = (Button) getView().findViewById(R.id.buttonImport);
		cancelButton = (Button) getView().findViewById(R.id.buttonCancel);

		// Failures here are only logged, so the list still loads.
		try {
			EncryptionManager.getInstance(getActivity());
			FilesProvider.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImportOrCancelClickListener onClick = new ImportOrCancelClickListener();

		importButton.setOnClickListener(onClick);
		cancelButton.setOnClickListener(onClick);

		// Only the _ID column is queried, and sorting by _ID descending puts the highest ids
		// first.
		String[] proj = { MediaStore.Video.Media._ID };

		String selection = "";
		String[] selectionArgs = null;

		mVideoCursor = getView()
				.getContext()
				.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
						selection, selectionArgs, MediaStore.Video.Media._ID
								+ " desc");

		// The query may return null, in which case no adapter is set.
		if (mVideoCursor != null) {
			mVideoCursor.moveToFirst();
			mAdapter = new AddVideoCursorAdapter(getActivity(), mVideoCursor,
					new int[] { R.layout.video_add_item }, null, this);
			listView.setAdapter(mAdapter);
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// Pairs with the query in onStart, which opens a new cursor on each start.
		if (mVideoCursor != null) {
			mVideoCursor.close();
		}
	}

	private void addVideosToVault() {
		// Each key is a MediaStore video id, which the task turns into a content URI.
		Integer[] arrayIds = mAdapter.checkedStates.keySet().toArray(
				new Integer[mAdapter.checkedStates.keySet().size()]);

		LoadVideosToVaultTask load = new LoadVideosToVaultTask();
		load.execute(arrayIds);
	}

	/**
	 * Returns the DATA column of the first row, or null when the query gives no cursor or no rows.
	 * getColumnIndexOrThrow throws IllegalArgumentException if the column is absent.
	 */
	public static String getRealPathFromVideoURI(Uri contentUri, Context context) {
		String tReturnString = null;

		String[] proj = { MediaStore.Video.Media.DATA };
		Cursor cursor = context
				.getContentResolver()
				.query(contentUri, proj, null, null, null);

		if (cursor == null)
			return null;

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

		if (cursor.moveToFirst()) {
			tReturnString = cursor.getString(column_index);
			cursor.close();
		} else {
			cursor.close();
		}

		return tReturnString;
	}

	/**
	 * A one-button alert. setMessage returns this so it can be chained before the fragment is
	 * shown, and OK just dismisses it.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		String mErrorMessage;

		public ErrorDialogFragment setMessage(String errorMessage) {
			mErrorMessage = errorMessage;
			return this;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(mErrorMessage).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							ErrorDialogFragment.this.dismiss();
						}
					});
			return builder.create();
		}
	}

	class ImportOrCancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonImport:
				addVideosToVault();
				break;
			case R.id.buttonCancel:
				returnToGalleryFragment();
				break;
			}
		}
	}

	/**
	 * Imports the selected videos one at a time through VideosActivity while a non-cancelable
	 * progress dialog is shown, then returns to the gallery.
	 */
	class LoadVideosToVaultTask extends AsyncTask<Object, Integer, Void> {

		ProgressDialog dialog;
		Integer[] arrayIds;
		ArrayList<Video> videoList;
		IDAO<Video> videoDao;
		// Kept from the start, as the fragment may lose its activity and view while the task runs
		VideosActivity activity;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity = (VideosActivity) getActivity();

			dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getResources().getString(
					R.string.processing_videos_dialog_title));
			dialog.setMessage(getResources().getString(
					R.string.processing_videos_dialog_message_prepare));
			dialog.setCancelable(false);
			dialog.show();

			// isBusy stays true from here until onPostExecute, across all the imports.
			activity.isBusy = true;
		}

		@Override
		protected Void doInBackground(Object... params) {
			arrayIds = (Integer[]) params;
			videoList = new ArrayList<Video>();
			videoDao = DAOFactory.getInstance(activity)
					.getVideoDao();
			for (int i = 0; i < arrayIds.length; i++) {
				System.gc();

				// Progress is sent before an item is imported, so the dialog counts the item being
				// worked on; index 0 of 3 shows as 1 of 3.
				publishProgress(i, arrayIds.length);

				// Id 42 becomes EXTERNAL_CONTENT_URI with /42 appended.
				Uri uri = Uri.withAppendedPath(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						Integer.toString(arrayIds[i]));

				// Each import goes through the activity kept in onPreExecute rather than
				// getActivity().
				activity.importVideo(uri);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			int current = values[0] + 1;

			// Reads resources from the kept activity, so it does not depend on the fragment still
			// being attached.
			dialog.setMessage(String.format(
					activity.getResources().getString(
							R.string.processing_videos_dialog_message),
					current, values[1]));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached. It is caught so the gallery switch and the isBusy reset below still run.
			try {
				dialog.dismiss();

				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.processing_videos_toast_done),
						Toast.LENGTH_LONG).show();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
			returnToGalleryFragment();
			activity.isBusy = false;
		}
	}

	/**
	 * Does nothing unless the current host is a VideosActivity; getActivity() returns null once
	 * the fragment is detached, which also fails the check.
	 */
	private void returnToGalleryFragment() {
		final Activity parentActivity = getActivity();

		if (parentActivity instanceof VideosActivity) {
			((VideosActivity) parentActivity).setGalleryFragment();
		}
	}

}
