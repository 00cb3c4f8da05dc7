/*
 * Drives the Setting screen and the screens it opens against the stub AccountServer. Each test
 * starts from an account signed up under a unique mail, with web access on and GPS off. A setting
 * is changed by calling the preference's change listener as the screen would. Where the listener
 * reaches the account server in the background, the test waits with idleUntil. The tests check the
 * server's record, the stored preferences, the lighttpd config and upload page, the GPS file, and
 * the alerts, toasts and started activities that follow.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends TestBase {
	private AccountServer.Account account;

	/** An account signed up as ServersManSignup2 leaves it. */
	@Before
	public void signedUp() {
		// System.nanoTime in the mail keeps each test's account apart in the stub server.
		account = AccountServer.addAccount("set" + System.nanoTime() + "@example.com", "secret12", "android");
		prefs().edit().putString("mail_addr", account.mail).putString("password", "secret12")
				.putString("snhost", account.nodes.get(0).snhost).putBoolean("webaccess", true)
				.putBoolean("gps", false).commit();
		// createAppDirectory makes the folders that the config, the upload page and the GPS files
		// are written into.
		ServersMan_Util.createAppDirectory(context(), account.nodes.get(0).snhost);
	}

	private Setting setting() {
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	/** What the screen does when the user changes a setting. */
	private static boolean change(Setting s, String key, Object value) {
		// The listener's boolean tells whether the preference should take the value. The caller
		// must apply it itself, as the gps test does with setChecked.
		Preference p = s.findPreference(key);
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private static String alertMessage() throws InterruptedException {
		// A ProgressDialog is also an AlertDialog, so the wait skips it and stops at a plain
		// alert, whose message is returned.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void locationWebAccessAndCacheReachTheServer() throws Exception {
		Setting s = setting();
		// The location goes to the account server and is stored in prefs once it is accepted;
		// enable_ipv6 then switches it to "V6".
		change(s, "location", "US");
		idleUntil(() -> "US".equals(prefs().getString("location", "")));
		assertEquals("US", account.location);
		change(s, "enable_ipv6", true);
		idleUntil(() -> "V6".equals(prefs().getString("location", "")));
		assertEquals("V6", account.location);

		// the upload page keeps listing an uploaded file through the change
		ServersMan_Util.addUploadFile("sent.txt", context());
		change(s, "webaccess", false);
		// With web access off, the config holds a rule for paths under public_html or the node
		// name, with or without davroot in front. Turning web access back on removes that rule.
		String closed = "/davroot)?/(public_html|" + account.nodes.get(0).snhost + ")/\"";
		assertTrue(read(ServersMan_Util.appDirectory + "/www/lighttpd.conf").contains(closed));
		change(s, "webaccess", true);
		assertTrue(!read(ServersMan_Util.appDirectory + "/www/lighttpd.conf").contains(closed));
		assertTrue(read(ServersMan_Util.LOGINHTML).contains("<li><a href=\"upload/sent.txt\">sent.txt</a></li>"));

		change(s, "cache", true);
		// The cache switch reaches the server as "on".
		idleUntil(() -> "on".equals(account.cache));

		// With a stale stored password the server refuses the change. A toast shows
		// chloc_accounterror, and the stored location stays V6.
		prefs().edit().putString("password", "stale").commit();
		change(s, "location", "UK");
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context().getString(R.string.chloc_accounterror), ShadowToast.getTextOfLatestToast());
		assertEquals("V6", prefs().getString("location", ""));
	}

	@Test
	public void gpsWritesThePositionWhileOn() throws Exception {
		// Deleting the raw GPS file first means its reappearance proves a write by this test.
		new File(ServersMan_Util.RAWGPS).delete();
		ServersMan_Util.stopGPS(); // a Twitter screen of another test may have left it following
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Setting s = setting();
		CheckBoxPreference gps = (CheckBoxPreference) s.findPreference("gps");
		// The box is checked only when the listener accepts the change, as the screen would do.
		if (change(s, "gps", true)) {
			gps.setChecked(true);
		}
		// Idling the main looper runs the posted work before the first location is sent.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(35.5);
		l.setLongitude(139.25);
		l.setTime(1234567890000L);
		shadowOf(lm).simulateLocation(l);
		idleUntil(() -> new File(ServersMan_Util.RAWGPS).exists());
		// The file holds latitude, longitude and fix time in milliseconds, one per line. gps.xml
		// under public_html gets the latitude too.
		assertEquals("35.5\n139.25\n1234567890000\n", read(ServersMan_Util.RAWGPS));
		assertTrue(read(ServersMan_Util.appDirectory + "/www/davroot/public_html/gps.xml").contains("<lat>35.5</lat>"));

		// Once GPS is off, a new fix at latitude 1.0 must leave the file as it was.
		change(s, "gps", false);
		l.setLatitude(1.0);
		shadowOf(lm).simulateLocation(l);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(read(ServersMan_Util.RAWGPS).startsWith("35.5"));
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		Setting s = setting();
		String[] keys = { "setting_index_html", "info_show", "serversman_dot_show", "account_show" };
		// keys and screens are parallel: the i-th entry must open the i-th activity.
		Class<?>[] screens = { SettingIndex.class, Information.class, ServersManDotCom.class, SettingAccountDialog.class };
		for (int i = 0; i < keys.length; i++) {
			Preference p = s.findPreference(keys[i]);
			s.onPreferenceTreeClick(s.getPreferenceScreen(), p);
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
		SettingIndex index = Robolectric.buildActivity(SettingIndex.class).setup().get();
		((CheckBoxPreference) index.findPreference("index_message")).setChecked(true);
		assertTrue(prefs().getBoolean("index_message", false));

		ServersManDotCom dot = Robolectric.buildActivity(ServersManDotCom.class).setup().get();
		assertTrue(screenText(dot).contains("http://serversman.net/" + account.nodes.get(0).snhost));
		Information info = Robolectric.buildActivity(Information.class).setup().get();
		assertTrue(screenText(info).contains(context().getString(R.string.info_android_ipv4address)));
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertTrue(shadowOf((WebView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0))
				.getLastLoadedUrl().contains("www.vendor.example/support"));
	}

	@Test
	public void nodeNameAndPasswordChanges() throws Exception {
		// Stores the owner's mail:password, which the later password change must rewrite.
		ServersManMain.encryptBASE64(context(), account.mail, "secret12");
		String old = account.nodes.get(0).snhost;
		// A second account renamed to takenname makes that node name taken in the stub server.
		AccountServer.addAccount("other" + System.nanoTime() + "@example.com", "x12345", "android").nodes.get(0).snhost = "takenname";
		SettingAccountDialog d = Robolectric.buildActivity(SettingAccountDialog.class).setup().get();
		type(d, R.id.node_edit, "takenname");
		d.findViewById(R.id.saveaccount).performClick();
		// A taken node name gives the account_node_error alert and leaves the node unchanged.
		assertEquals(context().getString(R.string.account_node_error), alertMessage());
		assertEquals(old, account.nodes.get(0).snhost);

		d = Robolectric.buildActivity(SettingAccountDialog.class).setup().get();
		type(d, R.id.node_edit, "freshname");
		type(d, R.id.password_edit, "newsecret");
		d.findViewById(R.id.saveaccount).performClick();
		// d is reassigned below, so the lambda needs an effectively final copy.
		SettingAccountDialog done = d;
		idleUntil(() -> done.isFinishing());
		assertEquals("freshname", account.nodes.get(0).snhost);
		assertEquals("newsecret", account.password);
		assertEquals("freshname", prefs().getString("snhost", ""));
		assertEquals("newsecret", prefs().getString("password", ""));
		// the upload guard and the relay take the owner's new password
		String owner = FileBrowserTest.read(new File(ServersMan_Util.UPLOAD_AUTH)).split("\n")[0];
		assertEquals(account.mail + ":newsecret", new String(Base64.getDecoder().decode(owner), "UTF-8"));
		assertEquals("newsecret", prefs().getString("egid_password", ""));
		// The new node name gets its own folder under HTDOCS.
		assertTrue(new File(ServersMan_Util.HTDOCS + "/freshname").exists());

		// Changing the password on the server makes the stored one wrong. The next change then
		// fails with account_nullorpassworderror, and the server keeps its password.
		account.password = "changedelsewhere";
		// Dropping the earlier alerts makes alertMessage wait for the one this change raises.
		ShadowAlertDialog.reset();
		d = Robolectric.buildActivity(SettingAccountDialog.class).setup().get();
		type(d, R.id.password_edit, "another1");
		d.findViewById(R.id.saveaccount).performClick();
		assertEquals(context().getString(R.string.account_nullorpassworderror), alertMessage());
		assertEquals("changedelsewhere", account.password);

		// A change of name alone also finishes the dialog and stores the new name.
		SettingAccountDialog renamed = Robolectric.buildActivity(SettingAccountDialog.class).setup().get();
		type(renamed, R.id.name_edit, "New Name");
		renamed.findViewById(R.id.saveaccount).performClick();
		idleUntil(() -> renamed.isFinishing());
		assertEquals("New Name", prefs().getString("name", ""));
	}
}
