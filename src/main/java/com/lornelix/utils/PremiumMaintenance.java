/*
 * Keeps the premium subscription state for the app as one shared instance and answers whether
 * premium features are active. The only cached state is an expiration timestamp stored in private
 * shared preferences; every getInstance call and every write re-reads it, so the cached field
 * follows the stored value. A subscription counts as premium while that timestamp is in the
 * future. For standard users it also measures the stored SMS count against the free limit and
 * builds the dialogs that send users to the upgrade screen.
 */
package com.lornelix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.PremiumUpgradeActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.exceptions.NoPremiumMaintenanceInstanceException;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is responsible for handling different aspects of premium subscription: STANDARD, PREMIUM versions. It uses singleton pattern.
 *
 */
public class PremiumMaintenance {
	
	private static final String PREMIUM_FEATURES_EXPIRATION_TIMESTAMP_KEY = "premiumExpirationTimestamp";
	/**
	 * Stored when there is no subscription; as the epoch start it is always in the past, so it
	 * reads as STANDARD.
	 */
	private static final long NULL_EXPIRATION_TIMESTAMP = 0;
	public static final int SMS_FREE_VERSION_LIMIT = 100;

	/**
	 * Created by the Context overload of getInstance; the no-argument overload depends on it
	 * having run first.
	 */
	private static PremiumMaintenance instance;		
	
	private Context mContext;
	
	private SharedPreferences mPrefs;

	/**
	 * Cached copy of the stored expiration time in milliseconds since the epoch, refreshed by
	 * readSubscriptionDetails.
	 */
	private long subscriptionExpirationTimestamp;	
	
	/**
	 * Indicates that application has premium subscription.
	 */
	public enum SubscriptionStatus {
		STANDARD, PREMIUM;
	}
	
	/**
	 * Indicates whether we are close to reaching the limit of the number of the stored SMSes, or we exceeded the limit. This is important in case of standard subscription.
	 */
	public enum SMSStoreStatus {
		ENOUGH_SPACE, CLOSE_TO_LIMIT, LIMIT_EXCEEDED, PREMIUM_SUBSCRIPTION; 		
	}
	
	/**
	 * Premium subscription periods. There is no value for the free subscription.
	 */
	public enum SubscriptionType {
		EVERY_ONE_MONTH, EVERY_ONE_YEAR;		
	}
	
	private PremiumMaintenance(Context context) {
		mContext = context;
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the stored expiration.
		mPrefs = context.getSharedPreferences("always_safe_prefs", 0);
	}

	public static PremiumMaintenance getInstance(Context pContext) {
		if(instance == null) {
			// Holds the application context rather than the caller's context, so the long-lived
			// singleton does not keep an Activity alive.
			instance = new PremiumMaintenance(pContext.getApplicationContext());
		}
			
		try {
			// Failures are only printed, leaving the previously cached timestamp in place.
			instance.readSubscriptionDetails();
		} catch(Exception e) {				
			e.printStackTrace();
		}		
		
		return instance;
	}
	
	public static PremiumMaintenance getInstance() {
		// Throws when no Context-based call has created the instance yet.
		if(instance == null)
			throw new NoPremiumMaintenanceInstanceException();
		
		try {
			instance.readSubscriptionDetails();
		} catch(Exception e) {				
			e.printStackTrace();
		}		
		
		return instance;
	}		
			
	public SubscriptionStatus getSubscriptionStatus() {
		// The expiration time must be strictly later than now; a stored 0 or a time equal to now
		// gives STANDARD.
		if(subscriptionExpirationTimestamp - new Date().getTime() > 0)
			return SubscriptionStatus.PREMIUM;
		else
			return SubscriptionStatus.STANDARD;
	}	

	public void readSubscriptionDetails() throws Exception {
		EncryptionManager.getInstance();
		subscriptionExpirationTimestamp = mPrefs.getLong(PREMIUM_FEATURES_EXPIRATION_TIMESTAMP_KEY, NULL_EXPIRATION_TIMESTAMP);		
	}
	
	public void prolongPremiumSubscription() {
	}	

	public void validateSubscriptionStatus() throws Exception {
		readSubscriptionDetails();
	}	
		
	public SMSStoreStatus checkSmsMessageLimit() { 
		SMSStoreStatus smsStoreLimitStatus = SMSStoreStatus.ENOUGH_SPACE;
		
		if(isPremium()) {
			smsStoreLimitStatus = SMSStoreStatus.PREMIUM_SUBSCRIPTION;			
		} else {
			// Only standard users reach this count. With 85 stored items the result is
			// CLOSE_TO_LIMIT, and with 100 or more it is LIMIT_EXCEEDED; below 70 it stays
			// ENOUGH_SPACE.
			final int STORED_ITEM_COUNTER = DAOFactory.getInitializedInstance().getSMSItemDao().getEverythingCount();
			
			if(STORED_ITEM_COUNTER >= SMS_FREE_VERSION_LIMIT) {
				smsStoreLimitStatus = SMSStoreStatus.LIMIT_EXCEEDED;
			} else if(STORED_ITEM_COUNTER >= 70) {
				smsStoreLimitStatus = SMSStoreStatus.CLOSE_TO_LIMIT;
			}
		}		
		
		return smsStoreLimitStatus;
	}
	
