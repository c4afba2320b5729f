/*
 * Logs a user into the backup service, or goes straight to OnlineBackupActivity when AuthApiClient
 * already holds a session ID. Credentials are length-checked locally and sent through
 * AuthApiClient.postLogin. On success the backup screen opens, this one finishes, and a
 * logged_into_backup flag is saved in shared preferences. The password field shows every character
 * as an asterisk, and the register button opens OnlineRegisterActivity.
 */
package com.lornelix.activities.pro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.lornelix.R;
import com.lornelix.activities.AlwaysSafeBaseActivity;
import com.lornelix.net.AuthApiClient;
import com.lornelix.utils.Common;
import com.lornelix.utils.PremiumMaintenance;

public class OnlineLoginActivity extends AlwaysSafeBaseActivity {

	EditText mLoginField;
	EditText mPasswordField;
	View loginButton;

	private ActionBar mActionBar;

	ProgressDialog mLoginProgressDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_online_login);

		// make sure the premium maintenance is initialized
		PremiumMaintenance.getInstance(getApplicationContext());

		// finish() does not end onCreate, so the views below are still set up on the finishing
		// activity.
		if (AuthApiClient.getSessionID() != null) {
			Intent activityIntent = new Intent(getApplicationContext(),
					OnlineBackupActivity.class);
			startActivity(activityIntent);
			finish();
		}

		mLoginField = ((EditText) this.findViewById(R.id.editTextLogin));
		mLoginField.setTypeface(Common.fontIstok);
		mPasswordField = ((EditText) this.findViewById(R.id.editTextPassword));
		mPasswordField
				.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		mPasswordField.setTypeface(Common.fontIstok);

		Common.setButtonIstokFont((Button) this.findViewById(R.id.buttonLoginOK));

		loginButton = this.findViewById(R.id.buttonLoginOK);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String login = mLoginField.getText().toString();
				String password = mPasswordField.getText().toString();

				// Both fields need at least 4 characters, and the login is checked first: a
				// 3-character login with a 2-character password reports only the short login.
				if (login.length() < 4) {
					Toast.makeText(getBaseContext(),
							R.string.login_too_short, Toast.LENGTH_LONG).show();
				} else if (password.length() < 4) {
					Toast.makeText(getBaseContext(),
							R.string.pass_too_short, Toast.LENGTH_LONG).show();
				} else {
					doLogin(login, password);
					// Disabled until one of the login callbacks re-enables it, so a second tap
					// cannot start another request meanwhile.
					loginButton.setEnabled(false);
				}
			}
		});

		Common.setTextViewIstokFont((TextView) this
				.findViewById(R.id.textViewHeaderLogin));

		// Register button
		Button signupButton = (Button) this.findViewById(R.id.ButtonRegister);
		Common.setButtonIstokFont(signupButton);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
		
		setupActionBar();

	}

	/**
	 * Method sets up the action bar.
	 */
	private void setupActionBar() {
		Common.setActionBarFont(this);

		// Get support action bar
		this.mActionBar = this.getSupportActionBar();

		// Logo
		mActionBar.setDisplayUseLogoEnabled(true);

		// Back arrow <-
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);

	}
	
	
	void doLogin(String login, String pass) {
		mLoginProgressDialog = new ProgressDialog(this);
		mLoginProgressDialog.setTitle(getString(R.string.logging_in));
		mLoginProgressDialog.setMessage(getString(R.string.please_wait));
		// Not cancelable, so the dialog stays until a callback dismisses it.
		mLoginProgressDialog.setCancelable(false);
		mLoginProgressDialog.show();

		AuthApiClient
				.postLogin(
						login,
						pass,
						new AuthApiClient.AuthLoginHandler() {

							@Override
							public void onSuccess(String sessionID,
									String username) {
								Intent activityIntent = new Intent(
										getApplicationContext(),
										OnlineBackupActivity.class);
								// The backup screen starts before this one finishes. The flag is
								// then written with commit(), which saves synchronously.
								startActivity(activityIntent);

								mLoginProgressDialog.dismiss();

								finish();
								loginButton.setEnabled(true);
								
								// remember that we are logged into the backup
								SharedPreferences preferences = getSharedPreferences("always_safe_prefs", MODE_PRIVATE);
								preferences.edit().putBoolean("logged_into_backup", true).commit();
							}

							@Override
							public void onFailure(String message) {
								loginButton.setEnabled(true);

								mLoginProgressDialog.dismiss();

								// An empty message is treated as rejected credentials, and both
								// fields are cleared. Any other message is reported as a server
								// problem, and the input is kept.
								if (message.length() == 0) {
									mLoginField.setText("");
									mPasswordField.setText("");
									Toast.makeText(getBaseContext(),
											R.string.login_incorect,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getBaseContext(),
											R.string.problem_with_server,
											Toast.LENGTH_LONG).show();
								}
							}
						});

	}

	void doRegister() {
		Intent activityIntent = new Intent(getApplicationContext(),
				OnlineRegisterActivity.class);
		startActivity(activityIntent);
	}

	/**
	 * Masks the password with asterisks: charAt always returns '*' while length follows the
	 * source, so typing "abcd" displays "****".
	 */
	class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new PasswordCharSequence(source);
		}

		private class PasswordCharSequence implements CharSequence {
			private CharSequence mSource;

			public PasswordCharSequence(CharSequence source) {
				mSource = source; // Store char sequence
			}

			public char charAt(int index) {
				return '*'; // This is the important part
			}

			public int length() {
				return mSource.length(); // Return default
			}

			public CharSequence subSequence(int start, int end) {
				return mSource.subSequence(start, end); // Return default
			}
		}

	}
	
	
	
}
