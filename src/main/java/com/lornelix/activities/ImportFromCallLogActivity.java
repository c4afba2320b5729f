/*
 * Lets the user pick entries from the phone's call log and moves each picked number into the app's
 * own contact store. loadCalls reads the log on a worker thread and shows it through an
 * AllCallsAdapter. Taps toggle each item's selected flag. The Next button imports the selected
 * items on another worker thread behind the progress dialog, then leaves the screen. The list,
 * adapter and dialog fields are shared between the UI thread and these workers.
 */
package com.lornelix.activities;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.AllCallsAdapter;
import com.lornelix.enums.ContactActionType;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.Contact;
import com.lornelix.receivers.PhoneCallBroadcastReceiver;
import com.lornelix.utils.Common;
import com.lornelix.utils.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

public class ImportFromCallLogActivity extends AlwaysSafeBaseActivity {
	private ActionBar mActionBar;

	private List<CallLogItem> mAllCallsList;
	private ListView mAllCallsListView;
	private BaseAdapter mAllCallsListAdapter;

	private Button mNextButton;
	private Button mBackButton;
	
	/**
	 * One dialog instance serves both loading and importing; loadCalls makes it non-cancelable,
	 * and that setting stays for the import too.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_from_call_log);
		setupActionBar();
		mAllCallsListView = (ListView) findViewById(R.id.all_calls_list);
		mNextButton = (Button) findViewById(R.id.button_next);
		mBackButton = (Button) findViewById(R.id.button_back);
		mDialog = new ProgressDialog(this);
		// loadCalls must run after the views and dialog are set, since it shows the dialog and
		// later binds the list view.
		loadCalls();
		initListeners();
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Common.setActionBarFont(ImportFromCallLogActivity.this);
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle("Import from Call Logs");
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void initListeners() {
		mAllCallsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes mAllCallsList directly, so adapter rows must line
						// up one-to-one with the list; null entries are not toggled.
						if (mAllCallsList.get(position) != null) {
							mAllCallsList.get(position)
									.setSelected(
											!mAllCallsList.get(position)
													.isSelected());
							mAllCallsListAdapter.notifyDataSetChanged();
						}
					}
				});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mDialog.setMessage("Importing contacts...");
								if (!mDialog.isShowing()) mDialog.show();
							}
						});
						
						// This runs on the worker thread, which keeps each import's database and
						// content-provider work off the UI thread; items are imported one after
						// another in list order.
						for (CallLogItem c : getSelectedCalls()) {
							checkAndImportContact(c);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Closing the screen depends on the dialog still being shown; by
								// this point the worker has already gone through every selected
								// item.
								if (mDialog.isShowing()) {
									mDialog.dismiss();
									onBackPressed();
								}
							}
						});
					}
				}.start();
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void checkAndImportContact(CallLogItem pCall) {
        // The candidate contact takes its name from a phone-contacts lookup by number, and its
        // action type is set to ANSWER.
        Contact tContact = new Contact(0L, ContactsUtils.getContactNameByNumber(pCall.getNumber(), ImportFromCallLogActivity.this), pCall.getNumber(), 0L, true);
        tContact.setActionType(ContactActionType.ANSWER);

		// The duplicate check compares against every stored contact through Contact's equals; a
		// number already stored is skipped entirely, so its logs remain on the phone.
		if (!DAOFactory.getInstance(ImportFromCallLogActivity.this).getContactDao().getAll().contains(tContact)) {
	        try {
	        	DAOFactory.getInstance(ImportFromCallLogActivity.this).getContactDao().insert(tContact);
	        } catch (SQLiteException e) {
	        	// A contact that can't be stored (e.g. a phone contact without a name) keeps its logs
	        	// on the phone.
	        	e.printStackTrace();
	        	return;
	        }
	        // Everything below runs only after a successful insert, and the logs are copied under
	        // the ID and key read from tContact at that point.
	        PhoneCallBroadcastReceiver.notifyContactsListChanged(getApplicationContext());
	        ContactsUtils.saveCalllogToDatabase(tContact.getNumber(), tContact.getID(), ImportFromCallLogActivity.this, tContact.getKeyID());
	        // SMS history is removed from the phone only when copying it returned true; otherwise
	        // it stays there.
	        if (ContactsUtils.saveSmsLogToDatabase(tContact.getNumber(), tContact.getID(), ImportFromCallLogActivity.this, tContact.getKeyID())) {
	        	ContactsUtils.deleteSmsLogFromPhone(tContact.getNumber(), tContact.getID(), ImportFromCallLogActivity.this);
	        }
	        // Call log entries for this number are deleted from the phone after they have been
	        // copied.
	        ContactsUtils.deleteCallLogByNumber(getApplicationContext(), tContact.getNumber());	
	    }
	}
	
	private List<CallLogItem> getSelectedCalls() {
		List<CallLogItem> tList = new ArrayList<CallLogItem>();
		for (CallLogItem c : mAllCallsList) {
			if (c.isSelected()) {
				tList.add(c);
			}
		}
		return tList;
	}

	private void loadCalls() {
		mDialog.setMessage("Loading call log...");
		mDialog.setCancelable(false);
		mDialog.show();

		new Thread() {
			@Override
			public void run() {
				mAllCallsList = ContactsUtils.getAllCalls(getApplicationContext());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAllCallsListAdapter = new AllCallsAdapter(mAllCallsList,ImportFromCallLogActivity.this);
						mAllCallsListView.setAdapter(mAllCallsListAdapter);
						if (mDialog.isShowing()) mDialog.dismiss();

					}
				});

			}
		}.start();

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The action bar's home button navigates up to this activity's parent within the same
            // task.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
