package com.lornelix.activities;

import android.app.AlertDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the application's screens: knows the screen in front and every live screen.
 */
public class AlwaysSafeBaseActivity extends SherlockFragmentActivity {
	private static final List<AlwaysSafeBaseActivity> activities = new ArrayList<AlwaysSafeBaseActivity>();
	private static AlwaysSafeBaseActivity currentActivity;
	private boolean visible;

	/**
	 * @return the activity between its onResume and onPause, or null
	 */
	public static AlwaysSafeBaseActivity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (activities) {
			activities.add(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
		if (currentActivity == this)
			currentActivity = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		synchronized (activities) {
			activities.remove(this);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Shows a message with OK; may be called from any thread.
	 */
	public void showErrorDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					new AlertDialog.Builder(AlwaysSafeBaseActivity.this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public void finishAllActivities() {
		synchronized (activities) {
			for (AlwaysSafeBaseActivity activity : new ArrayList<AlwaysSafeBaseActivity>(activities))
				activity.finish();
		}
	}
}
