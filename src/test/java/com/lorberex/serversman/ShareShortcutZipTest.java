/*
 * Drives the app's share, shortcut and zip-extraction screens under Robolectric and checks what
 * they leave on disk, in returned intents and on the local web server. The share test signs up and
 * starts the server. It resolves an ACTION_SEND intent to the app's matching activity through
 * resolved, then follows the copy into the public Share folder and out as a mailed link fetched
 * over HTTP. The shortcut test takes intents from the shortcut picker and from the browser's menu
 * through folderShortcut, and replays them with start and next from the base class. The zip tests
 * build one archive with zip and check each extraction with assertExtracted, so those two must
 * agree on entry names and contents.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing a file, launcher shortcuts and extracting zips. */
@RunWith(RobolectricTestRunner.class)
public class ShareShortcutZipTest extends ServerTestBase {
	/**
	 * Non-ASCII text that zip writes as UTF-8 into the nested entry and that assertExtracted
	 * compares back, so a wrong name or content encoding during extraction makes the comparison
	 * fail.
	 */
	private static final String MEMO = "京都に着いた。今日は晴れ、明日は奈良へ行く予定です。";

	/** The one activity of the app that the system would pick for the intent, set on it. */
	static Intent resolved(Intent intent) {
		// Asks the package manager which activities declare a filter matching the intent; flags 0
		// means no extra matching options.
		List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(intent, 0);
		// Exactly one match is required, so a second activity claiming the same action and type
		// fails here instead of one being picked.
		assertEquals(1, found.size());
		// Setting the class name makes the intent explicit, which start in the base class needs
		// because it loads the class named by getComponent.
		return intent.setClassName(context(), found.get(0).activityInfo.name);
	}

