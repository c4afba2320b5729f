/*
 * Shows the user's subscription status and a list of premium features, and sells monthly or yearly
 * subscriptions through Google Play in-app billing. onCreate builds an IabHelper and starts its
 * setup. When setup succeeds, the helper queries inventory for both subscription products and
 * records the outcome in isServiceBound, which onDestroy reads before disposing. A purchase needs
 * a server session. The helper's result arrives through onActivityResult and goes to
 * mPurchaseFinishedListener, which registers the purchase token with the server. Server success
 * stores the returned value through PremiumMaintenance and reloads the activity, so
 * readSubscriptionData redraws the status views.
 */
package com.lornelix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.R;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.net.AuthApiClient;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;
import com.lornelix.vending.util.IabHelper;
import com.lornelix.vending.util.IabResult;
import com.lornelix.vending.util.Inventory;
import com.lornelix.vending.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PremiumUpgradeActivity extends AlwaysSafeBaseActivity {

	/**
	 * The purchase callback compares purchase.getSku() against these same strings, so renaming one
	 * here changes which purchases get registered.
	 */
	private final String SKU_MONTHLY = "1month";
	private final String SKU_YEARLY = "1year";
	final String SEPARATOR = "|";

	private static final String TAG = "playStorePurchasing";
	/**
	 * Passed to launchSubscriptionPurchaseFlow so that the helper can recognise its own result
	 * when onActivityResult forwards it.
	 */
	private static final int REQUEST_CODE = 123669;
	private PremiumMaintenance mPremiumMaintenance;

	private ActionBar mActionBar;

	protected IabHelper mHelper;
	private Button mMonthButton;
	private Button mYearButton;
	private TextView mTextViewSubscrType;
	private TextView mTextViewUserId;
	private TextView mTextViewExpirationDate;
	private LinearLayout mPremiumFeaturesList;
	/**
	 * Written only by the setup callback; until setup reports back it stays false, so an activity
	 * destroyed earlier skips dispose.
	 */
	private boolean isServiceBound;
	private Vibrator vibra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium_upgrade);
		Common.setActionBarFont(this);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		vibra = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mPremiumMaintenance = PremiumMaintenance.getInstance(getApplicationContext());

		// the billing public key is kept in parts and joined here
		String[] parts = { "YOUR_BASE64_ENCODED_PUBLIC_KEY" };
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		String base64EncodedPublicKey = sb.toString();

		// mHelper must stay non-null from here until onDestroy, because the click listeners and
		// onActivityResult call it without a null check.
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Listener that's called when we finish querying the items and
		// subscriptions we own
		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Setup succeeded but the inventory query failed; nothing on screen depends on
				// this listener, so returning leaves the page usable.
				if (result.isFailure()) {
					return;
				}

				if (inventory.hasDetails(SKU_MONTHLY)) {
					inventory.getSkuDetails(SKU_MONTHLY).getPrice();

				}

				if (inventory.hasDetails(SKU_YEARLY)) {
					inventory.getSkuDetails(SKU_YEARLY).getPrice();
				}

			}
		};

		// Extra products passed to queryInventoryAsync with querySkuDetails true, so details such
		// as price are fetched for subscriptions the user does not own yet.
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(SKU_MONTHLY);
		additionalSkuList.add(SKU_YEARLY);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// Records the setup outcome before anything else, because onDestroy disposes the
				// helper only when this is true.
				isServiceBound = result.isSuccess();
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
				}
			}
		});

		mTextViewSubscrType = (TextView) findViewById(R.id.textViewSubscriptionType);
		mTextViewUserId = (TextView) findViewById(R.id.textViewUserGooglePlayID);
		mTextViewExpirationDate = (TextView) findViewById(R.id.textViewExpirationDate);

		mMonthButton = (Button) findViewById(R.id.buttonUpgradeForMonth);
		mYearButton = (Button) findViewById(R.id.buttonUpgradeForYear);

		mPremiumFeaturesList = (LinearLayout) findViewById(R.id.linearLayoutPremiumFeatures);

		Common.setButtonIstokFont(mMonthButton);
		Common.setButtonIstokFont(mYearButton);

		mMonthButton.setOnClickListener(buyMonthlySubscriptionOnClickListener);
		mYearButton.setOnClickListener(buyYearlySubscriptionOnClickListener);

		// Must run after the findViewById calls above, since it writes into the subscription text
		// views.
		readSubscriptionData();

		createPremiumFeaturesList();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true when it consumed a result started with REQUEST_CODE; any other
		// result falls through to the base activity.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mHelper != null) {
			// Disposes only a helper whose setup succeeded; mHelper is nulled afterwards either
			// way.
			if (isServiceBound) {
				mHelper.dispose();
			}
		}
		mHelper = null;
	}

	// upgrade button for monthly subscription
	View.OnClickListener buyMonthlySubscriptionOnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			vibra.vibrate(100);
			// A purchase is registered with the server under a session, so without a session ID
			// the user is offered login instead of the purchase flow.
			if (AuthApiClient.getSessionID() != null) {
				try {
					mHelper.launchSubscriptionPurchaseFlow(PremiumUpgradeActivity.this, SKU_MONTHLY, REQUEST_CODE, mPurchaseFinishedListener);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PremiumUpgradeActivity.this,
							getResources().getText(R.string.activity_premium_try_upgrading_again), Toast.LENGTH_LONG).show();
				}
			} else {
				loginOrCreateAccount();
			}
		}
	};

	// upgrade button for annual subscription
	View.OnClickListener buyYearlySubscriptionOnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			vibra.vibrate(100);
			// Same flow as the monthly button, with SKU_YEARLY.
			if (AuthApiClient.getSessionID() != null) {
				try {
					mHelper.launchSubscriptionPurchaseFlow(PremiumUpgradeActivity.this, SKU_YEARLY, REQUEST_CODE, mPurchaseFinishedListener);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PremiumUpgradeActivity.this,
							getResources().getText(R.string.activity_premium_try_upgrading_again), Toast.LENGTH_LONG).show();
				}
			} else {
				loginOrCreateAccount();
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// On success the purchase token and SKU are posted with the device's default account.
			// A purchase whose SKU matches neither constant is not sent.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			} else {
				// Only the two known SKUs are registered with the server; the screen is reloaded
				// once the server's expiry is stored.
				if (purchase.getSku().equals(SKU_MONTHLY)) {
					AuthApiClient.postRegisterSubscription(mPremiumMaintenance.getDeviceDefaultGmailAccount(), purchase.getToken(),
							purchase.getSku(), registerSubscriptionHandler);
				} else if (purchase.getSku().equals(SKU_YEARLY)) {
					AuthApiClient.postRegisterSubscription(mPremiumMaintenance.getDeviceDefaultGmailAccount(), purchase.getToken(),
							purchase.getSku(), registerSubscriptionHandler);
				}
			}
		}
	};

	/**
	 * Handles the server's reply to a registration. The long result is stored through
	 * makeMePremium before the reload, so the reloaded screen reads the new state. A failure only
	 * shows a toast and leaves the stored state as it was.
	 */
	AuthApiClient.RegisterSubscriptionHandler registerSubscriptionHandler = new AuthApiClient.RegisterSubscriptionHandler() {

		@Override
		public void onSuccess(long result) {
			mPremiumMaintenance.makeMePremium(result);
			Toast.makeText(
					PremiumUpgradeActivity.this,
					"Your license has been submitted to the server, everything went successfully. Thank you!",
					Toast.LENGTH_LONG).show();
			reloadActivity();
		}

		@Override
		public void onFailure(String errorMessage) {
			Toast.makeText(PremiumUpgradeActivity.this,
					"Something went wrong. Your license hasn't been submitted to the server", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Used only by refreshSubscriptionStatusFromServer. Success stores the server value but does
	 * not update the views, so the change appears the next time readSubscriptionData runs. Failure
	 * leaves the stored state unchanged.
	 */
	private AuthApiClient.RegisterSubscriptionHandler checkSubscriptionHandler = new AuthApiClient.RegisterSubscriptionHandler() {

		@Override
		public void onSuccess(long result) {
			PremiumMaintenance.getInstance(getApplicationContext()).makeMePremium(result);
		}

		@Override
		public void onFailure(String errorMessage) {

		}
	};

	/**
	 * Restarts this screen with its own launching intent. Zero transitions and
	 * FLAG_ACTIVITY_NO_ANIMATION make the restart look in place. The new instance runs onCreate
	 * again, which creates a fresh billing helper and re-reads the subscription data.
	 */
	public void reloadActivity() {
		Intent intentReload = getIntent();
		overridePendingTransition(0, 0);
		intentReload.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intentReload);
	}

	private void loginOrCreateAccount() {
		// Shown when no session exists. Yes opens OnlineLoginActivity, and no only dismisses. The
		// session is checked again on the next button tap, so the user must tap a purchase button
		// again after logging in.
		AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
		tBuilder.setTitle(R.string.activity_premium_dialog_create_account_title);
		tBuilder.setMessage(R.string.activity_premium_dialog_create_account_message);
		tBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(PremiumUpgradeActivity.this, OnlineLoginActivity.class));
			}
		});

		tBuilder.setNegativeButton(R.string.no, null);

		tBuilder.show();
	}

	private void complain(String s) {
	}

	private void readSubscriptionData() {

		// If reading the stored details throws, the exception is logged and the views below are
		// filled from whatever state PremiumMaintenance holds.
		try {
			mPremiumMaintenance.readSubscriptionDetails();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The server refresh is asynchronous and does not redraw this screen, so a status change
		// it brings is shown only on a later load.
		if (!mPremiumMaintenance.isPremium()) {
			refreshSubscriptionStatusFromServer();
		}

		// A status matched by neither case leaves this message empty and leaves the expiry view's
		// visibility unchanged.
		String tSubTypeMessage = "";
		switch (mPremiumMaintenance.getSubscriptionStatus()) {
		case STANDARD:
			tSubTypeMessage = getResources().getString(R.string.subscription_type_standard);
			mTextViewExpirationDate.setVisibility(View.GONE);
			break;
		case PREMIUM:
			tSubTypeMessage = getResources().getString(R.string.subscription_type_premium);
			mTextViewExpirationDate.setText(getResources().getText(R.string.activity_premium_expires_on_prefix) + mPremiumMaintenance.getExpirationDate());
			mTextViewExpirationDate.setVisibility(View.VISIBLE);
			break;
		}

		mTextViewSubscrType.setText(tSubTypeMessage);
		mTextViewUserId.setText(mPremiumMaintenance.getDeviceDefaultGmailAccount());
	}

	// premium features list items (consists of text and descriptions);
	enum FeatureType {
		ONLINE, BREAKIN, STEALH_MODE, FAKE_STORE, SMS_STORAGE, APP_LOCKER
	}

	/**
	 * All three arrays must list features in FeatureType order. The build loop runs over
	 * lHeadersIds.length, so the other two arrays must be at least that long.
	 */
	final int[] lHeadersIds = { R.string.activity_premium_list_item_online_header, R.string.activity_premium_list_item_breakin_header,
			R.string.activity_premium_list_item_stealthmode_header, R.string.activity_premium_list_item_fakestore_header,
			R.string.activity_premium_list_item_smsstorage_header, R.string.activity_premium_list_item_applocker_header };

	final int[] lDescriptionsIds = { R.string.activity_premium_list_item_online_description, R.string.activity_premium_list_item_breakin_description,
			R.string.activity_premium_list_item_stealthmode_description, R.string.activity_premium_list_item_fakestore_description,
			R.string.activity_premium_list_item_smsstorage_description, R.string.activity_premium_list_item_applocker_description

	};

	final int[] lImagesIds = { R.drawable.premium_online, R.drawable.premium_breakin, R.drawable.premium_stealth, R.drawable.premium_fake,
			R.drawable.premium_expand, R.drawable.premium_camouflage };

	// creates premium features list

	private void createPremiumFeaturesList() {

		View.OnClickListener tListener = new View.OnClickListener() {

			@Override
			public void onClick(View pView) {

				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				// This stays 0 only for a type with no case below, and in that case no dialog is
				// shown.
				int tMessage = 0;
				FeatureType type = (FeatureType) pView.getTag();

				switch (type) {
				case ONLINE:
					tMessage = R.string.dialog_premium_item_description_online;
					break;
				case BREAKIN:
					tMessage = R.string.dialog_premium_item_description_breakin;
					break;
				case STEALH_MODE:
					tMessage = R.string.dialog_premium_item_description_stealthmode;
					break;
				case FAKE_STORE:
					tMessage = R.string.dialog_premium_item_description_fakestore;
					break;
				case SMS_STORAGE:
					tMessage = R.string.dialog_premium_item_description_smsstorage;
					break;
				case APP_LOCKER:
					tMessage = R.string.dialog_premium_item_description_applocker;
					break;
				}

				if (tMessage != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PremiumUpgradeActivity.this);
					// The title comes from lHeadersIds by ordinal. For example, BREAKIN has
					// ordinal 1 and gets the breakin header.
					builder.setTitle(lHeadersIds[type.ordinal()])
							.setMessage(PremiumUpgradeActivity.this.getResources().getText(tMessage))
							.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
				}
			}
		};

		LayoutInflater tInflater = LayoutInflater.from(this);
		for (int i = 0; i < lHeadersIds.length; i++) {
			// Inflated without a parent; addView below attaches the row to the list.
			View view = tInflater.inflate(R.layout.premium_features_list_item, null);
			ImageView tImageFeature = (ImageView) view.findViewById(R.id.featureImage);
			tImageFeature.setImageDrawable(getResources().getDrawable(lImagesIds[i]));

			TextView textViewHeader = (TextView) view.findViewById(R.id.featureHeader);
			textViewHeader.setText(lHeadersIds[i]);

			TextView textViewDescriptions = (TextView) view.findViewById(R.id.featureDescription);
			textViewDescriptions.setText(lDescriptionsIds[i]);

			// The tag carries the feature type that the shared click listener casts back to choose
			// the dialog text.
			view.setTag(FeatureType.values()[i]);
			view.setOnClickListener(tListener);
			mPremiumFeaturesList.addView(view);
		}
		mPremiumFeaturesList.invalidate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		case android.R.id.home:
			// The home/up button closes this screen rather than starting a parent activity.
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void refreshSubscriptionStatusFromServer() {
		// Without a network connection nothing is requested, and the locally stored status stands.
		if (Common.isNetworkConnected(getApplicationContext())) {
			AuthApiClient.postGetTimestamp(checkSubscriptionHandler);
		}
	}
}
