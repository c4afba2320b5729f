package com.lornelix;

import android.app.Activity;

import com.lornelix.activities.MainMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

	@Test
	public void definedPinUnlocksTheVault() throws Exception {
		assertTrue(definePin() instanceof MainMenuActivity);
		Activity menu = unlock(PIN);
		assertTrue(menu instanceof MainMenuActivity);
	}
}
