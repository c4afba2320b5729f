/*
 * Keypad PIN screen that, depending on intent extras, checks a password and then opens the main
 * menu, a redirect target or a locked app, or walks the user through entering and confirming a new
 * password. onCreate picks the mode and installs the matching OK listener. The define-password
 * steps swap that listener again, carrying the first entry in tmpPassword until it is confirmed.
 * Wrong entries can start a background break-in record, with a front-camera photo when one opens.
 * A successful plain login may first reprocess photo thumbnails on a worker thread, and onDestroy
 * toggles a launcher alias from the stealth preference.
 */
package com.lornelix.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.lornelix.AlwaysSafeApplication;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.services.AppLockerService;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PhotoHandler;
import com.lornelix.utils.PremiumMaintenance;
import com.testflightapp.lib.TestFlight;

import java.io.IOException;
import java.util.Date;

/**
 * Contains keypad for entering password (defining password for the first use).
 */
@SuppressLint("NewApi")
public class LoginActivity extends AlwaysSafeBaseActivity {

	private EncryptionManager eManager;
	public final static String TAG = "LoginActivity";
	private Button buttonOK;
	private ImageButton buttonBackspace;

	private TextView header;
	private Constants.RedirectFromLoginTo redir;

	/**
	 * Created only in the change-password and create-store modes; the confirm step puts the new
	 * password in it and returns it as the activity result.
	 */
	private Intent returnIntent;

	private boolean changingPassword;
	private boolean creatingNewPassword;
	private Vibrator vibra;
	/**
	 * First entry of a new password, held between the first step and the confirm step and compared
	 * against the second entry.
	 */
	private String tmpPassword;

	private EditText passwordField;

	private TextView prompt;

	private SharedPreferences prefs;

	/**
	 * Read once in onCreate, so changing the preference takes effect only on the next launch of
	 * this screen.
	 */
	private boolean saveBreakInAttempts;

	private Camera mCamera;

	private ActionBar mActionBar;

	/**
	 * Starts true and is only ever cleared, by prepareCamera, when no front camera is found or it
	 * cannot be opened.
	 */
	private boolean facingCameraExists = true;

	/**
	 * Index returned by findFrontFacingCamera, or -1 when none was found.
	 */
	private int mCameraID;

	private boolean loginFromDialer = false;
	private boolean fromAppLocker = false;
	
