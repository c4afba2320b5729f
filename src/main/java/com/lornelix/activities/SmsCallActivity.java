/*
 * Shows one contact's stored SMS messages and call records in two list views, and lets the user
 * send, delete, restore, forward and import them. onCreate reads the contact id and number from
 * the launching intent and looks up the contact's key id. A worker thread then loads both lists
 * through the DAO layer and attaches them to adapters. Later actions change the same mSmsList and
 * mCallList objects in place and call notifyDataSetChanged, so the adapters keep showing current
 * data. Bulk import and bulk restore run on worker threads behind a non-cancelable progress
 * dialog, setting the ContentChangeListenerService modified-by-application flag around the work
 * and clearing it after the reload.
 */
package com.lornelix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.CallLogAdapter;
import com.lornelix.adapters.MessengerAdapter;
import com.lornelix.enums.SMSType;
import com.lornelix.exceptions.PremiumException;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.SMSItem;
import com.lornelix.receivers.SMSBroadcastReceiver;
import com.lornelix.services.ContentChangeListenerService;
import com.lornelix.utils.Common;
import com.lornelix.utils.ContactsUtils;
import com.lornelix.utils.ISmsListener;
import com.lornelix.utils.PremiumMaintenance;

import java.util.Date;
import java.util.List;

public class SmsCallActivity extends AlwaysSafeBaseActivity 
{
	/**
	 * Contact id from the "contact_id" extra, or 0 when the extra is absent. It is used to look up
	 * the contact and its stored messages and calls, and to filter incoming messages.
	 */
	private long mId;
	/**
	 * Number from the "contact_number" extra, used for calling, sharing, sending and importing or
	 * deleting the phone's own logs.
	 */
	private String mNumber;
	private ListView mSmsListView;
	private ListView mCallListView;
	/**
	 * Assigned only in initListViews and afterwards changed in place. The adapters are given these
	 * same objects, and changes are signalled with notifyDataSetChanged rather than by building
	 * new adapters.
	 */
	private List<SMSItem> mSmsList;
	private List<CallLogItem> mCallList;
	/**
	 * Replaced by a new dialog each time a load, import or bulk restore starts, and dismissed by
	 * that same operation's UI-thread step.
	 */
	private ProgressDialog mDialog;
	private ActionBar mActionBar;
	/**
	 * The contact's key id, passed to both import calls in loadContactContent.
	 */
	private long mKeyId;
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getSupportMenuInflater().inflate(R.menu.sms_call, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // Every branch falls through to the superclass call below, so handled items are still
        // reported to it.
        switch (item.getItemId())
        {
        case android.R.id.home:
            onBackPressed();
        	break;
        case R.id.restore:
        	showRestoreAllSmsDialog();
        	break;
        case R.id.delete:
        	showDeleteAllContentDialog(mId);
        	break;
        case R.id.action_load:
        	loadContactContent();
        	break;
        case R.id.action_call:
        	callToContact();
        	break;
        case R.id.messages_only:
        	// The title names the mode that selecting the item would switch to. While only
        	// messages are shown, it reads "messages only" and the call list is visible again
        	// after the next tap.
        	if (areOnlyMessagesShown)
        	{
        		item.setTitle(R.string.messages_only);
        		mCallListView.setVisibility(View.VISIBLE);
        		areOnlyMessagesShown = false;
        	}
        	else
        	{
        		item.setTitle(R.string.messages_and_calls);
        		mCallListView.setVisibility(View.GONE);
        		areOnlyMessagesShown = true;
        	}
        	break;
        case R.id.share:
        	// Opens a messaging app addressed to the contact, with the share_message text
        	// prefilled through the "sms_body" extra.
        	Uri uri = Uri.parse("smsto:"+mNumber);
        	Intent i = new Intent(android.content.Intent.ACTION_SENDTO, uri);
        	i.putExtra("sms_body", getResources().getString(R.string.share_message));  
        	startActivity(i);
        	break;
        }
        return super.onOptionsItemSelected(item);
    }

