/*
 * Drives the phone's API over real HTTP against a running server. Each test signs up an account,
 * writes a stored position, clears the message file, logs in as the widget does and waits for an
 * address, then sends /do queries and checks the answer text. The json and xml helpers insist only
 * on a 200 status and the envelope's start. So an action that is refused shows up only in the
 * inner "status" field, which the tests read with has. Preferences set before the queries decide
 * whether an action answers with its data or with 404.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone API that the server passes to processAPIs: /do?action=..., JSON or format=xml. */
@RunWith(RobolectricTestRunner.class)
public class ServersManApiTest extends ServerTestBase {

	@Before
	public void serve() throws Exception {
		// signUp(false) leaves autologin off, so nothing logs in until autoLogin_logic below. It
		// also leaves index_message and index_vibration false, which is why the first test turns
		// them on.
		signUp(false);
		prefs().edit().putString("twi_screenName", "owner_tw").commit();
		// The stored position is three lines, latitude, longitude and time, in davroot as rawgps;
		// getLocation answers with these values when GPS indexing is on.
		ServersMan_Util.setFileWrite("/data/data/com.lorberex.serversman/www/davroot", "35.68\n139.76\n2024/05/01 10:00\n", "rawgps");
		// Deleting the message file makes the alertmessage checks see only this test's messages,
		// and lets the gated test check that the file never comes back.
		new File(ServersMan_Util.GETMESSAGE).delete();
		ServersManMain.autoLogin_logic(context());
		// Only the lighttpd service is run; runServices drops starts of any other service the
		// login asks for.
		runServices(ServersManLighttpdService.class);
		// serving holds once getipv6addr returns a non-empty address.
		idleUntil(this::serving);
	}

	private static String json(String query) throws Exception {
		String answer = get("/do?" + query);
		// The whole answer is the failure message, so a wrong status or envelope shows what
		// actually came back.
		assertTrue(answer, answer.startsWith("200 {\"response\":"));
		return answer;
	}

	private static String xml(String query) throws Exception {
		String answer = get("/do?format=xml&" + query);
		// XML answers begin with the declaration and a newline before the root element.
		assertTrue(answer, answer.startsWith("200 <?xml version=\"1.0\"?>\n"));
		return answer;
	}

	/**
	 * Each part is only checked as a substring, so neither the order of the parts nor what lies
	 * between them is checked.
	 */
	private static void has(String answer, String... parts) {
		for (String part : parts) {
			assertTrue(answer + " lacks " + part, answer.contains(part));
		}
	}

	private static boolean vibrated() {
		return shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void eachActionAnswersInJsonAndXml() throws Exception {
		// With message and vibration indexing on, the vibrate and alertmessage actions act instead
		// of answering 404.
		prefs().edit().putBoolean("index_message", true).putBoolean("index_vibration", true).commit();
		has(json("action=sn.location.getLocation"), "\"lat\":\"35.68\",\"lng\":\"139.76\",\"datetime\": \"2024/05/01 10:00\"", "\"status\": 200");
		has(xml("action=sn.location.getLocation"), "<lat>35.68</lat>\n<lng>139.76</lng>");
		String address = ServersMan_Util.getipv6addr();
		has(json("action=sn.device.getIP"), "\"elip\":\"" + address + "\"", "\"status\": 200");
		has(xml("action=sn.device.getIP"), "<elip>" + address + "</elip>");
		has(json("action=sn.people.getProfile"), "\"twitter\":\"owner_tw\"", "\"status\": 200");
		has(xml("action=sn.people.getProfile"), "<twitter>owner_tw</twitter>", "<status>200</status>");
		has(json("action=mobile.device.vibrate"), "\"action\":\"mobile.device.vibrate\"", "\"status\": 200");
		assertTrue(vibrated());
		has(xml("action=mobile.device.vibrate"), "<status>200</status>");
		has(json("action=mobile.device.alertmessage&msg=hello%20phone"), "\"status\": 200");
		has(xml("action=mobile.device.alertmessage&msg=call%20me"), "<status>200</status>");
		// Both alerts use the notification id local_service_id, and the later message, "call me",
		// is the one it shows.
		Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.local_service_id);
		assertEquals("call me", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(n.contentIntent != null);
		String messages = ServersMan_Util.readStream(new FileInputStream(ServersMan_Util.GETMESSAGE));
		// Each message is written as one line: two non-space fields and then the text, in the
		// order sent. (?s) lets the pattern span the newlines.
		assertTrue(messages, messages.matches("(?s)\\S+ \\S+ hello phone\n\\S+ \\S+ call me\n"));
		// The flags mirror the index preferences of signUp. recordings and nowplaying come out
		// "0", and sendmessage and sendvibration "1" after this test's change.
		has(json("action=mobile.device.public_html"), "\"gps\":\"1\",\"photos\":\"1\",\"movies\":\"1\",\"recordings\":\"0\","
				+ "\"music\":\"1\",\"twitter\":\"1\",\"nowplaying\":\"0\",\"sendmessage\":\"1\",\"sendvibration\":\"1\"");
		has(xml("action=mobile.device.public_html"), "<gps>1</gps>", "<sendvibration>1</sendvibration>");
	}

	@Test
	public void gatedOffActionsAnswerWithoutTheirData() throws Exception {
		// Turning GPS, Twitter and photo indexing off gates these actions. Location answers zeros,
		// the profile answers an empty twitter with 404, and photos answers "0".
		prefs().edit().putBoolean("index_gps", false).putBoolean("index_twitter", false).putBoolean("index_photo", false).commit();
		has(json("action=sn.location.getLocation"), "\"lat\":\"0\",\"lng\":\"0\"", "\"status\": 200");
		has(xml("action=sn.location.getLocation"), "<lat>0</lat>");
		has(json("action=sn.people.getProfile"), "\"twitter\":\"\"", "\"status\": 404");
		has(xml("action=sn.people.getProfile"), "<twitter></twitter>", "<status>404</status>");
		// Vibrate and alertmessage keep signUp's false setting, so both answer 404 and leave no
		// vibration and no message file.
		has(json("action=mobile.device.vibrate"), "\"status\": 404");
		has(xml("action=mobile.device.vibrate"), "<status>404</status>");
		assertTrue(!vibrated());
		has(json("action=mobile.device.alertmessage&msg=hello"), "\"status\": 404");
		has(xml("action=mobile.device.alertmessage&msg=hello"), "<status>404</status>");
		assertTrue(!new File(ServersMan_Util.GETMESSAGE).exists());
		// movies stays "1" because index_movie is left on.
		has(json("action=mobile.device.public_html"), "\"gps\":\"0\",\"photos\":\"0\",\"movies\":\"1\"", "\"sendmessage\":\"0\"");
		has(xml("action=mobile.device.public_html"), "<gps>0</gps>", "<photos>0</photos>");
		// An unknown action answers 200 with the bare body "none", not the JSON envelope.
		assertEquals("200 none", get("/do?action=sn.nothing"));
	}
}
