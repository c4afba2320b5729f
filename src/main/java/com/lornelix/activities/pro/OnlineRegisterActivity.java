/*
 * Collects a login and a password typed twice, validates them locally, and creates an account
 * through AuthApiClient.postRegister. While the request runs, the button is disabled and a
 * non-cancelable progress dialog is shown. Both callbacks re-enable the button and hide the
 * dialog. Success shows a confirmation and opens OnlineLoginActivity; failure shows the string
 * resource the client returns.
 */
package com.lornelix.activities.pro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.lornelix.R;
import com.lornelix.activities.AlwaysSafeBaseActivity;
import com.lornelix.net.AuthApiClient;
import com.lornelix.utils.Common;

public class OnlineRegisterActivity extends AlwaysSafeBaseActivity {

	EditText mLoginField;
	EditText mPasswordField;
	EditText mPasswordConfirmField;

	View registerButton;
	ProgressDialog mRegisterDialog;

	private ActionBar mActionBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_register);
		setupActionBar();

		mLoginField = (EditText) this.findViewById(R.id.editTextLogin);
		mPasswordField = (EditText) this.findViewById(R.id.editTextPassword);
		mPasswordConfirmField = (EditText) this
				.findViewById(R.id.editTextPasswordConfirm);

		registerButton = this.findViewById(R.id.buttonLoginOK);
		Common.setButtonIstokFont((Button) registerButton);
		registerButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String login = mLoginField.getText().toString();
						String pass = mPasswordField.getText().toString();
						String pass2 = mPasswordConfirmField.getText()
								.toString();

						doRegister(login, pass, pass2);

					}
				});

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

	/**
	 * Checks run in this order: login length, password match, then password length, and only the
	 * first failure is shown. Login "abcd" with passwords "ab" and "abc" reports a mismatch rather
	 * than a short password. Logins and passwords need at least 4 characters.
	 */
	void doRegister(String login, String pass, String pass2) {
		if (login.length() < 4)
			Toast.makeText(getBaseContext(),
					R.string.login_too_short, Toast.LENGTH_LONG).show();
		else if (!pass.equals(pass2))
			Toast.makeText(getBaseContext(),
					R.string.pass_dont_match, Toast.LENGTH_LONG).show();
		else if (pass.length() < 4)
			Toast.makeText(getBaseContext(), R.string.pass_too_short,
					Toast.LENGTH_LONG).show();
		else {
			// Disabled before the request, so further taps cannot send another registration until
			// a callback re-enables the button.
			registerButton.setEnabled(false);

			mRegisterDialog = new ProgressDialog(this);
			mRegisterDialog.setTitle(getString(R.string.logging_in));
			mRegisterDialog.setMessage(getString(R.string.please_wait));
			mRegisterDialog.setCancelable(false);
			mRegisterDialog.show();

			AuthApiClient
					.postRegister(
							login,
							pass,
							new AuthApiClient.AuthRegisterHandler() {
								@Override
								public void onSuccess(String userId,
										String username) {
									registerButton.setEnabled(true);
									mRegisterDialog.hide();
									Toast.makeText(getBaseContext(),
											R.string.register_successful,
											Toast.LENGTH_LONG).show();

									// Back to login
									Intent intent = new Intent(
											getApplicationContext(),
											OnlineLoginActivity.class);
									// Opens the login screen while this activity stays on the back
									// stack.
									startActivity(intent);
								}

								@Override
								public void onFailure(int message) {
									registerButton.setEnabled(true);
									Toast.makeText(getBaseContext(), message,
											Toast.LENGTH_LONG).show();

									if (message != R.string.problem_with_server) {
										mLoginField.setText("");
										mPasswordConfirmField.setText("");
										mPasswordField.setText("");
									}

									mRegisterDialog.hide();
								}
							});
		}
	}

}
