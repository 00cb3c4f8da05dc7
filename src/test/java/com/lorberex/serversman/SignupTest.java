/*
 * Walks the sign-up and login screens against a local account server and checks the preferences
 * and files they leave. askKey fills the first screen and presses sign-up; a good key request
 * starts the second screen for a result, and a finished sign-up starts the start screen.
 * alertMessage waits on the main looper for an alert other than the progress dialog and returns
 * its message, which tests compare with string resources read through text. The timeout test holds
 * a lock on AccountServer.class during the request and shortens the global connection timeout,
 * putting it back in finally because the field is static and later tests read it.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lorberex.serversman.util.Globals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends TestBase {

	/** Types the address on the first screen and presses sign-up. */
	private ServersManSignup askKey(String mail) {
		// setup runs the activity through create, start and resume, so its views exist before
		// typing.
		ServersManSignup s = Robolectric.buildActivity(ServersManSignup.class).setup().get();
		type(s, R.id.username, mail);
		s.findViewById(R.id.login).performClick();
		return s;
	}

	private static String alertMessage() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog and shows first while a request runs, so waiting
		// stops only at a later alert that is not one.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(int id) {
		return context().getString(id);
	}

	@Test
	public void newAccountIsCreatedWithTheMailedKeyAndLandsOnMain() throws Exception {
		ServersManSignup s = askKey("new.user@example.com");
		// The key request runs on another thread; the second screen is started for a result once
		// it answers.
		idleUntil(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		ServersManSignup2 s2 = next(s);
		// The address is already saved at this point, before the key is entered.
		assertEquals("new.user@example.com", prefs().getString("signup_username", ""));
		// mailKey returns the key the account server issued for this address.
		type(s2, R.id.signupkey, AccountServer.mailKey("new.user@example.com"));
		type(s2, R.id.password, "secret12");
		type(s2, R.id.name, "New User");
		s2.findViewById(R.id.signup).performClick();
		idleUntil(() -> shadowOf(s2).peekNextStartedActivity() != null);
		ServersManDotCom_Start start = next(s2);
		// The node name is the address's local part without its dot: new.user becomes newuser.
		assertEquals("newuser", prefs().getString("snhost", ""));
		assertEquals("secret12", prefs().getString("egid_password", ""));
		assertTrue(prefs().getString("egid", "").length() > 0);
		// The sign-up session id is removed once it has been used.
		assertTrue(!prefs().contains("signup_sessionid"));
		assertEquals("newuser", ServersMan_Util.snode);
		// Sign-up also lays out the web root: the public index, the exchange folder and the server
		// configuration.
		String pub = ServersMan_Util.appDirectory + "/www/davroot/public_html";
		assertTrue(new File(pub + "/index.html").exists());
		assertTrue(new File(pub + "/exchange").isDirectory());
		assertTrue(new File(ServersMan_Util.appDirectory + "/www/lighttpd.conf").exists());
		start.findViewById(R.id.skipbutton).performClick();
		Intent main = shadowOf(start).getNextStartedActivity();
		assertEquals(ServersManMain.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		// An address already registered must be refused with the duplicate message.
		AccountServer.addAccount("taken@example.com", "secret12", "android");
		askKey("taken@example.com");
		assertEquals(text(R.string.signup_mail_duplicate), alertMessage());

		ServersManSignup s = askKey("key.wrong@example.com");
		idleUntil(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		ServersManSignup2 s2 = next(s);
		// A made-up key is refused with the combined key-or-password message.
		type(s2, R.id.signupkey, "000000");
		type(s2, R.id.password, "secret12");
		type(s2, R.id.name, "X");
		// Clearing earlier alerts makes alertMessage wait for one raised by this click.
		ShadowAlertDialog.reset();
		s2.findViewById(R.id.signup).performClick();
		assertEquals(text(R.string.signup_keyorpassword_error), alertMessage());

		// A resumed second screen whose session id the server does not know is refused with the
		// session message, although the key is right.
		Intent resume = new Intent(context(), ServersManSignup2.class).putExtra("username", "key.wrong@example.com")
				.putExtra("sessionId", "gone").putExtra("resume", "true");
		ServersManSignup2 old = Robolectric.buildActivity(ServersManSignup2.class, resume).setup().get();
		type(old, R.id.signupkey, AccountServer.mailKey("key.wrong@example.com"));
		type(old, R.id.password, "secret12");
		type(old, R.id.name, "X");
		ShadowAlertDialog.reset();
		old.findViewById(R.id.signup).performClick();
		assertEquals(text(R.string.signup_session_invaild), alertMessage());
	}

	@Test
	public void noAnswerAfterAnEarlierRequestClosesTheDialogAndSaysSo() throws Exception {
		ServersManSignup first = askKey("first.try@example.com");
		idleUntil(() -> shadowOf(first).peekNextStartedActivityForResult() != null);
		// At 300 ms the stalled request fails well inside the ten seconds idleUntil allows.
		Globals.CONNECTION_TIMEOUT = 300;
		try {
			// the account server is kept busy, so the request times out
			synchronized (AccountServer.class) {
				askKey("second.try@example.com");
				// The latest dialog here is the progress dialog, taken before the error so its
				// closing can be checked.
				Dialog progress = ShadowDialog.getLatestDialog();
				assertEquals(text(R.string.signup_server_error_200), alertMessage());
				// A failed request must dismiss the progress dialog as well as show the error.
				assertFalse(progress.isShowing());
			}
		} finally {
			// 120 * 1000 ms, two minutes, is restored whatever the test did.
			Globals.CONNECTION_TIMEOUT = 120 * 1000;
		}
	}

	@Test
	public void badAddressesAreRefusedBeforeAnyCall() throws Exception {
		// Each case pairs an address with the name of the string its refusal shows: empty, leading
		// underscore, a space, no dot in the domain, a trailing dot, and an underscore in the
		// domain.
		String[][] cases = { { "", "signup_mail_null" }, { "_a@example.com", "signup_mail_firstchar_error" },
				{ "a b@example.com", "signup_mail_format_error" }, { "a@example", "signup_mail_format_error2" },
				{ "a@example.", "signup_mail_format_error2" }, { "a@ex_ample.com", "signup_mail_format_error2" } };
		for (String[] c : cases) {
			ShadowAlertDialog.reset();
			ServersManSignup s = askKey(c[0]);
			// Names become ids at run time, so the table can hold them as strings.
			int id = context().getResources().getIdentifier(c[1], "string", context().getPackageName());
			// The address is the assertion message, so a failure names its case.
			assertEquals(c[0], text(id), alertMessage());
			// Nothing was sent: no key screen was started and no key was issued for the address.
			assertNull(shadowOf(s).peekNextStartedActivityForResult());
			assertNull(AccountServer.mailKey(c[0]));
		}
	}

	@Test
	public void existingAccountLogsInWithItsPassword() throws Exception {
		AccountServer.Account a = AccountServer.addAccount("old.user@example.com", "rightpass", "android");
		ServersManSignup s = Robolectric.buildActivity(ServersManSignup.class).setup().get();
		// The settings button leads to the login screen for existing accounts.
		s.findViewById(R.id.setting).performClick();
		ServersManSignup3 s3 = next(s);
		type(s3, R.id.mail_addr, "old.user@example.com");
		type(s3, R.id.passwd, "wrongpass");
		s3.findViewById(R.id.signup_save).performClick();
		assertEquals(text(R.string.account_nullorpassworderror), alertMessage());
		// A refused login stores nothing.
		assertTrue(!prefs().contains("mail_addr"));

		type(s3, R.id.passwd, "rightpass");
		s3.findViewById(R.id.signup_save).performClick();
		idleUntil(() -> s3.isFinishing());
		// The first node's host and id are copied into preferences, and the broker goes under the
		// key named broken.
		assertEquals(a.nodes.get(0).snhost, prefs().getString("snhost", ""));
		assertEquals(a.nodes.get(0).egid, prefs().getString("egid", ""));
		assertEquals(AccountServer.BROKER, prefs().getString("broken", ""));
		assertEquals(ServersManDotCom_Start.class.getName(),
				shadowOf(s3).getNextStartedActivity().getComponent().getClassName());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(s3).getResultCode());
	}
}
