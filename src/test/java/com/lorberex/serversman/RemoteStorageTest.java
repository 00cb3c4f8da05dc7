/*
 * Tests how remote accounts and bookmarks are saved in the preferences and read back, and how
 * FileBrowser turns a node's folder list into items and builds its API URLs. Saving with the new
 * flag set appends an account. Saving without it replaces the account of the same user name and
 * drops the keys it no longer uses. Removing an account's last node removes the account. Bookmarks
 * take their password from the saved account at read time.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.FileItem;
import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved remote accounts and bookmarks, and the node's folder list as the browser reads it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteStorageTest extends TestBase {

	/**
	 * The trailing arguments come in threes of device, node and password; a count that is not a
	 * multiple of three throws. Each node gets type "normal", default folder "/docs" and lock key
	 * "12".
	 */
	private static Account account(String user, String... deviceNodePass) {
		Account a = new Account(user, "pw");
		for (int i = 0; i < deviceNodePass.length; i += 3) {
			a.deviceAndNodenameMaps.put(deviceNodePass[i], deviceNodePass[i + 1]);
			a.nodeAndPasswordMaps.put(deviceNodePass[i + 1], deviceNodePass[i + 2]);
			a.nodeAndNodetypeMaps.put(deviceNodePass[i + 1], "normal");
			a.nodeAndDefaultFolderMaps.put(deviceNodePass[i + 1], "/docs");
			a.nodeAndLockKeyMaps.put(deviceNodePass[i + 1], "12");
		}
		return a;
	}

	@Test
	public void accountsAreSavedReplacedAndRemoved() {
		assertEquals(0, Util.getRemoteAccounts(context()).size());
		// true marks the account as new, so it is appended after any saved ones.
		Util.saveAccountMessageToLocal(account("u1", "win", "n1", "p1", "iphone", "n2", "p2"), context(), true);
		Util.saveAccountMessageToLocal(account("u2", "nas", "n3", "p3"), context(), true);
		ArrayList<Account> saved = Util.getRemoteAccounts(context());
		assertEquals("u1", saved.get(0).username);
		assertEquals("n2", saved.get(0).deviceAndNodenameMaps.get("iphone"));
		assertEquals("p1", saved.get(0).nodeAndPasswordMaps.get("n1"));
		assertEquals("/docs", saved.get(0).nodeAndDefaultFolderMaps.get("n2"));
		assertEquals("12", saved.get(0).nodeAndLockKeyMaps.get("n1"));
		assertEquals("p3", Util.getRemoteAccount(context(), "u2").nodeAndPasswordMaps.get("n3"));

		// not new: takes the place of the saved one, whose second device leaves no keys behind
		Util.saveAccountMessageToLocal(account("u1", "win", "n1", "p9"), context(), false);
		saved = Util.getRemoteAccounts(context());
		assertEquals(2, saved.size());
		assertEquals("p9", saved.get(0).nodeAndPasswordMaps.get("n1"));
		// Only the win device remains, since the replacement account carries one device.
		assertEquals(1, saved.get(0).deviceAndNodenameMaps.size());
		// The key holding the old second node name is removed, not just left unread.
		assertFalse(prefs().contains(Globals.PERS_KEY_ACCOUNT_NODENAME_PREFIX + "0_1"));

		Util.saveAccountMessageToLocal(account("u2", "vps", "n4", "p4"), context(), false);
		// Removing n3 leaves u2 with n4, so the account stays.
		Util.removeOneRemoteNode("u2", "n3", context());
		assertEquals("n4", Util.getRemoteAccount(context(), "u2").deviceAndNodenameMaps.get("vps"));
		Util.removeOneRemoteNode("u2", "n4", context());
		// Removing u2's last node removes the whole account.
		assertNull(Util.getRemoteAccount(context(), "u2"));
		Util.removeOneRemoteAccount("u1", context());
		assertEquals(0, Util.getRemoteAccounts(context()).size());
		// The stored count reads 0 rather than being removed.
		assertEquals(0, prefs().getInt(Globals.PERS_KEY_ACCOUNT_COUNT, -1));
	}

	@Test
	public void bookmarksKeepTheFolderAndTakeThePasswordFromTheAccount() {
		Util.saveAccountMessageToLocal(account("u5", "win", "n5", "p5"), context(), true);
		RemoteFileItem dir = new RemoteFileItem();
		dir.username = "u5";
		dir.nodename = "n5";
		dir.remoteDeviceName = "win";
		dir.path = "docs/old photos/";
		dir.password = "p5";
		Util.addBookmark(dir, context());
		// The same folder bookmarked twice is kept once.
		Util.addBookmark(dir, context());
		assertEquals(1, Util.getBookmarks(context()).size());

		RemoteFileItem back = Util.decodeBookmarkString(Util.getBookmarks(context()).get(0), context());
		assertEquals("docs/old photos/", back.path);
		// The href drops the trailing slash and gains a leading one; the name is the last folder
		// in the path.
		assertEquals("/docs/old photos", back.href);
		assertEquals("old photos", back.name);
		assertEquals("p5", back.password);
		assertEquals("win", back.remoteDeviceName);
		Util.removeOneRemoteAccount("u5", context());
		// With the account gone, the bookmark still decodes but its password is empty.
		assertEquals("", Util.decodeBookmarkString(Util.getBookmarks(context()).get(0), context()).password);
		// Text that is not a bookmark decodes to null.
		assertNull(Util.decodeBookmarkString("not a bookmark", context()));

		Util.removeBookmark(back, context());
		assertEquals(0, Util.getBookmarks(context()).size());
	}

	@Test
	public void folderListLinesBecomeItems() {
		RemoteFileItem dir = new RemoteFileItem();
		dir.username = "u6";
		dir.password = "p6";
		dir.nodename = "n6";
		dir.remoteDeviceName = "win";
		dir.path = "docs/";
		dir.href = "/docs";
		dir.file_belong_to = 1;
		// Each line is type, size, time in milliseconds and name, separated by tabs. The bad time,
		// the short line and the empty line are all dropped, so only the first two lines become
		// items.
		String text = "httpd/unix-directory\t0\t1000\tsub\n"
				+ "text/plain\t17\t2000\ta b.txt\n"
				+ "text/plain\t17\tyesterday\tbad time.txt\n"
				+ "text/plain\t17\n"
				+ "\n";
		ArrayList<FileItem> items = FileBrowser.parseFileList(text, dir);
		assertEquals(2, items.size());
		RemoteFileItem sub = (RemoteFileItem) items.get(0);
		// A folder's path gets its name and a slash added, and it keeps the parent's password and
		// a link to the parent item.
		assertEquals("docs/sub/", sub.path);
		assertEquals("/docs/sub", sub.href);
		assertEquals("p6", sub.password);
		assertSame(dir, sub.parentFileDir);
		RemoteFileItem file = (RemoteFileItem) items.get(1);
		// A file's path becomes a download URL on port 8080, with the space in its name encoded as
		// "+".
		assertEquals("http://serversman.net:8080/n6/do?action=sn.file.get&path=/docs/a+b.txt", file.path);
		assertEquals("17", file.size);
		assertEquals(2000, file.datetimeLong);

		// The device name picks the host: this name gives https on serversman.net, while "disk"
		// gives the api.disk host with a smapi path.
		dir.remoteDeviceName = "logitec_win";
		assertEquals("https://serversman.net/n6/do?action=sn.file.getList&path=/docs/",
				FileBrowser.apiUrl(dir, Globals.GET_FILE_LISTS_API, dir.path));
		dir.remoteDeviceName = "disk";
		assertEquals("https://api.disk.serversman.net/smapi/do?action=sn.file.getList&path=/docs/",
				FileBrowser.apiUrl(dir, Globals.GET_FILE_LISTS_API, dir.path));
	}
}
