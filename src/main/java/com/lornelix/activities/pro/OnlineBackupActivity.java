/*
 * Shows the online backup screen. It loads the server's backup size into a quota bar, enables
 * backup and restore only for premium users, and rechecks premium status with the server on
 * creation. Confirming a backup sends the stored photo and video counts to the server to create a
 * backup record. It then gives UploadService the entries of the app's files and database folders
 * and exits to the splash screen. UploadReceiver and DownloadReceiver turn the services' progress
 * results into one notification, using the builder and manager their creator passes in.
 */
package com.lornelix.activities.pro;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.PhotoDAO;
import com.lornelix.DAO.VideoDAO;
import com.lornelix.R;
import com.lornelix.activities.AlwaysSafeBaseActivity;
import com.lornelix.activities.PremiumUpgradeActivity;
import com.lornelix.activities.SplashscreenActivity;
import com.lornelix.models.Backup;
import com.lornelix.net.ApiConfig;
import com.lornelix.net.AuthApiClient;
import com.lornelix.net.DownloadService;
import com.lornelix.net.FilesApiClient;
import com.lornelix.net.UploadService;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;

import java.io.File;
import java.util.ArrayList;

public class OnlineBackupActivity extends AlwaysSafeBaseActivity {

	private PremiumMaintenance pMaintenance;
	private boolean isPremium;

	private ActionBar mActionBar;

	/**
	 * Quota in bytes: 5 * 1024 * 1024 = 5,242,880. The total label shows it as 5.0 megabytes, and
	 * the size bar uses it as a maximum of 5120 KB.
	 */
	private long maxSize = 5 * 1024 * 1024; // 5MB
	private Vibrator vibra;
	private Button buttonRestore, buttonBackup, buttonUpgrade;
	private ProgressBar sizeBar;
	private TextView spaceUsed, spaceTotal;
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;

