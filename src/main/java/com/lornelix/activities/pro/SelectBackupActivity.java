/*
 * Lists the signed-in account's server backups and lets the user restore or delete one. onCreate
 * calls loadBackupList, which fetches the backups through FilesApiClient, sorts them and gives the
 * same list to BackupAdapter. A tap or the context menu opens a confirm dialog. Restore fetches
 * the backup's file list, keeps only files under ROOT_PATH, and hands paired URL and path lists to
 * DownloadService. It then drops the EncryptionManager and DAOFactory singletons and restarts at
 * the splash screen. Delete removes the backup on the server and then from mBackups, and
 * updateList refreshes both the list and the empty-state view.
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
import android.support.v4.app.NotificationCompat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.AlwaysSafeBaseActivity;
import com.lornelix.activities.SplashscreenActivity;
import com.lornelix.adapters.BackupAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.models.Backup;
import com.lornelix.net.ApiConfig;
import com.lornelix.net.AuthApiClient;
import com.lornelix.net.DownloadService;
import com.lornelix.net.FilesApiClient;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectBackupActivity extends AlwaysSafeBaseActivity{

	ListView mBackupsListView;
	/**
	 * Null until the first successful load. It is the same object the adapter shows, so removals
	 * appear after notifyDataSetChanged.
	 */
	List<Backup> mBackups;
	BackupAdapter mAdapter;
	View noBackupsInfo;
	ProgressDialog mDialog;

	NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_backup);
		Common.setActionBarFont(this);
		Common.setTextViewIstokFont((TextView) findViewById(R.id.textViewSelectBackupInfo));
		mBackupsListView = (ListView) findViewById(R.id.listView);
		noBackupsInfo = findViewById(R.id.textViewNoBackups);


		// The position indexes mBackups directly, because the adapter holds that same sorted list.
		mBackupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Backup backup = mBackups.get(position);
				restoreShowDialog(backup);
			}
		});

		loadBackupList();
		registerForContextMenu(mBackupsListView);
	}

	private void loadBackupList() {
		//Creating Progress dialog
		mDialog = new ProgressDialog(this);
		mDialog.setTitle(R.string.loading_backup_info);
		mDialog.setMessage(this.getString(R.string.please_wait));
		mDialog.show();

		try {
			FilesApiClient.postBackupGetAll(new FilesApiClient.BackupListHandler() {

				@Override
				public void onSuccess(List<Backup> backups) {
					mBackups = backups;
					// Sorting uses Backup's natural ordering and happens before the adapter is
					// built, so list positions match mBackups indexes.
					Collections.sort(mBackups);
					mDialog.dismiss();
					mAdapter = new BackupAdapter(getApplicationContext(), mBackups);
					mBackupsListView.setAdapter(mAdapter);
					updateList();
				}

				@Override
				public void onFailure(String errorMsg) {
					//Do nothing..list is empty
					mDialog.dismiss();
					// mBackups is left as it was, null on a first load, so updateList shows the
					// no-backups text.
					updateList();
				}
			});
		} catch (ApiConfig.NotAuthorizedExeption e) {
			e.printStackTrace();
			mDialog.dismiss();
			updateList();
		}

	}

	/**
	 * Fetches the backup's file list first so the dialog can show how many files will be restored.
	 * Yes passes that same list to restore. On failure no dialog appears.
	 */
	void restoreShowDialog(final Backup backup) {
		try {
			FilesApiClient.postFileGetAllFromBackup(backup.getId(), new FilesApiClient.FileGetAllHandler() {

				@Override
				public void onSuccess(final ArrayList<FilesApiClient.ApiFile> filesFromBackup) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectBackupActivity.this);
					builder.setMessage(String.format(SelectBackupActivity.this.getString(R.string.dialog_restore_text),filesFromBackup.size()))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							restore(filesFromBackup);

						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//cancel, nothing
						}
					})
					.setTitle(R.string.dialog_restore_title);
					builder.create().show();
				}

				@Override
				public void onFailure(String errorMsg) {

				}
			});
		} catch (ApiConfig.NotAuthorizedExeption e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only files whose resolved location lies inside ROOT_PATH are downloaded. URLs and paths are
	 * built from the same filtered list in the same order, so index i of each list refers to the
	 * same file.
	 */
	void restore(ArrayList<FilesApiClient.ApiFile> backupFiles) {


		try {
			ArrayList<FilesApiClient.ApiFile> restoreFiles = new ArrayList<FilesApiClient.ApiFile>();
			for (FilesApiClient.ApiFile file : backupFiles) {
				if (isWithinRootPath(getLocation(file))) {
					restoreFiles.add(file);
				}
			}
			ArrayList<String> urlList = getURLList(restoreFiles);
			ArrayList<String> locationList = getPathList(restoreFiles);

			//Start notification progress
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(this);

			mBuilder.setContentTitle(getString(R.string.download_backup_notification_desc))
			.setContentText(String.format(getString(R.string.download_backup_notification_desc), locationList.size()))
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(PendingIntent.getActivity(this,0, new Intent(getApplicationContext(), SplashscreenActivity.class), 0));

			// The extras are read by the service under these exact key strings, including their
			// differing case.
			Intent intent = new Intent(this, DownloadService.class);
			//here we pass the paths where the files should be saved and the URLs they are downloaded from
			intent.putExtra("files_location",locationList);
			intent.putExtra("FILES_URLS", urlList);
			//Here we pass the object which is used to receive updates from the service
			//we also pass the information required to properly display notification eg. notification title etc.
			intent.putExtra("receiver",new OnlineBackupActivity.DownloadReceiver(new Handler(), mNotifyManager, mBuilder, getString(R.string.download_backup_notification_title),
					getString(R.string.download_backup_notification_desc), getString(R.string.download_backup_notification_done_desc), getString(R.string.download_backup_notification_failed_title),
					getString(R.string.download_backup_notification_text_failed)));
			startService(intent);
			//Restore will run in background. At the end it will show status
			EncryptionManager.deleteInstance();
			DAOFactory.deleteDaoFactory();
			this.finishAllActivities();
			//Restart activity
			Intent loginIntent = new Intent(this, SplashscreenActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		} catch (ApiConfig.NotAuthorizedExeption e) {
			// Thrown by getURLList when there is no session ID. In that case no service is started
			// and no restart happens.
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the input order, which keeps the list index-aligned with getURLList's output.
	 */
	private ArrayList<String> getPathList(ArrayList<FilesApiClient.ApiFile> backupFiles) {
		ArrayList<String> locationList = new ArrayList<String>();
		for (FilesApiClient.ApiFile file : backupFiles) {
			locationList.add(getLocation(file));
		}

		return locationList;
	}

	/**
	 * An absolute path is kept as it is. A relative path is plain string concatenation with
	 * ROOT_PATH, with no separator inserted.
	 */
	private String getLocation(FilesApiClient.ApiFile file) {
		if(file.getPath().startsWith(File.separator)) {
			return file.getPath();
		}
		return Constants.ROOT_PATH + file.getPath();
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so a root of /a/vault and a target of
	 * /a/vault/../x gives /a/x and returns false. The trailing separator stops a sibling such as
	 * /a/vault2 from matching. The root itself also fails, since /a/vault lacks the trailing
	 * slash. An IOException excludes the file.
	 */
	private boolean isWithinRootPath(String location) {
		try {
			String root = new File(Constants.ROOT_PATH).getCanonicalPath();
			String target = new File(location).getCanonicalPath();
			if (!root.endsWith(File.separator)) {
				root += File.separator;
			}
			return target.startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The session ID is read for each file, and a null one aborts the whole list with
	 * NotAuthorizedExeption. Each URL carries that session ID and the file's ID as query
	 * parameters.
	 */
	private ArrayList<String> getURLList(ArrayList<FilesApiClient.ApiFile> backupFiles) throws ApiConfig.NotAuthorizedExeption{
		ArrayList<String> urlList = new ArrayList<String>();
		for (FilesApiClient.ApiFile file : backupFiles) {
			String sessionID = AuthApiClient.getSessionID();
			if (sessionID == null) {
				throw new ApiConfig.NotAuthorizedExeption();
			}
			String url = "https://backup-server.example/file/download" + String.format("?sessionID=%s&fileID=%s", sessionID, file.getId());
			urlList.add(url);
		}
		return urlList;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		// Items are told apart by comparing the title with the delete_backup string, so any other
		// item means restore.
		if(item.getTitle().equals(getString(R.string.delete_backup))) {
			deleteShowDialog(mBackups.get(index));
		}
		else {
			restoreShowDialog(mBackups.get(index));
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(R.string.delete_backup);
		menu.add(R.string.restore_backup);
	}

	/**
	 * The confirm dialog appears only after the backup's file list request succeeds. Yes calls
	 * deleteBackup.
	 */
	void deleteShowDialog(final Backup backup) {
		try {
			FilesApiClient.postFileGetAllFromBackup(backup.getId(), new FilesApiClient.FileGetAllHandler() {

				@Override
				public void onSuccess(final ArrayList<FilesApiClient.ApiFile> filesFromBackup) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectBackupActivity.this);
					builder.setMessage(R.string.delete_backup_dialog_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteBackup(backup);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//cancel, nothing

						}
					})
					.setTitle(R.string.delete_backup_dialog_title);
					builder.create().show();
				}

				@Override
				public void onFailure(String errorMsg) {

				}
			});
		} catch (ApiConfig.NotAuthorizedExeption e) {
			e.printStackTrace();
		}
	}

	void deleteBackup(final Backup backup) {
		try {
			FilesApiClient.postBackupDelete(backup.getId(),new FilesApiClient.BackupDeleteHandler() {

				@Override
				public void onSuccess() {
					Toast.makeText(getApplicationContext(), R.string.backup_deleted, Toast.LENGTH_SHORT).show();
					// Removal uses Backup's equals, removing the first match.
					mBackups.remove(backup);
					updateList();

				}

				@Override
				public void onFailure(String errorMsg) {
					Toast.makeText(getApplicationContext(), R.string.there_was_a_problem_while_deleting_backup, Toast.LENGTH_LONG).show();
				}
			});
		} catch (ApiConfig.NotAuthorizedExeption e) {
			e.printStackTrace();
		}
	}

	/**
	 * mAdapter is null until the first successful load. INVISIBLE hides the list but keeps its
	 * layout space.
	 */
	private void updateList() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if(mBackups != null && mBackups.size() > 0) {
			noBackupsInfo.setVisibility(View.GONE);
			mBackupsListView.setVisibility(View.VISIBLE);
		}
		else {//show no backups info
			noBackupsInfo.setVisibility(View.VISIBLE);
			mBackupsListView.setVisibility(View.INVISIBLE);
		}
	}

}
