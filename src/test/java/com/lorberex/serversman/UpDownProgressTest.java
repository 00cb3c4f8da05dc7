/*
 * Tests the transfer list UpDownProgress by driving FileBrowser against the stub relay, which
 * serves temporary folders as remote nodes. A download is started by clicking a remote file and
 * confirming, and next(fb) then gives the transfer list it opens. The tests share two statics:
 * UpDownProgress.mTaskItem, which is cleared before a browser is built, and RelayServer.rate,
 * which is reset after each test.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Globals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class UpDownProgressTest extends TestBase {

	@After
	public void fullSpeed() {
		// rate is static, so a throttle left here would slow every later test's transfers.
		RelayServer.rate = 0;
	}

	/** Downloads the node's file through the browser and opens the transfer list it starts. */
	private static UpDownProgress download(RemoteFileItem root, String name) throws Exception {
		// mTaskItem is static, so tasks left from earlier tests would shift what index 0 means in
		// the checks.
		UpDownProgress.mTaskItem.clear();
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, FileBrowserTest.open(root)).setup().get();
		ListView remote = (ListView) fb.findViewById(R.id.file_listview);
		// The listing reaches the browser through the relay, so the test idles until the name
		// shows before clicking it.
		idleUntil(() -> FileBrowserTest.lists(remote, name));
		FileBrowserTest.click(remote, name);
		FileBrowserTest.confirm();
		return next(fb);
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		File folder = Files.createTempDirectory("node").toFile();
		Files.write(new File(folder, "big.bin").toPath(), new byte[256 * 1024]);
		RemoteFileItem root = FileBrowserTest.node("slow@example.com", folder);
		// The relay sleeps n*1000/rate ms per chunk: 8192 bytes at 32768 per second is 250 ms, so
		// the 256 KiB file takes about 8 s, leaving time to cancel mid-transfer.
		RelayServer.rate = 32 * 1024;
		UpDownProgress list = download(root, "big.bin");
		idleUntil(() -> UpDownProgress.mTaskItem.get(0).status() == UpDownProgress.TASK_STATUS_DOING);
		// The task is kept here because cancelling removes it from mTaskItem, while its status
		// keeps changing to CANCELLED afterwards.
		UpDownProgress.TaskItem task = UpDownProgress.mTaskItem.get(0);
		shadowOf(list.getListView()).performItemClick(0);
		FileBrowserTest.confirm();
		assertTrue(UpDownProgress.mTaskItem.isEmpty());
		idleUntil(() -> task.status() == UpDownProgress.TASK_STATUS_CANCELLED);
		// A file shorter than the served size shows the transfer stopped part-way.
		assertTrue(new File(Globals.downLoadPath, "big.bin").length() < 256 * 1024);
	}

	@Test
	public void failedTransfersEndAsErrors() throws Exception {
		File folder = Files.createTempDirectory("node").toFile();
		FileBrowserTest.write(new File(folder, "docs/gone $1.txt"), "soon gone");
		FileBrowserTest.write(new File(Globals.SDCARD, "mine.txt"), "from the phone");
		RemoteFileItem root = FileBrowserTest.node("fails@example.com", folder);
		UpDownProgress.mTaskItem.clear();
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, FileBrowserTest.open(root)).setup().get();
		ListView remote = (ListView) fb.findViewById(R.id.file_listview);
		idleUntil(() -> FileBrowserTest.lists(remote, "docs"));
		FileBrowserTest.click(remote, "docs");
		idleUntil(() -> FileBrowserTest.lists(remote, "gone $1.txt"));

		// the file goes before it is fetched, then its folder before a file is sent there
		new File(folder, "docs/gone $1.txt").delete();
		FileBrowserTest.click(remote, "gone $1.txt");
		FileBrowserTest.confirm();
		UpDownProgress list = next(fb);
		idleUntil(() -> UpDownProgress.mTaskItem.get(0).status() == UpDownProgress.TASK_STATUS_ERROR);
		// The error must also reach the screen, not only the task's status.
		idleUntil(() -> TestBase.screenText(list).contains("Download of gone $1.txt from " + root.nodename + " failed"));
		new File(folder, "docs").delete();
		fb.onOptionsItemSelected(new RoboMenuItem(FileBrowser.MENU_SWITCH));
		FileBrowserTest.click((ListView) fb.findViewById(R.id.file_listview_local), "mine.txt");
		FileBrowserTest.confirm();
		// The failed upload adds a second task, and the first entry must still read as an error.
		idleUntil(() -> UpDownProgress.mTaskItem.size() == 2
				&& UpDownProgress.mTaskItem.get(0).status() == UpDownProgress.TASK_STATUS_ERROR);
	}

	@Test
	public void opensAFinishedPictureDownload() throws Exception {
		File folder = Files.createTempDirectory("node").toFile();
		// Four bytes are enough: the test checks only that the finished .png opens in
		// ImageFileViewActivity with its downloaded path.
		Files.write(new File(folder, "pic.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		RemoteFileItem root = FileBrowserTest.node("pics@example.com", folder);
		UpDownProgress list = download(root, "pic.png");
		idleUntil(() -> UpDownProgress.mTaskItem.get(0).status() == UpDownProgress.TASK_STATUS_DONE);
		assertTrue(TestBase.screenText(list).contains("Downloaded pic.png from " + root.nodename));
		shadowOf(list.getListView()).performItemClick(0);
		FileBrowserTest.confirm();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(ImageFileViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Globals.downLoadPath + "/pic.png", view.getStringExtra("file"));
		start(view);
	}
}
