/*
 * Tests when the splash screen hands over to the login screen. One test fakes a running
 * UploadService through the shadow ActivityManager; the splash then shows the backup toast and
 * opens nothing until the service list is emptied. The other test sends the splash to the
 * background before its delay passes and checks that it starts nothing. pass() moves time forward
 * in 100 ms steps of real sleep and looper idling.
 */
package com.lornelix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lornelix.activities.LoginActivity;
import com.lornelix.activities.SplashscreenActivity;
import com.lornelix.net.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTest {

	@Test
	public void splashWaitsForTheBackupToFinish() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo upload = new ActivityManager.RunningServiceInfo();
		upload.service = new ComponentName(app, UploadService.class);
		shadowOf(am).setServices(Collections.singletonList(upload));
		Robolectric.buildActivity(SplashscreenActivity.class, launcher()).setup();
		// 4500 ms means 45 steps. The splash has shown the backup toast but started no activity
		// while the upload service is listed.
		pass(4500);
		assertEquals(app.getString(R.string.backup_operation_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(am).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void splashSentToTheBackgroundOpensNothing() throws Exception {
		ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class, launcher()).setup();
		// Paused and stopped before the 4000 ms elapse, so the splash's pending hand-over must not
		// start an activity.
		splash.pause().stop();
		pass(4000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static void pass(int ms) throws InterruptedException {
		// Integer division drops any remainder: pass(4050) runs 40 steps, not 41.
		for (int i = 0; i < ms / 100; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
