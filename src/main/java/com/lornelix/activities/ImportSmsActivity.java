/*
 * Lets the user pick SMS messages from the phone and moves each picked one into the app's store
 * under a matching contact, then deletes it from the phone. onCreate loads the messages on a
 * worker thread, inserts null day separators, and binds the list through an ImportSmsAdapter. Taps
 * toggle selection, and Next imports the selected messages on another worker thread. The
 * "only_contact" intent extra, held in mOnlyContact, changes the dialog text and is passed into
 * each new Contact; it also makes a new contact take over its call log.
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
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.ImportSmsAdapter;
import com.lornelix.enums.ContactActionType;
import com.lornelix.exceptions.SmsStoreLimitExceededException;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.lornelix.receivers.PhoneCallBroadcastReceiver;
import com.lornelix.utils.Common;
import com.lornelix.utils.ContactsUtils;
import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImportSmsActivity extends AlwaysSafeBaseActivity {
	private ActionBar mActionBar;

	private List<SMSItem> mSmsList;
	private ListView mSmsListView;
	private BaseAdapter mSmsListAdapter;

	private Button mNextButton;
	private Button mBackButton;
	
	private ProgressDialog mDialog;
	
	private boolean mOnlyContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_sms);
		mOnlyContact = getIntent().getBooleanExtra("only_contact", false);
		setupActionBar();
		mSmsListView = (ListView) findViewById(R.id.sms_list);
		mNextButton = (Button) findViewById(R.id.button_next);
		mBackButton = (Button) findViewById(R.id.button_back);
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading SMS messages...");
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!mDialog.isShowing()) mDialog.show();
					}
				});
				
				mSmsList = ContactsUtils.getAllSmses(ImportSmsActivity.this);
				// Separators must be added before the adapter is built, since the adapter receives
				// this same list with its null rows.
				addNullObjects();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSmsListAdapter = new ImportSmsAdapter(mSmsList, ImportSmsActivity.this);
						mSmsListView.setAdapter(mSmsListAdapter);
						if (mDialog.isShowing()) {
							mDialog.dismiss();
							// The import message is set here, so the next show from the Next
							// button already has the right text for the chosen mode.
							if (!mOnlyContact) {
								mDialog.setMessage("Importing SMS messages...");
							} else {
								mDialog.setMessage("Importing contacts");
							}
						}
					}
				});
			}
		}.start();
		
		initListeners();
	}

	private void initListeners() {
		mSmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Null day-separator rows are skipped, so only real messages can be toggled.
				if (mSmsList.get(position) != null) {
					mSmsList.get(position).setSelected(!mSmsList.get(position).isSelected());
					mSmsListAdapter.notifyDataSetChanged();
				}
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to import until the loaded list is shown (its dialog can be closed
				// before).
				if (mSmsListAdapter == null) return;
				new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!mDialog.isShowing()) mDialog.show();
							}
						});
						
						// Each selected message is imported in list order; a failed import only
						// shows a toast and returns, and the loop goes on to the next message.
						for (SMSItem s : getSelectedSmses()) {
							importSms(s);
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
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

	private List<SMSItem> getSelectedSmses() {
		List<SMSItem> tSelectedSmsesList = new ArrayList<SMSItem>();

		for (SMSItem s : mSmsList) {
			// Null separators have to be filtered out here, because calling isSelected on them
			// would fail.
			if ((s != null) && s.isSelected()) {
				tSelectedSmsesList.add(s);
			}
		}

		return tSelectedSmsesList;
	}

	private void importSms(SMSItem pSms) {
		// A candidate contact is built from the sender's name and number; it is stored only if no
		// equal contact already exists.
		Contact tContact = new Contact(0L, pSms.getContactName(),pSms.getContactNumber(), 0L, mOnlyContact);

        tContact.setActionType(ContactActionType.ANSWER);
		
	    if (!DAOFactory.getInstance(ImportSmsActivity.this).getContactDao().getAll().contains(tContact)) {
	    	try {
	    		DAOFactory.getInstance(ImportSmsActivity.this).getContactDao().insert(tContact);
	    	} catch (SQLiteException e) {
	    		// The text is built from two string resources, with the sender's name and a space
	    		// between them only when the name is non-null.
	    		StringBuilder tBuilder = new StringBuilder(getString(R.string.failed_to_insert_contact));
	    		if (pSms.getContactName() != null) {
	    			tBuilder.append(pSms.getContactName());
	    			tBuilder.append(" ");
	    		}
	    		tBuilder.append(getString(R.string.to_locker_database));
	    		final String tMessage = tBuilder.toString();
	    		// importSms runs on the worker thread, so every toast is posted to the UI thread.
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Toast.makeText(getApplicationContext(), tMessage, Toast.LENGTH_SHORT).show();
	    			}
	    		});
		    	// Returning here leaves the message neither stored nor removed from the phone.
		    	return;
	    	}
	    	PhoneCallBroadcastReceiver.notifyContactsListChanged(getApplicationContext());

	    	// In contact-only mode, the new contact's call log is also copied into the store; it
	    	// is not deleted from the phone here.
	    	if (mOnlyContact) {
	    		ContactsUtils.saveCalllogToDatabase(tContact.getNumber(), tContact.getID(), ImportSmsActivity.this, tContact.getKeyID());
	    	}
	    } else {
	    	// For an existing contact, the stored instance replaces the candidate so that its ID
	    	// is used; if several entries are equal, the last one in getAll order wins.
	    	for (Contact c : DAOFactory.getInstance(ImportSmsActivity.this).getContactDao().getAll()) {
	    		if (c.equals(tContact)) {
	    			tContact = c;
	    		}
	    	}
	    }
	    pSms.setContactID(tContact.getID());
	    try {
	    	DAOFactory.getInstance(ImportSmsActivity.this).getSMSItemDao().insert(pSms);
		} catch (SmsStoreLimitExceededException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ImportSmsActivity.this, R.string.limit_exceeded, Toast.LENGTH_SHORT).show();        				
				}
			});
			return;
		} catch (SQLiteException e) {
			e.printStackTrace();
			TestFlight.passCheckpoint(e.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ImportSmsActivity.this, R.string.failed_to_import_sms, Toast.LENGTH_SHORT).show();        				
				}
			});
			return;
		}
	    
	    // This line is reached only after a successful insert, so the phone copy is removed only
	    // once the message is stored.
	    ContactsUtils.removeSmsFromPhone(pSms, this);
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Common.setActionBarFont(ImportSmsActivity.this);
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle("Import SMS");
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	// Inserts null entries as day separators between messages from different days
	private void addNullObjects() {
		// Index 0 gets a leading separator, so real messages start at index 1 and the first pair
		// the loop compares is indexes 1 and 2.
		mSmsList.add(0, null);
		for (int i = 2; i < mSmsList.size(); i++) {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(new Date(mSmsList.get(i - 1).getDate()));
			cal2.setTime(new Date(mSmsList.get(i).getDate()));
			// Two messages count as the same day only when both year and day-of-year match;
			// different times within one day never split them.
			if (!((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1
					.get(Calendar.DAY_OF_YEAR) == cal2
					.get(Calendar.DAY_OF_YEAR)))) {
				mSmsList.add(i, null);
				// This skips past the shifted message. Example: with [null, a, b, c] and a, b on
				// different days, i=2 inserts null, giving [null, a, null, b, c]. i then becomes 4
				// after the loop step, so b and c are compared next.
				i++;
			}
		}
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