	private OnKeyboradButtonClickListener keyboardListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AlwaysSafeApplication) getApplication())
				.checkExternalStorageAvailable();
		// Without external storage the screen shows a message and closes before any layout or
		// listener is set up.
		if (!((AlwaysSafeApplication) getApplication())
				.isExternalStorageAvailable()) {
			Toast.makeText(getApplicationContext(),
					R.string.problem_with_external_storage, Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		setContentView(R.layout.activity_login);

		// Initialises these singletons before anything below reads from them.
		FilesProvider.getInstance();
		DAOFactory.getInstance(getApplicationContext());

		prefs = getSharedPreferences("always_safe_prefs", MODE_PRIVATE);
		saveBreakInAttempts = prefs.getBoolean("log_breakin_attempts", false);

		// get the vibra object from system to customize vibration on keypad
		vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		Common.setActionBarFont(this);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		

		header = (TextView) findViewById(R.id.textViewHeaderLogin);
		header.setTypeface(Common.fontIstok);
		prompt = (TextView) findViewById(R.id.textViewPromptLogin);
		prompt.setTypeface(Common.fontIstok);

		// specify where user should be redirected from here (to what activity)
		// the default value of redir is NOWHERE, which means user is
		// redirected to MainMenuActivity
		redir = Constants.RedirectFromLoginTo.values()[getIntent().getIntExtra(
				"contact_history", Constants.RedirectFromLoginTo.NOWHERE
						.ordinal())];

		// checks if user pressed password change button
		changingPassword = getIntent()
				.getBooleanExtra("changePassword", false);

		creatingNewPassword = getIntent().getBooleanExtra(
				"createNewStorePassword", false);

		loginFromDialer = getIntent().getBooleanExtra("loginFromDialer", false);
		fromAppLocker = getIntent().getBooleanExtra("from_applocker", false);
		// and sets onClickListeners on all keys on a numpad on a keypad
		keyboardListener = new OnKeyboradButtonClickListener();

		// Button index matches its digit, so the loop's i doubles as the digit stored in each tag.
		int[] keyboardButtonsIds = { R.id.buttonLogin0, R.id.buttonLogin1, R.id.buttonLogin2,
				R.id.buttonLogin3, R.id.buttonLogin4, R.id.buttonLogin5,
				R.id.buttonLogin6, R.id.buttonLogin7, R.id.buttonLogin8,
				R.id.buttonLogin9 };

		for (int i = 0; i < keyboardButtonsIds.length; i++) {
			Button tKey = (Button) findViewById(keyboardButtonsIds[i]);
			tKey.setTag(i);
			tKey.setOnClickListener(keyboardListener);
			tKey.setTypeface(Common.fontIstok);
		}

		buttonOK = (Button) findViewById(R.id.buttonLoginOK);
		// OK gets its own listeners below, so the keypad listener never reads this tag.
		buttonOK.setTag(10);
		buttonOK.setTypeface(Common.fontIstok);
		passwordField = (EditText) findViewById(R.id.editTextPassword);
		// Disabling focus keeps the system keyboard out, so only the on-screen keypad and
		// backspace edit the field.
		passwordField.setEnabled(false);
		passwordField.setFocusable(false);
		passwordField
				.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		passwordField.setTypeface(Common.fontIstok);

		buttonBackspace = (ImageButton) findViewById(R.id.imageButtonBackspace);
		buttonBackspace.setOnClickListener(new BackspaceButtonClickListener());

		// Long press clears the whole entry at once; returning true stops the short-click handler
		// from also firing.
		buttonBackspace.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				passwordField.setText("");
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				return true;
			}
		});

		/*
		 * depending on what activity we are coming from and what we want to
		 * achieve - set different OnClickListeners for the ok button and change
		 * header and prompt
		 */
		if (loginFromDialer) {
			Intent intent = new Intent(getApplicationContext(),
					MainMenuActivity.class);
			startActivity(intent);
			finish();
		} else if (redir != Constants.RedirectFromLoginTo.NOWHERE) {
			final Intent redirectIntent = new Intent();

			// The int extra was used as an ordinal into the enum values, defaulting to NOWHERE.
			// Only CONTACT_HISTORY and DASHBOARD give redirectIntent a target class.
			switch (redir) {

			case CONTACT_HISTORY:
				redirectIntent.setClass(this, SmsCallActivity.class);
				redirectIntent.putExtra("contact_id",
						getIntent().getLongExtra("contact_id", 0));
				redirectIntent.putExtra("contact_number", getIntent()
						.getStringExtra("contact_number"));
				break;

			case DASHBOARD:
				redirectIntent.setClass(this, DashboardActivity.class);
				break;
			default:
				break;
			}

			buttonOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					// eManager is assigned further down in onCreate, which finishes before any
					// click can arrive.
					if (eManager.validateMainPassword(passwordField.getText()
							.toString())) {
						startActivity(redirectIntent);
						finish();
					} else {
						// A break-in is recorded only when the preference is on and the device
						// reports a camera; takeBreakInPhoto relies on that check.
						if (saveBreakInAttempts
								&& getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA)) {
							takeBreakInPhoto(passwordField.getText()
									.toString());
						}
						passwordField.setText("");
						Toast.makeText(getApplicationContext(),
								"Wrong password!", Toast.LENGTH_LONG).show();
					}
				}
			});

			// if user wants to change password
		} else if (changingPassword) {
			returnIntent = new Intent();
			header.setText(R.string.activity_login_header_changing_password);
			prompt.setText(R.string.activity_login_enter_old_password);

			buttonOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					if (eManager.validateMainPassword(passwordField.getText()
							.toString())) {
						passwordField.setText("");
						// A correct old password moves on to the two-step entry of the new one,
						// which ends by returning it through returnIntent.
						setActivityForFirstStepDefiningPassword();
					} else {
						passwordField.setText("");
						Toast.makeText(getApplicationContext(),
								"Wrong password!", Toast.LENGTH_LONG).show();
					}
				}
			});
			// if user wants to create password
		} else if (creatingNewPassword) {
			// Installs the first-step listener, then replaces the header and prompt that method
			// set with the create-store texts.
			setActivityForFirstStepDefiningPassword();
			returnIntent = new Intent();
			header.setText(R.string.activity_login_header_create_new_store);
			prompt.setText(R.string.activity_login_enter_new_store_password);
		} else if (fromAppLocker) {
			setApplockerOKListener();
		} else {
			buttonOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					// This branch checks with validatePassword, while the other branches use
					// validateMainPassword.
					if (eManager.validatePassword(passwordField.getText()
							.toString())) {
						checkSharedPrefs();
					} else {
						if (saveBreakInAttempts
								&& getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA)) {
							takeBreakInPhoto(passwordField.getText()
									.toString());
						}
						passwordField.setText("");
						Toast.makeText(getApplicationContext(),
								"Wrong password!", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// When keysExist is false, the code just below calls
		// setActivityForFirstStepDefiningPassword, replacing whichever OK listener a branch above
		// installed and resetting header and prompt.
		eManager = EncryptionManager.getInstance(getApplicationContext());

		// check if keys already exist and if they do - skip the defining
		// password step
		if (eManager.keysExist()) {
			// Runs only when keys already exist; any failure is printed and the login screen
			// carries on.
			try {
				PremiumMaintenance.getInstance(getApplicationContext())
						.validateSubscriptionStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// introduce user to app and set up the password
			setActivityForFirstStepDefiningPassword();
		}
		// The redirect mode is not excluded here, so it also prepares an interstitial.
		if (!changingPassword && !creatingNewPassword && !loginFromDialer && !fromAppLocker) {
			Log.v(TAG, "no special action intended");
			AdHelper.prepareInterstitial(this);
		}
	}

	/**
	 * Mirrors the plain login listener, but a correct main password launches the locked app
	 * instead of the main menu.
	 */
	private void setApplockerOKListener() {
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				if (eManager.validateMainPassword(
						passwordField.getText().toString())) {
					runLockedTask();
				} else {
					if (saveBreakInAttempts
							&& getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_CAMERA)) {
						takeBreakInPhoto(passwordField.getText()
								.toString());
					}
					passwordField.setText("");
					Toast.makeText(getApplicationContext(),
							"Wrong password!", Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}

	private void runLockedTask(){
		// Both names come from the intent extras that started this screen.
		String packageName = getIntent().getStringExtra(
				"package_name");
		String activityName = getIntent().getStringExtra(
				"activity_name");

		// Builds an explicit launcher intent for the given component. NEW_TASK with
		// RESET_TASK_IF_NEEDED starts it in its own task rather than on top of this one.
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.setClassName(packageName, activityName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Set before launching, so the flag is already true when the locked app starts.
		AppLockerService.setPasswordChecked(true);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback when the named activity cannot be started: use the package's own launch
			// intent. If that also fails, the error is only reported and logged.
			intent = getPackageManager()
					.getLaunchIntentForPackage(packageName);
			try {
				startActivity(intent);
			} catch (Exception e1) {
				TestFlight.passCheckpoint(e1.toString());
				e1.printStackTrace();
			}
		}
		// Reached whether or not either launch succeeded, so this screen always closes.
		finish();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void takeBreakInPhoto(final String password) {
			// Camera access and the database write happen off the UI thread in TakePhotoAsyncTask.
			TakePhotoAsyncTask task = new TakePhotoAsyncTask();
			task.execute(password);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void prepareCamera() {
		// Without a camera feature this returns early, leaving facingCameraExists true and mCamera
		// unset; callers check the same feature first.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return;
		}
		mCameraID = findFrontFacingCamera();
		if (mCameraID < 0){
			facingCameraExists = false;
		} else {
			try {
				// Camera.open throws a RuntimeException when the camera is busy or unavailable;
				// that case is handled the same as having no front camera.
				mCamera = Camera.open(mCameraID);
			} catch (RuntimeException e) {
				facingCameraExists = false;
			}
		}
	}
	
	private void createKeys(){
		// tmpPassword holds the confirmed password from the second step. When the keys can't be
		// stored, the user stays here and starts again from step one.
		if (!eManager.defineKeys(tmpPassword)) {
			passwordField.setText("");
			setActivityForFirstStepDefiningPassword();
			Toast.makeText(getApplicationContext(), R.string.keys_not_created, Toast.LENGTH_LONG).show();
			return;
		}
		// On success the new store opens straight in the main menu and this screen closes.
		Toast.makeText(getApplicationContext(),
				R.string.password_created,
				Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(LoginActivity.this,
				MainMenuActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets the view of an activity for first step of defining password.
	 */
	private void setActivityForFirstStepDefiningPassword() {
		// Only the header depends on the mode; the prompt is the same in all three.
		if (changingPassword)
			header.setText(R.string.activity_login_header_changing_password);
		else if (creatingNewPassword)
			header.setText(R.string.activity_login_header_create_new_store);
		else
			header.setText(R.string.activity_login_header_first_step);
		prompt.setText(R.string.activity_login_enter_new_password);

		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
				// The field is cleared before validation, so a rejected entry has to be typed
				// again from the start.
				tmpPassword = passwordField.getText().toString();
				passwordField.setText("");
				// Minimum length is four digits. For example, "123" is rejected with a message and
				// the screen stays on step one, while "1234" goes on to the in-use check.
				if (tmpPassword.length() < 4) {
					Toast.makeText(
							getApplicationContext(),
							R.string.password_too_short,
							Toast.LENGTH_LONG).show();
				} else {
					// A new password that eManager reports as already in use is refused, and the
					// screen stays on step one.
					if (eManager.isPasswordInUse(tmpPassword)) {
						Toast.makeText(
								getApplicationContext(),
								R.string.password_already_in_use,
								Toast.LENGTH_LONG).show();
					} else {
						setActivityForSecondStepDefiningPassword();
					}
				}
			}
		});
	}

	/**
	 * Sets the view of an activity for second step of defining password.
	 */
	private void setActivityForSecondStepDefiningPassword() {
		prompt.setText(R.string.activity_login_confirm_new_password);

		// In these modes the confirmed password is only handed back to the caller; no keys are
		// defined here.
		if (changingPassword || creatingNewPassword) {
			buttonOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					if (tmpPassword.equals(passwordField.getText().toString())) {
						// A mismatch instead clears the field and restarts from step one, so
						// tmpPassword is overwritten by the next first entry.
						returnIntent.putExtra("newPassword", tmpPassword);
						setResult(RESULT_OK, returnIntent);
						finish();
					} else {
						passwordField.setText("");
						setActivityForFirstStepDefiningPassword();
						Toast.makeText(getApplicationContext(),
								R.string.passwords_do_not_match,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			// First-use path: a match defines the keys through createKeys.
			header.setText(R.string.activity_login_header_first_step);
			buttonOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					if (tmpPassword.equals(passwordField.getText()
							.toString())) {
						// createKeys either finishes the screen or drops back to step one. The
						// subscription check after it runs in both cases.
						createKeys();
						try {
							PremiumMaintenance
									.getInstance(getApplicationContext())
									.validateSubscriptionStatus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						passwordField.setText("");
						setActivityForFirstStepDefiningPassword();
						Toast.makeText(getApplicationContext(),
								R.string.passwords_do_not_match,
								Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy. The launcher alias is disabled when "stealth" is true and
		// reset to its manifest default otherwise. DONT_KILL_APP keeps the process alive across
		// the change.
		checkIsStealthModeEnabled();
		super.onDestroy();
	}

	/**
	 * Both branches target the same alias component; only the enabled state passed to the package
	 * manager differs.
	 */
	private void checkIsStealthModeEnabled() {
		SharedPreferences tPreferences = getSharedPreferences(
				"always_safe_prefs", MODE_PRIVATE);
		if (tPreferences.contains("stealth")
				&& tPreferences.getBoolean("stealth", false)) {
			PackageManager p = getPackageManager();
			ComponentName componentName = new ComponentName(
					this.getApplicationContext(), SplashscreenActivity.LAUNCHER_ALIAS);
			p.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} else {
			PackageManager p = getPackageManager();
			ComponentName componentName = new ComponentName(
					this.getApplicationContext(), SplashscreenActivity.LAUNCHER_ALIAS);
			p.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int findFrontFacingCamera() {
		// Stays -1 if no front camera is found or the lookup throws, which prepareCamera treats as
		// having no camera.
		int cameraId = -1;
		// Search for the front facing camera
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			// Stops at the first front-facing camera. For example, with a back camera at 0 and a
			// front one at 1, the result is 1.
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
		}

		return cameraId;
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			mCamera = null;
		}
		super.onPause();
	}

	/**
	 * Handles OnClick event for buttons that represents digits 0-9 on a keypad
	 * from login screen.
	 */
	class OnKeyboradButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the Integer digit set in onCreate. Appending it turns "12" plus a tap on
			// 3 into "123".
			int tag = (Integer) v.getTag();
			passwordField.setText(passwordField.getText().toString() + tag);
			vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
			// Moves the cursor to the end so the next digit is appended after the last one.
			passwordField.setSelection(passwordField.getText().toString()
					.length());
		}

	}

	/**
	 * Handles OnClick event for button that:
	 * <ul>
	 * <li>deletes one last character (backspace)</li>
	 * </ul>
	 * from login screen.
	 */
	class BackspaceButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String pass = passwordField.getText().toString();
			// On an empty field nothing is removed, but the vibration still fires.
			if (pass.length() > 0)
				passwordField.setText(pass.substring(0, pass.length() - 1));
			vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
			passwordField.setSelection(passwordField.getText().toString()
					.length());
		}
	}

	private void checkSharedPrefs() {
		SharedPreferences tPreferences = getSharedPreferences(
				"always_safe_prefs", MODE_PRIVATE);
		// Stores a default notification text only the first time, and never overwrites a value
		// that is already set.
		if (!tPreferences.contains("notification")) {
			tPreferences
					.edit()
					.putString("notification",
							"New sms or call").commit();
		}
		boolean isImagesProcessed = tPreferences.getBoolean(
				"processThumbnailsToJpeg", false);
		// Until reprocessing has stored a true result, each successful login runs it again before
		// the main menu opens.
		if (!isImagesProcessed) {
			Log.v("imagesPocessed", isImagesProcessed+"");
			ReprocessImagesThumbnails thread = new ReprocessImagesThumbnails();
			thread.start();
		} else {
			Intent intent = new Intent(LoginActivity.this,
					MainMenuActivity.class);
			startActivity(intent);
			finish();
		}
	}

	class ReprocessImagesThumbnails extends Thread {

		/**
		 * Created and dismissed only on the UI thread, through runOnUiThread.
		 */
		private ProgressDialog dialog;

		@Override
		public void run() {
			super.run();
			// Both runnables are posted to the UI thread in order, so the dialog exists before the
			// dismiss runnable checks it.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dialog = new ProgressDialog(LoginActivity.this);
					dialog.setCancelable(false);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setProgress(0);
					dialog.setTitle(R.string.reprocessing_images_dialog_title);
					dialog.setMessage(getString(R.string.reprocessing_images_dialog_message));
					dialog.show();
				}
			});
			SharedPreferences tPreferences = getSharedPreferences(
					"always_safe_prefs", MODE_PRIVATE);
			// Runs on this worker thread; its result decides whether the flag is saved as done or
			// left for the next login.
			boolean result = DAOFactory.getInstance(getApplicationContext())
					.getPhotoDao().reprocessThumbnailsToJpeg();
			tPreferences.edit()
					.putBoolean("processThumbnailsToJpeg", result).commit();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Navigation to the main menu happens only if the dialog is still showing when
					// reprocessing ends.
					if (dialog!= null && dialog.isShowing()) {
						dialog.dismiss();
						Intent intent = new Intent(LoginActivity.this,
								MainMenuActivity.class);
						startActivity(intent);
						finish();
					} 
				}
			});
		}

	}

	/**
	 * Masks every digit as an asterisk at once, rather than briefly showing the last typed
	 * character.
	 */
	class AsteriskPasswordTransformationMethod extends
			PasswordTransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new PasswordCharSequence(source);
		}

		/**
		 * Wraps the field's text instead of copying it, so its length follows the live content.
		 */
		private class PasswordCharSequence implements CharSequence {
			private CharSequence mSource;

			public PasswordCharSequence(CharSequence source) {
				mSource = source; // Store char sequence
			}

			public char charAt(int index) {
				return '*'; // every character is shown as an asterisk
			}

			public int length() {
				return mSource.length(); // Return default
			}

			public CharSequence subSequence(int start, int end) {
				return mSource.subSequence(start, end); // Return default
			}
		}
	}
	
	/**
	 * Takes the attempted password as its only parameter and does all camera work in
	 * doInBackground.
	 */
	class TakePhotoAsyncTask extends AsyncTask<Object, Void, Void>{

		@Override
		protected Void doInBackground(Object... params) {
			// Opening the camera here keeps Camera.open off the UI thread; it sets mCamera and
			// facingCameraExists for the checks below.
			prepareCamera();
			final String tPassword = (String) params[0];
			if (facingCameraExists) {
				try {
					// Gives the preview a texture that is never shown, so a picture can be taken
					// without a visible view. On platforms without SurfaceTexture, the
					// NoClassDefFoundError is ignored.
					mCamera.setPreviewTexture(new SurfaceTexture(0));
				} catch (NoClassDefFoundError e) {

				} catch (IOException e) {
					try {
						// Fallback preview target. If this fails too, the attempt ends without any
						// photo or record.
						mCamera.setPreviewDisplay(new SurfaceView(LoginActivity.this).getHolder());
					} catch (Exception e2) {
						e2.printStackTrace();
						return null;
					}
				} 
				try {
					// The preview must be running before takePicture. PhotoHandler receives the
					// image and the password, and any exception here is ignored.
					mCamera.startPreview();
					mCamera.takePicture(null, null, new PhotoHandler(getApplicationContext(), tPassword));
				} catch (Exception e) {

				}
			} else {
				// Without a usable front camera, the attempt is stored with no image. The
				// timestamp is in seconds: 1700000000123 ms becomes 1700000000.
				BreakInAttempt tAttempt = new BreakInAttempt(tPassword,
						new Date().getTime() / 1000, null);
				tAttempt.setUnseen(true);
				DAOFactory.getInstance(LoginActivity.this)
				.getBreakInAttemptDao().insert(tAttempt);
			}
			return null;
		}
		
	}
}