	@Test
	public void sharedFileIsCopiedAndItsLinkMailed() throws Exception {
		// The mailed link below is built from node and fetched through get, so the account and the
		// running server must come first.
		signUp(false);
		startServer();
		File pic = new File(Globals.SDCARD, "holiday.jpg");
		FileBrowserTest.write(pic, "jpeg bytes");
		// The file is offered as a file URI in EXTRA_STREAM.
		Intent send = resolved(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)));
		// Starting the share screen copies the file at once, before any button is pressed.
		ServersManShare share = start(send);
		File[] copies = new File(ServersMan_Util.appDirectory + "/www/davroot/public_html/Share").listFiles();
		assertEquals(1, copies.length);
		// Only the suffix is checked because a prefix is put before the original name.
		assertTrue(copies[0].getName().endsWith("_holiday.jpg"));
		assertEquals("jpeg bytes", FileBrowserTest.read(copies[0]));

		// Pressing create wraps the mail in a chooser, so the mail itself is read from the
		// chooser's EXTRA_INTENT.
		share.findViewById(R.id.share_create).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Owner shares a file with you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link ends with the node, Share and the copy's stored name, prefix included; a copy
		// named X_holiday.jpg must appear as /Share/X_holiday.jpg at the end of the body.
		String link = "http://serversman.net/" + node + "/Share/" + copies[0].getName();
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		// The expected string joins the status code and the body, so this proves the server serves
		// the copied bytes.
		assertEquals("200 jpeg bytes", get(link));
		// Once the mail is handed on, the share screen closes itself.
		assertTrue(share.isFinishing());

		// a gallery shares a content link to the picture
		File beach = new File(Globals.SDCARD, "beach.jpg");
		FileBrowserTest.write(beach, "more jpeg bytes");
		// A fresh media store maps the returned row id to the picture's _data path, so the content
		// URI built from that id resolves to the file.
		long id = TestMediaProvider.register().add("images", "_data", beach.getPath());
		// putExtra replaces the stream on the same intent, so only the URI differs from the first
		// share.
		share = start(send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + id)));
		// A second file in Share shows that the content URI was resolved to the picture and
		// copied.
		assertEquals(2, copies[0].getParentFile().list().length);

		// the app's own files are not shared
		File own = new File(context().getApplicationInfo().dataDir, "own.txt");
		FileBrowserTest.write(own, "private");
		// A file under the app's data directory is refused: the screen finishes and the Share
		// folder still holds two files.
		share = start(send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		assertTrue(share.isFinishing());
		assertEquals(2, copies[0].getParentFile().list().length);
	}

	@Test
	public void shortcutsOpenAScreenALocalFolderAndABookmark() throws Exception {
		// The picker answers ACTION_CREATE_SHORTCUT with seven entries; position 6, the last, is
		// the exchange one.
		ServersManShortcut picker = start(resolved(new Intent(Intent.ACTION_CREATE_SHORTCUT)));
		assertEquals(7, picker.getListAdapter().getCount());
		shadowOf(picker.getListView()).performItemClick(6);
		// The picker returns the shortcut through its result instead of starting anything, so the
		// code and intent are read from the shadow.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent made = shadowOf(picker).getResultIntent();
		assertEquals("exchange", made.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = made.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is given as a resource name of the form package:type/name.
		assertEquals("com.lorberex.serversman:drawable/shortcut_exchange", icon.resourceName);
		Intent target = made.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Starting the embedded intent must land on the exchange file browser.
		assertTrue(start(target) instanceof ExchangeFileBrowser);

		// a folder shortcut made in the file browser opens that folder: a local one, then a remote one
		File docs = new File(Globals.SDCARD, "Docs");
		FileBrowserTest.write(new File(docs, "plan.txt"), "plan");
		FileBrowser sd = start(new Intent(context(), Sdcard.class));
		// Opening Docs first makes it the current folder, which the menu's shortcut then names.
		FileBrowserTest.click((ListView) sd.findViewById(R.id.file_listview_local), "Docs");
		// The shortcut opens ShortcutFolder, which starts ShortcutFolderGo in turn; next follows
		// that step.
		ShortcutFolder sf = start(folderShortcut(sd, "Docs"));
		ShortcutFolderGo go = next(sf);
		assertTrue(FileBrowserTest.lists((ListView) go.findViewById(R.id.file_listview_local), "plan.txt"));

		// A temporary folder gives the remote node its content.
		File folder = Files.createTempDirectory("node").toFile();
		FileBrowserTest.write(new File(folder, "music/song.mp3"), "mp3");
		RemoteFileItem root = FileBrowserTest.node("short@example.com", folder);
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, FileBrowserTest.open(root)).setup().get();
		ListView remote = (ListView) fb.findViewById(R.id.file_listview);
		// Remote listings arrive from another thread, so the looper runs until the entry appears.
		idleUntil(() -> FileBrowserTest.lists(remote, "music"));
		FileBrowserTest.click(remote, "music");
		idleUntil(() -> FileBrowserTest.lists(remote, "song.mp3"));
		sf = start(folderShortcut(fb, "music"));
		// Making a shortcut of a remote folder closes the browser.
		assertTrue(fb.isFinishing());
		// For the remote folder two activities are started in turn before the FileBrowser that
		// shows it, so next is applied twice.
		ListView reopened = (ListView) ((FileBrowser) next(next(sf))).findViewById(R.id.file_listview);
		idleUntil(() -> FileBrowserTest.lists(reopened, "song.mp3"));
	}

	/** The intent of the shortcut named name that the browser's menu puts on the home screen. */
	private static Intent folderShortcut(FileBrowser fb, String name) {
		// Choosing the shortcut item broadcasts an install request instead of starting an
		// activity.
		fb.onOptionsItemSelected(new RoboMenuItem(FileBrowser.MENU_SHORTCUT));
		List<Intent> sent = shadowOf((Application) context()).getBroadcastIntents();
		// folderShortcut runs more than once per test and each call adds a broadcast, so only the
		// latest is read.
		Intent made = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", made.getAction());
		assertEquals(name, made.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		return made.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	/** The start of a small PNG: a charset detector takes it for Latin text. */
	private static final byte[] PNG = java.util.HexFormat.of().parseHex("89504e470d0a1a0a0000000d49484452000000100000001008060000001ff3ff610000000467414d410000afc837"
			+ "058ae90000001974455874536f6674776172650041646f626520496d616765526561647971c9653c0000018d");

	/** A zip with nested folders and non-ASCII names, the archive's own name too, and a photo. */
	static File zip(File dir) throws Exception {
		// Extracting here turns this name, without .zip, into the target folder name, as the
		// extraction tests check.
		File zip = new File(dir, "旅行の写真.zip");
		// mkdirs lets callers pass a folder that does not exist yet, such as Apps.
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Folder entries end in a slash and carry no data; photo.png comes after a root file, so
		// extraction must go back into an earlier folder.
		out.putNextEntry(new ZipEntry("旅行/"));
		out.putNextEntry(new ZipEntry("旅行/一日目/"));
		out.putNextEntry(new ZipEntry("旅行/一日目/メモ.txt"));
		// Content goes right after putNextEntry; the next putNextEntry closes the current entry.
		out.write(MEMO.getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.write("plain text".getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry("旅行/photo.png"));
		// The PNG must come back byte for byte, so any text conversion during extraction breaks
		// assertExtracted.
		out.write(PNG);
		// close ends the last entry and writes the archive's directory; without it the file would
		// not open as a zip.
		out.close();
		return zip;
	}

	/**
	 * Checks the three file entries under dir; the folder entries are implied by those paths.
	 */
	static void assertExtracted(File dir) throws Exception {
		assertEquals(MEMO, FileBrowserTest.read(new File(dir, "旅行/一日目/メモ.txt")));
		assertEquals("plain text", FileBrowserTest.read(new File(dir, "readme.txt")));
		// Binary content is compared as raw bytes, not as text.
		assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "旅行/photo.png").toPath()));
	}

	@Test
	public void zipExtractedIntoANewFolderAndHere() throws Exception {
		// The archive is placed in MyStorage, the folder the Mystorage screen lists.
		File storage = new File(ServersMan_Util.appDirectory + "/www/davroot/MyStorage");
		zip(storage);
		Mystorage ms = Robolectric.buildActivity(Mystorage.class).setup().get();
		ListView local = (ListView) ms.findViewById(R.id.file_listview_local);

		// Clicking a zip in the listing starts the extraction screen for it.
		FileBrowserTest.click(local, "旅行の写真.zip");
		ExtractZip ez = next(ms);
		// The new-folder choice asks for a name in a dialog whose EditText reuses the id
		// extractfile, the same id as the screen's here button.
		ez.findViewById(R.id.extractfolder).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.extractfile)).setText("展開先");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lambdas need effectively final variables, so ez is copied before it is reassigned.
		ExtractZip first = ez;
		// Extraction runs off the main thread and the screen finishes when it is done.
		idleUntil(() -> first.isFinishing());
		assertExtracted(new File(storage, "展開先"));

		// The here choice extracts into a folder named after the archive without .zip.
		FileBrowserTest.click(local, "旅行の写真.zip");
		ez = next(ms);
		ez.findViewById(R.id.extractfile).performClick();
		ExtractZip second = ez;
		idleUntil(() -> second.isFinishing());
		assertExtracted(new File(storage, "旅行の写真"));
		// Feeding the extraction screen's OK result back to Mystorage makes the new folder show in
		// its listing.
		shadowOf(ms).receiveResult(ez.getIntent(), Activity.RESULT_OK, null);
		assertTrue(FileBrowserTest.lists(local, "旅行の写真"));

		// a new folder's extraction cancelled, then "here" pressed
		FileBrowserTest.click(local, "旅行の写真.zip");
		ExtractZip third = next(ms);
		third.findViewById(R.id.extractfolder).performClick();
		ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.extractfile)).setText("二回目");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper runs so the follow-up dialog is shown before its positive button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen must still accept the here choice afterwards and finish.
		third.findViewById(R.id.extractfile).performClick();
		idleUntil(() -> third.isFinishing());
	}

	@Test
	public void directExtractionDoesNotSkipTheNextChoice() throws Exception {
		File apps = new File(ServersMan_Util.appDirectory + "/www/davroot/MyStorage/Apps");
		File zip = zip(apps);
		// as the app market screen starts it
		ExtractZip ez = start(new Intent(context(), ExtractZip.class).putExtra("currentdir", apps.getPath())
				.putExtra("filename", zip.getPath()).putExtra("directuse", "true"));
		idleUntil(() -> ez.isFinishing());
		assertExtracted(apps);

		// Started again without directuse, the screen must wait for a choice; the idle looper
		// leaves it open, so a direct run does not make the next start skip the choice.
		ExtractZip next = start(new Intent(context(), ExtractZip.class).putExtra("currentdir", apps.getPath())
				.putExtra("filename", zip.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!next.isFinishing());
		next.findViewById(R.id.extractfile).performClick();
		idleUntil(() -> next.isFinishing());
		// This time the here choice makes a folder named after the archive inside Apps.
		assertExtracted(new File(apps, "旅行の写真"));

		// a broken archive closes the screen with no result, as cancel does
		File broken = new File(apps, "broken.zip");
		// Plain text named .zip cannot be read as an archive.
		FileBrowserTest.write(broken, "not a zip");
		ExtractZip bad = start(new Intent(context(), ExtractZip.class).putExtra("currentdir", apps.getPath())
				.putExtra("filename", broken.getPath()).putExtra("directuse", "true"));
		idleUntil(() -> bad.isFinishing());
		// RESULT_CANCELED gives the caller the same outcome as a cancel, with no extraction
		// result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bad).getResultCode());
	}
}
