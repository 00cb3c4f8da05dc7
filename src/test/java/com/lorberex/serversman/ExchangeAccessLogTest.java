/*
 * Sets up an exchange file with a two-account ticket, then calls the service's static authfile and
 * authuser hooks in that order. authfile is given the served path first, and each authuser call
 * after it is logged beside that file; the .authlog holds only the latest account. The
 * notification's text carries that account and the number of fetches. Opening the notification's
 * intent removes the notification, empties the count file and shows the list with the first ticket
 * account and the count.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorberex.serversman.util.Crypt;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app does when its server reports a fetch of an exchange file (authfile, then authuser),
 * called here as the server calls them. Needs the server's native library.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAccessLogTest extends TestBase {

	@Test
	public void fetchesAreLoggedNotifiedAndClearedByTheExchangeList() throws Exception {
		// The snhost value matches the node folder name that appears in the served path below.
		prefs().edit().putString("mail_addr", "owner@example.com").putString("snhost", "lognode").commit();
		ServersMan_Util.createAppDirectory(context(), "lognode");
		File report = new File(ServersMan_Util.EXCHANGE, "report.txt");
		FileBrowserTest.write(report, "quarterly numbers");
		// Each ticket line is account, colon, then a crypt hash salted per account by makeSalt.
		FileBrowserTest.write(new File(report.getPath() + ".auth"),
				"alice@example.com:" + Crypt.crypt(ServersMan_Util.makeSalt("alice@example.com"), "pw") + "\n"
						+ "bob@example.com:" + Crypt.crypt(ServersMan_Util.makeSalt("bob@example.com"), "pw") + "\n");
		// the running service's context; the file as the server finds it below its document root
		ServersManLighttpdService.con = context();
		// This path under HTDOCS has to resolve to the EXCHANGE folder's report.txt, since the log
		// is asserted beside that file.
		String served = ServersMan_Util.HTDOCS + "/lognode/public_html/exchange/report.txt";
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

		ServersManLighttpdService.authfile(served);
		ServersManLighttpdService.authuser("alice@example.com");
		// One fetch writes the account on its own line.
		assertEquals("alice@example.com\n", FileBrowserTest.read(new File(report.getPath() + ".authlog")));
		ServersManLighttpdService.authuser("bob@example.com");
		// The second fetch replaces the log's content rather than adding a line.
		assertEquals("bob@example.com\n", FileBrowserTest.read(new File(report.getPath() + ".authlog")));
		Notification n = shadowOf(nm).getNotification(ServersMan_Util.EXCHANGE_NOTIFICATION);
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// Only the latest account and a count of two are checked, not the notification's wording.
		assertTrue(text, text.contains("bob@example.com") && text.contains("2"));

		// The PendingIntent's saved intent is started directly, as a tap on the notification would
		// start it.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		ExchangeFileBrowser eb = start(open);
		assertNull(shadowOf(nm).getNotification(ServersMan_Util.EXCHANGE_NOTIFICATION));
		// Opening the list resets the fetch count file to empty.
		assertEquals("", FileBrowserTest.read(new File(ServersMan_Util.exchangeCountFile)));
		assertEquals(1, eb.getListAdapter().getCount());
		assertEquals("To : alice@example.com (2)", ExchangeTest.toLine(eb));
	}
}
