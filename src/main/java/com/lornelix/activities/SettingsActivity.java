/*
 * Builds a settings screen by inflating one row per option into six section layouts; each row has
 * a title, an optional description, an optional checkbox and a divider below it. Toggle rows flip
 * their checkbox on click and write the new state to the "always_safe_prefs" preferences. Action
 * rows start other activities or dialogs. Results from the device-admin prompt, the ringtone
 * picker and the two password flows come back through onActivityResult, keyed by the REQUEST_CODE_
 * constants, and depend on mCurrentCheck or mCurrentDescription having been set by the row that
 * started them. When the activity is destroyed, the stored "stealth" flag is applied to the
 * launcher alias.
 */
package com.lornelix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.lornelix.R;
import com.lornelix.activities.asynctasks.ChangePasswordAsyncTask;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.receivers.AlwaysSafeAdminReceiver;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.NotificationBuilder;
import com.lornelix.utils.PremiumMaintenance;

public class SettingsActivity extends AlwaysSafeBaseActivity {

	/**
	 * Fallback shown on the notification text row when no "notification" preference has been
	 * stored yet.
	 */
	public static final String NOTIFICATION_SMS_CALL_DEFAULT_TEXT = "New sms or call";
	/**
	 * Together with REQUEST_CODE_CHANGE_PASSWORD below, these values must all differ, because
	 * onActivityResult tells the four flows apart only by this number.
	 */
	protected static final int REQUEST_CODE_ENABLE_ADMIN = 15;
	protected static final int REQUEST_CODE_RINGTONE_PICKER = 123;
	protected static final int REQUEST_CODE_CREATE_NEW_STORE_PASSWORD = 998;

	/**
	 * Section containers from activity_settings; initLayouts fills each one with rows through
	 * addViewToLayout.
	 */
	private LinearLayout mPremiumLayout;
	private LinearLayout mSecurityLayout;
	private LinearLayout mDashboardLayout;
	private LinearLayout mPasswordLayout;
	private LinearLayout mNotificatonLayout;
	private LinearLayout mAboutLayout;