	/* ---------- Life cycle ---------- */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_online_backup);
		setupActionBar();

		// Requests the stored backup size from the server; its callback fills the bar and both
		// space labels from the reply.
		updateSizeBar();

		sizeBar = (ProgressBar) this.findViewById(R.id.dashboardSecurityBar);
		sizeBar.setProgress(0);

		this.pMaintenance = PremiumMaintenance.getInstance(this);

		this.isPremium = this.pMaintenance.isPremium();

		this.vibra = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		buttonBackup = (Button) findViewById(R.id.ButtonBackup);
		buttonBackup.setOnClickListener(backupClickListener);
		buttonRestore = (Button) findViewById(R.id.ButtonRestore);
		buttonRestore.setOnClickListener(restoreClickListener);

		spaceUsed = (TextView) findViewById(R.id.spaceAvailable);
		spaceTotal = (TextView) findViewById(R.id.spaceTotal);

		// Starts at 0 used until the size reply replaces the text; both labels are formatted with
		// float megabyte values.
		spaceUsed.setText(String.format(
				getResources().getString(R.string.backup_storage_used),
				(float) 0));
		spaceTotal.setText(String.format(getResources().getString(
				R.string.backup_storage_total), (float) maxSize / 1024 / 1024));

		Common.setButtonIstokFont((Button) this.findViewById(R.id.ButtonBackup));
		Common.setButtonIstokFont((Button) this
				.findViewById(R.id.ButtonRestore));
		Common.setButtonIstokFont((Button) this
				.findViewById(R.id.ButtonRegister));

		Common.setButtonIstokFont(buttonBackup);
		Common.setButtonIstokFont(buttonRestore);

		buttonUpgrade = (Button) this.findViewById(R.id.ButtonRegister);
		Common.setButtonIstokFont(buttonUpgrade);
		buttonUpgrade.setOnClickListener(this.upgradeClickListener);

		// Premium users get different button text, but the click still opens
		// PremiumUpgradeActivity either way.
		if (this.isPremium) {
			buttonUpgrade.setText(R.string.activity_premium_text_view_features);
		}
		// Uses the cached premium status; checkSubscriptionHandler may change it and reload the
		// activity so these flags are set again.
		buttonBackup.setEnabled(isPremium);
		buttonRestore.setEnabled(isPremium);


		// Asks the server for the subscription timestamp; checkSubscriptionHandler stores it and
		// reloads the screen once if premium status changed.
		AuthApiClient.postGetTimestamp(checkSubscriptionHandler);
	}

	/* ---------- Helper methods ----------- */

	/**
	 * Method sets up the action bar.
	 */
	private void setupActionBar() {
		Common.setActionBarFont(this);

		// Get support action bar
		this.mActionBar = this.getSupportActionBar();

		// Logo
		mActionBar.setDisplayUseLogoEnabled(true);

		// Back arrow <-
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);

	}

	/* ---------- Event handlers ----------- */

	/**
	 * Click event listener for buttons
	 */

	View.OnClickListener backupClickListener = new View.OnClickListener() {
		// Nothing starts until the dialog's yes button is chosen; no just closes the dialog.
		public void onClick(View v) {

			OnlineBackupActivity.this.vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);

			AlertDialog.Builder builder = new AlertDialog.Builder(OnlineBackupActivity.this);
			builder.setTitle(R.string.dialog_confirm_backup_title);
			builder.setMessage(R.string.dialog_confirm_backup_message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							final ProgressDialog tProgress = new ProgressDialog(
									OnlineBackupActivity.this);
							tProgress.setMessage(getString(R.string.connecting_to_backup_server));
							tProgress.show();

							// The record sent to the server carries only the photo and video
							// counts from the DAOs. The Backup returned by the server supplies the
							// id that backup() forwards to the upload.
							Backup b = new Backup();

							PhotoDAO photoDao = DAOFactory.getInitializedInstance().getPhotoDao();
							VideoDAO videoDao = DAOFactory.getInitializedInstance().getVideoDao();

							int photoCount = photoDao.getCount();
							int videoCount = videoDao.getCount();

							b.setNumberOfVideos(videoCount);
							b.setNumbersOfImages(photoCount);

							try {
								FilesApiClient
										.postBackupCreate(
												b,
												new FilesApiClient.BackupCreateHandler() {

													@Override
													public void onSuccess(
															Backup backup) {
														// Dismissed before backup(), which finishes all
														// activities. On failure the dialog is only
														// dismissed and no message is shown.
														tProgress.dismiss();
														backup(backup);
													}

													@Override
													public void onFailure(
															String message) {
														tProgress.dismiss();
													}

												});
							} catch (ApiConfig.NotAuthorizedExeption e) {
								// If postBackupCreate throws this, the dialog is closed and no
								// backup starts.
								tProgress.dismiss();
								e.printStackTrace();
							}
						}
					});
			builder.setNegativeButton(R.string.no, null);

			builder.show();

		}
	};

	View.OnClickListener restoreClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The backup to restore is picked on SelectBackupActivity; this screen stays on the
			// back stack.
			OnlineBackupActivity.this.vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
			Intent intent = new Intent(getApplicationContext(),
					SelectBackupActivity.class);
			startActivity(intent);

		}
	};

	View.OnClickListener upgradeClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			OnlineBackupActivity.this.vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
			Intent newActivityIntent = new Intent(getApplicationContext(),
					PremiumUpgradeActivity.class);
			startActivity(newActivityIntent);

		}

	};

	/**
	 * Builds paths relative to Constants.ROOT_PATH so UploadService can join them with the
	 * file_root_path extra. For example, an entry photo1 in the files folder becomes
	 * "files/photo1" with a "/" separator. Entries from both folders go into one list, whose size
	 * appears in the notification text.
	 */
	void backup(Backup backup) {
		// files
		String pathFiles = Constants.ROOT_PATH + "files";
		ArrayList<String> filesList = new ArrayList<String>();

		File f = new File(pathFiles);
		File file[] = f.listFiles();

		for (int i = 0; i < file.length; i++) {
			filesList.add("files" + File.separator + file[i].getName());
		}

		// db

		String pathDb = Constants.ROOT_PATH + "database";

		File fDb = new File(pathDb);
		File fileDb[] = fDb.listFiles();

		for (int i = 0; i < fileDb.length; i++) {
			filesList.add("database" + File.separator + fileDb[i].getName());
		}

		// Tapping the notification opens SplashscreenActivity. The builder and manager go to
		// UploadReceiver, which keeps rewriting this notification after the activity has finished.
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(OnlineBackupActivity.this);
		mBuilder.setContentTitle(
				getString(R.string.upload_backup_notification_title))
				.setContentText(
						String.format(
								getString(R.string.upload_backup_notification_desc),
								filesList.size())).setSmallIcon(R.drawable.ic_launcher)
								.setContentIntent(PendingIntent.getActivity(
										OnlineBackupActivity.this, 0, new Intent(
												getApplicationContext(),
												SplashscreenActivity.class), 0));

		// backup_id is sent as a string of the server-assigned id. The receiver's Handler binds to
		// the looper of the thread that calls backup(), so results are delivered on that thread.
		Intent i = new Intent(this, UploadService.class);
		i.putExtra("files_paths", filesList);
		i.putExtra("file_root_path", Constants.ROOT_PATH);
		i.putExtra("backup_id", String.valueOf(backup.getId()));
		i.putExtra(
				"receiver",
				new UploadReceiver(
						new Handler(),
						mNotifyManager,
						mBuilder,
						getString(R.string.upload_backup_notification_title),
						getString(R.string.upload_backup_notification_desc),
						getString(R.string.upload_backup_notification_done_desc),
						getString(R.string.backup_upload_error)));

		// The service is started before finishAllActivities, so the upload is already handed to
		// UploadService when the app falls back to its splash screen.
		startService(i);

		// now that upload is started, we need to logout the user and exit
		finishAllActivities();

		Intent intent = new Intent(this, SplashscreenActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing SplashscreenActivity in
		// the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Rewrites one notification from UploadService results. It holds no Context, so every text
	 * arrives as an already resolved string.
	 */
	public static class UploadReceiver extends ResultReceiver {
		NotificationCompat.Builder mBuilder;
		NotificationManager mNotifyManager;
		String mTitle;
		String mUpoladingFormatDesc;
		String mDoneFormatDesc;
		String mBackupUploadError;

		public UploadReceiver(Handler handler,
				NotificationManager notifyManager,
				NotificationCompat.Builder builder, String title,
				String upoladingFormatDesc, String doneFormatDesc,
				String backupUploadError) {
			super(handler);
			mBuilder = builder;
			mNotifyManager = notifyManager;
			mTitle = title;
			mUpoladingFormatDesc = upoladingFormatDesc;
			mDoneFormatDesc = doneFormatDesc;
			mBackupUploadError = backupUploadError;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// The title is reset on each result, so progress after an error restores the normal
			// title. Result codes other than UPDATE_PROGRESS post nothing.
			mBuilder.setContentTitle(mTitle);
			if (resultCode == UploadService.UPDATE_PROGRESS) {
				String error = resultData.getString("error");
				if (error != null) {
					// An error string takes priority over progress: setProgress(0, 0, false)
					// removes the bar, and the error replaces the title and text.
					mBuilder.setProgress(0, 0, false);
					mBuilder.setContentTitle(mBackupUploadError);
					mBuilder.setContentText(error);
				} else {
					int progress = resultData.getInt("progress");
					int filesLeft = resultData.getInt("files_left");
					// progress is plotted against a maximum of 100. A files_left of 3 is formatted
					// into the uploading text, and 0 switches to the done text.
					mBuilder.setProgress(100, progress, false);
					if (filesLeft == 0) {
						mBuilder.setContentText(mDoneFormatDesc);
					} else {
						mBuilder.setContentText(String.format(
								mUpoladingFormatDesc, filesLeft));
					}	
				}
				// Id 0 makes every result replace the same notification; DownloadReceiver posts
				// under id 0 as well.
				mNotifyManager.notify(0, mBuilder.build());
			}
		}
	}

	/**
	 * Turns DownloadService results into the same kind of notification; a failure arrives as its
	 * own result code rather than as an error string.
	 */
	public static class DownloadReceiver extends ResultReceiver {
		NotificationCompat.Builder mBuilder;
		NotificationManager mNotifyManager;
		String mTitle;
		String mDownloadingFormatDesc;
		String mDoneFormatDesc;
		String mDownloadFailedTitle;
		String mDownloadFailedText;

		public DownloadReceiver(Handler handler,
				NotificationManager notifyManager,
				NotificationCompat.Builder builder, String title,
				String downloadingFormatDesc, String doneFormatDesc,
				String downloadFailedTitle, String downloadFailedText) {
			super(handler);
			mBuilder = builder;
			mNotifyManager = notifyManager;
			mTitle = title;
			mDownloadFailedText = downloadFailedText;
			mDownloadFailedTitle = downloadFailedTitle;
			mDownloadingFormatDesc = downloadingFormatDesc;
			mDoneFormatDesc = doneFormatDesc;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			mBuilder.setContentTitle(mTitle);
			if (resultCode == DownloadService.UPDATE_PROGRESS) {
				int progress = resultData.getInt("progress");
				// The key here is "FILES_LEFT", unlike UploadReceiver's "files_left"; it has to
				// match the key DownloadService writes.
				int filesLeft = resultData
						.getInt("FILES_LEFT");

				mBuilder.setProgress(100, progress, false);
				if (filesLeft == 0) {
					mBuilder.setContentText(mDoneFormatDesc);
				} else {
					mBuilder.setContentText(String.format(mDownloadingFormatDesc,
							filesLeft));
				}
				mNotifyManager.notify(0, mBuilder.build());
			} else if (resultCode == DownloadService.DOWNLOAD_FAILED) {
				// A failure shows its own title and text, with the bar full at 100 of 100.
				mBuilder.setContentTitle(mDownloadFailedTitle);
				mBuilder.setContentText(mDownloadFailedText);
				mBuilder.setProgress(100, 100, false);
				mNotifyManager.notify(0, mBuilder.build());
			}

		}
	}
	
	// Subscription api callback handler
	AuthApiClient.RegisterSubscriptionHandler checkSubscriptionHandler = new AuthApiClient.RegisterSubscriptionHandler() {
		// Intent extra that limits reloading to one per launch: a missing value reads as true, and
		// the restarted intent carries false.
		static final String RELOAD_TAG = "reloadActivity";
		@Override
		public void onSuccess(long timestamp) {
			PremiumMaintenance pMaintenance = PremiumMaintenance.getInstance(getApplicationContext());
			
			// Compares status before and after storing the server timestamp. A change in either
			// direction reloads the screen, so the buttons and upgrade label are rebuilt from the
			// new status.
			boolean wasPremium = pMaintenance.isPremium();
			pMaintenance.makeMePremium(timestamp);
			boolean isPremium = pMaintenance.isPremium();
			
			if(wasPremium != isPremium){
				final Intent intent = getIntent();
				if(intent.getBooleanExtra(RELOAD_TAG, true)){
					intent.putExtra(RELOAD_TAG, false);
					// Reuses the current intent so its extras survive, and suppresses both
					// transitions so the restart is not animated.
					overridePendingTransition(0, 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();

					overridePendingTransition(0, 0);
					startActivity(intent);
				}
			}
		}

		// On failure the premium status read in onCreate stays in effect.
		@Override
		public void onFailure(String message) {
		}
	};

	/**
	 * The bar works in KB so the values fit an int. For example, a size of 2,621,440 bytes gives
	 * progress 2560 of 5120 and a used label of 2.5. A failure leaves the zero values set in
	 * onCreate, and a thrown NotAuthorizedExeption is only printed.
	 */
	void updateSizeBar() {
		try {
			FilesApiClient.getBackupSize(new FilesApiClient.GetSizeHandler() {
				
				@Override
				public void onSuccess(long size) {
					sizeBar.setMax((int) (maxSize / 1024));
					sizeBar.setProgress((int) (size / 1024));
					
					spaceUsed.setText(String.format(
							getResources().getString(R.string.backup_storage_used),
							(size / 1024f) / 1024));
					spaceTotal.setText(String.format(
							getResources().getString(R.string.backup_storage_total),
							maxSize / 1024f / 1024));
					
				}

				@Override
				public void onFailure(String message) {
					
				}
			});
		} catch (ApiConfig.NotAuthorizedExeption e) {
			e.printStackTrace();
		}
	}

}
