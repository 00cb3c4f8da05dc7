/*
 * Exercises the app's Twitter screens against a local Twitter server: PIN authorisation, posting
 * with a map link, the timeline and the write screen. allow plays the user's part: it takes the
 * token from the URL that the PIN screen's WebView loaded, posts the sign-in form and reads the
 * PIN from the answer page. authorised chains addUser, the PIN screen and allow, so later tests
 * start with saved tokens. Results are read from the server's user record, from preferences and
 * from toasts, with idleUntil waiting for work done off the main thread.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends TestBase {

	/** What the user does on the authorisation page: signs in and reads the PIN. */
	private static String allow(String authUrl, String user, String pass) throws Exception {
		// The token is all text after oauth_token=, whose 12 characters are skipped; for a URL
		// ending ?oauth_token=abc it yields abc.
		String token = authUrl.substring(authUrl.indexOf("oauth_token=") + 12);
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/oauth/authorize").openConnection();
		// setDoOutput turns the request into a POST whose body is the form below.
		c.setDoOutput(true);
		c.getOutputStream().write(("oauth_token=" + token + "&session%5Busername_or_email%5D=" + user
				+ "&session%5Bpassword%5D=" + pass).getBytes(StandardCharsets.UTF_8));
		// The PIN is the digits inside the code element with id oauth_pin.
		Matcher m = Pattern.compile("<code id=\"oauth_pin\">(\\d+)</code>")
				.matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(m.find());
		return m.group(1);
	}

	private static Twitter_pin pinScreen() {
		// Building the PIN screen loads the authorisation page in its WebView, and authUrl reads
		// that URL back.
		Twitter_pin pin = Robolectric.buildActivity(Twitter_pin.class).setup().get();
		return pin;
	}

	private static String authUrl(Twitter_pin pin) {
		return shadowOf((WebView) pin.findViewById(R.id.wv1)).getLastLoadedUrl();
	}

	/** Authorises the app for a new user through the PIN screen. */
	private static TwitterServer.User authorised(String name) throws Exception {
		TwitterServer.User u = TwitterServer.addUser(name, "pw-" + name);
		Twitter_pin pin = pinScreen();
		type(pin, R.id.pincode, allow(authUrl(pin), name, "pw-" + name));
		pin.findViewById(R.id.confirm).performClick();
		// A correct PIN closes the screen.
		assertTrue(pin.isFinishing());
		return u;
	}

	@Test
	public void authoriseWithThePinAndRefuseAWrongOne() throws Exception {
		Twitter t = Robolectric.buildActivity(Twitter.class).setup().get();
		// With no saved tokens the Twitter screen sends the user to the PIN screen for a result.
		Intent next = shadowOf(t).getNextStartedActivityForResult().intent;
		assertEquals(Twitter_pin.class.getName(), next.getComponent().getClassName());

		TwitterServer.addUser("carol", "pw-carol");
		Twitter_pin pin = pinScreen();
		// The app is allowed but a wrong PIN, 1, is typed, so an alert shows and no token is
		// saved.
		allow(authUrl(pin), "carol", "pw-carol");
		type(pin, R.id.pincode, "1");
		pin.findViewById(R.id.confirm).performClick();
		assertEquals(context().getString(R.string.pin_tw_clear),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", prefs().getString("twi_token", ""));

		authorised("alice");
		assertEquals("alice", prefs().getString("twi_screenName", ""));
		assertTrue(prefs().getString("twi_tokenSecret", "").length() > 0);
	}

	@Test
	public void postsTextAndAShortMapLink() throws Exception {
		TwitterServer.User u = authorised("bob");
		ActivityController<Twitter> screen = Robolectric.buildActivity(Twitter.class, new Intent().putExtra("URL", "RT x")).setup();
		Twitter t = screen.get();
		type(t, R.id.updatetxt, "hello world");
		// GPS, off in the settings, is on while the screen shows; the typed text stays
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// While stopped the screen must hold no passive location request; on resume it must
		// register one again.
		screen.pause().stop();
		assertTrue(shadowOf(lm).getLocationRequests("passive").isEmpty());
		screen.restart().start().resume();
		idleUntil(() -> !shadowOf(lm).getLocationRequests("passive").isEmpty());
		// 129 characters are left because hello world takes 11 of 140.
		assertEquals("129", ((TextView) t.findViewById(R.id.char_left)).getText().toString());
		t.findViewById(R.id.write_tw).performClick();
		// Posting runs in the background and reports through a toast.
		idleUntil(() -> context().getString(R.string.tweet_ok_tw).equals(ShadowToast.getTextOfLatestToast()));
		// Each tweet record holds its text at index 1.
		assertEquals("hello world", u.tweets.get(0)[1]);

		File gps = new File(ServersMan_Util.RAWGPS);
		// The raw GPS file holds latitude, longitude and a time in milliseconds, one per line; the
		// map link uses the first two.
		ServersMan_Util.setFileWrite(gps.getParent(), "35.5\n139.25\n1234567890000\n", gps.getName());
		type(t, R.id.updatetxt, "here ");
		t.findViewById(R.id.gps).performClick();
		// Item 1 of the GPS dialog appends a shortened map link to the typed text.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		String text = ((EditText) t.findViewById(R.id.updatetxt)).getText().toString();
		assertTrue(text, text.startsWith("here http://tinyurl.com/"));
		// substring(5) drops the leading "here " and trim removes any spaces, leaving the short
		// URL.
		HttpURLConnection c = (HttpURLConnection) new URL(text.substring(5).trim()).openConnection();
		// Redirects are not followed, so the 301 and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		assertEquals("http://maps.google.com/maps?q=35.5,139.25", c.getHeaderField("Location"));

		// The server refuses this token, so the post fails, the app clears the saved token and the
		// tweet count stays at one.
		prefs().edit().putString("twi_token", u.id + "-revoked").commit();
		t.findViewById(R.id.write_tw).performClick();
		idleUntil(() -> prefs().getString("twi_token", "x").equals(""));
		assertEquals(1, u.tweets.size());
	}

	@Test
	public void timelineOpensATweetToReplyRetweetOrMessage() throws Exception {
		authorised("dave");
		// Tweet_write posts with the saved tokens, giving the timeline two tweets.
		ServersMan_Util.Tweet_write(context(), "first");
		ServersMan_Util.Tweet_write(context(), "second http://example.com/x");
		TwitterBrowser b = Robolectric.buildActivity(TwitterBrowser.class).setup().get();
		ListView list = b.getListView();
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Measuring and laying out the list creates its rows as child views for screenText to
		// read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		String shown = screenText(b);
		assertTrue(shown, shown.contains("dave") && shown.contains("second http://example.com/x"));
		// The profile image is fetched in the background into ImageCache.
		idleUntil(() -> ImageCache.getImage("http://api.twitter.com/profile_images/dave.png") != null);
		// Position 1 holds the older tweet, first, so the newest is at the top.
		shadowOf(list).performItemClick(1);
		TweetInfo info = next(b);
		assertEquals("first", ((TextView) info.findViewById(R.id.ti_message)).getText().toString());
		int[] buttons = { R.id.reply_tw, R.id.rt_tw, R.id.dm_tw };
		// Each button opens the write screen with its own prefill: a reply starts with @ and the
		// name, a retweet adds RT @name and the text, and a message starts with D and the name.
		String[] prefills = { "@dave ", "RT @dave first", "D dave " };
		for (int i = 0; i < buttons.length; i++) {
			info.findViewById(buttons[i]).performClick();
			Twitter t = next(info);
			assertEquals(prefills[i], ((EditText) t.findViewById(R.id.updatetxt)).getText().toString());
		}
		// Refresh empties the list at once and reloads it in the background.
		b.findViewById(R.id.refresh).performClick();
		assertEquals(0, list.getCount());
		idleUntil(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void writeScreenPostsWithBasicAuth() throws Exception {
		// The write screen posts a fixed text with fixed credentials, so the server needs a user
		// with exactly these.
		TwitterServer.User u = TwitterServer.addUser("YOUR_USERNAME", "YOUR_PASSWORD");
		TwitterWrite w = Robolectric.buildActivity(TwitterWrite.class).setup().get();
		w.findViewById(R.id.write_tw).performClick();
		idleUntil(() -> !u.tweets.isEmpty());
		assertEquals("TEST POST", u.tweets.get(0)[1]);
	}
}
