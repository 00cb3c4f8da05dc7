/*
 * Checks the file browser against a stub relay serving a temporary folder, and checks the app's
 * local folder screens. The static helpers are shared with other tests: write and read handle
 * UTF-8 files, and node registers an account and node, saves them, and returns the root item the
 * browser opens with. The click, lists and confirm helpers work on list adapters and the newest
 * alert. Remote tests wait for each listing because it arrives later, then download to
 * Globals.downLoadPath, upload from Globals.SDCARD into the current remote folder, and bookmark
 * and reopen a folder. The local test checks which entry each folder screen shows, the MIME type
 * used to open a file, and the up button.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AccountServer;
import stubs.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest extends TestBase {

	static void write(File f, String text) throws Exception {
		// Creates missing parent folders so that callers can write nested paths such as docs/read
		// me.txt in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** An online node of a new account with its files in a fresh folder, and its saved account. */
	static RemoteFileItem node(String mail, File folder) {
		AccountServer.addAccount(mail, "secret3", "android");
		String node = AccountServer.addNode(mail, "win").snhost;
		RelayServer.online(node, folder);
		Account a = new Account(mail, "secret3");
		a.deviceAndNodenameMaps.put("win", node);
		a.nodeAndPasswordMaps.put(node, "secret3");
		// Saves the account locally with the node's device name and password, as the device list
		// would store it.
		Util.saveAccountMessageToLocal(a, context(), true);
		// the node's root as DevicesManageActivity opens it
		RemoteFileItem dir = new RemoteFileItem();
		dir.path = "";
		dir.href = "";
		dir.username = mail;
		dir.password = "secret3";
		dir.nodename = node;
		dir.remoteDeviceName = "win";
		dir.contenttype = Globals.TAG_OF_CONTENT_TYPE_DIR;
		dir.file_belong_to = 1;
		dir.name = "root";
		return dir;
	}

	static Intent open(RemoteFileItem dir) {
		// Uses the same extra key that the device list test reads back from the browser intent.
		return new Intent(context(), FileBrowser.class).setAction("key_allocate_dir_action")
				.putExtra("key_allocate_dir", dir);
	}

	/** Clicks the list's entry of that name. */
	static void click(ListView list, String name) {
		// Matches adapter items, not views, by equality with the name, so the items must be
		// strings; performItemClick gets a null view and the position as its id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static boolean lists(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				return true;
			}
		}
		return false;
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesARemoteFolderDownloadsAndUploads() throws Exception {
		File folder = Files.createTempDirectory("node").toFile();
		write(new File(folder, "docs/read me.txt"), "hello from the PC");
		write(new File(folder, "photo.jpg"), "jpg");
		RemoteFileItem root = node("files@example.com", folder);
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, open(root)).setup().get();
		ListView remote = (ListView) fb.findViewById(R.id.file_listview);
		// The remote listing arrives later, so the test waits until both entries are there.
		idleUntil(() -> lists(remote, "docs") && lists(remote, "photo.jpg"));

		click(remote, "docs");
		idleUntil(() -> lists(remote, "read me.txt"));
		click(remote, "read me.txt");
		// A download first asks for confirmation, which this accepts.
		confirm();
		File got = new File(Globals.downLoadPath, "read me.txt");
		// 17 is the byte length of "hello from the PC", so the wait ends only once the whole file
		// is written.
		idleUntil(() -> got.exists() && got.length() == 17);
		assertEquals("hello from the PC", read(got));
		// The progress screen is started for the download.
		assertEquals(UpDownProgress.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());

		write(new File(Globals.SDCARD, "mine.txt"), "from the phone");
		// Switches to the local list; the upload goes into the remote folder open at that moment,
		// docs.
		fb.onOptionsItemSelected(new RoboMenuItem(FileBrowser.MENU_SWITCH));
		ListView local = (ListView) fb.findViewById(R.id.file_listview_local);
		click(local, "mine.txt");
		confirm();
		File sent = new File(folder, "docs/mine.txt");
		// 14 is the byte length of "from the phone".
		idleUntil(() -> sent.exists() && sent.length() == 14);
		assertEquals("from the phone", read(sent));

		// a wrong password is refused by the node
		root.password = "wrong!!";
		// A new browser opened with the wrong password shows an alert and lists nothing.
		fb = Robolectric.buildActivity(FileBrowser.class, open(root)).setup().get();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, ((ListView) fb.findViewById(R.id.file_listview)).getAdapter().getCount());
	}

	@Test
	public void bookmarksARemoteFolderAndReopensIt() throws Exception {
		File folder = Files.createTempDirectory("node").toFile();
		write(new File(folder, "music/song.mp3"), "mp3");
		RemoteFileItem root = node("marks@example.com", folder);
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, open(root)).setup().get();
		ListView remote = (ListView) fb.findViewById(R.id.file_listview);
		idleUntil(() -> lists(remote, "music"));
		click(remote, "music");
		idleUntil(() -> lists(remote, "song.mp3"));
		// Bookmarks the open folder, which the list then shows as the node name followed by
		// /music/.
		fb.onOptionsItemSelected(new RoboMenuItem(FileBrowser.MENU_BOOKMARK));

		BookmarkBrowser bb = Robolectric.buildActivity(BookmarkBrowser.class).setup().get();
		assertEquals(root.nodename + "/music/", bb.getListAdapter().getItem(0));
		shadowOf(bb.getListView()).performItemClick(0);
		// Choosing the bookmark finishes the first browser and starts a new one on that folder.
		assertTrue(fb.isFinishing());
		FileBrowser again = next(bb);
		ListView reopened = (ListView) again.findViewById(R.id.file_listview);
		idleUntil(() -> lists(reopened, "song.mp3"));
	}

	@Test
	public void browsesTheLocalFolders() throws Exception {
		String www = ServersMan_Util.appDirectory + "/www/davroot";
		write(new File(www + "/MyStorage/notes/todo.txt"), "todo");
		write(new File(www + "/MyStorage/notes/data.xyz"), "?");
		write(new File(www + "/MyStorage/notes/README"), "?");
		write(new File(www + "/public_html/upload/sent.jpg"), "jpg");
		write(new File(www + "/public_html/index.html"), "<html/>");
		Class<?>[] screens = { Mystorage.class, UploadFolder.class, Sdcard.class, Publichtml.class };
		// Pairs each screen by index with an entry its local list must show: notes, the uploaded
		// photo, a ServersMan folder and index.html.
		String[] shows = { "notes", "sent.jpg", "ServersMan", "index.html" };
		for (int i = 0; i < screens.length; i++) {
			FileBrowser fb = start(new Intent(context(), screens[i]));
			ListView local = (ListView) fb.findViewById(R.id.file_listview_local);
			assertTrue(screens[i] + " shows " + shows[i], lists(local, shows[i]));
		}
		FileBrowser fb = Robolectric.buildActivity(Mystorage.class).setup().get();
		ListView local = (ListView) fb.findViewById(R.id.file_listview_local);
		click(local, "notes");
		assertTrue(lists(local, "todo.txt"));
		click(local, "todo.txt");
		Intent view = shadowOf(fb).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The MIME type comes from the .txt extension.
		assertEquals("text/plain", view.getType());
		// a file of no known type, or with no dot, may be opened by any viewer
		for (String name : new String[] { "data.xyz", "README" }) {
			click(local, name);
			assertEquals("*/*", shadowOf(fb).getNextStartedActivity().getType());
		}
		View up = fb.findViewById(R.id.go_up_local);
		// Up from notes returns to MyStorage's top level, and up again from there closes the
		// screen.
		up.performClick();
		assertTrue(lists(local, "notes"));
		up.performClick();
		assertTrue(fb.isFinishing());
	}
}
