package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import com.lorberex.serversman.util.Crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServersManLighttpdServiceTest extends ServerTestBase {
	/**
	 * Files written here are served under /<node>/, which is where the first test fetches
	 * mine.html.
	 */
	private static final String PUBLIC = ServersMan_Util.appDirectory + "/www/davroot/public_html";

	private static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The file's text, "" when there is none. */
	private static String read(String path) {
		// An IOException gives "", so idleUntil conditions can poll a file before it exists.
		try {
			return ServersMan_Util.readStream(new FileInputStream(path));
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void loginServesThePagesAndLogoutStops() throws Exception {
		signUp(false);
		ServersMan_Util.setFileWrite(PUBLIC, "<p>my page</p>", "mine.html");
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		Button login = (Button) main.findViewById(R.id.login);
		// The click only asks for the start. The button shows the in-progress text until the
		// service has run and the address has arrived.
		login.performClick();
		assertEquals("Logging in…", login.getText().toString());
		// runServices is what creates and starts the service; without it the button would stay at
		// "Logging in…".
		runServices(ServersManLighttpdService.class);
		// the address goes into index.html right after the connect broadcast
		idleUntil(() -> login.getText().toString().equals("Logout") && read(ServersManLighttpdService.INDEXHTML)
				.contains("This phone's address: " + ServersMan_Util.getipv6addr() + "<"));

		assertEquals("200 <p>my page</p>", get("/" + node + "/mine.html"));
		// The folder URL answers with index.html, which must carry the same address the app
		// reports.
		String index = get("/" + node + "/");
		assertTrue(index, index.contains("This phone's address: " + ServersMan_Util.getipv6addr() + "<"));
		assertNotNull(shadowOf(notifications()).getNotification(R.string.local_service_id));
		// each request in the server's access log is told to the app
		idleUntil(() -> shadowOf((Application) context()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getBooleanExtra("access", false)));

		// The second click logs out, and runServices then destroys the service the app stopped.
		login.performClick();
		runServices(ServersManLighttpdService.class);
		idleUntil(() -> login.getText().toString().equals("Login"));
		assertEquals("", ServersMan_Util.getipv6addr());
		assertNull(shadowOf(notifications()).getNotification(R.string.local_service_id));
		// A closed port gives a ConnectException rather than an HTTP status, so that exception is
		// the proof that serving stopped.
		try {
			get("/" + node + "/mine.html");
			fail("still serving");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void brokenOrMissingConfigReportsNoAddressAndShowsLoggedOut() throws Exception {
		signUp(false);
		File conf = new File(ServersMan_Util.appDirectory + "/www/lighttpd.conf");
		// The unterminated string makes the config unparsable. After the first round the file is
		// deleted, so the second round runs with no config at all.
		ServersMan_Util.setFileWrite(conf.getParent(), "server.port = \"no port\n", conf.getName());
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		Button login = (Button) main.findViewById(R.id.login);
		File log = new File(ServersMan_Util.appDirectory, ElLog.LOGFILE);
		for (int i = 0; i < 2; i++) {
			log.delete();
			login.performClick();
			runServices(ServersManLighttpdService.class);
			idleUntil(() -> login.getText().toString().equals("Login")
					&& read(log.getPath()).contains("IPv6 adress is 0.0.0.0"));
			assertEquals("", ServersMan_Util.getipv6addr());
			conf.delete();
		}
	}

	@Test
	public void uploadIsOpenUntilAccountsAreSetThenNeedsOne() throws Exception {
		signUp(false);
		startServer();
		String boundary = "xYz0";
		String type = "multipart/form-data; boundary=" + boundary;
		String url = "/" + node + "/upload/";
		// Before any account is set, the upload takes an anonymous post and redirects with 303.
		assertTrue(http("POST", url, null, type, form(boundary, "first.txt", "open")).startsWith("303"));
		ServersManLighttpdService.refreshUpload(ServersMan_Util.HTDOCS + "/" + node + "/top.txt");

		// Storing the owner's mail and password sets the account the upload needs from now on.
		// After this, a post with no credentials or a wrong password gets 401.
		ServersManMain.encryptBASE64(context(), "owner@example.com", "secret1");
		byte[] body = form(boundary, "notes.txt", "hello upload");
		assertTrue(http("POST", url, null, type, body).startsWith("401"));
		assertTrue(http("POST", url, "owner@example.com:wrong", type, body).startsWith("401"));
		assertTrue(http("POST", url, "owner@example.com:secret1", type, body).startsWith("303"));

		assertEquals("hello upload", read(PUBLIC + "/upload/notes.txt"));
		String page = read(ServersMan_Util.LOGINHTML);
		// The login page lists both uploads, the anonymous one as well.
		assertTrue(page, page.contains("<a href=\"upload/notes.txt\">") && page.contains("<a href=\"upload/first.txt\">"));
		assertEquals("200 hello upload", get(url + "notes.txt"));
	}

	/**
	 * Builds a one-part multipart body for field "file" with CRLF line ends; the closing boundary
	 * carries the trailing "--".
	 */
	private static byte[] form(String boundary, String name, String content) {
		return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void exchangeFileNeedsItsTicketAndLogsWhoFetchedIt() throws Exception {
		signUp(false);
		ServersMan_Util.setFileWrite(ServersMan_Util.EXCHANGE, "shared text", "doc.txt");
		// The .auth file beside the shared file holds user:hash lines. The hash uses a salt from
		// makeSalt of the user name, and here it gives bob the password pass12.
		ServersMan_Util.setFileWrite(ServersMan_Util.EXCHANGE,
				"bob:" + Crypt.crypt(ServersMan_Util.makeSalt("bob"), "pass12") + "\n", "doc.txt.auth");
		startServer();
		String url = "/" + node + "/exchange/doc.txt";
		// No credentials, a wrong password and an unknown user all get 401. Fetching the .auth
		// file itself gets 403, and so does the same file under /public_html, so only the node
		// path serves it.
		assertTrue(get(url).startsWith("401"));
		assertTrue(http("GET", url, "bob:wrong1", null, null).startsWith("401"));
		assertTrue(http("GET", url, "eve:pass12", null, null).startsWith("401"));
		assertTrue(get(url + ".auth").startsWith("403"));
		assertTrue(get("/public_html/exchange/doc.txt").startsWith("403"));
		// Failed tries leave the .authlog empty.
		assertTrue(new File(ServersMan_Util.EXCHANGE, "doc.txt.authlog").length() == 0);

		assertEquals("200 shared text", http("GET", url, "bob:pass12", null, null));
		// A successful fetch appends the user's name to .authlog and posts the exchange
		// notification.
		assertEquals("bob\n", read(ServersMan_Util.EXCHANGE + "/doc.txt.authlog"));
		Notification n = shadowOf(notifications()).getNotification(ServersMan_Util.EXCHANGE_NOTIFICATION);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("bob fetched"));
	}
}
