// Stand-in for the Facebook Android SDK 3 (com.facebook.UiLifecycleHelper). It does no real sign-in:
// from onCreate to onDestroy its callback hears every state change of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.addActiveSessionCallback(callback);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * No sign-in screen is started, so there is no result to take.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		Session.removeActiveSessionCallback(callback);
	}
}
