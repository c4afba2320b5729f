/*
 * Shows the videos stored in the vault, lets the user select some of them to delete or restore,
 * and plays a video by decrypting its vault file in place. onStart loads every video from the
 * video DAO into mVideoList and builds the adapter on it. startManagingVideos and
 * stopManagingVideos switch selection mode and the bottom panel on and off. The panel buttons pass
 * the adapter's checked keys to a background task, which uses them as indexes into mVideoList.
 * When a task finishes it leaves selection mode, then reloads the list and replaces the adapter,
 * so mVideoList must not change while a task runs.
 */
package com.lornelix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.IDAO;
import com.lornelix.R;
import com.lornelix.activities.VideosActivity;
import com.lornelix.adapters.VideoArrayListAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.models.Video;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class VideoGalleryFragment extends SherlockFragment {

	ListView listView;
	VideoArrayListAdapter mAdapter;
	Cursor mImageCursor;
	LinearLayout bottomButtons;

	/**
	 * The delete and restore tasks use the keys of mAdapter.checkedItems as indexes into this
	 * list, so it must stay the list the adapter was built from until their loops end.
	 */
	private List<Video> mVideoList;
	/**
	 * Bound in onStart; stopManagingVideos disables restore and delete each time selection mode
	 * ends.
	 */
	public Button deleteButton;
	public Button cancelButton;
	public Button restoreButton;
	private TextView noItemsTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Grows the adapter's count field when the list is scrolled to its end, so more rows are
	 * requested.
	 */
	class LoadOnScroll implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			return;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// True once the last visible row reaches the end, e.g. first 10, visible 5, total 15
			// gives 15 >= 15.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			// Growth continues only while count has not passed the adapter's getCount; e.g. count
			// 20, getCount 20 and 5 visible rows raise count to 25.
			if (loadMore
					&& mAdapter.count <= mAdapter
							.getCount()) {

				mAdapter.count += visibleItemCount;
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_gallery, container,
				false);
	}

	/**
	 * Runs on every start, so the list is reloaded from the DAO, a new adapter replaces the old
	 * one and the bottom panel is hidden again, leaving selection mode. getView is set here
	 * because onCreateView has already returned the inflated layout.
	 */
	@Override
	public void onStart() {
		super.onStart();

		listView = (ListView) getView().findViewById(
				R.id.listView_video_gallery);
		noItemsTextView = (TextView) getView().findViewById(
				R.id.textViewNoVideos);

		mVideoList = DAOFactory.getInstance(getView().getContext())
				.getVideoDao().getAll();
		mAdapter = new VideoArrayListAdapter(mVideoList,
				getView().getContext(), listView, this);

		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(new LoadOnScroll());

		bottomButtons = (LinearLayout) getView().findViewById(
				R.id.linearLayoutGalleryBottomPanel);
		// The panel stays hidden until startManagingVideos shows it.
		bottomButtons.setVisibility(View.GONE);
		restoreButton = (Button) getView().findViewById(R.id.buttonRestore);
		deleteButton = (Button) getView().findViewById(R.id.buttonDelete);
		cancelButton = (Button) getView().findViewById(R.id.buttonCancel);

		// One listener class serves all three buttons and dispatches on the clicked view's id.
		restoreButton.setOnClickListener(new OnBottomPanelClickListener());
		deleteButton.setOnClickListener(new OnBottomPanelClickListener());
		cancelButton.setOnClickListener(new OnBottomPanelClickListener());
	}

	/**
	 * Exactly one of the two views is shown: true shows the text and hides the list, false the
	 * reverse.
	 */
	public void setNoItemsTextViewVisibility(boolean visible) {
		noItemsTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
		listView.setVisibility(!visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Copies the checked keys into an array sized to the key set; the order of the ids does not
	 * matter because each one is looked up in mVideoList, which the task leaves untouched until it
	 * finishes.
	 */
	private void deleteFromDatabase() {

		final Integer[] arrayIds = mAdapter.checkedItems.keySet().toArray(
				new Integer[mAdapter.checkedItems.keySet().size()]);
		RemoveVideosFromVaultAsyncTask remove = new RemoveVideosFromVaultAsyncTask();
		remove.execute(arrayIds);

	}

	/**
	 * Unlike delete, restore starts at once with no confirmation dialog.
	 */
	private void restoreFiles() {
		final Integer[] arrayIds = mAdapter.checkedItems.keySet().toArray(
				new Integer[mAdapter.checkedItems.keySet().size()]);
		RestoreVideosAsyncTask restore = new RestoreVideosAsyncTask();
		restore.execute(arrayIds);
	}

	class OnBottomPanelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.buttonCancel:
				stopManagingVideos();
				break;
			case R.id.buttonDelete:

				// Deletion starts only from the positive button; the negative button has no
				// listener, so it just closes the dialog.
				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.dashboard_attention_red)
						.setTitle(R.string.dialog_delete_title)
						.setMessage(R.string.dialog_delete_confirm)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										deleteFromDatabase();
									}
								}).setNegativeButton(R.string.no, null).show();

				break;
			case R.id.buttonRestore:
				restoreFiles();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Every video becomes selectable and unchecked, and the restore label is formatted with a
	 * count of 0.
	 */
	public void startManagingVideos() {
		for (final Video video : mVideoList) {
			video.setSelectable(true);
			video.setChecked(false);
		}
		bottomButtons.setVisibility(View.VISIBLE);
		restoreButton.setText(String.format(getActivity().getResources()
				.getString(R.string.button_restore), 0));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the adapter's checked items as well as each video's flag, so a later selection starts
	 * empty.
	 */
	public void stopManagingVideos() {
		for (final Video video : mVideoList) {
			video.setSelectable(false);
			video.setChecked(false);
		}
		bottomButtons.setVisibility(View.GONE);
		restoreButton.setEnabled(false);
		deleteButton.setEnabled(false);
		mAdapter.resetCheckedItems();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes each selected video's vault file and then its row, updating a progress dialog, and
	 * reloads the gallery when done.
	 */
	class RemoveVideosFromVaultAsyncTask extends AsyncTask<Object, Integer, Void> {

		ArrayList<Photo> photosList;
		Integer[] arrayIds;
		ProgressDialog dialog;
		IDAO<Video> videoDao;
		// Kept from the start, as the fragment may lose its activity and view while the task runs
		VideosActivity activity;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cast requires the fragment to be hosted by a VideosActivity; onPreExecute runs
			// on the UI thread while the fragment is still attached.
			activity = (VideosActivity) getActivity();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getResources().getString(
					R.string.removing_videos_dialog_title));
			dialog.setMessage(getResources().getString(
					R.string.processing_videos_dialog_message_prepare));
			dialog.show();

		}

		@Override
		protected Void doInBackground(Object... params) {
			// execute(arrayIds) hands the Integer[] itself over as the varargs array, so this cast
			// back to Integer[] succeeds.
			arrayIds = (Integer[]) params;
			photosList = new ArrayList<Photo>();
			videoDao = DAOFactory.getInstance(activity)
					.getVideoDao();
			try {
				EncryptionManager.getInstance(activity);
				FilesProvider.getInstance();
				for (int i = 0; i < arrayIds.length; i++) {
					Video tVideo = mVideoList.get(arrayIds[i]);

					// Vault files live under ROOT_PATH + "files" + separator, named by the video's
					// new path.
					File encryptedFile = new File(Constants.ROOT_PATH + "files"
							+ File.separator + tVideo.getNewPath());
					// The return value of delete is not checked, so the row below is removed
					// whether or not the file was deleted.
					encryptedFile.delete();
					videoDao.delete(tVideo);
					// Progress is sent after each video as a zero-based index and the total.
					publishProgress(new Integer[] { i, arrayIds.length });

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Converts the zero-based index for display, e.g. {0, 3} gives current 1 of a total 3.
			int current = values[0] + 1;
			dialog.setMessage(String.format(
					activity.getResources().getString(
							R.string.processing_videos_dialog_message),
					current, values[1]));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.removing_videos_toast_done),
					Toast.LENGTH_LONG).show();
			stopManagingVideos();
			mVideoList = DAOFactory.getInstance(activity)
					.getVideoDao().getAll();

			mAdapter = new VideoArrayListAdapter(mVideoList, activity, listView, VideoGalleryFragment.this);
			listView.setAdapter(mAdapter);
		}
	}

	/**
	 * Decrypts each selected vault file in place and moves it back to its source path, copying it
	 * if the move fails, then removes the video's row. A failure stops the loop and sets failed,
	 * which picks the toast shown at the end.
	 */
	class RestoreVideosAsyncTask extends AsyncTask<Object, Integer, Void> {

		ArrayList<Photo> VideoList;
		Integer[] arrayIds;
		IDAO<Video> VideoDao;
		ProgressDialog dialog;
		boolean failed;
		// The vault file while it lies decrypted, until its video is restored
		File decrypted;
		// Kept from the start, as the fragment may lose its activity and view while the task runs
		VideosActivity activity;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity = (VideosActivity) getActivity();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getResources().getString(
					R.string.restoring_videos_dialog_title));
			dialog.setMessage(getResources().getString(
					R.string.processing_videos_dialog_message_prepare));
			// The dialog cannot be dismissed while files are being decrypted and moved.
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Object... params) {
			arrayIds = (Integer[]) params;
			VideoList = new ArrayList<Photo>();
			VideoDao = DAOFactory.getInstance(activity)
					.getVideoDao();
			try {
				EncryptionManager eManager = EncryptionManager
						.getInstance(activity);

				for (int i = 0; i < arrayIds.length; i++) {
					// Here progress is published before each video, whereas the remove task
					// publishes it after.
					publishProgress(new Integer[] { i, arrayIds.length });
					Video tVideo = mVideoList.get(arrayIds[i]);

					boolean success;
					File restoredFile = new File(tVideo.getSourcePath());

					File encryptedFile = new File(Constants.ROOT_PATH + "files"
							+ File.separator + tVideo.getNewPath());

					// From here the vault file holds plain data, which decrypted records so the
					// outer catch can encrypt it again.
					eManager.symetricDecryptInPlace(encryptedFile);
					decrypted = encryptedFile;
					// renameTo can return false, e.g. when the source directory is missing or on
					// another file system; the content is then copied instead.
					success = encryptedFile.renameTo(restoredFile);
					if (!success) {

						InputStream in = new FileInputStream(encryptedFile);
						OutputStream out;
						// Keeps the last separator, e.g. "/sdcard/DCIM/a.mp4" gives "/a.mp4"; a
						// path without a separator makes substring throw, which the outer catch
						// handles.
						String fileName = tVideo
								.getSourcePath()
								.substring(
										tVideo.getSourcePath().lastIndexOf(
												File.separator),
										tVideo.getSourcePath().length());
						try {
							// The same example gives "/sdcard/DCIM" as the directory to restore
							// into.
							String restorePath = tVideo
									.getSourcePath()
									.substring(
											0,
											tVideo.getSourcePath()
													.lastIndexOf(
															File.separator));
							File restoreDir = new File(restorePath);
							// mkdirs is tried only when the directory is missing; an existing
							// directory goes straight to the else branch.
							if (!restoreDir.exists() && !restoreDir.mkdirs()) {
								// Original directory can't be recreated, fall back to the default one
								out = new FileOutputStream(Constants.ROOT_PATH
										+ "restored_files" + File.separator
										+ fileName);
								// Copies in 1024-byte chunks until read returns -1 at end of file.
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
								in.close();
								out.close();
								new VideoAddToVaultFragment.ErrorDialogFragment()
										.setMessage(
												activity
														.getResources()
														.getText(
																R.string.moving_restored_video_failed)
														+ " "
														+ Constants.ROOT_PATH
														+ "restored_files")
										.show(activity.getSupportFragmentManager(), "error dialog");
								Log.v("restore", "Restored to default directory");
							} else {
								out = new FileOutputStream(restoredFile);
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
								in.close();
								out.close();
								Log.v("restore", "Successfully restored to previous directory");
							}
						} catch (IOException e) {
							TestFlight
									.passCheckpoint("IOException while restoring video");
							TestFlight.log(e.toString());
							// The fallback copies the whole file again
							in.close();
							in = new FileInputStream(encryptedFile);
							out = new FileOutputStream(Constants.ROOT_PATH
									+ "restored_files" + File.separator
									+ fileName);
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
							new VideoAddToVaultFragment.ErrorDialogFragment()
									.setMessage(
											activity
													.getResources()
													.getText(
															R.string.moving_restored_video_failed)
													+ " "
													+ Constants.ROOT_PATH
													+ "restored_files")
									.show(activity.getSupportFragmentManager(), "error dialog");
						}

						// Needed only on the copy path, because a successful rename has already
						// moved the vault file away.
						encryptedFile.delete();
					}

					// Asks the media scanner to index the file at the video's source path.
					activity
							.sendBroadcast(
									new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.fromFile(restoredFile)));

					// The row is removed only after the file has left the vault. Clearing
					// decrypted afterwards keeps a later failure from encrypting a file that has
					// already been restored.
					VideoDao.delete(tVideo);
					decrypted = null;
				}
			} catch (Exception e) {
				TestFlight
						.passCheckpoint("Exception while restoring video - the big loop");
				TestFlight.log(e.toString());
				failed = true;
				// A video left in the vault is encrypted again, as its row says
				try {
					if (decrypted != null && decrypted.exists()) {
						EncryptionManager.getInstance(activity).symetricEncryptInPlace(decrypted);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			// Runs after the loop whether or not it failed.
			Common.sendBroadcastMediaMounted(activity);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int current = values[0] + 1;
			dialog.setMessage(String.format(
					activity.getResources().getString(
							R.string.processing_videos_dialog_message),
					current, values[1]));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Toast.makeText(
					activity,
					activity.getResources().getString(
							failed ? R.string.restoring_videos_toast_failed : R.string.restoring_videos_toast_done),
					Toast.LENGTH_LONG).show();
			stopManagingVideos();
			mVideoList = DAOFactory.getInstance(activity)
					.getVideoDao().getAll();

			mAdapter = new VideoArrayListAdapter(mVideoList, activity, listView, VideoGalleryFragment.this);
			listView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Decrypts a vault video in place in steps, showing progress, then records it as unencrypted
	 * and opens it in an external player.
	 */
	private class PlayEncryptedVideo extends AsyncTask<Void, Integer, Uri>{

		Video  mVideo;
		ProgressDialog dialog;
		// Kept from the start, as the fragment may lose its activity while the task runs
		VideosActivity activity;
		public PlayEncryptedVideo(Video video) {
			mVideo = video;
		}
		@Override
		protected Uri doInBackground(Void... params) {

			String path = Constants.ROOT_PATH + "files" + File.separator + mVideo.getNewPath();
			File tFile = new File(path);
			try {
				// The start call prepares in-place decryption; each update call returns a status
				// that is published as progress, until it returns -1.
				EncryptionManager.getInstance().symetricDecryptInPlaceStart(tFile);
				int status;
				while ((status = EncryptionManager.getInstance().symetricCryptInPlaceUpdate(tFile)) != -1){
					publishProgress(status);
				}
				// Only the in-memory video changes here; onPostExecute writes it to the DAO on the
				// UI thread.
				mVideo.setEncrypted(false);
				// The URI is parsed from the bare file path.
				return Uri.parse(path);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception: the video stays marked encrypted and no URI is
			// returned.
			return null;
		}
		
		@Override
		protected void onPostExecute(Uri result) {
			if (dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			if (result != null){
				// Saves the decrypted state before handing the file to a player. The row takes the
				// plain thumbnail, which the DAO encrypts; the list keeps the encrypted one.
				byte[] thumbnail = mVideo.getThumbnail();
				try {
					mVideo.setThumbnail(EncryptionManager.getInstance().symmetricDataDecryption(thumbnail));
				} catch (Exception e) {
					e.printStackTrace();
				}
				DAOFactory.getInstance(activity).getVideoDao().update(mVideo);
				mVideo.setThumbnail(thumbnail);
				playVideo(result);
			} else {
				Toast.makeText(activity, R.string.cannot_play_video_dialog_message, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// The activity is captured on the UI thread before doInBackground starts, for use in
			// the later callbacks.
			activity = (VideosActivity) getActivity();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle(R.string.decrypting_video);
			dialog.setMessage(getResources().getString(R.string.dialog_processing_video_in_progress));
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			// Each status from the update loop is set as progress against this maximum; a size
			// above Integer.MAX_VALUE would wrap when cast to int.
			dialog.setMax((int)mVideo.getSize());
			dialog.show();
			super.onPreExecute();
		}
		
		public void playVideo(Uri uri) {
			  try{
			    Intent tostart = new Intent(Intent.ACTION_VIEW);
			    tostart.setDataAndType(uri, "video/*");
			    activity.startActivity(tostart);
			  } catch (ActivityNotFoundException e){
			    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int id) { 
			        	  activity.encryptVideosBack();
			          }
			      });
			    builder.setTitle(R.string.movie_play_error);
			    builder.setMessage(R.string.movie_player_not_found);
			    AlertDialog dialog = builder.create();
			    dialog.show();
			  } catch (IllegalStateException e){
			    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int id) { 
			        	  activity.encryptVideosBack();
			          }
			      });
			    builder.setTitle(R.string.cannot_play_video_dialog_title);
			    builder.setMessage(R.string.cannot_play_video_dialog_message);
			    AlertDialog dialog = builder.create();
			    dialog.show();
			  }
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Receives the statuses published during the decrypt loop.
			dialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Makes a new task on each call, since an AsyncTask instance can execute only once.
	 */
	public void playVideo(Video video){
		new PlayEncryptedVideo(video).execute();
	}
}
