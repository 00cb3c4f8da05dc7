/*
 * Checks that the help page loaded from a raw resource gets its placeholders filled from the
 * preferences: the node name in both the plain and the port-8081 address, and the mail address,
 * with no "%%" marker left behind.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowToWebViewTest extends TestBase {

	@Test
	public void showsTheHelpPageWithTheUsersAddresses() throws Exception {
		prefs().edit().putString("mail_addr", "help@example.com").putString("snhost", "helpnode").commit();
		HowToWebView h = start(new Intent(context(), HowToWebView.class).putExtra("HTMLRESID", R.raw.howtosmaccess));
		// The page is passed to loadDataWithBaseURL, so its text is read from what the WebView was
		// last given.
		String html = shadowOf(h.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("http://serversman.net/helpnode"));
		assertTrue(html.contains("http://serversman.net:8081/helpnode"));
		assertTrue(html.contains("help@example.com"));
		assertFalse(html.contains("%%"));
	}
}
