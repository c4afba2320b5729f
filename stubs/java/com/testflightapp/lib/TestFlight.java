// Stand-in for the TestFlight SDK (com.testflightapp.lib.TestFlight), which cannot be had.
// No real service is behind it: nothing is reported anywhere.
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public class TestFlight {
	private static final String TAG = "TestFlight";

	public static void takeOff(Application application, String appToken) {
	}

	public static void passCheckpoint(String checkpointName) {
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
