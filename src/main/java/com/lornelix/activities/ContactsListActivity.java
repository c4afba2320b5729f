/*
 * Shows the app's protected contacts, read from its own database, and lets the user add, edit,
 * protect, unprotect, delete, or restore them to the phone's contacts. mContactList is the one
 * list that the adapter, the context menu and the dialogs all index into. reloadDataFromDatabase
 * refills it from the contact DAO on each resume and after adds and edits. Database and
 * content-provider work mostly runs on plain background threads, which post dialog and adapter
 * updates back through runOnUiThread, and most changes end with
 * PhoneCallBroadcastReceiver.notifyContactsListChanged. A manage mode makes every contact
 * selectable, so a tap toggles selection for bulk delete or restore instead of opening
 * SmsCallActivity.
 */
package com.lornelix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.ads.AdView;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.PhoneContactAdapter;
import com.lornelix.enums.ContactActionType;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.lornelix.receivers.PhoneCallBroadcastReceiver;
import com.lornelix.services.ContentChangeListenerService;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Common;
import com.lornelix.utils.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsListActivity extends AlwaysSafeBaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; any other
	 * code is ignored there.
	 */
	private static final int PICK_CONTACT_REQUEST = 1;
	private static final int ADD_MANUALLY_REQUEST = 2;
	/**
	 * Refilled in place with clear and addAll rather than reassigned, so it stays the same object
	 * that was passed to the adapter in onCreate.
	 */
	private List<Contact> mContactList;
	private ListView mContactListView;
	private ActionBar mActionBar;
	private Button mCancelButton;
	private Button mDeleteButton;
	private Button mRestoreButton;
	private AdView mAdView;
	/**
	 * Shared progress dialog for restoring and importing; each user sets its message before show
	 * and dismisses it only if it is still showing.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_list);
		// The ad view is resumed, paused and destroyed alongside the activity's own onResume,
		// onPause and onDestroy.
		mAdView = AdHelper.prepareAdViewWithDefinedUnitId(this,
				R.id.adViewContactsActivity);
		Common.setActionBarFont(this);
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle(R.string.protected_contacts);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mContactList = new ArrayList<>();
		mContactListView = (ListView) findViewById(R.id.contactsList);
		// The list starts empty here and is first filled by reloadDataFromDatabase in onResume.
		mContactListView.setAdapter(new PhoneContactAdapter(mContactList, this));

		mContactListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact tContact = (Contact) parent.getItemAtPosition(position);
				// Outside manage mode contacts are not selectable, so a tap opens SmsCallActivity
				// with the contact's id and number; in manage mode the same tap only toggles
				// selection.
				if (!tContact.isSelectable()) {
					long tId = tContact.getID();
					String tNumber = ((Contact) parent
							.getItemAtPosition(position)).getNumber();
					Intent tIntent = new Intent(getApplicationContext(),
							SmsCallActivity.class);
					tIntent.putExtra("contact_id", tId);
					tIntent.putExtra("contact_number", tNumber);
					startActivity(tIntent);
				} else {
					changeSelection(tContact);
				}

			}
		});
		// Must run after setContentView, since it looks up the buttons and hides the button bar.
		setUpButtons();
		// Registering makes a long press on a row call onCreateContextMenu with that row's
		// position.
		registerForContextMenu(mContactListView);
		mDialog = new ProgressDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume picks up contacts added or changed by the import and edit
		// activities started from here.
		reloadDataFromDatabase();
		mAdView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdView.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the request went well (OK) and the request was
		// PICK_CONTACT_REQUEST
		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				onPickContactResult(data);
			}
		} else if (requestCode == ADD_MANUALLY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				onAddOrEditManuallyResult(data);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// The menu position is used directly as an index into mContactList, the list the rows were
		// built from.
		final int index = info.position;
		switch (item.getItemId()) {
		case R.id.restore:
			showRestoreSingleContactDialog(index);
			break;
		case R.id.call:
			call(mContactList.get(index).getNumber());
			break;
		case R.id.send_msg:
			long tId = mContactList.get(index).getID();
			String tNumber = mContactList.get(index).getNumber();
			Intent tIntent = new Intent(getApplicationContext(),
					SmsCallActivity.class);
			tIntent.putExtra("contact_id", tId);
			tIntent.putExtra("contact_number", tNumber);
			startActivity(tIntent);
			break;
		case R.id.add:
			addContactToPrivate(index);
			break;
		case R.id.del_records:
			showDeleteAllContentDialog(mContactList.get(index).getID());
			break;
		case R.id.delete:
			showDeletePrivateContactDialog(index);
			break;
		// The edit result comes back through ADD_MANUALLY_REQUEST; onAddOrEditManuallyResult
		// updates instead of inserting when the result carries a contact_id other than -1.
		case R.id.edit:
			Intent tManualIntent = new Intent(this, AddOrEditContactActivity.class);
			tManualIntent.putExtra("contact_id", mContactList.get(index).getID());
			startActivityForResult(tManualIntent, ADD_MANUALLY_REQUEST);
			break;
		}
		// Every item still falls through to the superclass after being handled.
		return super.onContextItemSelected(item);
	}

	private void addContactToPrivate(final int index) {
		// The flag is set and the adapter notified on the UI thread first, so the row changes at
		// once; only the DAO update and broadcast run on the worker thread.
		mContactList.get(index).setPrivateContact(true);
		((BaseAdapter) mContactListView.getAdapter()).notifyDataSetChanged();
		new Thread() {
			public void run() {
				DAOFactory.getInstance(getApplicationContext())
						.getContactDao().update(mContactList.get(index));
				PhoneCallBroadcastReceiver.notifyContactsListChanged(getApplicationContext());
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The scan offer is a dialog, so it is posted back to the UI thread, and
						// only after the update has been stored.
						showAddPrivateContactDialog(index);
					}
				});
				
			};
		}.start();
	}

	private void showRestoreSingleContactDialog(final int index) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.are_you_sure_want_to_restore)
				.setNegativeButton(R.string.no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog is shown before the worker starts and dismissed in
						// the posted runnable once the list has been updated.
						mDialog.setMessage(getString(R.string.restoring));
						mDialog.show();
						new Thread() {
							public void run() {
								// The contact is read before remove(index), since removing shifts
								// every later entry down one place. The remove runs on the UI
								// thread, right before the adapter is notified.
								final boolean tRestored = restoreContact(mContactList.get(index));
								PhoneCallBroadcastReceiver.notifyContactsListChanged(getApplicationContext());
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (tRestored)
											mContactList.remove(index);
										((BaseAdapter) mContactListView
												.getAdapter())
												.notifyDataSetChanged();
										if(mDialog.isShowing()){
											mDialog.dismiss();
										}
									}
								});
							};
						}.start();
					}
				}).show();
	}

	/**
	 * Unprotecting only clears the private flag; the contact stays in the app's database and in
	 * the list.
	 */
	private void showDeletePrivateContactDialog(final int index) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.are_you_sure_unprotect)
				.setNegativeButton(R.string.no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							public void run() {
								// The flag is changed from the worker thread, and the adapter is
								// told about it afterwards on the UI thread.
								mContactList.get(index).setPrivateContact(false);
								DAOFactory.getInstance(getApplicationContext())
										.getContactDao()
										.update(mContactList.get(index));
								PhoneCallBroadcastReceiver.notifyContactsListChanged(getApplicationContext());
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										((BaseAdapter) mContactListView
												.getAdapter())
												.notifyDataSetChanged();
									}
								});
							};
						}.start();
					}
				}).show();
	}

	/**
	 * Offered right after a contact is protected: Yes imports its call log and SMS into the app on
	 * the UI thread, then shows a second dialog whose text and buttons depend on whether the SMS
	 * import succeeded.
	 */
	private void showAddPrivateContactDialog(final int index) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.private_contact_added)
				.setMessage(R.string.would_you_like_to_scan)
				.setNegativeButton(R.string.no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactsUtils
								.saveCalllogToDatabase(
										mContactList.get(index).getNumber(),
										mContactList.get(index).getID(),
										getApplicationContext(),
										mContactList.get(index).getKeyID());
						OnClickListener tListener = new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the upgrade button is positive; the OK and Later buttons
								// are negative and just close the dialog.
								switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									startActivity(new Intent(
											getApplicationContext(),
											PremiumUpgradeActivity.class));
									break;

								default:
									break;
								}
							}
						};
						// true shows a dialog with a single OK button; false shows one offering
						// Upgrade or Later, both handled by tListener.
						boolean tIsImported = ContactsUtils.saveSmsLogToDatabase(mContactList
								.get(index).getNumber(), mContactList.get(
								index).getID(), ContactsListActivity.this,
								mContactList.get(index).getKeyID());
						if (tIsImported) {
							new AlertDialog.Builder(ContactsListActivity.this)
									.setTitle(R.string.private_contact_added)
									.setMessage(
											R.string.private_contact_added_messages_imported)
									.setNegativeButton(android.R.string.ok,
											tListener).create().show();
						} else {
							new AlertDialog.Builder(ContactsListActivity.this)
									.setTitle(R.string.private_contact_added)
									.setMessage(
											R.string.private_contact_added_messages_not_imported)
									.setPositiveButton(
											R.string.dialog_button_upgrade,
											tListener)
									.setNegativeButton(
											R.string.dialog_button_later,
											tListener).create().show();
						}
					}
				}).show();
	}

	/**
	 * pId is the contact's ID; the content is deleted through ContactsUtils on the UI thread only
	 * when the user taps Yes.
	 */
	private void showDeleteAllContentDialog(final long pId) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.are_you_sure_delete_content)
				.setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactsUtils
								.deleteAllContent(pId, getApplicationContext());
					}
				}).setNegativeButton(R.string.no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void call(String phone) {
		// ACTION_CALL places the call directly rather than opening the dialer, which needs the
		// CALL_PHONE permission.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ phone));
		startActivity(callIntent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		// The private flag picks which menu resource is shown; whichever items it contains are
		// then handled in onContextItemSelected.
		if (mContactList.get(index).isPrivateContact()) {
			getMenuInflater().inflate(R.menu.private_contact_context, menu);
		} else {
			getMenuInflater().inflate(R.menu.non_private_contact_context, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Restores a contact to the phone and drops it from the app. The phone entry is re-created
	 * only if deleteContactFromPhone removed it earlier. Its stored SMS are always written back,
	 * and the app's record is deleted last, only when the phone took every one of them; else the
	 * contact stays with the messages the phone refused. Returns whether the contact was deleted.
	 */
	private boolean restoreContact(Contact pContact) {
		if (pContact.isRemovedFromPhone()) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// ops is still empty, so rawContactID is 0, the index the raw-contact insert gets; the
			// back references below use it so the name and phone rows receive the new raw
			// contact's id from the batch result.
			int rawContactID = ops.size();
			// Adding insert operation to operations list
			// to insert a new raw contact in the table ContactsContract.RawContacts
			ops.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());

			// Adding insert operation to operations list
			// to insert display name in the table ContactsContract.Data
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							rawContactID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							StructuredName.DISPLAY_NAME,
							pContact.getDisplayName()).build());

			// Adding insert operation to operations list
			// to insert Mobile Number in the table ContactsContract.Data
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							rawContactID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							pContact.getNumber())
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
			// Failures are only logged. The SMS restore and the deletion of the app's record below
			// still run, so the contact leaves the app even if its phone entry was not re-created
			// (it stays only when the phone refuses some of its messages).
			// Once the entry is made, a contact kept for refused messages no longer counts as removed.
			try {
				// Executing all the insert operations as a single database
				// transaction
				getContentResolver().applyBatch(ContactsContract.AUTHORITY,
						ops);
				pContact.setRemovedFromPhone(false);
			} catch (RemoteException e) {

				e.printStackTrace();
			} catch (OperationApplicationException e) {

				e.printStackTrace();
			}
		}
		// The service's static flag is true only while the loop below writes messages back, and
		// set to false again right after it.
		ContentChangeListenerService.setIsSmsListModifiedByApplication(true);
		boolean tAllRestored = true;
		for (SMSItem s : DAOFactory.getInstance(this).getSMSItemDao()
				.getByContactId(pContact.getID())) {
			// &= keeps looping after a failure so every message is still attempted; the result is
			// true only if each call returned true, and stays true when the contact has no stored
			// messages.
			tAllRestored &= ContactsUtils.restoreSMS(s, getApplicationContext());
		}
		ContentChangeListenerService.setIsSmsListModifiedByApplication(false);

		if (!tAllRestored) {
			// Saves the contact, including its removed-from-phone flag when the batch above
			// re-created the phone entry.
			DAOFactory.getInstance(this).getContactDao().update(pContact);
			return false;
		}
		DAOFactory.getInstance(this).getContactDao().delete(pContact);
		return true;
	}

	public void changeSelection(Contact pContact) {
		// Toggles the contact, then re-checks the whole list; Delete and Restore are enabled or
		// disabled together, enabled while at least one contact is selected.
		pContact.setSelected(!pContact.isSelected());
		((BaseAdapter) mContactListView.getAdapter()).notifyDataSetChanged();
		if (isAnyContactSelected()) {
			mDeleteButton.setEnabled(true);
			mDeleteButton.setClickable(true);
			mRestoreButton.setEnabled(true);
			mRestoreButton.setClickable(true);
		} else {
			mDeleteButton.setEnabled(false);
			mDeleteButton.setClickable(false);
			mRestoreButton.setEnabled(false);
			mRestoreButton.setClickable(false);
		}
	}

	/**
	 * Stops at the first selected contact and returns false for an empty list.
	 */
	protected boolean isAnyContactSelected() {
		boolean anySelected = false;
		for (Contact c : mContactList) {
			if (c.isSelected()) {
				anySelected = true;
				break;
			}
		}
		return anySelected;
	}

	private void setUpButtons() {
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mDeleteButton = (Button) findViewById(R.id.delete_button);
		mRestoreButton = (Button) findViewById(R.id.restore_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelManagingContacts();
			}
		});
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a removal i is moved back one so the element that shifted into place i is
				// checked; with positions 1 and 2 selected, removing 1 moves the old 2 to 1, i
				// goes to 0 and then back to 1.
				for (int i = 0; i < mContactList.size(); i++) {
					if (mContactList.get(i).isSelected()) {
						final Contact tContact = mContactList.get(i);
						// Each selected contact gets its own delete thread, while its removal from
						// the list happens at once on the UI thread.
						new Thread() {
							public void run() {
								DAOFactory.getInstance(getApplicationContext())
										.getContactDao().delete(tContact);
							};
						}.start();
						mContactList.remove(i);
						i--;
					}
				}
				if (mContactList.isEmpty()) {
					mContactListView.setVisibility(View.GONE);
					findViewById(R.id.textViewNoContacts).setVisibility(
							View.VISIBLE);
				} else {
					mContactListView.setVisibility(View.VISIBLE);
					findViewById(R.id.textViewNoContacts).setVisibility(
							View.GONE);
				}
				((BaseAdapter) mContactListView.getAdapter())
						.notifyDataSetChanged();
				mContactListView.invalidate();
				cancelManagingContacts();
				new Thread() {
					@Override
					public void run() {
						PhoneCallBroadcastReceiver
								.notifyContactsListChanged(getApplicationContext());
					}
				}.start();
			}
		});
		mRestoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRestoreMultipleContactsDialog();
			}
		});
		// The button bar starts hidden and only manageContacts shows it.
		findViewById(R.id.buttons_layout).setVisibility(View.GONE);
	}

	private void showRestoreMultipleContactsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.are_you_sure_want_to_restore_multiple)
				.setNegativeButton(R.string.no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Answering No also leaves manage mode, clearing every selection.
						cancelManagingContacts();
					}
				}).setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						restoreContactsToPhone();
					}
				}).show();
	}

	protected void restoreContactsToPhone() {
		mDialog.setMessage("Restoring contacts and messages...");
		mDialog.show();
		new Thread() {
			public void run() {
				// Each selected contact is restored to the phone and deleted from the app's
				// storage, unless the phone refused some of its messages. The list is then rebuilt
				// from the database on the UI thread, so restored contacts disappear from it.
				for (Contact c : mContactList) {
					if (c.isSelected()) {
						restoreContact(c);
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Reload comes first so the list shows which contacts stayed, then manage
						// mode is left, which clears the flags on the reloaded contacts and
						// disables the buttons.
						reloadDataFromDatabase();
						cancelManagingContacts();
						if(mDialog.isShowing()){
							mDialog.dismiss();
						}
						PhoneCallBroadcastReceiver
								.notifyContactsListChanged(getApplicationContext());
					}
				});
			};
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.contacts_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// The home button acts like Back; every item still reaches the superclass.
		switch (item.getItemId()) {
		case R.id.contact_add:
			showAddDialog();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.contacts_manage:
			manageContacts();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the button bar and makes every contact selectable, which switches onItemClick to
	 * toggling selection; Delete and Restore stay disabled until something is selected.
	 */
	private void manageContacts() {
		findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		for (Contact contact : mContactList) {
			contact.setSelectable(true);
		}
		((BaseAdapter) mContactListView.getAdapter()).notifyDataSetChanged();

	}

	/**
	 * Hides the button bar, resets both flags on every contact and disables Delete and Restore,
	 * returning taps to opening SmsCallActivity.
	 */
	private void cancelManagingContacts() {
		findViewById(R.id.buttons_layout).setVisibility(View.GONE);
		for (Contact c : mContactList) {
			c.setSelected(false);
			c.setSelectable(false);
		}
		mDeleteButton.setEnabled(false);
		mDeleteButton.setClickable(false);
		mRestoreButton.setEnabled(false);
		mRestoreButton.setClickable(false);
		((BaseAdapter) mContactListView.getAdapter()).notifyDataSetChanged();
	}

	private void showAddContactDialog() {
		CharSequence tOptions[] = new CharSequence[] {
				getResources().getString(R.string.from_contacts),
				getResources().getString(R.string.add_manually),
				getResources().getString(R.string.from_sms_log),
				getResources().getString(R.string.from_call_log) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(tOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into tOptions: 0 opens the phone's contact picker, 1 the
				// manual form, 2 the SMS import limited to a contact, and 3 the call log import.
				switch (which) {
				case 0:
					pickContact();
					dialog.cancel();
					break;
				case 1:
					addManually();
					dialog.cancel();
					break;
				case 2:
					startAddSmsActivity(true);
					dialog.cancel();
					break;
				case 3:
					pickCallLog();
					dialog.cancel();
					break;
				}
			}
		});
		builder.setTitle(R.string.select_number_from).create().show();
	}

	private void pickCallLog() {
		Intent showCallLog = new Intent(this, ImportFromCallLogActivity.class);
		startActivity(showCallLog);
	}

	/**
	 * Top-level Add choice: a contact, which leads to showAddContactDialog, or messages, which
	 * opens the SMS import without the contact-only limit.
	 */
	private void showAddDialog() {
		CharSequence tOptions[] = new CharSequence[] {
				getResources().getText(R.string.add_contact),
				getResources().getText(R.string.add_sms) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(tOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddContactDialog();
					dialog.cancel();
					break;
				case 1:
					startAddSmsActivity(false);
					dialog.cancel();
					break;
				}
			}
		});
		builder.setTitle(R.string.whose_messages).show();
	}

	protected void startAddSmsActivity(boolean onlyContact) {
		startActivity(new Intent(this, ImportSmsActivity.class).putExtra(
				"only_contact", onlyContact));
	}

	/**
	 * which indexes ContactActionType.values(), so the entries of action_type_array must be in the
	 * enum's declaration order; setActionType returns the contact, so it passes straight on.
	 */
	private void showActionTypeDialog(final Contact pContact) {
		new AlertDialog.Builder(this)
				.setItems(R.array.action_type_array,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showDeleteContentDialog(pContact
										.setActionType(ContactActionType
												.values()[which]));
							}
						}).setCancelable(true)
				.setTitle(R.string.incoming_call_action).show();
	}

	/**
	 * Yes both asks about removing the contact from the phone and inserts it with pRemove true,
	 * which also imports and then deletes its phone logs; the insert does not wait for that second
	 * answer. No only inserts it.
	 */
	private void showDeleteContentDialog(final Contact pContact) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.private_contact_added)
				.setMessage(R.string.would_you_like_to_scan)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showDeleteContactDialog(pContact);
								insertToDatabase(pContact, true);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								insertToDatabase(pContact, false);
							}
						}).show();
	}

	private void showDeleteContactDialog(final Contact pContact) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.contact_remove_from_phone_contacts)
				.setNegativeButton(android.R.string.no,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton(android.R.string.yes,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only on Yes is the phone entry deleted and the contact marked as
								// removed, which lets restoreContact re-create it later.
								deleteContactFromPhone(pContact);
							}
						}).show();
	}

	private void deleteContactFromPhone(final Contact pContact) {
		new Thread() {
			public void run() {
				// The phone entry is looked up by number and display name; afterwards the removed
				// flag is stored through the DAO.
				ContactsUtils.deleteContact(getApplicationContext(),
						pContact.getNumber(), pContact.getDisplayName());
				DAOFactory
						.getInstance(getApplicationContext())
						.getContactDao()
						.update(pContact.setRemovedFromPhone(true));
			};
		}.start();
	}

	protected void addManually() {
		startActivityForResult(new Intent(this, AddOrEditContactActivity.class),
				ADD_MANUALLY_REQUEST);
	}

	/**
	 * Reads the form's extras on a worker thread: contact_id -1 means a new contact to insert, any
	 * other id an update of that stored contact. The number loses every '-' and ' ', so "12-34 56"
	 * is stored as "123456".
	 */
	private void onAddOrEditManuallyResult(final Intent data) {
		new Thread() {
			public void run() {
				String tName = data.getStringExtra("contact_name");
				String tNumber = data.getStringExtra("contact_number");
				int tActionInt = data.getIntExtra("contact_action", -1);
				// contact_action is an index into ContactActionType.values().
				ContactActionType tType = ContactActionType.values()[tActionInt];
				long tId = data.getLongExtra("contact_id", -1);
				if(tId==-1){
					Contact tContact = new Contact(0l, tName, tNumber.replace("-", "")
							.replace(" ", ""), 0l, true, true).setKeyID(-1).setActionType(tType);
					try{
						DAOFactory.getInstance(getApplicationContext())
						.getContactDao()
						.insert(tContact);
						PhoneCallBroadcastReceiver
								.notifyContactsListChanged(getApplicationContext());
					} catch(SQLiteException e){
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										getString(R.string.contact_failed_to_insert), Toast.LENGTH_SHORT)
										.show();
							}
						});
						// On an insert failure the worker stops after the toast, so the list is
						// not reloaded.
						return;
					}
				} else {
					// The stored protection, photo and removed-from-phone flag are kept, so an edit
					// changes only name, number and action.
					Contact tStored = DAOFactory.getInstance(getApplicationContext())
					.getContactDao().getById(tId);
					DAOFactory.getInstance(getApplicationContext())
					.getContactDao()
					.update(new Contact(tId,tName, tNumber.replace("-", "").replace(" ", ""), tStored.getPhotoID(),
							tStored.isPrivateContact(), tStored.isRemovedFromPhone()).setKeyID(-1).setActionType(tType));
					PhoneCallBroadcastReceiver
					.notifyContactsListChanged(getApplicationContext());
				}
				
				// Both branches end by reloading the list on the UI thread so the new or edited
				// contact shows.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadDataFromDatabase();
					}
				});
			};
		}.start();
	}

	/**
	 * Reads the first row of the picked phone-number URI; the Phone row's _ID becomes the
	 * contact's ID. The contact is added to mContactList at once but stored only after the
	 * action-type and scan dialogs are answered, when reloadDataFromDatabase replaces the list
	 * from the database.
	 */
	private void onPickContactResult(final Intent data) {
		// We only need the uri data, nothing else
		Uri contactUri = data.getData();
		String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, };
		Cursor cursor = getContentResolver().query(contactUri, projection,
				null, null, null);
		cursor.moveToFirst();
		int column = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		String number = cursor.getString(column);
		column = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		String name = cursor.getString(column);
		long contactId = cursor
				.getLong(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
		long photoId = cursor
				.getLong(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
		String lookup = cursor
				.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
		mContactList.add(new Contact(contactId, name, number.replace("-", "")
				.replace(" ", ""), photoId, true).setKeyID(-1).setLookUpKey(
				lookup));
		// The last element is the contact just added above.
		showActionTypeDialog(mContactList.get(mContactList.size() - 1));
		cursor.close();
	}

	/**
	 * The photo is loaded and attached before the insert; on an SQLiteException a toast is shown
	 * and the method returns, skipping the reload and the import.
	 */
	private void insertToDatabase(Contact pContact, boolean pRemove) {
		try {
			byte[] photo = loadContactPhotoBytes(getContentResolver(),
					pContact.getID(), pContact.getPhotoID());
			pContact.setPhoto(photo);
			DAOFactory.getInstance(getApplicationContext()).getContactDao()
					.insert(pContact);
			PhoneCallBroadcastReceiver
					.notifyContactsListChanged(getApplicationContext());
		} catch (SQLiteException e) {
			Toast.makeText(this, getString(R.string.contact_failed_to_insert),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Reloaded before the import so the new contact appears in the list while its logs are
		// imported.
		reloadDataFromDatabase();
		if (pRemove) {
			saveCallLogAndSmsToDatabase(pContact.getNumber(), pContact.getID(),
					pRemove, pContact.getKeyID());
		}
	}

	/**
	 * On a worker thread: waits one second, imports call log and SMS for the number without '-'
	 * and ' ', and with pRemove waits again, deletes the phone's call log for that number and
	 * deletes phone SMS only when the SMS import succeeded. The dialog is dismissed only in the
	 * pRemove branch; insertToDatabase only calls this with pRemove true.
	 */
	private void saveCallLogAndSmsToDatabase(final String number,
			final long contactId, final boolean pRemove, final long pKeyId) {
		mDialog.setMessage(getString(R.string.importing));
		mDialog.show();
		new Thread() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ContactsUtils.saveCalllogToDatabase(
						number.replace("-", "").replace(" ", ""), contactId,
						getApplicationContext(), pKeyId);
				boolean isImported = ContactsUtils.saveSmsLogToDatabase(number
						.replace("-", "").replace(" ", ""), contactId,
						ContactsListActivity.this, pKeyId);
				if (pRemove) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ContactsUtils.deleteCallLogByNumber(
							getApplicationContext(), number.replace("-", "")
									.replace(" ", ""));
					if (isImported) {
						ContactsUtils.deleteSmsLogFromPhone(number.replace("-",
								"").replace(" ", ""), contactId,
								getApplicationContext());
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(mDialog.isShowing()){
								mDialog.dismiss();
							}
						}
					});
				}
			}
		}.start();
	}

	private void pickContact() {
		// Create an intent to "pick" a contact, as defined by the content
		// provider URI
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri
				.parse("content://contacts"));
		// Setting the phone content type makes the picker return a phone-number row, so
		// onPickContactResult can read NUMBER and LOOKUP_KEY from it.
		pickContactIntent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
	}

	/**
	 * Replaces the list contents with every stored contact and swaps the list view for the "no
	 * contacts" text when none are left.
	 */
	private void reloadDataFromDatabase() {
		mContactList.clear();
		mContactList.addAll(DAOFactory.getInstance(getApplicationContext())
				.getContactDao().getAll());
		if (mContactList.isEmpty()) {
			mContactListView.setVisibility(View.GONE);
			findViewById(R.id.textViewNoContacts)
					.setVisibility(View.VISIBLE);
		} else {
			mContactListView.setVisibility(View.VISIBLE);
			findViewById(R.id.textViewNoContacts).setVisibility(View.GONE);
		}

		((BaseAdapter) mContactListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * photo_id is used as a Data row id: the first row's PHOTO blob is returned, or null when the
	 * query finds no row. Read errors are only printed, and the cursor is closed in finally.
	 */
	public synchronized byte[] loadContactPhotoBytes(ContentResolver cr,
			long id, long photo_id) {
		byte[] photoBytes = null;

		Uri photoUri = ContentUris.withAppendedId(
				ContactsContract.Data.CONTENT_URI, photo_id);
		Cursor c = cr.query(photoUri,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				null, null, null);
		try {
			if (c.moveToFirst())
				photoBytes = c.getBlob(0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			c.close();
		}

		if (photoBytes == null)
			photoBytes = null;

		return photoBytes;
	}
}
