package com.lornelix.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.ApplicationListAdapter;
import com.lornelix.models.ApplicationItemInfo;
import com.lornelix.services.AppLockerService;
import com.lornelix.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Activity which presents all launchable applications in user device.
 * Where user can select one or more apps that he wants to block.
 * 
 */
public class SelectAppsToBlockActivity extends AlwaysSafeBaseActivity {

	private ListView mApplicationsListView;
	private List<ResolveInfo> mApplicationsList;
	private ApplicationListAdapter mAdapter;
	private ProgressDialog mDialog;
	private ActionBar mActionBar;
	/**
	 * List of all apps stored in locked apps db.
	 * 
	 */
	private List<ApplicationItemInfo> mLockedAppsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_apps_to_block);
		mApplicationsListView = (ListView) findViewById(R.id.all_appps_list);
		mDialog = new ProgressDialog(this);
		loadApplicationsList();
		setListOnItemClick();
		setButtonOnClick();
		setupActionBar();
	}

	/**
	 * Setup action bar.
	 * 
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Common.setActionBarFont(this);
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle("Select apps to lock:");
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Sets action to be taken on button click.
	 * 
	 */
	private void setButtonOnClick() {
		((Button) findViewById(R.id.lock_button))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addApplicationsToDatabase();
					}
				});

	}

	/**
	 * Loads all installed apps from user device.
	 * 
	 */
	private void loadApplicationsList() {
		mDialog.setMessage(getString(R.string.loading_applications_list));
		mDialog.show();

		// The package query runs on a worker thread. The adapter is built and the dialog dismissed
		// back on the UI thread, because views may only be touched there.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Only activities shown in the launcher are returned, one entry per launcher
				// activity, so one package can appear more than once.
				mApplicationsList = getPackageManager().queryIntentActivities(
						mainIntent, 0);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter = new ApplicationListAdapter(
								mApplicationsList, getApplicationContext(),
								false);
						mApplicationsListView.setAdapter(mAdapter);
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Returns list of selected items in main list.
	 * 
	 * @return
	 */
	private List<ResolveInfo> getSelectedItems() {
		List<ResolveInfo> tList = new ArrayList<ResolveInfo>();
		// Positions match adapter positions because the adapter is built from this same list.
		for (int i = 0; i < mApplicationsList.size(); i++) {
			if (mAdapter.isItemChecked(i)) {
				tList.add(mApplicationsList.get(i));
			}
		}
		return tList;
	}

	/**
	 * Add selected applications to database.
	 * 
	 */
	private void addApplicationsToDatabase() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				ApplicationItemInfo tItem;
				List<ResolveInfo> tList = getSelectedItems();
				for (ResolveInfo tInfo : tList) {
					tItem = new ApplicationItemInfo()
							.setActivityName(tInfo.activityInfo.name)
							.setPackageName(tInfo.activityInfo.packageName);

					// If app is this app then do not add it to database.
					if (!tItem.getPackageName().equals(
							getString(R.string.package_name))) {

						// Entries already stored are skipped, so pressing lock twice inserts
						// nothing new. The locked list is read once and cached, so inserts made in
						// this loop are not added to it.
						if (!getLockedAppsList().contains(tItem)) {
							DAOFactory.getInstance(getApplicationContext())
									.getAppLockerDao().insert(tItem);
						}
					}
				}
				// The service is notified once, after all inserts. Any exception it throws is
				// swallowed and leaves the inserts in place.
				try {
					AppLockerService.getInstance(getApplicationContext())
							.notifyLockedAppsListChange();
				} catch (Exception ex) {
				}
				// The activity closes once the inserts are done.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		};
		thread.start();
	};

	/**
	 * Returns list of locked App stored in DB
	 * 
	 * @return
	 */
	private List<ApplicationItemInfo> getLockedAppsList(){
		// The first call reads the database. Later calls return the cached list even after new
		// inserts.
		if(mLockedAppsList == null){
			mLockedAppsList = DAOFactory.getInstance(getApplicationContext())
					.getAppLockerDao().getAll();
		}
		return mLockedAppsList;
	};
	
	/**
	 * Sets what happens when item in list is clicked.
	 * 
	 */
	private void setListOnItemClick() {
		mApplicationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// A click flips the row's checked state, and notifyDataSetChanged redraws the rows
				// to show it.
				mAdapter.setItemChecked(position,
						!mAdapter.isItemChecked(position));
				mAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
