/*
 * Lists the recorded break-in attempts, lets the user switch their logging on or off from a custom
 * action bar toggle, and promotes the premium upgrade. The logging setting lives in the
 * "always_safe_prefs" preferences under "log_breakin_attempts". Only premium users can change it:
 * for others the toggle is put back and an upgrade dialog appears. On creation all attempts are
 * read from the DAO into the list adapter and then marked as seen. An upgrade banner linking to
 * PremiumUpgradeActivity is shown only to non-premium users and hidden otherwise.
 */
package com.lornelix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lornelix.DAO.BreakInAttemptDAO;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.BreakInAttemptsArrayListAdapter;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;

import java.util.List;

public class BreakInAttemptsActivity extends AlwaysSafeBaseActivity {
	private PremiumMaintenance mPremiumMaintenance;
	private SharedPreferences prefs;
	
	private ListView attemptsListView;

	private List<BreakInAttempt> attemptsList;

	private BreakInAttemptDAO dao;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_break_in_attempts);
		Common.setActionBarFont(this);
		
		mActionBar = getSupportActionBar();
		View actionBarView = getLayoutInflater().inflate(
				R.layout.actionbar_breakin_attempts, null);
		// Wrap-content size, centred vertically and pushed to the right edge, so the toggle sits
		// at the right of the bar.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
						| Gravity.RIGHT);
		mActionBar.setCustomView(actionBarView, lp);
		// DISPLAY_SHOW_CUSTOM is needed for the custom toggle view to be drawn at all; the calls
		// that follow turn the logo, title, home and Up arrow back on.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		prefs = getSharedPreferences("always_safe_prefs", MODE_PRIVATE);
		mPremiumMaintenance = PremiumMaintenance.getInstance(getApplicationContext());
		final ToggleButton changeBreakinLogging = (ToggleButton) mActionBar
				.getCustomView().findViewById(R.id.toggleButtonActionBar);

		// The toggle starts in the stored state, off when nothing has been saved yet.
		changeBreakinLogging.setChecked(prefs.getBoolean(
				"log_breakin_attempts", false));

		changeBreakinLogging
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {

						// Only premium users may change the setting; commit() writes it to storage
						// at once rather than in the background.
						if (mPremiumMaintenance.isPremium()) {
							prefs.edit()
									.putBoolean(
											"log_breakin_attempts",
											isChecked).commit();

							// Info about Enabled/Disabled state!
							Toast.makeText(
									getApplicationContext(),
									(isChecked) ? R.string.breakin_toast_enabled
											: R.string.breakin_toast_disabled,
									Toast.LENGTH_SHORT).show();
						} else {
							// Puts the toggle back to its previous state, so for non-premium users
							// what the toggle shows keeps matching the stored preference.
							button.setChecked(!isChecked);
							mPremiumMaintenance
									.createUpgradeNeededDialog(
											BreakInAttemptsActivity.this,
											false, false).show();
						}
					}

				});

		attemptsListView = (ListView) findViewById(R.id.listViewBreakInAttempts);
		// The DAO field is used by loadAndPrepareItems, so it must be assigned before that call.
		dao = DAOFactory.getInitializedInstance().getBreakInAttemptDao();
		loadAndPrepareItems();
		// The list has already been read by this point, so marking every attempt as seen happens
		// after the display data was loaded.
		dao.setAllAsSeen();

		if (!PremiumMaintenance.getInstance().isPremium()) {
			Common.setButtonIstokFont((Button) findViewById(R.id.buttonUpgradePremiumBreakInActivity));
			((Button) findViewById(R.id.buttonUpgradePremiumBreakInActivity))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((Vibrator) getSystemService(VIBRATOR_SERVICE))
									.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
							startActivity(new Intent(
									getApplicationContext(),
									PremiumUpgradeActivity.class));
						}
					});
			((RelativeLayout) findViewById(R.id.layoutPremiumBreakInAttempts))
					.setVisibility(View.VISIBLE);
		} else {
			((RelativeLayout) findViewById(R.id.layoutPremiumBreakInAttempts))
					.setVisibility(View.GONE);
		}
	}

	/*
	 * Fill the list
	 */
	private void loadAndPrepareItems() {
		// checkItemsPresence reads this field, so it has to be filled before that check runs.
		attemptsList = dao.getAll();

		checkItemsPresence();

		// The adapter gets the same list instance that checkItemsPresence examines.
		attemptsListView.setAdapter(new BreakInAttemptsArrayListAdapter(this,
				attemptsList, attemptsListView));
	}

	/**
	 * Check if there are any items to show and do the needed adjustments in the
	 * UI.
	 */
	public void checkItemsPresence() {
		// With an empty list only the placeholder text is visible; with one or more attempts only
		// the list is.
		TextView noItems = (TextView) findViewById(R.id.textViewNoItems);
		// If there are no attempts
		if (attemptsList.size() == 0) {
			// Hide the list
			attemptsListView.setVisibility(View.GONE);
			// Show the noItems TextView
			noItems.setVisibility(View.VISIBLE);
		} else {
			// Hide the noItems TextView
			noItems.setVisibility(View.GONE);
			// Show the list
			attemptsListView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when the Up/Home item is handled here; any other item gets the superclass's
		// answer.
		boolean result = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up simply closes this screen and goes back to whatever is underneath, without
			// starting a parent activity.
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
