/*
 * Shows a security dashboard that, on each resume, runs a background checkup of recent media,
 * unseen break-in attempts, stored preferences, stored passwords and SMS store capacity. The
 * checkup sorts the resulting item views into automatic, manual and completed sections. onResume
 * resets the layout and view lists, CheckAsyncTask fills the lists in doInBackground, and its
 * onPostExecute attaches them and computes a percent score. Tapping an item goes through
 * DashboardItemClick, which either offers to import the new media found by the checkup into the
 * vault or opens the matching settings, login, break-in or upgrade screen. While the media scanner
 * is scanning external storage, no checkup runs and the activity only offers to close.
 */
package com.lornelix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.DAO.BreakInAttemptDAO;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.KeyDAO;
import com.lornelix.R;
import com.lornelix.activities.asynctasks.LoadImagesToVaultTaskInDashboard;
import com.lornelix.activities.asynctasks.LoadVideosToVaultTaskInDashboard;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.models.Key;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DashboardActivity extends AlwaysSafeBaseActivity {
	private ActionBar mActionBar;
	private LinearLayout automaticContainer;
	private LinearLayout manualContainer;
	private LinearLayout completedContainer;
	
	/**
	 * Views built by the checkup, one list per section; recreated in onResume, filled in the
	 * background and drained into the containers by addViewsToContainers.
	 */
	private List<View> autoViewList;
	private List<View> manualViewList;
	private List<View> completedViewList;
	
	/**
	 * Media store IDs of photos and videos modified in the last three days, captured while the
	 * checkup counts them and handed to the import tasks when the user confirms; they stay null
	 * until a checkup has run.
	 */
	private List<Long> newPhotosIds;
	private List<Long> newVideosIds;
	
	private ProgressBar progressBar;
	private TextView percentText;
	
	/**
	 * Gives a short haptic pulse on each item tap.
	 */
	private Vibrator vibra;
	
	/**
	 * One shared listener serves every clickable item and dispatches on the view's tag.
	 */
	private View.OnClickListener dashboardItemClickListener;
	
	/**
	 * Tag carried by each item view. The number of constants, nine, is also the denominator of the
	 * safety percentage, so adding a constant changes every score.
	 */
	enum DashboardItems {
		NEW_PHOTOS,
		NEW_VIDEOS,
		CHANGE_NOTIFICATION_STYLE,
		BREAKIN_ATTEMPTS,
		CHANGE_NOTIFICATION_TEXT,
		STEALTH_MODE,
		FAKE_STORE,
		AUTO_BACKUPS,
		SMS_STORE_CAPACITY
	}

	/**
	 * Selects the icon of an item row; NONE hides both icon and arrow for placeholder rows.
	 */
	enum ItemType {
		AUTO,
		MANUAL,
		COMPLETED,
		NONE,
		ATTENTION
	}
	
	/**
	 * Picks which media store collection getNewItems queries.
	 */
	enum VideoPhoto {
		PHOTO,
		VIDEO
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The DAO singleton is set up here with the application context because the background
		// checkup later reaches the break-in, key and SMS DAOs through getInitializedInstance.
		DAOFactory.getInstance(this.getApplicationContext());
		
		this.dashboardItemClickListener = new DashboardItemClick();
		this.vibra = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		
		Common.setActionBarFont(this);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Inflating the layout again on every resume gives empty containers, so coming back from a
        // settings screen rebuilds the dashboard rather than appending duplicate items.
        setContentView(R.layout.activity_dashboard);
        
        // The dialog cannot be cancelled and its only button finishes the activity, so no checkup
        // runs during a scan of external media.
        if(isMediaScannerScanning()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.dashboard_dialog_media_scanner_running_title)
        	.setMessage(R.string.dashboard_dialog_media_scanner_running)
        	.setCancelable(false)
        	.setPositiveButton(android.R.string.ok, 
        			new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        DashboardActivity.this.finish();
					    }
					});
        	
        	AlertDialog alert = builder.create();
        	alert.show();
        	
        } else {
	        automaticContainer = (LinearLayout) findViewById(R.id.dashboardAutomaticOptimizations);
			manualContainer = (LinearLayout) findViewById(R.id.dashboardManualOptimizations);
			completedContainer = (LinearLayout) findViewById(R.id.dashboardCompletedOptimizations);
			
			progressBar = (ProgressBar) findViewById(R.id.dashboardSecurityBar);
			percentText = (TextView) findViewById(R.id.percentSafe);
			
			Common.setTextViewIstokFont(percentText);
	        
			// Fresh lists on each resume pair with the fresh layout above; the background task
			// appends to them and onPostExecute reads them.
			autoViewList = new ArrayList<View>();
			manualViewList = new ArrayList<View>();
			completedViewList = new ArrayList<View>();
			
			
			doCheckup();
        }
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	return true;
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Collects the ID of each returned row into newPhotosIds and returns the row count. The cursor
	 * is closed before returning, so the ID list is the only record kept for a later import.
	 */
	private int getNewImagesCount() {
		Cursor cursor = getNewItems(VideoPhoto.PHOTO);
		
		newPhotosIds = new ArrayList<Long>();
		
		// On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero
		// times, the list stays empty and the count is 0.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			newPhotosIds.add(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
			cursor.moveToNext();
		}
		
		cursor.moveToFirst();
		
		final int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	/**
	 * Same steps as for photos, filling newVideosIds from the video collection.
	 */
	private int getNewVideosCount() {
		Cursor cursor = getNewItems(VideoPhoto.VIDEO);
		
		newVideosIds = new ArrayList<Long>();
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			newVideosIds.add(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID)));
			cursor.moveToNext();
		}
		
		cursor.moveToFirst();
		
		final int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	/**
	 * Queries the external image or video collection for rows whose DATE_MODIFIED is later than
	 * three days before now, newest first. A null projection returns every column, which includes
	 * the _ID read by the counting methods.
	 */
	private Cursor getNewItems(VideoPhoto item) {
		Uri uri = null;
		switch(item) {
			case PHOTO:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case VIDEO:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				break;
		}
		
		final Calendar cal = Calendar.getInstance();
		// Calendar subtraction carries across month and year boundaries, so the cutoff is three
		// days before the current local time.
		cal.add(Calendar.DAY_OF_MONTH, -3);
		final Date date = cal.getTime();
		// DATE_MODIFIED holds seconds since the epoch while Date gives milliseconds, so the cutoff
		// is divided by 1000; for example 1,000,000,000,000 ms becomes 1,000,000,000 s, passed as
		// a string selection argument.
		final long timestamp = (date.getTime() / 1000);
		
		return getContentResolver().query(uri, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + ">?", new String[] {Long.toString(timestamp)}, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
	}
	
	/**
	 * Inflates one item row with no parent, so the caller decides which container gets it; during
	 * the checkup rows are built in the background and only attached in onPostExecute.
	 */
	private View makeNewViewForDashboard(ItemType type, String header, String text) {
		final View child = getLayoutInflater().inflate(R.layout.dashboard_info_item, null);
		final ImageView icon = (ImageView) child.findViewById(R.id.iconMessage);
		final TextView headerTV = (TextView) child.findViewById(R.id.messageHeader);
		final TextView textTV = (TextView) child.findViewById(R.id.messageText);
		
		switch(type) {
			case AUTO:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.dashboard_automatic));
				break;
			case MANUAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.dashboard_manual));
				break;
			case COMPLETED:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.dashboard_completed));
				break;
			case NONE:
				// INVISIBLE rather than GONE keeps the icon's space, so placeholder text lines up
				// with the other rows.
				icon.setVisibility(View.INVISIBLE);
				final ImageView arrow = (ImageView) child.findViewById(R.id.arrow);
				arrow.setVisibility(View.INVISIBLE);
				break;
			case ATTENTION:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.dashboard_attention_red));
				break;
		}
		
		headerTV.setText(header);
		textTV.setText(text);
		
		return child;
	}
	
	private String getStringFromRes(int resource) {
		return this.getApplicationContext().getResources().getString(resource);
	}
	
	private void doCheckup() {
		final CheckAsyncTask checkTask = new CheckAsyncTask();
		checkTask.execute();
	}
	
	/**
	 * Runs from onPostExecute once all three lists are complete. An empty section gets a
	 * placeholder row of type NONE, which has no tag or listener and so does nothing on tap.
	 */
	private void addViewsToContainers() {
		// Add views to automatic container
		if(autoViewList.size() > 0) {
			for(View view : autoViewList) {
				automaticContainer.addView(view);
			}
		} else {
			automaticContainer.addView(this.makeNewViewForDashboard(ItemType.NONE, getStringFromRes(R.string.dashboard_no_attention_header), getStringFromRes(R.string.dashboard_no_attention_text)));
		}
		
		// Add views to manual container
		if(manualViewList.size() > 0) {
			for(View view : manualViewList) {
				manualContainer.addView(view);
			}
		} else {
			manualContainer.addView(this.makeNewViewForDashboard(ItemType.NONE, getStringFromRes(R.string.dashboard_no_attention_header), getStringFromRes(R.string.dashboard_no_attention_text)));
		}
		
		// Add views to completed container
		if(completedViewList.size() > 0) {
			for(View view : completedViewList) {
				completedContainer.addView(view);
			}
		} else {
			completedContainer.addView(this.makeNewViewForDashboard(ItemType.NONE, getStringFromRes(R.string.dashboard_no_attention_header), getStringFromRes(R.string.dashboard_no_attention_text)));
		}
	}
	
	/**
	 * Runs each check in a fixed order, adding a view to the automatic, manual or completed list
	 * as the check's result demands, and advancing the progress dialog by one after checks.
	 */
	class CheckAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		/**
		 * Dialog maximum: 8 steps when the device has telephony, 5 otherwise.
		 */
		private final int PROGRESS_MAX = Common.isTelephonyAvailable(getApplicationContext()) ? 8 : 5;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog = new ProgressDialog(DashboardActivity.this);
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			dialog.setMax(PROGRESS_MAX);
			dialog.setProgress(0);
			dialog.setTitle(R.string.dashboard_progress_dialog_title);
			dialog.setMessage(getStringFromRes(R.string.dashboard_progress_dialog_message));
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			View tView;
			
			// Check if there is new images
			final int newPhotosCount = getNewImagesCount();
			// A row appears only for a nonzero count, and the count fills the header's format
			// placeholder; for example 4 new photos gives a header built from 4.
			if(newPhotosCount > 0) {
				tView = makeNewViewForDashboard(ItemType.AUTO, String.format(getStringFromRes(R.string.dashboard_new_photos_header), newPhotosCount), getStringFromRes(R.string.dashboard_new_photos_message));
				tView.setTag(DashboardItems.NEW_PHOTOS);
				tView.setOnClickListener(dashboardItemClickListener);
				autoViewList.add(tView);
			}
			dialog.setProgress(dialog.getProgress() + 1);
			
			// Check if there is new videos
			final int newVideosCount = getNewVideosCount();
			if(newVideosCount > 0) {
				tView = makeNewViewForDashboard(ItemType.AUTO, String.format(getStringFromRes(R.string.dashboard_new_videos_header), newVideosCount), getStringFromRes(R.string.dashboard_new_videos_message));
				tView.setTag(DashboardItems.NEW_VIDEOS);
				tView.setOnClickListener(dashboardItemClickListener);
				autoViewList.add(tView);
			}
			dialog.setProgress(dialog.getProgress() + 1);
			
			// Check if there is new breakIn attemps
			final BreakInAttemptDAO binDao = DAOFactory.getInitializedInstance().getBreakInAttemptDao();
			// The number of unseen break-in attempts decides whether the row appears and fills its
			// header.
			final ArrayList<BreakInAttempt> unseenAttempts = binDao.getUnseen();
			final int binCount = unseenAttempts.size();
			
			if(binCount > 0) {
				tView = makeNewViewForDashboard(ItemType.AUTO, String.format(getStringFromRes(R.string.dashboard_breakin_header), binCount), getStringFromRes(R.string.dashboard_breakin_message));
				tView.setTag(DashboardItems.BREAKIN_ATTEMPTS);
				tView.setOnClickListener(dashboardItemClickListener);
				autoViewList.add(tView);
			}
			dialog.setProgress(dialog.getProgress() + 1);
			
			// Getting shared preferences
			final SharedPreferences prefs = getSharedPreferences("always_safe_prefs", MODE_PRIVATE);
			
			// If device has telephony
			if(Common.isTelephonyAvailable(getApplicationContext())) {
				// Check notification style
				final int notificationType = getSharedPreferences("always_safe_prefs", MODE_PRIVATE).getInt("notification_type", 0);
				
				// A stored notification_type of 0, or no stored value at all, counts as the
				// default style and raises a manual item.
				if(notificationType == 0) {
					tView = makeNewViewForDashboard(ItemType.MANUAL, getStringFromRes(R.string.dashboard_change_notification_header), getStringFromRes(R.string.dashboard_change_notification_message));
					tView.setTag(DashboardItems.CHANGE_NOTIFICATION_STYLE);
					tView.setOnClickListener(dashboardItemClickListener);
					manualViewList.add(tView);
				}
				dialog.setProgress(dialog.getProgress() + 1);
				
				// Check notification text type
				if(prefs.getString("notification", "New sms or call").equals("New sms or call")) {
					tView = makeNewViewForDashboard(ItemType.MANUAL, getStringFromRes(R.string.dashboard_notification_text_header), getStringFromRes(R.string.dashboard_notification_text_message));
					tView.setTag(DashboardItems.CHANGE_NOTIFICATION_TEXT);
					tView.setOnClickListener(dashboardItemClickListener);
					manualViewList.add(tView);
				}
				dialog.setProgress(dialog.getProgress() + 1);
			}
			
			// Check if stealth mode is off
			if(!prefs.getBoolean("stealth", false)) {
				tView = makeNewViewForDashboard(ItemType.MANUAL, getStringFromRes(R.string.dashboard_stealth_mode_header), getStringFromRes(R.string.dashboard_stealth_mode_message));
				tView.setTag(DashboardItems.STEALTH_MODE);
				tView.setOnClickListener(dashboardItemClickListener);
				manualViewList.add(tView);
			}
			dialog.setProgress(dialog.getProgress() + 1);
			
			// Check if fake store exists
			final KeyDAO keyDao = DAOFactory.getInitializedInstance().getKeyDao();
			final List<Key> passwds = keyDao.getAllPasswords();
			// Zero or one stored password raises the fake store item; two or more clears it.
			if(passwds.size() < 2) {
				tView = makeNewViewForDashboard(ItemType.MANUAL, getStringFromRes(R.string.dashboard_fake_vault_header), getStringFromRes(R.string.dashboard_fake_vault_message));
				tView.setTag(DashboardItems.FAKE_STORE);
				tView.setOnClickListener(dashboardItemClickListener);
				manualViewList.add(tView);
			}
			dialog.setProgress(dialog.getProgress() + 1);
			
			// Check if user is using automatic backup
			if(!prefs.getBoolean("logged_into_backup", false)) {
				tView = makeNewViewForDashboard(ItemType.MANUAL, getStringFromRes(R.string.dashboard_auto_backup_header), getStringFromRes(R.string.dashboard_auto_backup_message));
				tView.setTag(DashboardItems.AUTO_BACKUPS);
				tView.setOnClickListener(dashboardItemClickListener);
				manualViewList.add(tView);
				dialog.setProgress(dialog.getProgress() + 1);
			}
			
			// Check SMS store capacity
			if(Common.isTelephonyAvailable(getApplicationContext())) {
				final PremiumMaintenance.SMSStoreStatus tSmsStatus = PremiumMaintenance.getInstance(getApplicationContext()).checkSmsMessageLimit();
				// Both near-limit and over-limit states become manual items whose tap opens the
				// upgrade screen, with LIMIT_EXCEEDED using the ATTENTION icon. Premium and any
				// other status become completed rows with no listener, so tapping them does
				// nothing.
				switch(tSmsStatus) {
					case CLOSE_TO_LIMIT:
						// The SMS count and the free version's limit fill the format placeholders of the
						// warning text.
						tView = makeNewViewForDashboard(ItemType.MANUAL, getString(R.string.dashboard_sms_capacity_header), String.format(getString(R.string.dashboard_sms_capacity_message_about_to_exceed_limit), DAOFactory.getInitializedInstance().getSMSItemDao().getEverythingCount(), PremiumMaintenance.SMS_FREE_VERSION_LIMIT));
						tView.setTag(DashboardItems.SMS_STORE_CAPACITY);
						tView.setOnClickListener(dashboardItemClickListener);
						manualViewList.add(tView);
						break;
					case LIMIT_EXCEEDED:
						tView = makeNewViewForDashboard(ItemType.ATTENTION, getString(R.string.dashboard_sms_capacity_header), String.format(getString(R.string.dashboard_sms_capacity_message_limit_exceeded), PremiumMaintenance.SMS_FREE_VERSION_LIMIT));
						tView.setTag(DashboardItems.SMS_STORE_CAPACITY);
						tView.setOnClickListener(dashboardItemClickListener);
						manualViewList.add(tView);
						break;
					case PREMIUM_SUBSCRIPTION:
						tView = makeNewViewForDashboard(ItemType.COMPLETED, getString(R.string.dashboard_sms_capacity_header), getString(R.string.dashboard_sms_capacity_message_premium_subscription));
						tView.setTag(DashboardItems.SMS_STORE_CAPACITY);
						completedViewList.add(tView);
						break;
					default:
						tView = makeNewViewForDashboard(ItemType.COMPLETED, getString(R.string.dashboard_sms_capacity_header), getString(R.string.dashboard_sms_capacity_message_limit_ok));
						tView.setTag(DashboardItems.SMS_STORE_CAPACITY);
						completedViewList.add(tView);
						break;
				}
			}
			// Final step of the progress dialog before the task returns.
			dialog.setProgress(dialog.getProgress() + 1);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The check keeps dismiss from running on a dialog that is no longer shown.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			addViewsToContainers();
			
			// Only automatic and manual items lower the score; completed rows do not. With nine
			// constants, 2 automatic plus 3 manual items give count 4, and 4/9*100 = 44.4 is
			// rounded up to 45, shown as 45%. The float count keeps the division from truncating
			// to zero.
			float count = (DashboardItems.values().length) - (autoViewList.size() + manualViewList.size());
			Double value = Math.ceil(count/(DashboardItems.values().length) * 100);
			
			progressBar.setProgress(value.intValue());
			percentText.setText(value.intValue() + "%");
		}
	}
	
	/**
	 * Vibrates briefly, then dispatches on the tag set by the checkup; every view given this
	 * listener carries a DashboardItems tag, so the cast holds for them.
	 */
	class DashboardItemClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			DashboardActivity.this.vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
			
			switch((DashboardItems)view.getTag()) {
				case NEW_PHOTOS:
					// Both buttons share this listener, but only the positive one imports; No just
					// closes the dialog.
					DialogInterface.OnClickListener importImagesClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									importNewImagesToVault();
									break;
							}
						}
					};					
					
					final AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
					builder.setTitle(R.string.dashboard_dialog_add_photos_title)
						   .setMessage(R.string.dashboard_dialog_add_photos_message)
						   .setPositiveButton(R.string.yes, importImagesClickListener)
						   .setNegativeButton(R.string.no, importImagesClickListener);
					builder.create().show();
					break;
				case NEW_VIDEOS:
					DialogInterface.OnClickListener importVideosClickListener = new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            importNewVideosToVault();
					            break;
					        }
					    }
					};

					final AlertDialog.Builder videoBuilder = new AlertDialog.Builder(DashboardActivity.this);
					videoBuilder.setTitle(R.string.dashboard_dialog_add_videos_title)
						   .setMessage(R.string.dashboard_dialog_add_videos_message)
						   .setPositiveButton(R.string.yes, importVideosClickListener)
						   .setNegativeButton(R.string.no, importVideosClickListener);
					videoBuilder.create().show();
					break;
				case CHANGE_NOTIFICATION_STYLE:
					// Notification style, notification text, stealth mode and fake store all lead
					// to the same settings screen.
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
					break;
				case BREAKIN_ATTEMPTS:
					startActivity(new Intent(getApplicationContext(), BreakInAttemptsActivity.class));
					break;
				case CHANGE_NOTIFICATION_TEXT:
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
					break;
				case STEALTH_MODE:
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
					break;
				case FAKE_STORE:
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
					break;
				case AUTO_BACKUPS:
					// Backup items open the online login screen.
					startActivity(new Intent(getApplicationContext(), OnlineLoginActivity.class));
					break;
				case SMS_STORE_CAPACITY:
					startActivity(new Intent(getApplicationContext(), PremiumUpgradeActivity.class));
					break;
			}
		}
		
	}
	
	/**
	 * Passes the IDs gathered by the most recent checkup, so the import covers the media counted
	 * when the dashboard was last built.
	 */
	private void importNewImagesToVault() {
		final LoadImagesToVaultTaskInDashboard task = new LoadImagesToVaultTaskInDashboard(this, newPhotosIds);
		task.execute();
	}
	
	private void importNewVideosToVault() {
		final LoadVideosToVaultTaskInDashboard task = new LoadVideosToVaultTaskInDashboard(this, newVideosIds);
		task.execute();
	}
	
	/**
	 * Finishes this instance and relaunches it with the same intent, so the new instance runs
	 * onCreate and onResume and redoes the checkup.
	 */
	public void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	/**
	 * The media scanner URI yields a single row naming the volume being scanned. Only a scan of
	 * the external volume returns true; a null cursor, an empty result or any other volume gives
	 * false.
	 */
	private boolean isMediaScannerScanning() {
	    boolean result = false;
	    Cursor cursor = this.getContentResolver().query(MediaStore.getMediaScannerUri(), 
	            new String[] {MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
	    if (cursor != null) {
	        if (cursor.getCount() == 1) {
	            cursor.moveToFirst();
	            result = "external".equals(cursor.getString(0));
	        }        
	        cursor.close();
	    }
	    return result;
	}
}
