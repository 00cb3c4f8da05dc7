/*
 * Robolectric tests of the picture screens: the camera thumbnail grid, the all-pictures gallery
 * grid, the single-picture viewer and the empty gallery. The thumbnail grid can open a picture, or
 * copy it into the public photos folder or MyStorage. Before each test, pictures() clears the app
 * directory, sets the node name and registers a fresh media provider holding three JPEGs, each
 * with a thumbnail row. The tests share that provider through the media field and the files on
 * disk. They click through activities and dialogs, then check the intents started, the toasts and
 * the files written.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends TestBase {
	static final String DCIM = ServersMan_Util.SDCARD + "/DCIM/Camera/";
	static final String DAV = ServersMan_Util.appDirectory + "/www/davroot";
	static final String PHOTOS = DAV + "/public_html/photos/";
	/**
	 * The index matters: picture i gets thumbnail file i.jpg and title "p" + i, and the third lies
	 * under Download rather than DCIM.
	 */
	static final String[] PICTURES = { DCIM + "a.jpg", DCIM + "b.jpg", ServersMan_Util.SDCARD + "/Download/c.jpg" };
	/**
	 * Replaced before every test, so rows added by one test never reach another.
	 */
	TestMediaProvider media;

	/**
	 * Makes the parent folders first, so any path under the SD card can be written; the stream
	 * overwrites an existing file.
	 */
	static void write(String path, byte[] data) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(data);
		out.close();
	}

	/** Two camera pictures and one downloaded, each in the media store with its thumbnail. */
	@Before
	public void pictures() throws Exception {
		// Wiped so that photos.html or copies left by an earlier test cannot satisfy the exists
		// checks below.
		ServersMan_Util.deleteAll(new File(ServersMan_Util.appDirectory));
		ServersMan_Util.checkFolder(PHOTOS);
		prefs().edit().putString("snhost", "node1").commit();
		media = TestMediaProvider.register();
		for (int i = 0; i < PICTURES.length; i++) {
			write(PICTURES[i], CameraTest.jpeg(320, 240));
			String thumb = ServersMan_Util.SDCARD + "/DCIM/.thumbnails/" + i + ".jpg";
			write(thumb, CameraTest.jpeg(96, 72));
			// The returned row id becomes the thumbnail's image_id, which is how a thumbnail finds
			// its picture.
			long id = media.add("images", "_data", PICTURES[i], "title", "p" + i, "bucket_display_name", "b" + i);
			media.add("thumbnails", "_data", thumb, "image_id", id);
		}
	}

	@Test
	public void cameraPicturesOpenedAndMadePublicOneByOneAndAll() throws Exception {
		// a thumbnail whose picture is gone, listed first
		media.add("thumbnails", "_data", ServersMan_Util.SDCARD + "/DCIM/.thumbnails/0.jpg", "image_id", 99);
		// setup() runs the activity through create, start and resume, so the grid's adapter is
		// already filled.
		thumbviewer viewer = Robolectric.buildActivity(thumbviewer.class).setup().get();
		GridView grid = (GridView) viewer.findViewById(R.id.list);
		// Four thumbnail rows exist but only two entries are shown; the clicks below show position
		// 0 is b.jpg and position 1 is a.jpg.
		assertEquals(2, grid.getAdapter().getCount());

		grid.performItemClick(null, 1, 1);
		// Dialog item 0 opens the picture in a viewer app through a file URI.
		CameraTest.clickDialogItem(0);
		Intent open = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file://" + PICTURES[0], open.getData().toString());

		grid.performItemClick(null, 0, 0);
		// Dialog item 1 leads to the screen that asks where to publish the picture.
		CameraTest.clickDialogItem(1);
		GalleryPublic save = next(viewer);
		assertEquals("Picture: b.jpg", ((TextView) save.findViewById(R.id.public_filename)).getText().toString());
		save.findViewById(R.id.publichtml_img).performClick();
		assertTrue(save.isFinishing());
		// Publishing runs in the background, so the test waits until the page exists before
		// checking the copy and the feed.
		idleUntil(() -> new File(PHOTOS + "photos.html").exists());
		assertTrue(new File(PHOTOS + "b.jpg").exists());
		assertTrue(CameraTest.read(PHOTOS + "photos.xml").contains("<title>b.jpg</title>"));

		grid.performItemClick(null, 1, 1);
		CameraTest.clickDialogItem(1);
		next(viewer).findViewById(R.id.mystorage_img).performClick();
		idleUntil(() -> new File(DAV + "/MyStorage/Pictures/a.jpg").exists());

		// The menu's first item publishes every camera picture at once; c.jpg, from Download, must
		// not be copied.
		shadowOf(viewer).clickMenuItem(Menu.FIRST);
		idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Every camera picture is in"));
		String html = CameraTest.read(PHOTOS + "photos.html");
		assertTrue(html.contains(">a.jpg<") && html.contains(">b.jpg<"));
		assertFalse(new File(PHOTOS + "c.jpg").exists());

		// With the photos folder gone, the next publish-all cannot write its files and reports it
		// in a toast.
		ServersMan_Util.deleteAll(new File(PHOTOS));
		shadowOf(viewer).clickMenuItem(Menu.FIRST);
		idleUntil(() -> ShadowToast.getTextOfLatestToast().equals("The file could not be created."));
	}

	@Test
	public void picturesShownFromTheirFiles() throws Exception {
		GalleryThumb thumbs = Robolectric.buildActivity(GalleryThumb.class).setup().get();
		GridView grid = (GridView) thumbs.findViewById(R.id.gallery);
		// Unlike the thumbnail grid, this grid lists all three pictures, including the one under
		// Download.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		assertEquals(PICTURES[2], ShadowToast.getTextOfLatestToast());
		// the picture's content by its URI (Robolectric's provider file descriptors do not close)
		byte[] c = java.nio.file.Files.readAllBytes(new File(PICTURES[2]).toPath());
		// The grid's view for position 2 reads its picture through this content URI, so the bytes
		// of c.jpg are supplied for it.
		shadowOf(thumbs.getContentResolver()).registerInputStreamSupplier(
				Uri.parse("content://media/external/images/media/3"), () -> new java.io.ByteArrayInputStream(c));
		ImageView thumb = (ImageView) grid.getAdapter().getView(2, null, grid);
		// 320 is the full picture's width, not the thumbnail's 96, so the grid shows the file
		// itself.
		assertEquals(320, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		Intent intent = new Intent(context(), imageviewer.class).putExtra("Data", PICTURES[1])
				.putExtra("FileName", PICTURES[1]);
		ActivityController<imageviewer> shown = Robolectric.buildActivity(imageviewer.class, intent).setup();
		imageviewer viewer = shown.get();
		assertEquals("b.jpg", viewer.getTitle().toString());
		ImageView image = (ImageView) viewer.findViewById(R.id.imgdisplay);
		// b.jpg is 320 wide, so a width of 160 shows the viewer decodes it at half width.
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		shown.pause().resume();
		// A pause and resume must leave a bitmap that can still be drawn.
		assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a phone
		imageviewer gone = start(new Intent(intent).putExtra("Data", DCIM + "gone.jpg"));
		// The viewer keeps a drawable even when nothing decodes, and its bitmap is then null.
		assertEquals(null, ((BitmapDrawable) ((ImageView) gone.findViewById(R.id.imgdisplay)).getDrawable()).getBitmap());

		ImageFileViewer view = new ImageFileViewer(viewer);
		assertTrue(view.LoadImageFile(PICTURES[0], true));
		long now = SystemClock.uptimeMillis();
		// A touch on the file viewer starts a view intent for the loaded file, typed as JPEG.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent open = shadowOf(viewer).getNextStartedActivity();
		assertEquals("image/jpeg", open.getType());
		assertEquals("file://" + PICTURES[0], open.getData().toString());
	}

	@Test
	public void noCameraPicturesShowTheEmptyGallery() throws Exception {
		// Registering again replaces the provider from pictures() with an empty one.
		TestMediaProvider.register();
		thumbviewer viewer = Robolectric.buildActivity(thumbviewer.class).setup().get();
		GridView grid = (GridView) viewer.findViewById(R.id.list);
		// With no rows, no adapter is set, and the grid falls back to its empty view.
		assertEquals(null, grid.getAdapter());
		assertTrue(grid.getEmptyView() instanceof ImageView);
	}
}
