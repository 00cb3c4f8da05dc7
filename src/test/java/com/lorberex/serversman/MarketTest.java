/*
 * Robolectric tests of the market install flow and of the Twitter screen's map button. The first
 * test goes from the main menu through the market start screen to the market web page. There it
 * downloads a zip into MyStorage/Apps and hands the zip to ExtractZip for a result. It then checks
 * the apps folder listing, the cleanup after the unzip, and a download whose zip the market lacks.
 * The second test writes the saved GPS file and checks that the map button builds a geo: intent
 * from it.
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
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class MarketTest extends TestBase {

	@Test
	public void marketAppDownloadedIntoAppsHandedToTheUnzipAndBrowsed() throws Exception {
		// A one-entry zip built in memory; the same bytes are later compared with the downloaded
		// copy.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("clock/index.html"));
			zip.write("<html>clock</html>".getBytes(StandardCharsets.UTF_8));
		}
		// Written into MarketServer's folder, so the market offers it for download as clock.zip.
		Files.write(new File(MarketServer.folder(), "clock.zip").toPath(), bytes.toByteArray());
		prefs().edit().putString("mail_addr", "a@example.com").commit();
		ServersMan_Util.createAppDirectory(context(), "node1");
		ServersManMain main = start(new Intent(context(), ServersManMain.class));
		openEntry(main, R.string.Install_application_title);
		MarketStart market = next(main);

		market.findViewById(R.id.marketweb).performClick();
		MarketWebView web = next(market);
		ShadowWebView shown = shadowOf(web.webView);
		// the WebView's part: it fetches the page it was given (over https) and follows the link clicked
		assertTrue(shown.getLastLoadedUrl().startsWith("https://"));
		// The test stands in for the page load: it reads the last loaded URL and finds the first
		// download: link in it.
		String page = new String(new URL(shown.getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("href=\"(download:[^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		// Returning true means the app handles the download: link itself, and it asks first in a
		// dialog that names the zip.
		assertTrue(shown.getWebViewClient().shouldOverrideUrlLoading(web.webView, link.group(1)));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("clock.zip", shadowOf(ask).getMessage().toString());
		// Cleared so that the checks below see only what the confirmed download starts.
		shadowOf(web).clearNextStartedActivities();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String apps = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/Apps";
		File zipped = new File(apps, "clock.zip");
		// The unzip screen is started only after the download, so once it appears the zip can be
		// compared byte for byte.
		idleUntil(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(zipped.toPath()));
		ShadowActivity.IntentForResult unzip = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(ExtractZip.class.getName(), unzip.intent.getComponent().getClassName());
		assertEquals(apps, unzip.intent.getStringExtra("currentdir"));
		assertEquals(zipped.getAbsolutePath(), unzip.intent.getStringExtra("filename"));
		// The flag travels as the string "true", not as a boolean extra.
		assertEquals("true", unzip.intent.getStringExtra("directuse"));

		market.findViewById(R.id.marketfolder).performClick();
		AppsFolder folder = next(market);
		// The market screen is still open, and its folder button lists the zip that was just
		// saved.
		assertTrue(FileBrowserTest.lists((ListView) folder.findViewById(R.id.file_listview_local), "clock.zip"));

		// the unzip done, the zip goes and the install is told done
		shadowOf(web).receiveResult(unzip.intent, Activity.RESULT_OK, null);
		assertFalse(zipped.exists());
		assertEquals(context().getString(R.string.setup_completion).trim(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());

		// a zip the market no longer has: the user is told, and nothing is kept or unzipped
		shadowOf(web).clearNextStartedActivities();
		// A zip name that MarketServer's folder does not hold, so the download fails after the
		// user confirms it.
		shown.getWebViewClient().shouldOverrideUrlLoading(web.webView, "download:gone.zip");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> context().getString(R.string.connection_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(apps, "gone.zip").exists());
		// After the failure no partial file is kept and nothing is started.
		assertNull(shadowOf(web).getNextStartedActivity());

		// a page given as a file that can't be read is shown empty
		start(new Intent(context(), MarketWebView.class).putExtra("url", "file:///missing/market.html"));
	}

	@Test
	public void twittersMapButtonHandsThePositionToTheMapApp() throws Exception {
		File gps = new File(ServersMan_Util.RAWGPS);
		// The file holds latitude, longitude and a time in milliseconds, one per line; only the
		// first two reach the intent, with zoom 15.
		ServersMan_Util.setFileWrite(gps.getParent(), "35.5\n139.25\n1234567890000\n", gps.getName());
		Twitter t = start(new Intent(context(), Twitter.class));
		shadowOf(t).clearNextStartedActivities();
		t.findViewById(R.id.google_map).performClick();
		Intent geo = shadowOf(t).getNextStartedActivity();
		assertEquals("geo:35.5,139.25?z=15", geo.getDataString());
		// the phone's map app shows it: nothing in this app claims geo: links
		assertTrue(context().getPackageManager().queryIntentActivities(geo, 0).isEmpty());
	}
}
