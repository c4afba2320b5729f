/*
 * Shows the apps stored as locked and lets the user unlock them one at a time or in a batch, and
 * switch each one between a basic and a premium lock mode. initOrReloadListView reads the stored
 * records on a worker thread and swaps two parallel lists and a new adapter in on the UI thread.
 * Clicks, context-menu items and dialogs all use the row position as an index into both lists.
 * Every database change runs on its own thread and is followed by notifyLockedAppsListChange on
 * AppLockerService. The manage menu item shows a button bar and rebuilds the adapter with false.
 * Cancelling or any reload rebuilds it with true.
 */
package com.lornelix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.ApplicationListAdapter;
import com.lornelix.exceptions.AppNotInstalledException;
import com.lornelix.models.ApplicationItemInfo;
import com.lornelix.services.AppLockerService;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Common;
import com.lornelix.utils.PremiumMaintenance;

import java.util.ArrayList;
import java.util.List;

public class LockedAppsListActivity extends AlwaysSafeBaseActivity {
	/**
	 * Row i of the list view shows entry i of this list, which is always resolved from entry i of
	 * mAppsFromDatabaseList; both lists are replaced together and never edited in place.
	 */
	private List<ResolveInfo> mResolveInfosList = new ArrayList<ResolveInfo>();
	private ListView mAppsListView;
	private ApplicationListAdapter mAdapter;
	/**
	 * Stays null until the first reload reaches its UI-thread step.
	 */
	private List<ApplicationItemInfo> mAppsFromDatabaseList;
	private PremiumMaintenance mPremiumMaintenance;
	private ActionBar mActionBar;
	private Button mCancelButton, mUnlockButton;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locked_apps_list);
		// The pause, resume and destroy handlers below check this for null before forwarding to
		// it.
		mAdView = AdHelper.prepareAdViewWithDefinedUnitId(this,
				R.id.adViewLockedAppsActivity);
		setupActionBar();
		mAppsListView = (ListView) findViewById(R.id.locked_apps_list);
		// Long-pressing a row opens the context menu, whose item handler reads the pressed row's
		// position from the menu info.
		registerForContextMenu(mAppsListView);
		setListOnItemClick();
		mCancelButton = (Button) findViewById(R.id.cancel);
		mUnlockButton = (Button) findViewById(R.id.restore);
		setButtonsOnClick();
		mPremiumMaintenance = PremiumMaintenance.getInstance(this);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so apps added in SelectAppsToBlockActivity show up when the user
		// comes back here.
		initOrReloadListView();
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	private void setButtonsOnClick() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelManagingApplications();
			}
		});
		mUnlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnlockMultipleDialog();
			}
		});
	}

	/**
	 * The negative button's listener is empty, so choosing no just closes the dialog and leaves
	 * the selection as it was.
	 */
	private void showUnlockMultipleDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage("Are you sure want to unlock these applications?")
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								unlockMultipleApps();
							}
						}).show();
	}

	/**
	 * Walks every row by index on a worker thread and deletes the record at the same index in
	 * mAppsFromDatabaseList for each checked row. For example, with rows 0, 1 and 2 and rows 0 and
	 * 2 checked, it deletes two records and notifies the service twice. Then, on the UI thread, it
	 * reloads the list, hides the button bar and disables the unlock button.
	 */
	private void unlockMultipleApps() {
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < mResolveInfosList.size(); i++)
					if (mAdapter.isItemChecked(i)) {
						DAOFactory
								.getInstance(getApplicationContext())
								.getAppLockerDao()
								.delete(mAppsFromDatabaseList.get(i));
						try {
							AppLockerService.getInstance(
									getApplicationContext())
									.notifyLockedAppsListChange();
						} catch (NullPointerException ex) {

						}
					}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initOrReloadListView();
						findViewById(R.id.buttons_layout).setVisibility(
								View.GONE);
						mUnlockButton.setEnabled(false);
					}
				});
			}
		}.start();

	}

	private void initOrReloadListView() {
		// The lists are filled on the worker thread and swapped in, with their adapter, on the UI
		// thread, so the shown rows and their indexes change together.
		final List<ResolveInfo> tResolveInfos = new ArrayList<ResolveInfo>();
		new Thread() {
			@Override
			public void run() {
				// Each reload starts from the full stored set, so records removed elsewhere drop
				// out here too.
				List<ApplicationItemInfo> tAll = DAOFactory
						.getInstance(getApplicationContext()).getAppLockerDao()
						.getAll();

				// An app that cannot be resolved gets no row and is left out of
				// mAppsFromDatabaseList, so row positions index the shown apps.
				final List<ApplicationItemInfo> tShown = new ArrayList<ApplicationItemInfo>();
				for (final ApplicationItemInfo info : tAll) {
					try {
						// The resolve call runs before either add, so a throw leaves both lists
						// unchanged and their indexes stay aligned. With stored records A, B and C
						// where B is uninstalled, rows 0 and 1 show A and C.
						tResolveInfos.add(info
								.getResolveInfo(getApplicationContext()));
						tShown.add(info);
					} catch (AppNotInstalledException e) {
						// The app is no longer installed: drop it from the locked list
						new Thread() {
							@Override
							public void run() {
								DAOFactory
										.getInstance(getApplicationContext())
										.getAppLockerDao().delete(info);
								try {
									AppLockerService.getInstance(
											getApplicationContext())
											.notifyLockedAppsListChange();
								} catch (NullPointerException ex) {

								}
							}
						}.start();
						e.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mResolveInfosList = tResolveInfos;
						mAppsFromDatabaseList = tShown;
						// Built with true, the same argument cancelManagingApplications uses, so a
						// reload also discards any checked rows.
						mAdapter = new ApplicationListAdapter(mResolveInfosList,
								getApplicationContext(), true);
						mAppsListView.setAdapter(mAdapter);
						// An empty result hides the list and shows the no-apps text; otherwise the
						// reverse.
						if (mAppsFromDatabaseList.isEmpty()) {
							mAppsListView.setVisibility(View.GONE);
							findViewById(R.id.textViewNoApps).setVisibility(
									View.VISIBLE);
						} else {
							mAppsListView.setVisibility(View.VISIBLE);
							findViewById(R.id.textViewNoApps).setVisibility(
									View.GONE);
						}
					}
				});
			}
		}.start();
	}

	private void setListOnItemClick() {
		mAppsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// Whether a click toggles a check mark or opens the lock-mode dialog depends only
				// on what the current adapter reports.
				if (mAdapter.isSelectable()) {
					mAdapter.setItemChecked(arg2, !mAdapter.isItemChecked(arg2));
					mAdapter.notifyDataSetChanged();
					// The unlock button is enabled only while at least one row is checked.
					mUnlockButton.setEnabled(mAdapter.isAnyAppSelected());
				} else {
					showChangeLockModeDialog(arg2);
				}

			}
		});
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Common.setActionBarFont(this);
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle("Locked Applications");
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.locked_apps_list, menu);
		return true;
	}

	/**
	 * Reuses the current resolved list without reloading, only swapping in an adapter built with
	 * false and showing the button bar.
	 */
	private void startManagingApplications() {
		findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		mAdapter = new ApplicationListAdapter(mResolveInfosList,
				getApplicationContext(), false);
		mAppsListView.setAdapter(mAdapter);
	}

	private void cancelManagingApplications() {
		findViewById(R.id.buttons_layout).setVisibility(View.GONE);
		// Clears the selection on the old adapter before it is replaced.
		mAdapter.clearSelection();
		mUnlockButton.setEnabled(false);
		mAdapter = new ApplicationListAdapter(mResolveInfosList,
				getApplicationContext(), true);
		mAppsListView.setAdapter(mAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up returns at once; the other items fall through to the superclass handler.
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.apps_add:
			startActivity(new Intent(this, SelectAppsToBlockActivity.class));
			break;
		case R.id.apps_manage:
			startManagingApplications();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.locked_apps_context, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// This position indexes mAppsFromDatabaseList directly, which holds because the two lists
		// are built in step.
		final int index = info.position;

		switch (item.getItemId()) {
		case R.id.change_lock_mode:
			showChangeLockModeDialog(index);
			break;
		case R.id.unlock:
			showUnlockDialog(index);
			break;
		}
		return false;
	}

	/**
	 * Item 0 sets the basic mode and item 1 the premium mode. Item 1 writes to the database only
	 * when isPremium is true; otherwise it shows the upgrade dialog and leaves the record
	 * unchanged.
	 */
	private void showChangeLockModeDialog(final int index) {
		final CharSequence[] tOptions = {
				getResources().getText(R.string.basic_app_lock),
				getResources().getText(R.string.premium_app_lock) };
		new AlertDialog.Builder(this).setItems(tOptions,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							new Thread() {
								@Override
								public void run() {
									// update receives whatever setPremium returns, after
									// setPremium has changed the in-memory record at index. The
									// index is the row that was chosen when the dialog opened.
									DAOFactory
											.getInstance(
													getApplicationContext())
											.getAppLockerDao()
											.update(mAppsFromDatabaseList
													.get(index).setPremium(
															false));

									try {
										AppLockerService.getInstance(
												getApplicationContext())
												.notifyLockedAppsListChange();
									} catch (NullPointerException ex) {

									}

								}
							}.start();
							dialog.cancel();
							break;
						case 1:
							if (mPremiumMaintenance.isPremium()) {
								new Thread() {
									@Override
									public void run() {
										DAOFactory
												.getInstance(
														getApplicationContext())
												.getAppLockerDao()
												.update(mAppsFromDatabaseList
														.get(index).setPremium(
																true));

										try {
											AppLockerService.getInstance(
													getApplicationContext())
													.notifyLockedAppsListChange();
										} catch (NullPointerException ex) {

										}

									}
								}.start();
								dialog.cancel();
							} else {
								mPremiumMaintenance.createUpgradeNeededDialog(
										LockedAppsListActivity.this, false,
										false).show();
							}
							break;
						}

					}
				}).setTitle(R.string.select_app_lock_mode).show();
	}

	/**
	 * On yes, deletes the record at index, notifies the service and reloads, all starting from a
	 * worker thread.
	 */
	private void showUnlockDialog(final int index) {

		new AlertDialog.Builder(this)
				.setTitle("Are you sure?")
				.setMessage(
						"Are you sure you want to unlock this application?")
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						})
				.setPositiveButton(R.string.yes,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {
									@Override
									public void run() {
										DAOFactory
												.getInstance(
														getApplicationContext())
												.getAppLockerDao()
												.delete(mAppsFromDatabaseList
														.get(index));

										try {
											AppLockerService
													.getInstance(
															getApplicationContext())
													.notifyLockedAppsListChange();
										} catch (NullPointerException ex) {

										}
										// Calling this from a worker thread works because the
										// reload starts its own thread and sends all view changes
										// through runOnUiThread.
										initOrReloadListView();
									}
								}.start();
							}
						}).show();
	}
}
