/*
 * Robolectric tests of the login screen. One logs in against a LoopbackServer and expects the main
 * hall to start. The other presses login with an empty name and reads the alert text.
 */
package com.syvavex.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void logInOpensMainHall() throws Exception {
		try (LoopbackServer server = new LoopbackServer()) {
			LoginActivity login = server.logIn("ann");
			// getNextStartedActivity takes the earliest start not yet read, so the main hall must
			// be the first activity launched.
			assertEquals(MainHallActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void emptyNameShowsTheCheck() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginButton).performClick();
		// Idling the main looper runs queued work so the dialog exists before its message is read.
		ShadowLooper.idleMainLooper();
		assertEquals("User must be set before connecting tcp client",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