	private void showRestoreAllSmsDialog()
	{
		// Only OK starts the restore; Cancel just closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.restore_all_sms)
			.setMessage(R.string.do_you_want_to_restore_all_messages)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					restoreMessages();		
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show();
	}

	/**
	 * pId is the contact id. After the stored content is deleted, the in-memory lists are emptied
	 * directly instead of being reloaded.
	 */
	private void showDeleteAllContentDialog(final long pId)
	{
		new AlertDialog.Builder(this).setMessage(R.string.are_you_sure_delete_content)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    		
	    		@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ContactsUtils.deleteAllContent(pId, getApplicationContext());
					mSmsList.clear();
					mCallList.clear();
					((BaseAdapter)mSmsListView.getAdapter()).notifyDataSetChanged();
					((BaseAdapter)mCallListView.getAdapter()).notifyDataSetChanged();
				}
	    		 
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
				
			}).show();
	}

	/**
	 * The restore loop runs on a worker thread. The dialog is posted to the UI thread with
	 * runOnUiThread, so the loop can begin before the dialog is visible. The method ends by
	 * reloading both lists from the database.
	 */
	private void restoreMessages()
	{
		new Thread() {
			public void run() 
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						mDialog = new ProgressDialog(SmsCallActivity.this);
			        	mDialog.setCancelable(false);
				        mDialog.setMessage(getString(R.string.restoring_sms_log));
				        if (!mDialog.isShowing())
				        {
				        	mDialog.show();
				        }
				        ContentChangeListenerService.setIsSmsListModifiedByApplication(true);
					}
				});

		        for (SMSItem s : mSmsList)
		        {
		        	// Each message currently held in mSmsList is written back through
		        	// ContactsUtils.restoreSMS, one at a time.
		        	ContactsUtils.restoreSMS(s, getApplicationContext());
		        }
	        	
		        try
				{
					// Pauses 400 ms after the last restore before the reload and flag reset are
					// posted to the UI thread.
					Thread.sleep(400);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						// Both lists are refilled in place from the database so the existing
						// adapters see the new rows.
						mSmsList.clear();
						mCallList.clear();
				        mSmsList.addAll(DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().getByContactId(mId));
				        mCallList.addAll(DAOFactory.getInstance(getApplicationContext()).getCallLogDao().getByContactId(mId));
				        ((BaseAdapter)mSmsListView.getAdapter()).notifyDataSetChanged();
				        ((BaseAdapter)mCallListView.getAdapter()).notifyDataSetChanged();
				        
				        if(mDialog.isShowing())
					    {
					        mDialog.dismiss();
					    }
					    // The flag is cleared only after the reload, once the restored messages
					    // are back in the lists.
					    ContentChangeListenerService.setIsSmsListModifiedByApplication(false);
					    checkIfListsAreEmpty();
					}
				});
	        }
		}.start();
	}

	private void callToContact()
	{
		 // ACTION_CALL places the call directly instead of opening the dialer, which requires the
		 // CALL_PHONE permission.
		 Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mNumber));
		 startActivity(callIntent);
	}

	/**
	 * Copies the contact's call log and SMS log from the phone into the app database, pauses,
	 * removes the copied entries from the phone, then reloads both lists on the UI thread.
	 */
	private void loadContactContent()
	{
		new Thread() {
			public void run() 
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						mDialog = new ProgressDialog(SmsCallActivity.this);
			        	mDialog.setCancelable(false);
				        mDialog.setMessage(getString(R.string.importing_call_log_and_sms_log));
				        if (!mDialog.isShowing())
				        {
				        	mDialog.show();
				        }
				        ContentChangeListenerService.setIsSmsListModifiedByApplication(true);
					}
				});
				
				ContactsUtils.saveCalllogToDatabase(mNumber, mId, SmsCallActivity.this, mKeyId);
				boolean isImported = ContactsUtils.saveSmsLogToDatabase(mNumber, mId, SmsCallActivity.this, mKeyId);
				try
				{
					Thread.sleep(400);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				// The phone's call log for this number is deleted whatever saveCalllogToDatabase
				// did, because its return value is not checked.
				ContactsUtils.deleteCallLogByNumber(getApplicationContext(), mNumber);
				
				// The phone's SMS log is removed only when saveSmsLogToDatabase reports that the
				// import succeeded.
				if (isImported)
				{
					ContactsUtils.deleteSmsLogFromPhone(mNumber, mId, getApplicationContext());	
				}
				
				// The lists are refilled on the UI thread, right before the adapters are notified,
				// so the list views never read them while they change.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						mSmsList.clear();
						mCallList.clear();
						mSmsList.addAll(DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().getByContactId(mId));
						mCallList.addAll(DAOFactory.getInstance(getApplicationContext()).getCallLogDao().getByContactId(mId));
						((BaseAdapter)mSmsListView.getAdapter()).notifyDataSetChanged();
				        ((BaseAdapter)mCallListView.getAdapter()).notifyDataSetChanged();
				        if(mDialog.isShowing())
					    {
					        mDialog.dismiss();
					    }
					    ContentChangeListenerService.setIsSmsListModifiedByApplication(false);
					    checkIfListsAreEmpty();
					}
				});

			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_call);
		
		mId = getIntent().getLongExtra("contact_id", 0L);
		mNumber = getIntent().getStringExtra("contact_number");
		// The contact is fetched here for its key id and again below for its display name.
		mKeyId = DAOFactory.getInstance(getApplicationContext()).getContactDao().getById(mId).getKeyID();
		
		Common.setActionBarFont(this);
		mActionBar = getSupportActionBar();

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setTitle(DAOFactory.getInstance(getApplicationContext()).getContactDao().getById(mId).getDisplayName());
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
		
		
		mSmsListView = (ListView) findViewById(R.id.smsList);
		mCallListView = (ListView) findViewById(R.id.callList);

		// Starts the asynchronous load. The list fields stay null until its worker thread assigns
		// them.
		initListViews();
		setButtonOnClick(mId, mNumber);
		setKeyboardListener();
		setSmsListener(mId);
		// Both lists get context menus; onCreateContextMenu picks the menu by which view was
		// long-pressed.
		registerForContextMenu(mCallListView);
		registerForContextMenu(mSmsListView);
	}
	
	
	private void setKeyboardListener()
	{
		// android.R.id.content is the activity's content frame. Its root view's height is compared
		// with the visible window frame on every layout pass.
		final View activityRootView = findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		     	new ViewTreeObserver.OnGlobalLayoutListener() {
		        	@Override
		        	public void onGlobalLayout() 
		        	{
						// The null check on mCallList covers layout passes that run before
						// initListViews has assigned it.
						Rect r = new Rect();
				        activityRootView.getWindowVisibleDisplayFrame(r);

				        // A large gap between root and visible frame means the soft keyboard is open
				        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
				        // The threshold is in pixels. For example, a 1920 px root with a 1100 px
				        // visible frame gives 820, so the call list is hidden to leave room above
				        // the keyboard. "Messages only" and an empty call list keep it hidden too.
				        if (heightDiff > 100 || areOnlyMessagesShown || (mCallList != null && mCallList.isEmpty()))
				        { 
							mCallListView.setVisibility(View.GONE);
				        }
				        else
				        {
				        	mCallListView.setVisibility(View.VISIBLE);
				        } 
		        	}
     	});
	}
	
	/**
	 * Toggled by the messages_only menu item. While it is set, the call list stays hidden.
	 */
	private boolean areOnlyMessagesShown = false;
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Position of the long-pressed row within whichever list opened the menu, used directly as
		// an index into mSmsList or mCallList.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int index = info.position;
        switch (item.getItemId())
        {
        // delete_call comes from the call context menu and targets the call list; delete comes
        // from the SMS menu and targets the message list.
        case R.id.delete_call:
        	showDeleteSingleMessageOrCallDialog(index, false);
            break;
        case R.id.delete:
        	showDeleteSingleMessageOrCallDialog(index, true);
            break;
        case R.id.forward:
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Only the message text is forwarded, through a chooser so the user picks the target
            // app.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, mSmsList.get(index).getMessageText());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.how_do_you_want_to_forward)));
            break;
        case R.id.restore_single:
        	showRestoreSingleSmsDialog(index);
            break;
        }
	    return super.onContextItemSelected(item);
    }
	
	private void showRestoreSingleSmsDialog(final int index)
	{
		new AlertDialog.Builder(this).setTitle(R.string.restore_selected_record)
		.setMessage(R.string.restore_selected_message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				restoreSingleSms(index);		
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
	}

	/**
	 * isMessage selects which list and which DAO are used. The record is deleted from the database
	 * first, then removed from memory at the same index.
	 */
	private void showDeleteSingleMessageOrCallDialog(final int index, final boolean isMessage)
	{
		new AlertDialog.Builder(this).setTitle(R.string.delete_selected_record)
		.setMessage(R.string.delete_selected_record_long)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		
    		@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (isMessage)
				{
					DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().delete(mSmsList.get(index));
					mSmsList.remove(index);
					((BaseAdapter)mSmsListView.getAdapter()).notifyDataSetChanged();
				} 
				else 
				{
					DAOFactory.getInstance(getApplicationContext()).getCallLogDao().delete(mCallList.get(index));
					mCallList.remove(index);
					((BaseAdapter)mCallListView.getAdapter()).notifyDataSetChanged();
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
			
		}).show();
	}

	/**
	 * Like the bulk restore, the modified-by-application flag is cleared on the UI thread after the
	 * restore, so the SMS observer skips the change. Unlike it, the call list is not reloaded.
	 */
	private void restoreSingleSms(final int index)
	{
		new Thread() {
			public void run() 
			{
				// Here the flag is set on the worker thread itself, before the restore call, and
				// no progress dialog is shown.
				ContentChangeListenerService.setIsSmsListModifiedByApplication(true);
				ContactsUtils.restoreSMS(mSmsList.get(index), getApplicationContext());
				
	        	// The list is refilled and the adapter notified through the view's message queue,
	        	// because this code runs on a worker thread.
	        	mSmsListView.post(new Runnable() {
					
					@Override
					public void run()
					{
						mSmsList.clear();
						// Only the SMS list is reloaded, in place.
						mSmsList.addAll(DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().getByContactId(mId));
						((BaseAdapter)mSmsListView.getAdapter()).notifyDataSetChanged();
						ContentChangeListenerService.setIsSmsListModifiedByApplication(false);
					}
				});
	        
			}
		}.start();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The SMS list view gets sms_context; any other registered view, which here is the call
		// list, gets call_context.
		if (v.equals(mSmsListView))
		{
			getMenuInflater().inflate(R.menu.sms_context, menu);
		} else
		{
			getMenuInflater().inflate(R.menu.call_context, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	private void initListViews()
	{
		// The DAO queries run on the worker thread. Adapters are created and attached only in the
		// second UI-thread step, after both lists exist.
		new Thread() {
			public void run() 
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						mDialog = new ProgressDialog(SmsCallActivity.this);
			        	mDialog.setCancelable(false);
				        mDialog.setMessage(getString(R.string.loading_call_log_and_sms_log));
				        if (!mDialog.isShowing())
				        {
				        	mDialog.show();
				        }
					}
				});

		        // First assignment of both list fields. Every later handler works on these exact
		        // objects.
		        mSmsList = DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().getByContactId(mId);
		        mCallList = DAOFactory.getInstance(getApplicationContext()).getCallLogDao().getByContactId(mId);

		        runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						mSmsListView.setAdapter(new MessengerAdapter(mSmsList, SmsCallActivity.this));
						mCallListView.setAdapter(new CallLogAdapter(mCallList, SmsCallActivity.this));
						
						// An IllegalArgumentException thrown by dismiss is logged instead of
						// propagated, and checkIfListsAreEmpty still runs.
						if(mDialog.isShowing())
					        try
					        {
					        	mDialog.dismiss();
					        }
					        catch(IllegalArgumentException ex)
					        {
					        	ex.printStackTrace();
					        }
						checkIfListsAreEmpty();
					}
				});
		        
		    }
		}.start();
	}
	
	private void setSmsListener(final long pId)
	{
		// The listener is stored on SMSBroadcastReceiver and cleared in onDestroy. Messages whose
		// contact id differs from pId are ignored.
		SMSBroadcastReceiver.setSmsListener(new ISmsListener() {
			
			@Override
			public void onMessage(SMSItem pSms)
			{
				if (pSms.getContactID() == pId)
				{
					// A matching incoming message is appended to the end of the list, with no
					// database reload.
					mSmsList.add(pSms);
					((BaseAdapter)mSmsListView.getAdapter()).notifyDataSetChanged();
				}
			}
		});
	}
	
	private void setButtonOnClick(final long pId, final String pNumber)
	{
		((Button) findViewById(R.id.send_message_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Initializes the singleton with a context before the no-argument getInstance
				// calls below use it.
				PremiumMaintenance.getInstance(getApplicationContext());
				// When the stored-SMS limit is exceeded, the limit message is shown and nothing is
				// sent or stored.
				if (PremiumMaintenance.getInstance().checkSmsMessageLimit() == PremiumMaintenance.SMSStoreStatus.LIMIT_EXCEEDED)
				{
					PremiumMaintenance.getInstance().showMessageSmsStoreLimitExceeded(SmsCallActivity.this, true);
				}
				else
				{
					EditText tMessageEdit = (EditText) findViewById(R.id.type_message_edittext);
					// Empty input is ignored and the text field is left as is.
					if (tMessageEdit.getText().length() > 0)
					{
						// The SMS is sent first. Then a local OUTGOING record with the current
						// time and key id 0 is added to the list and inserted into the database.
						sendSMS(pNumber, tMessageEdit.getText().toString());
						SMSItem tItem = new SMSItem(pId, tMessageEdit.getText().toString(), new Date().getTime(), SMSType.OUTGOING)
								.setKeyID(0).setContactNumber(mNumber);
						mSmsList.add(tItem);
						checkIfListsAreEmpty();
						((BaseAdapter) mSmsListView.getAdapter()).notifyDataSetChanged();
						((ListView) findViewById(R.id.smsList)).invalidate();
						// A PremiumException from the insert is only logged, so the record stays
						// in the on-screen list even if it was not stored.
						try
						{
							DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().insert(tItem);
						}
						catch (PremiumException e)
						{
							e.printStackTrace();
						}
						// The text field is cleared after every send attempt that passed the empty
						// check.
						tMessageEdit.getText().clear();
					}
				} 
			}
		});
	}
	
	private void sendSMS(String phoneNumber, String message)
	{        
	    SmsManager sms = SmsManager.getDefault();
	    // divideMessage splits long text into SMS-sized parts. The null intents mean no sent or
	    // delivery callbacks are requested.
	    sms.sendMultipartTextMessage(phoneNumber, null, sms.divideMessage(message), null, null);   
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the static listener so the receiver stops calling into this destroyed activity.
		SMSBroadcastReceiver.clearListener();
	}
	
	/**
	 * Hides whichever list is empty, and the call list under "messages only". The no-content text
	 * shows only when both lists are empty.
	 */
	private void checkIfListsAreEmpty()
	{
		if (mSmsList.isEmpty())
		{
			mSmsListView.setVisibility(View.GONE);	
		}
		else
		{
			mSmsListView.setVisibility(View.VISIBLE);
		}
		
		if (mCallList.isEmpty() || areOnlyMessagesShown)
		{
			mCallListView.setVisibility(View.GONE);	
		}
		else
		{
			mCallListView.setVisibility(View.VISIBLE);
		}
		
		// For example, 3 messages and 0 calls leave the SMS list visible, the call list gone and
		// this text gone.
		TextView tNoContent = (TextView) findViewById(R.id.textViewNoContent);
		if (mSmsList.isEmpty() && mCallList.isEmpty())
		{
			tNoContent.setVisibility(View.VISIBLE);
		}
		else
		{
			tNoContent.setVisibility(View.GONE);
		}
	}
}
