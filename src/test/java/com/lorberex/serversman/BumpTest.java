package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.bumptech.bumpapi.EditTextActivity;
import com.bumptech.bumpapi.example.BumpExample.SecondPhone;
import com.bumptech.bumpapi.example.BumpPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BumpServer;

/**
 * The bump library as a calling app uses it, against the bump server stand-in; the other phone
 * of a pairing is the library's example in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BumpTest extends TestBase {

	@Test
	public void pairingIsConfirmedOnBothSides() throws Exception {
		// Bob starts before Alice so that his JVM is up by the time the slots come around.
		SecondPhone bob = new SecondPhone("Bob", true);
		try {
			BumpPhone alice = new BumpPhone("Alice");
			alice.start(BumpServer.APP_KEY);
			// 150 seconds leaves room for Bob's startup plus many 5-second bump slots.
			assertTrue(alice.pairUp(150000));
			assertEquals("Connect with Bob?", alice.text(R.id.confirm_prompt));
			alice.answer(true);
			assertEquals("RESULT_OK, connected with Bob", alice.result(30000));
		} finally {
			String out = bob.finish(60);
			assertTrue(out, out.contains("[Bob] Connect with Alice? Yes"));
			assertTrue(out, out.contains("[Bob] RESULT_OK, connected with Alice"));
		}
	}

	@Test
	public void otherSideRejects() throws Exception {
		SecondPhone bob = new SecondPhone("Bob", false);
		try {
			BumpPhone alice = new BumpPhone("Alice");
			alice.start(BumpServer.APP_KEY);
			assertTrue(alice.pairUp(150000));
			alice.answer(true);
			// After Bob says no, Alice's screen goes back to idle with the notice shown.
			assertTrue(BumpPhone.waitFor(alice::isIdle, 20000));
			assertEquals("Bob canceled.", alice.text(R.id.notify));
			alice.back();
			assertEquals("RESULT_CANCELED, FAIL_USER_CANCELED", alice.result(5000));
		} finally {
			String out = bob.finish(60);
			assertTrue(out, out.contains("[Bob] You canceled."));
			assertTrue(out, out.contains("[Bob] RESULT_CANCELED, FAIL_USER_CANCELED"));
		}
	}

	@Test
	public void backCancels() throws Exception {
		BumpPhone alice = new BumpPhone("Alice");
		// a tablet: no telephony, no device id
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		alice.start(BumpServer.APP_KEY);
		assertTrue(BumpPhone.waitFor(alice::isIdle, 10000));
		alice.back();
		assertEquals("RESULT_CANCELED, FAIL_USER_CANCELED", alice.result(5000));
	}

	@Test
	public void withoutNetworkBackSaysSo() throws Exception {
		// With no active network info, the screen never leaves its warm-up status.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BumpPhone alice = new BumpPhone("Alice");
		alice.start(BumpServer.APP_KEY);
		idleUntil(() -> screenText(alice.bump).contains("No network connection"));
		assertEquals("Warming up…", alice.text(R.id.status));
		alice.back();
		assertEquals("RESULT_CANCELED, FAIL_NETWORK_UNAVAILABLE", alice.result(5000));
	}

	@Test
	public void unknownKeyIsRefused() throws Exception {
		BumpPhone alice = new BumpPhone("Alice");
		alice.start("0123456789abcdef0123456789abcdef");
		assertEquals("RESULT_CANCELED, FAIL_INVALID_KEY", alice.result(10000));
	}

	@Test
	public void nameIsEdited() throws Exception {
		BumpPhone alice = new BumpPhone("Alice");
		alice.start(BumpServer.APP_KEY);
		assertTrue(BumpPhone.waitFor(alice::isIdle, 10000));
		alice.bump.findViewById(R.id.start_edit_name).performClick();
		// The edit button starts EditTextActivity for a result; the test builds that screen from
		// the captured intent and later hands its result back by hand.
		Intent edit = shadowOf(alice.bump).getNextStartedActivityForResult().intent;
		EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit).setup().get();
		assertTrue(screenText(editor).startsWith("Edit your name\nAlice\n"));
		type(editor, R.id.text_edit_text, "Carol");
		editor.findViewById(R.id.edit_text_okay).performClick();
		assertTrue(editor.isFinishing());
		shadowOf(alice.bump).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals("Carol", alice.text(R.id.start_user_name));
	}
}
