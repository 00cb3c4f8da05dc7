/*
 * Runs the exchange folder flow end to end against the server started through ServerTestBase:
 * creating an access ticket for a file, mailing it, and fetching the file through the relay with
 * each ticket account. Before each test, signedUp clears the exchange folder, signs up and writes
 * report.txt, so ticket and log files from one test do not reach the next. Tickets are read back
 * from the file's .auth neighbour as account:hash lines and checked with admits, which repeats the
 * crypt(3) comparison. Other tests cover editing and deleting ticket lines, the salt format, a
 * ticket path outside served folders, hiding ticket files from the list, and upload accounts kept
 * base64 encoded in UPLOAD_AUTH.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.digest.Crypt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exchange files, access tickets and upload accounts. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends ServerTestBase {
	/**
	 * Set anew by signedUp; its .auth and .authlog neighbours are the ticket and the fetch log.
	 */
	private File report;

	/** A signed-up phone with a file in its exchange folder. */
	@Before
	public void signedUp() throws Exception {
		// Clears leftovers so ticket line counts and list counts start from nothing.
		ServersMan_Util.deleteAll(new File(ServersMan_Util.EXCHANGE));
		signUp(false);
		report = new File(ServersMan_Util.EXCHANGE, "report.txt");
		FileBrowserTest.write(report, "quarterly numbers");
	}

	/** The ticket's lines, "account:hash" each. */
	private String[] ticket() throws Exception {
		// An empty ticket file would yield one empty string, not an empty array, since split keeps
		// the single leading element.
		return FileBrowserTest.read(new File(report.getPath() + ".auth")).split("\n");
	}

	/** What the phone's server checks: the stored crypt(3) hash of the account's line. */
	static boolean admits(String[] lines, String account, String password) {
		for (String line : lines) {
			if (line.startsWith(account + ":")) {
				String hash = line.substring(account.length() + 1);
				// Passing the stored hash as the salt lets crypt reuse the $1$ salt embedded in
				// it, so equal output means the password matches.
				return Crypt.crypt(password, hash).equals(hash);
			}
		}
		return false;
	}

	/** The "To" line the exchange list shows under its first file. */
	static String toLine(ExchangeFileBrowser eb) {
		// Builds the first row fresh from the adapter instead of reading the ListView's children,
		// so it works without layout; it also asserts that the row is report.txt.
		View row = eb.getListAdapter().getView(0, null, eb.getListView());
		assertEquals("report.txt", ((TextView) row.findViewById(R.id.name)).getText().toString());
		return ((TextView) row.findViewById(R.id.message)).getText().toString();
	}

	static void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A context menu that takes its entries and shows nothing. */
	static ContextMenu menu() {
		// Every call on the proxy returns null, so entries added to it are dropped and nothing is
		// shown.
		return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (p, m, a) -> null);
	}

	/** The menu entry chosen on the list's row at position. */
	static RoboMenuItem onRow(int id, int position) {
		// The override supplies the row position as menu info, since a plain RoboMenuItem carries
		// none; the view is null and the id equals the position.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void ticketForTwoAccountsIsSavedMailedAndShown() throws Exception {
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		openEntry(main, R.string.exchange_folder);
		ExchangeFileBrowser eb = next(main);
		assertEquals(1, eb.getListAdapter().getCount());
		// With no ticket yet, the row's To line is empty.
		assertEquals("", toLine(eb));

		shadowOf(eb.getListView()).performItemClick(0);
		ExtraAccountBrowser accounts = next(eb);
		assertTrue(screenText(accounts).contains("Access ticket : report.txt"));
		accounts.findViewById(R.id.add).performClick();
		Accessticket at = next(accounts);
		assertEquals("password", ((TextView) at.findViewById(R.id.access_password)).getText().toString());
		type(at, R.id.access_account1, "alice@example.com");
		// Moving focus from the filled first account field to the password field is what reveals
		// the second account field.
		at.findViewById(R.id.access_account1).requestFocus();
		at.findViewById(R.id.access_password).requestFocus();
		assertEquals(View.VISIBLE, at.findViewById(R.id.access_account2).getVisibility());
		type(at, R.id.access_account2, "bob@example.com");
		type(at, R.id.access_password, "s3cret");
		at.findViewById(R.id.access_ticket_save).performClick();
		// The ticket is already written on save, before any mail step.
		assertTrue(admits(ticket(), "alice@example.com", "s3cret"));

		// not mailed yet: the screen offers to, and the mail names both and the link
		button(DialogInterface.BUTTON_POSITIVE);
		// The mail is started for a result, so that returning RESULT_OK from it below finishes the
		// ticket screen.
		Intent mail = shadowOf(at).getNextStartedActivityForResult().intent;
		shadowOf(at).getNextStartedActivity(); // the same start, which is the only one
		assertNull(shadowOf(at).getNextStartedActivity());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] { "alice@example.com", "bob@example.com" },
				mail.getStringArrayExtra(Intent.EXTRA_BCC));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The link is the relay host, the node name and the file's path under exchange; the mail
		// must carry it on its own line.
		String link = "http://share.example/" + node + "/exchange/report.txt";
		assertTrue(text, text.contains("Link: " + link + "\n"));
		assertTrue(text, text.contains("Password: s3cret"));
		shadowOf(at).receiveResult(mail, Activity.RESULT_OK, null);
		assertTrue(at.isFinishing());

		String[] lines = ticket();
		assertEquals(2, lines.length);
		// $1$ is the MD5 crypt prefix, and lines keep the order in which accounts were entered.
		assertTrue(lines[0].startsWith("alice@example.com:$1$"));
		assertTrue(admits(lines, "alice@example.com", "s3cret"));
		assertTrue(admits(lines, "bob@example.com", "s3cret"));
		assertFalse(admits(lines, "bob@example.com", "s3cret!"));
		assertFalse(admits(lines, "carol@example.com", "s3cret"));

		// the mailed link reaches the phone through the relay: it lets exactly those two fetch the file
		assertTrue(http("GET", link, "alice@example.com:s3cret", null, null).startsWith("503"));
		// Starting the phone's server lets the relay pass requests through; before that the relay
		// answers 503.
		startServer();
		assertEquals("200 quarterly numbers", http("GET", link, "alice@example.com:s3cret", null, null));
		assertEquals("200 quarterly numbers", http("GET", link, "bob@example.com:s3cret", null, null));
		// A password one letter short, or an account not in the ticket, gets 401.
		assertTrue(http("GET", link, "bob@example.com:s3cre", null, null).startsWith("401"));
		assertTrue(http("GET", link, "carol@example.com:s3cret", null, null).startsWith("401"));
		// Only successful fetches are logged, and the log holds the last one: bob's, not the
		// refused tries that followed.
		assertEquals("bob@example.com\n", FileBrowserTest.read(new File(report.getPath() + ".authlog")));
		// logged out, as the main screen's button does it
		context().stopService(new Intent(context(), ServersManLighttpdService.class));
		runServices(ServersManLighttpdService.class);
		assertTrue(http("GET", link, "alice@example.com:s3cret", null, null).startsWith("503"));

		// An OK result from the ticket screen refreshes the account list, whose second entry is
		// bob.
		shadowOf(accounts).receiveResult(at.getIntent(), Activity.RESULT_OK, null);
		assertEquals("bob@example.com", accounts.getListAdapter().getItem(1));
		accounts.finish();
		shadowOf(eb).receiveResult(accounts.getIntent(), Activity.RESULT_CANCELED, null);
		// Back on the exchange list, the To line names the first ticket account with the count in
		// brackets.
		assertEquals("To : alice@example.com (2)", toLine(eb));
	}

	@Test
	public void authFileRules() throws Exception {
		// Opens the ticket account list directly, in ticket mode for report.txt, without going
		// through the exchange screen.
		Intent edit = new Intent(context(), ExtraAccountBrowser.class).putExtra("mode", "Access ticket")
				.putExtra("file", "report.txt");
		ExtraAccountBrowser accounts = start(edit);
		Accessticket at = null;
		for (String who : new String[] { "bob@example.com", "bo" }) {
			accounts.findViewById(R.id.add).performClick();
			at = next(accounts);
			type(at, R.id.access_account1, who);
			type(at, R.id.access_password, "first");
			at.findViewById(R.id.access_ticket_save).performClick();
			// The negative button skips mailing and still finishes the screen.
			button(DialogInterface.BUTTON_NEGATIVE);
			assertTrue(at.isFinishing());
			shadowOf(accounts).receiveResult(at.getIntent(), Activity.RESULT_OK, null);
		}
		// Bob's line is kept so that later edits and deletes can be shown to leave it unchanged.
		String bobLine = ticket()[0];

		// editing an account replaces its line; the others stay as they were
		shadowOf(accounts.getListView()).performItemClick(1);
		at = next(accounts);
		// Row 1 is "bo", the second account added, and the edit screen opens prefilled with it.
		assertEquals("bo", ((TextView) at.findViewById(R.id.access_account1)).getText().toString());
		type(at, R.id.access_password, "second");
		at.findViewById(R.id.access_ticket_save).performClick();
		String[] lines = ticket();
		// Line order holds: bob's line stays first and unchanged while the edited line is replaced
		// in place.
		assertEquals(Arrays.asList(bobLine), Arrays.asList(lines).subList(0, 1));
		assertEquals(2, lines.length);
		assertTrue(admits(lines, "bo", "second"));
		assertFalse(admits(lines, "bo", "first"));

		// deleting "bo" leaves "bob@example.com", whose name starts the same way
		accounts.onContextItemSelected(onRow(1, 1));
		assertEquals(Arrays.asList(bobLine), Arrays.asList(ticket()));
		assertEquals(1, accounts.getListAdapter().getCount());

		// a salt of eight crypt characters, the same for the same account
		String salt = ServersMan_Util.makeSalt("bob@example.com");
		// The salt is $1$ followed by eight characters from the crypt alphabet, the form crypt
		// reads as an MD5 salt.
		assertTrue(salt, salt.matches("\\$1\\$[./0-9A-Za-z]{8}"));
		assertEquals(salt, ServersMan_Util.makeSalt("bob@example.com"));

		// a ticket can't be put outside the served folders
		File outside = new File(ServersMan_Util.appDirectory + "/www/davroot/../secret.txt");
		at = start(new Intent(context(), Accessticket.class).putExtra("mode", "Access ticket")
				.putExtra("file", outside.getPath()));
		type(at, R.id.access_account1, "eve@example.com");
		at.findViewById(R.id.access_ticket_save).performClick();
		// Saving is refused even though an account is given, so no .auth file appears next to the
		// outside file.
		assertFalse(new File(outside.getPath() + ".auth").exists());
	}

	@Test
	public void exchangeListHidesTicketsAndDeletesAFileWithThem() throws Exception {
		// The list reads only the account name from a ticket line, so the hash's content does not
		// matter here.
		FileBrowserTest.write(new File(report.getPath() + ".auth"), "alice@example.com:$1$x$y\n");
		FileBrowserTest.write(new File(report.getPath() + ".authlog"), "alice@example.com\n");
		// The dot file and the .auth and .authlog files are all left out of the list, leaving
		// report.txt as the single entry.
		FileBrowserTest.write(new File(ServersMan_Util.EXCHANGE, ".hidden"), "x");
		ExchangeFileBrowser eb = start(new Intent(context(), ExchangeFileBrowser.class));
		assertEquals(1, eb.getListAdapter().getCount());
		// With one account and one logged fetch, the To line has no count.
		assertEquals("To : alice@example.com", toLine(eb));

		ListView list = eb.getListView();
		// The context menu is created with row 0's info before the selection, because the selected
		// RoboMenuItem carries no menu info of its own.
		eb.onCreateContextMenu(menu(), list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		eb.onContextItemSelected(new RoboMenuItem(ExchangeFileBrowser.MENU_REMOVE));
		assertEquals(0, eb.getListAdapter().getCount());
		// Removing the file also deletes its .auth and .authlog files, while the hidden file
		// stays.
		assertEquals(Arrays.asList(".hidden"), Arrays.asList(new File(ServersMan_Util.EXCHANGE).list()));
	}

	@Test
	public void uploadAccountFromSettingsGuardsTheUploadFolder() throws Exception {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		// Opens the upload account list the way a click on the settings entry with key
		// upaccount_show does.
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("upaccount_show"));
		ExtraAccountBrowser accounts = next(s);
		accounts.findViewById(R.id.add).performClick();
		Accessticket at = next(accounts);
		// For upload accounts the address list is hidden.
		assertEquals(View.GONE, at.findViewById(R.id.adress_list_id).getVisibility());
		type(at, R.id.access_account1, "guest@example.com");
		type(at, R.id.access_password, "guestpw");
		at.findViewById(R.id.access_ticket_save).performClick();
		assertTrue(at.isFinishing());

		ArrayList<String> tokens = new ArrayList<String>();
		// Each UPLOAD_AUTH line is base64 of account:password, with the owner's line ahead of the
		// added guest.
		for (String line : FileBrowserTest.read(new File(ServersMan_Util.UPLOAD_AUTH)).split("\n")) {
			tokens.add(new String(Base64.getDecoder().decode(line), "UTF-8"));
		}
		assertEquals(Arrays.asList("owner@example.com:secret1", "guest@example.com:guestpw"), tokens);
		startServer();
		String type = "multipart/form-data; boundary=b0";
		// A one-part multipart form carrying a file named g.txt, with CRLF line ends as the
		// multipart format requires.
		byte[] form = ("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"g.txt\"\r\n\r\nfrom guest\r\n--b0--\r\n")
				.getBytes("UTF-8");
		String link = "http://share.example/" + node + "/upload/";
		// An account missing from UPLOAD_AUTH gets 401, even with a valid password.
		assertTrue(http("POST", link, "stranger@example.com:guestpw", type, form).startsWith("401"));
		// The guest's upload is answered with a 303 redirect and lands in public_html/upload.
		assertTrue(http("POST", link, "guest@example.com:guestpw", type, form).startsWith("303"));
		assertEquals("from guest", FileBrowserTest.read(new File(ServersMan_Util.appDirectory + "/www/davroot/public_html/upload/g.txt")));

		shadowOf(accounts).receiveResult(at.getIntent(), Activity.RESULT_OK, null);
		assertEquals("guest@example.com", accounts.getListAdapter().getItem(0));
		// The owner's line is not listed, so the list empties, but it remains in the file as its
		// only line.
		accounts.onContextItemSelected(onRow(1, 0));
		assertEquals(0, accounts.getListAdapter().getCount());
		assertEquals(1, FileBrowserTest.read(new File(ServersMan_Util.UPLOAD_AUTH)).split("\n").length);
	}
}
