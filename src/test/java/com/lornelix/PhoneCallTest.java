/*
 * Checks that dialing "##" followed by the PIN cancels the call and opens the login screen, which
 * leads on to the main menu, while other numbers go through unchanged. dial sends the ordered
 * outgoing-call broadcast with a final receiver that reads the result data the app's receivers
 * leave, so null means the call was cancelled.
 */
package com.lornelix;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lornelix.activities.LoginActivity;
import com.lornelix.activities.MainMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneCallTest extends AppTest {

	@Test
	public void dialingTheCodeOpensTheVaultAndCancelsTheCall() throws Exception {
		definePin();
		assertEquals("5551234", dial("5551234"));
		assertEquals("##9999", dial("##9999"));
		// Neither a plain number nor a wrong code starts any screen.
		assertNull(nextIntent());

		assertNull(dial("##" + PIN));
		Intent login = nextIntent();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("loginFromDialer", false));
		SettingsTest.open(login);
		assertTrue(next() instanceof MainMenuActivity);
	}

	/** The system's outgoing-call broadcast; returns the number that is dialed in the end (null: cancelled). */
	private static String dial(String number) {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver hand its result back out.
		final String[] dialed = new String[1];
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						dialed[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		// Running the main looper delivers the broadcast to every receiver, and then to the final
		// one, before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return dialed[0];
	}
}
