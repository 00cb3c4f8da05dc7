/*
 * Drives the device list and the manual account form against the stub account and relay servers.
 * The first test registers an account with two nodes, puts only one of them online at the relay,
 * and stores the mail and password in preferences before DevicesManageActivity is built. It then
 * checks the account the activity saved, the row colours for online and offline nodes, and what a
 * click does on each row. It ends by removing a device through the row's context menu. The second
 * test submits the account settings form twice: first with a wrong password, which must leave
 * nothing saved, then with the right one plus a lock key.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AccountServer;
import stubs.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesManageActivityTest extends TestBase {

	/** The device row whose node name is shown as text. */
	private static View row(ListView list, String text) {
		// Scans only the child views the ListView currently holds, so a row not yet laid out reads
		// as absent and the method returns null; callers poll with idleUntil for that reason.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.nodename);
			if (t != null && text.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The node name's text colour serves as the online marker in the assertions: white for the
	 * node put online, black for the other.
	 */
	private static int color(View row) {
		return ((TextView) row.findViewById(R.id.nodename)).getCurrentTextColor();
	}

	@Test
	public void addsTheAccountsTwoNodesOneOfflineAndOpensTheOnlineOne() throws Exception {
		AccountServer.addAccount("dev@example.com", "secret1", "android");
		String pc = AccountServer.addNode("dev@example.com", "win").snhost;
		String phone = AccountServer.addNode("dev@example.com", "iphone").snhost;
		// Only the first node is made reachable, with a fresh temporary folder as its files; the
		// second node stays offline.
		RelayServer.online(pc, Files.createTempDirectory("pc").toFile());
		// The preferences are committed before the activity is built, since setup happens inside
		// the build call below.
		prefs().edit().putString("mail_addr", "dev@example.com").putString("password", "secret1").commit();

		DevicesManageActivity dma = Robolectric.buildActivity(DevicesManageActivity.class).setup().get();
		Account saved = Util.getRemoteAccount(dma, "dev@example.com");
		// Both nodes are saved whether online or not, keyed by device name, and the account
		// password is kept under each node's host name.
		assertEquals(2, saved.deviceAndNodenameMaps.size());
		assertEquals(pc, saved.deviceAndNodenameMaps.get("win"));
		assertEquals("secret1", saved.nodeAndPasswordMaps.get(phone));
		final ListView list = (ListView) dma.findViewById(R.id.device_list);
		// The list fills later than setup returns, so this waits until the online row exists and
		// both rows show their colours.
		idleUntil(() -> row(list, pc) != null && color(row(list, pc)) == Color.WHITE
				&& color(row(list, phone)) == Color.BLACK);
		// no account before: the help page follows
		idleUntil(() -> {
			Intent i = shadowOf(dma).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(HowToWebView.class.getName());
		});
		// Consumes the help page start so that the next getNextStartedActivity call returns the
		// file browser.
		shadowOf(dma).getNextStartedActivity();

		// Clicking the offline node's row starts no browser; instead the stub account server
		// records a push request for that node.
		row(list, phone).performClick();
		assertTrue(AccountServer.pushes.contains(phone));

		row(list, pc).performClick();
		Intent intent = shadowOf(dma).getNextStartedActivity();
		assertEquals(FileBrowser.class.getName(), intent.getComponent().getClassName());
		// The browser is handed the node's root: an empty path, with the account password used as
		// the node's password.
		RemoteFileItem dir = (RemoteFileItem) intent.getSerializableExtra("key_allocate_dir");
		assertEquals(pc, dir.nodename);
		assertEquals("secret1", dir.password);
		assertEquals("", dir.path);

		// the row's menu removes the device
		ContextMenuBuilder menu = new ContextMenuBuilder(dma);
		// The row's own handler fills a real ContextMenuBuilder, so findItem returns the item the
		// activity created, which is then passed back as if chosen.
		row(list, phone).createContextMenu(menu);
		dma.onContextItemSelected(menu.findItem(DevicesManageActivity.MENU_REMOVE));
		saved = Util.getRemoteAccount(dma, "dev@example.com");
		assertEquals(1, saved.deviceAndNodenameMaps.size());
		// Storage changes at once but the list refreshes later, hence the wait for the offline row
		// to disappear.
		idleUntil(() -> row(list, pc) != null && row(list, phone) == null);
	}

	@Test
	public void addingByHandRefusesAWrongPassword() throws Exception {
		AccountServer.addAccount("hand@example.com", "secret2", "android");
		String pc = AccountServer.addNode("hand@example.com", "win").snhost;
		// No credentials are in preferences here; the account is entered through the form.
		Acount_settings a = Robolectric.buildActivity(Acount_settings.class).setup().get();
		type(a, R.id.mail_addr_edit, "hand@example.com");
		type(a, R.id.password_edit, "wrong!!");
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(0); // win
		a.findViewById(R.id.saveaccount).performClick();
		// A refused password keeps the screen open, shows an alert and saves no account.
		assertFalse(a.isFinishing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(Util.getRemoteAccount(a, "hand@example.com"));

		type(a, R.id.password_edit, "secret2");
		type(a, R.id.easylock_key, "1234");
		a.findViewById(R.id.saveaccount).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Globals.DEVICE_RESULT_ADD_ACCOUNT_OK, shadowOf(a).getResultCode());
		Account saved = Util.getRemoteAccount(a, "hand@example.com");
		assertEquals(pc, saved.deviceAndNodenameMaps.get("win"));
		// The lock key is stored under the node's host name, not the device name.
		assertEquals("1234", saved.nodeAndLockKeyMaps.get(pc));
	}
}
