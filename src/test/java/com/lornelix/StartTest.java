/*
 * Launches the app through Launch.start in a Robolectric run and checks that the first screen is
 * LoginActivity, with its header showing the first-step string rather than a later step's.
 */
package com.lornelix;

import android.app.Activity;
import android.widget.TextView;

import com.lornelix.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallStartsAtDefiningThePin() throws Exception {
		Activity screen = Launch.start();
		assertTrue(screen instanceof LoginActivity);
		// The header's CharSequence is turned into a String so that it compares equal to the
		// resource string.
		assertEquals(screen.getString(R.string.activity_login_header_first_step),
				((TextView) screen.findViewById(R.id.textViewHeaderLogin)).getText().toString());
	}
}