	/**
	 * Shared between rows. addViewToLayout leaves it on the last inflated checkbox, and setAdmin
	 * and the content notification listener reassign it. The admin result in onActivityResult
	 * relies on setAdmin having pointed it at the admin row.
	 */
	private CheckBox mCurrentCheck;
	private Vibrator vibra;
	private PremiumMaintenance mPremiumMaintenance;
	private SharedPreferences mPreferences;
	/**
	 * Set by the sound row's click just before the ringtone picker starts, so the picker result
	 * can update that row's text.
	 */
	private TextView mCurrentDescription;
	protected static final int REQUEST_CODE_CHANGE_PASSWORD = 999;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setupActionBar();
		// Opened before initLayouts because the row builders read their initial checkbox states
		// from these preferences.
		mPreferences = getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE);

		initLayouts();
		
		vibra = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// These are assigned after the rows are built. That works because they are only used
		// inside click listeners, which cannot fire before onCreate returns.
		mPremiumMaintenance = PremiumMaintenance.getInstance(getApplicationContext());
	}

	private void initLayouts(){
		mPremiumLayout = ((LinearLayout) findViewById(R.id.premium_settings));
		mSecurityLayout = ((LinearLayout) findViewById(R.id.security_settings));
		mDashboardLayout = ((LinearLayout) findViewById(R.id.dashboard_settings));
		mPasswordLayout = ((LinearLayout) findViewById(R.id.password_settings));
		mNotificatonLayout = ((LinearLayout) findViewById(R.id.notifications_settings));
		mAboutLayout = ((LinearLayout) findViewById(R.id.about_settings));

		// The order of these calls is the order in which the rows appear within each section.
		addOnlineSettingsView();
		
		addNewVaultSettingsView();
		addBreakInSettingsView();
		addStealthSettingsView();

		addAdministratorSettingsView();
		addGoogleTrackingSettingsView();
		addContentNotificationSettingsView();
		addPasswordSettingsView();
		
		addShareAppView();
		addAppVersionView();

		// Notification rows are added only on devices with telephony; otherwise their section
		// header is hidden.
		boolean isTelephonyAvailable = Common.isTelephonyAvailable(this);
		
		if (isTelephonyAvailable) {
			addGeneralNotificationSettngsView();
			addNotificationTextSettingsView();
			addNotificationSoundSettingsView();
			addNotificationVibrateSettingsView();
		} else {
			((TextView) findViewById(R.id.setting_section_callmessages_notification)).setVisibility(View.GONE);
		}
	}
	
	private void addOnlineSettingsView(){
		String tTitle = getResources().getString(R.string.settings_premium_online);
		// An empty description makes addViewToLayout hide the description view, so this row shows
		// only its title.
		String tDescription = new String();
		
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				Intent loginIntent = new Intent(SettingsActivity.this, OnlineLoginActivity.class);
				startActivity(loginIntent);
			}
		};

		addViewToLayout(tTitle, tDescription, mPremiumLayout, false, false, tListener);
	}
	
	private void addNewVaultSettingsView(){
		String tTitle = getResources().getString(R.string.settings_premium_new);
		String tDescription = getResources().getString(R.string.settings_premium_new_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);

				// Non-premium users get the upgrade dialog instead of the password screen; the
				// same gate guards the break-in and stealth rows.
				if (mPremiumMaintenance.isPremium()) {
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					intent.putExtra("createNewStorePassword", true);
					// The entered password returns as the "newPassword" extra and is handled under
					// REQUEST_CODE_CREATE_NEW_STORE_PASSWORD in onActivityResult.
					startActivityForResult(intent, REQUEST_CODE_CREATE_NEW_STORE_PASSWORD);
				} else {
					mPremiumMaintenance.createUpgradeNeededDialog(SettingsActivity.this, false, false).show();
				}
			}
		};

		addViewToLayout(tTitle, tDescription, mPremiumLayout, false, false, tListener);
	}

	private void addBreakInSettingsView(){
		String tTitle = getResources().getString(R.string.settings_premium_breakin);
		String tDescription = getResources().getString(R.string.settings_premium_breakin_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);

				if (mPremiumMaintenance.isPremium()) {
					// v is the clicked row. Its checkbox is not clickable, so the listener flips
					// it here and then stores the new value.
					CheckBox tCheck = ((CheckBox) v.findViewById(R.id.settings_check));
					tCheck.setChecked(!tCheck.isChecked());

					// commit writes the preference synchronously before the listener returns.
					mPreferences.edit().putBoolean("log_breakin_attempts", tCheck.isChecked()).commit();

				} else {
					mPremiumMaintenance.createUpgradeNeededDialog(SettingsActivity.this, false, false).show();
				}
			}
		};

		// The row starts unchecked when the key has never been written.
		boolean isChecked = mPreferences.getBoolean("log_breakin_attempts", false);

		addViewToLayout(tTitle, tDescription, mPremiumLayout, true, isChecked, tListener);
	}

	private void addStealthSettingsView(){ 
		String tTitle = getResources().getString(R.string.settings_premium_stealth);
		String tDescription = getResources().getString(R.string.settings_premium_stealth_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);

				if (mPremiumMaintenance.isPremium()) {
					CheckBox tCheck = ((CheckBox) v.findViewById(R.id.settings_check));
					// The toast is shown on both enabling and disabling; the setting itself takes
					// effect in onDestroy through checkIsStealthModeEnabled.
					Toast.makeText(SettingsActivity.this, R.string.reboot_may_be_required, Toast.LENGTH_SHORT).show();
					tCheck.setChecked(!tCheck.isChecked());
					mPreferences.edit().putBoolean("stealth", tCheck.isChecked()).commit();
				} else {
					mPremiumMaintenance.createUpgradeNeededDialog(SettingsActivity.this, false, false).show();
				}
			}

		};
		
		boolean isChceckChecked = mPreferences.getBoolean("stealth", false);
		addViewToLayout(tTitle, tDescription, mPremiumLayout, true, isChceckChecked, tListener);
	}

	private void addAdministratorSettingsView(){
		String tTitle = getResources().getString(R.string.settings_security_administrator);
		String tDescription = getResources().getString(R.string.settings_security_administrator_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				// setAdmin decides from the checkbox's current state whether to request or drop
				// admin rights.
				setAdmin(v);
			}

		};
		
		boolean isChceckChecked = mPreferences.getBoolean("admin", false);
		addViewToLayout(tTitle, tDescription, mSecurityLayout, true, isChceckChecked, tListener);
	}

	private void addGoogleTrackingSettingsView(){
		String tTitle = getResources().getString(R.string.settings_google_tracking);
		String tDescription = getResources().getString(R.string.settings_google_tracking_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox tCheck = ((CheckBox) v.findViewById(R.id.settings_check));
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);

				// The stored flag means opted out, so the checkbox shows its inverse. For example,
				// stored false shows checked; a click stores true, opts out of analytics and
				// unchecks the box.
				boolean isDisabled = mPreferences.getBoolean("googleAnalyticsDisabled", false);
				
				isDisabled = !isDisabled;
				mPreferences.edit().putBoolean("googleAnalyticsDisabled", isDisabled).commit();
				GoogleAnalytics.getInstance(SettingsActivity.this).setAppOptOut(isDisabled);

				tCheck.setChecked(!isDisabled);
			}

		};
		
		boolean isChceckChecked = mPreferences.getBoolean("googleAnalyticsDisabled", false);
		// Inverted for the same reason: the checkbox shows tracking enabled, while the key records
		// it disabled.
		addViewToLayout(tTitle, tDescription, mSecurityLayout, true, !isChceckChecked, tListener);
	}

	private void addShareAppView(){
		String tTitle = getResources().getString(R.string.settings_share);
		String tDescription = getResources().getString(R.string.settings_share_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				Common.shareApp(SettingsActivity.this);
			}

		};

		addViewToLayout(tTitle, tDescription, mAboutLayout, false, false, tListener);
	}
	
	private void addAppVersionView(){
		String tTitle = getResources().getString(R.string.settings_app_version);
		String tDescription = getResources().getString(R.string.settings_app_version_details);
		
		try {
			// Appends versionName to the localized prefix; if either lookup throws, the
			// description keeps only the prefix.
			tDescription +=  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Passing a null listener leaves the version row without a click handler.
		addViewToLayout(tTitle, tDescription, mAboutLayout, false, false, null);
	}
	
	private void setAdmin(View v) {
		mCurrentCheck = ((CheckBox) v.findViewById(R.id.settings_check));
		final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		final ComponentName devAdminReceiver = new ComponentName(this, AlwaysSafeAdminReceiver.class.getName());
		
		// The checkbox still holds the old state here. Unchecked means admin is not active, so the
		// system prompt is opened; checked means it is active, so it is removed at once.
		if (!mCurrentCheck.isChecked()) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
			startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
		} else {
			dpm.removeActiveAdmin(devAdminReceiver);
		}

		// Re-read the admin state shortly afterwards and sync the checkbox and preference with it
		new Thread() {
			@Override
			public void run() {
				try {
					// After 100 ms the checkbox and preference are reset from isAdminActive. In
					// the enable branch, onActivityResult also writes the result when the system
					// prompt returns.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// post runs the update on the UI thread, where Android requires view changes to
				// happen; this background thread only waits.
				mCurrentCheck.post(new Runnable() {
					@Override
					public void run() {
						mCurrentCheck.setChecked(dpm.isAdminActive(devAdminReceiver));
						mPreferences.edit().putBoolean("admin", mCurrentCheck.isChecked()).commit();
					}
				});
			}
		}.start();
	}
	
	private void addContentNotificationSettingsView() {
		String tTitle = getResources().getString(R.string.settings_dashboard_notification);
		String tDescription = getResources().getString(R.string.settings_dashboard_notification_desc);
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);

				// Reassigns the shared mCurrentCheck to this row's checkbox before toggling it.
				mCurrentCheck = ((CheckBox) v.findViewById(R.id.settings_check));
				mCurrentCheck.setChecked(!mCurrentCheck.isChecked());
				
				mPreferences.edit().putBoolean("content_notifs", mCurrentCheck.isChecked()).commit();
			}
		};

		addViewToLayout(tTitle, tDescription, mDashboardLayout, true, mPreferences.getBoolean("content_notifs", false), tListener);
	}
	
	private void addPasswordSettingsView() {
		String tTitle = getResources().getString(R.string.settings_password);
		String tDescription = new String();
		
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				
				// LoginActivity is asked for a password change; the new password returns as
				// "newPassword" under REQUEST_CODE_CHANGE_PASSWORD.
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class); 
				intent.putExtra("changePassword", true);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
			}
			
		}; 
		
		addViewToLayout(tTitle, tDescription, mPasswordLayout, false, false, tListener);
	}
	
	private void addGeneralNotificationSettngsView(){
		String tTitle = getResources().getString(R.string.settings_notifications_general);
		final String[] tTypeArray = { 
				getResources().getString(R.string.large_icon),
				getResources().getString(R.string.small_icon),
				getResources().getString(R.string.no_alert) };
		
		// The stored int indexes the array directly, so it must stay between 0 and 2. A missing
		// key gives 0, the large icon label.
		String tDescription = tTypeArray[this.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE).getInt("notification_type", 0)];
		
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				showNotificationTypeDialog(tTypeArray, v);
			}
		};

		addViewToLayout(tTitle, tDescription, mNotificatonLayout, false, false, tListener);
	}

	private void showNotificationTypeDialog(final String[] pTypeArray, final View v) {
		
		// Read here but not passed to the dialog, so no current choice is marked in the list.
		int currentNotificationType = this.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE).getInt("notification_type", 0);
		
		new AlertDialog.Builder(SettingsActivity.this)
				.setItems(pTypeArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list position becomes an enum value by ordinal, which relies on
						// NotificationType declaring its values in the same order as pTypeArray.
						NotificationBuilder.NotificationType tType = NotificationBuilder.NotificationType.values()[which];
						NotificationBuilder tBuilder = new NotificationBuilder(SettingsActivity.this);
						// The choice is passed to NotificationBuilder. This method does not write
						// "notification_type" itself, yet that key is what the row reads when it
						// is rebuilt.
						tBuilder.setNotificationType(tType);
						// After the dialog closes, the row's description is updated through the
						// captured row view v.
						dialog.cancel();
						((TextView) v.findViewById(R.id.settings_description)).setText(pTypeArray[which]);
					}
				}).setTitle(R.string.notification_type).show();
	}
	
	private void addNotificationTextSettingsView(){
		String tTitle = getResources().getString(R.string.settings_notifications_text);
		// Shows the stored text, or the default constant when none has been saved.
		String tDescription = this.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE).getString("notification", NOTIFICATION_SMS_CALL_DEFAULT_TEXT);
		
		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				showNotificationNameDialog(v);
			}
		};

		addViewToLayout(tTitle, tDescription, mNotificatonLayout, false, false, tListener);
	}
	
	private void showNotificationNameDialog(final View v){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.type_notification_text);
		builder.setCancelable(true);

		// The field starts empty, so pressing OK without typing stores an empty string, and the
		// next time the screen is built this row shows no description.
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						NotificationBuilder tBuilder = new NotificationBuilder(SettingsActivity.this);
						tBuilder.setNotificationText(input.getText().toString());
						((TextView) v.findViewById(R.id.settings_description)).setText(input.getText().toString());
						
						// Saved under "notification", the same key addNotificationTextSettingsView
						// reads for the row's description.
						mPreferences.edit().putString("notification", input.getText().toString()).commit();
					}
				});

		// The cancel handler does nothing beyond the dialog's own dismissal.
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.show();
	}
	
	private void addNotificationSoundSettingsView(){
		String tTitle = getResources().getString(R.string.settings_notifications_sound);
		// Kept if the block below throws before assigning a title.
		String tDescription = "No ringtone";

		// A NullPointerException anywhere in this block, for example getTitle on a null Ringtone,
		// is swallowed and leaves "No ringtone" as the description.
		try {
			NotificationBuilder tBuilder = new NotificationBuilder(SettingsActivity.this);
			Uri tRingUri = tBuilder.getNotificationRingtone();
			if(tRingUri!=null){
				tDescription = RingtoneManager.getRingtone(this, tRingUri).getTitle(this);
			}else{
				tDescription = getString(R.string.settings_notifications_sound_silent);
			}
		} catch (NullPointerException e) {

		}

		View.OnClickListener tListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				// Captured before the picker starts so onActivityResult knows which TextView to
				// update.
				mCurrentDescription = ((TextView) v.findViewById(R.id.settings_description));
				startRingtonePicker();
			}
		};

		addViewToLayout(tTitle, tDescription, mNotificatonLayout, false, false, tListener);
	}
	
	private void startRingtonePicker() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		Uri tCurrentUri = new NotificationBuilder(this).getNotificationRingtone();

		// With the silent option shown, the picker can return a null URI, which onActivityResult
		// shows as the silent label.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tCurrentUri);
		// The system default notification sound is offered as the "default" entry, while the
		// stored ringtone is pre-selected as the existing one.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		startActivityForResult(intent, REQUEST_CODE_RINGTONE_PICKER);
	}
	
	private void addNotificationVibrateSettingsView(){
		String tTitle = getResources().getString(R.string.settings_notifications_vibrate);
		View.OnClickListener tListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				
				CheckBox tCheck = ((CheckBox) v.findViewById(R.id.settings_check));
				// The checkbox is toggled first, so the description and the stored value below
				// both use the new state.
				tCheck.setChecked(!tCheck.isChecked());
				
				((TextView) v.findViewById(R.id.settings_description)).setText(tCheck.isChecked()?R.string.on:R.string.off);
				
				// Stored under "vibrate", which also sets the row's initial on/off text when the
				// screen is rebuilt.
				mPreferences.edit().putBoolean("vibrate", tCheck.isChecked()).commit();
			}
		};

		boolean isChceckChecked = mPreferences.getBoolean("vibrate", false);		
		// The description mirrors the checkbox as the localized on or off text.
		addViewToLayout(tTitle, isChceckChecked?getString(R.string.on):getString(R.string.off), mNotificatonLayout, true, isChceckChecked, tListener);
	}
	
	private void addViewToLayout(String pTitle, String pDescription, LinearLayout pLayout, boolean pIsCheckable, boolean isChceckChecked, OnClickListener pListener) {
		// Inflated against pLayout so the row gets that parent's layout params, but not attached
		// here; addView below attaches it.
		RelativeLayout tLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.settings_item, pLayout, false);
		((TextView) tLayout.findViewById(R.id.settings_title)).setText(pTitle);
		
		// pDescription must not be null; callers pass an empty string to hide the description
		// view.
		if(pDescription.length()>0){
			((TextView) tLayout.findViewById(R.id.settings_description)).setText(pDescription);
		}else{
			((TextView) tLayout.findViewById(R.id.settings_description)).setVisibility(View.GONE);
		}
		
		mCurrentCheck = ((CheckBox) tLayout.findViewById(R.id.settings_check));
		// Neither focusable nor clickable, so touches reach the row's listener, which toggles the
		// box itself.
		mCurrentCheck.setFocusable(false);
		// INVISIBLE still reserves the checkbox's space in the row, unlike GONE.
		mCurrentCheck.setVisibility(pIsCheckable ? View.VISIBLE : View.INVISIBLE);
		mCurrentCheck.setChecked(isChceckChecked);
		mCurrentCheck.setClickable(false);
		
		if(pListener!=null){
			tLayout.setOnClickListener(pListener);
		}
		
		pLayout.addView(tLayout);

		View tLine = new View(this);
		// A 1-pixel light grey divider follows every row, including the last in a section.
		tLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		tLine.setBackgroundColor(Color.LTGRAY);
		pLayout.addView(tLine);
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Applies the app's action bar font before enabling the Up button.
		Common.setActionBarFont(this);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// true marks the Up press as handled; other items fall through to the superclass result.
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// Applies the "stealth" preference to the launcher alias each time the screen is
		// destroyed, before the superclass teardown.
		checkIsStealthModeEnabled();
		super.onDestroy();
	}
	
	/**
	 * With "stealth" true, the launcher alias of SplashscreenActivity is disabled. Otherwise it goes back to its
	 * manifest default. DONT_KILL_APP keeps the running process alive across the change.
	 */
	private void checkIsStealthModeEnabled() {
		SharedPreferences tPreferences = getSharedPreferences("always_safe_prefs",Context.MODE_PRIVATE);
		// The alias is disabled only when "stealth" exists and is true; in every other case it
		// returns to its manifest default.
		if (tPreferences.contains("stealth")
				&& tPreferences.getBoolean("stealth", false)) {
			PackageManager p = getPackageManager();
			p.setComponentEnabledSetting(new ComponentName(getApplicationContext(),
							com.lornelix.activities.SplashscreenActivity.LAUNCHER_ALIAS),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} else {
			PackageManager p = getPackageManager();
			p.setComponentEnabledSetting(new ComponentName(getApplicationContext(),
							com.lornelix.activities.SplashscreenActivity.LAUNCHER_ALIAS),
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mCurrentCheck is the admin row's checkbox here, set by setAdmin before the prompt was
		// launched. Any result other than RESULT_OK unchecks it.
		if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
			if (resultCode == Activity.RESULT_OK) {
				mCurrentCheck.setChecked(true);
			} else {
				mCurrentCheck.setChecked(false);
			}
			mPreferences.edit().putBoolean("admin", mCurrentCheck.isChecked()).commit();
		} else if (requestCode == REQUEST_CODE_RINGTONE_PICKER) {
			// A cancelled picker changes nothing. An OK result with a null URI means silent, which
			// is still stored.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				NotificationBuilder tBuilder = new NotificationBuilder(SettingsActivity.this);
				tBuilder.setNotificationRingtone(ringtone);
				
				if (ringtone != null) {
					Ringtone r = RingtoneManager.getRingtone(this, ringtone);
					// Updates the TextView that the sound row saved in mCurrentDescription before
					// launching the picker.
					mCurrentDescription.setText(r.getTitle(this));
				} else {
					mCurrentDescription.setText(getString(R.string.settings_notifications_sound_silent));
				}
			}
		}else if(requestCode == REQUEST_CODE_CHANGE_PASSWORD){
			if (resultCode == Activity.RESULT_OK) {
				// A null password is skipped. Otherwise ChangePasswordAsyncTask runs with it off
				// the UI thread.
				String newPass = data.getStringExtra("newPassword");
				if(newPass != null){
					ChangePasswordAsyncTask task = new ChangePasswordAsyncTask(newPass, this);
					task.execute();
				}
			}
		}else if(requestCode == REQUEST_CODE_CREATE_NEW_STORE_PASSWORD){
			if (resultCode == Activity.RESULT_OK) {
				String newPass = data.getStringExtra("newPassword");
				if(newPass != null){
					try {
						// Any exception is only printed, so the user gets no message when the key
						// cannot be created.
						EncryptionManager.getInstance().createKeyForFakeStore(newPass);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}		
		// The superclass still receives every result, including the four request codes handled
		// above.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
