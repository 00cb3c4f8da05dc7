/*
 * Checks where ServersManMain sends the user at launch, judged by the stored preferences. With no
 * mail address it finishes and starts ServersManSignup; with one it stays and shows a Login
 * button. With a pending signup username and session id it starts ServersManSignup2, passing the
 * session and a resume flag as string extras.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServersManMainTest extends TestBase {

	@Test
	public void newUserGoesToSignUpAndSignedUpUserStays() throws Exception {
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ServersManSignup.class.getName(), next.getComponent().getClassName());

		// autologin false keeps the screen from logging in by itself, so the button reads Login.
		prefs().edit().putString("mail_addr", "a@example.com").putBoolean("autologin", false).commit();
		main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		assertTrue(!main.isFinishing());
		assertEquals("Login", ((Button) main.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void pendingSignUpResumesWithItsSession() throws Exception {
		prefs().edit().putString("signup_username", "a@example.com").putString("signup_sessionid", "S1").commit();
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ServersManSignup2.class.getName(), next.getComponent().getClassName());
		assertEquals("S1", next.getStringExtra("sessionId"));
		// The resume flag is the string "true", not a boolean extra.
		assertEquals("true", next.getStringExtra("resume"));
	}
}