	public boolean isPremium() {
		return getSubscriptionStatus() == SubscriptionStatus.PREMIUM; 
	}
	
	public void makeMePremium(SubscriptionType pSubType) {		
		// The period starts from now, not from any current expiration, so buying again replaces
		// the remaining time instead of adding to it.
		int daysCount = 0;
		switch (pSubType) {
		case EVERY_ONE_MONTH:
			daysCount = 30;
			break;
		case EVERY_ONE_YEAR:
			daysCount = 365;
			break;
		}
			
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(new Date());
		cal.add(Calendar.DATE, daysCount);
		
		Date premiumUpgradeDate = cal.getTime();
		
		long timestamp = premiumUpgradeDate.getTime();
				
		// commit writes synchronously, so the re-read just below sees the new value.
		mPrefs.edit().putLong(PREMIUM_FEATURES_EXPIRATION_TIMESTAMP_KEY, timestamp).commit();		
		
		try {
			readSubscriptionDetails();
		} catch(Exception e) {				
			e.printStackTrace();
		}		
	}
	
	/**
	 * Takes an absolute expiration time in epoch milliseconds; a past value leaves the app
	 * standard.
	 */
	public void makeMePremium(long pTimestamp) {
		mPrefs.edit().putLong(PREMIUM_FEATURES_EXPIRATION_TIMESTAMP_KEY, pTimestamp).commit();
		
		try {
			readSubscriptionDetails();
		} catch(Exception e) {				
			e.printStackTrace();
		}		
	}	
	
	public void makeMeStandard() {
		mPrefs.edit().putLong(PREMIUM_FEATURES_EXPIRATION_TIMESTAMP_KEY, NULL_EXPIRATION_TIMESTAMP).commit();		
		
		try {
			readSubscriptionDetails();
		} catch(Exception e) {				
			e.printStackTrace();
		}
	}
	
    public String getDeviceDefaultGmailAccount() {
    	// Falls back to a localized placeholder when the device has no Google account.
    	String accountName = mContext.getString(R.string.unknown_e_mail);
    	
    	AccountManager manager = AccountManager.get(mContext);
    	Account[] accounts = manager.getAccountsByType("com.google");    	
    	List<String> possibleEmails = new LinkedList<String>();
    	 
    	for (Account account : accounts) {
    	  possibleEmails.add(account.name);
    	}

    	if(possibleEmails != null && possibleEmails.size() > 0) {
    	    // When several Google accounts exist, the first one the AccountManager returns is
    	    // used.
    	    accountName = possibleEmails.get(0);
    	}
    	
    	return accountName;
    }

    public String getExpirationDate() {
		// Formats whatever timestamp is cached, including 0 after makeMeStandard.
		String expirationDateString = Common.getFormattedDateWithoutTime(subscriptionExpirationTimestamp);
		
		return expirationDateString;
    }
    
    /**
     * Builds and shows the dialog at once; isSend chooses between two message resources. Upgrade
     * opens PremiumUpgradeActivity from the given context, and Later does nothing beyond closing
     * the dialog.
     */
    public void showMessageSmsStoreLimitExceeded(final Context context, boolean isSend) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);		    
		
		DialogInterface.OnClickListener dialogSmsLimitListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	context.startActivity(new Intent(context, PremiumUpgradeActivity.class));
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		
		builder.setTitle(R.string.dialog_sms_call_activity_limit_exceeded_title)
			   .setMessage(isSend ? R.string.dialog_sms_call_activity_limit_exceeded_message : R.string.dialog_sms_call_activity_limit_exceeded_messages)
		       .setPositiveButton(R.string.dialog_button_upgrade, dialogSmsLimitListener)
		       .setNegativeButton(R.string.dialog_button_later, dialogSmsLimitListener)
		       .create().show();		
    }
    
    /**
     * Returns the dialog without showing it, so the caller must call show. It cannot be cancelled,
     * which makes the user choose a button; each flag decides whether the host Activity finishes
     * after that choice.
     */
    public AlertDialog createUpgradeNeededDialog(final Activity pActivity, final boolean pShallFinishActivityOnLater, final boolean pShallFinishActivityOnUpgrade) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(pActivity);
    	
    	builder.setTitle(R.string.dialog_upgrade_needed_title);
    	builder.setMessage(R.string.dialog_upgrade_needed_message);
    	builder.setCancelable(false);
    	
    	builder.setPositiveButton(R.string.dialog_button_upgrade, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pActivity.startActivity(new Intent(pActivity, PremiumUpgradeActivity.class));
				
				if(pShallFinishActivityOnUpgrade)
					pActivity.finish();
			}
		});
    	
    	builder.setNegativeButton(R.string.dialog_button_later, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(pShallFinishActivityOnLater)
					pActivity.finish();
			}
		});
    	
    	return builder.create();
    }
	
}
