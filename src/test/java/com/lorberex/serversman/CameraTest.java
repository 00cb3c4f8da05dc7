/*
 * Drives the photo, video and sound capture screens and their settings under Robolectric, with two
 * shadows in place of the real hardware. JpegCamera hands the static picture bytes to the JPEG
 * callback. FileRecorder creates the output file in prepare and holds start and stop to the
 * recorder's state order. Each test begins from an emptied app directory with account preferences
 * set. Settings screens are driven by clicking a preference and then an item of its dialog.
 * Capture screens need surfaceUp before the shutter works. Results are checked through the saved
 * files, toasts, and the html and xml listings.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraTest.JpegCamera.class, CameraTest.FileRecorder.class })
public class CameraTest extends ServerTestBase {
	// Root of the folders the tests look in for saved photos, movies and listings.
	static final String DAV = ServersMan_Util.appDirectory + "/www/davroot";
	/** The first bytes of an MPEG-4 file, as the camera records it. */
	static final byte[] MOVIE = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4',
			'2', 'i', 's', 'o', 'm' };

	/** The camera's shadow, but the picture it takes reaches the JPEG callback as a real JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Set by each test before shooting; every shadow instance hands over these same bytes.
		 */
		static byte[] picture;
		@RealObject
		Camera camera;

		/**
		 * Calls shutter and then jpeg, and never the raw callback, so shutter must be non-null.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			shutter.onShutter();
			jpeg.onPictureTaken(picture, camera);
		}
	}

	/**
	 * The recorder's shadow, but as the real recorder prepare opens the output file, and start and
	 * stop need the state before them.
	 */
	@Implements(MediaRecorder.class)
	public static class FileRecorder extends ShadowMediaRecorder {
		/**
		 * Opening with "rw" creates an empty file at the output path, so record can find it as the
		 * newest file before any data is written. An IOException, such as from a missing folder,
		 * is thrown unchecked, as the sound recorder test relies on.
		 */
		@Implementation
		protected void prepare() {
			try {
				new RandomAccessFile(getOutputPath(), "rw").close();
			} catch (IOException e) {
				CameraTest.<RuntimeException>rethrow(e);
			}
			super.prepare();
		}

		@Implementation
		protected void start() {
			// Like the real recorder, start is allowed only after prepare and stop only while
			// recording; anything else throws IllegalStateException.
			if (getState() != STATE_PREPARED) throw new IllegalStateException();
			super.start();
		}

		@Implementation
		protected void stop() {
			if (getState() != STATE_RECORDING) throw new IllegalStateException();
			super.stop();
		}
	}

	/** Throws e unchecked, as native code does. */
	@SuppressWarnings("unchecked")
	static <E extends Throwable> void rethrow(Throwable e) throws E {
		// Because of erasure the cast is unchecked, so a checked exception leaves without being
		// declared; callers pick E as RuntimeException.
		throw (E) e;
	}

	/** A real JPEG of the given size. */
	static byte[] jpeg(int w, int h) throws Exception {
		// Fills a gradient: red grows with x, green with y, and blue stays at 0x40. For example,
		// with w = 320, x = 160 gives red 160 * 255 / 320 = 127.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The ImageIO JPEG writer's output begins with FF D8, as the photo test checks.
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** The newest file of the folder. */
	static File newest(String dir, String ext) {
		// Using >= lets a later-listed file win a tie in time. It returns null when nothing
		// matches, and the folder must exist because listFiles is not null-checked.
		File best = null;
		for (File f : new File(dir).listFiles()) {
			if (f.getName().endsWith(ext) && (best == null || f.lastModified() >= best.lastModified())) {
				best = f;
			}
		}
		return best;
	}

	/** Clicks the preference of that key in its screen's list, as a tap would. */
	static void clickPreference(PreferenceActivity a, String key) {
		// Finds the list position by identity with the adapter's items and clicks that position
		// with a null view; a key that is not listed fails the test.
		Preference p = a.getPreferenceScreen().findPreference(key);
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	static void clickDialogItem(int which) {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		// A list preference closes its dialog from a post that Robolectric never runs: close it here.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The surface is made and sized, as the system does when the screen shows. */
	static void surfaceUp(SurfaceView view) {
		// Calls surfaceCreated on each registered callback, then reports a 640x480 opaque surface,
		// which is what lets the preview start.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
	}

	@Before
	public void signedUp() {
		// Gives each test an empty folder tree plus the mail address and host preferences.
		ServersMan_Util.deleteAll(new File(ServersMan_Util.appDirectory));
		prefs().edit().putString("mail_addr", "a@example.com").putString("snhost", "node1").commit();
	}

	@Test
	public void photoTakenToEachPlaceListedWhenPublic() throws Exception {
		// Must be set before the shutter, since the shadow reads it at takePicture time.
		JpegCamera.picture = jpeg(320, 240);
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		openEntry(main, R.string.photocamera_settings);
		CameraAndImage settings = next(main);
		idleUntil(() -> settings.getListView().getAdapter() != null);
		// Each place's index is also its dialog item, and dirs holds the folder for that place;
		// "fix" shares the public folder but always saves as picture.jpg.
		String[] places = { "mystorage", "public", "fix" };
		String[] dirs = { "/MyStorage/Pictures", "/public_html/photos", "/public_html/photos" };
		for (int i = 0; i < places.length; i++) {
			clickPreference(settings, "photosave");
			clickDialogItem(i);
			assertEquals(places[i], prefs().getString("photosave", ""));
			clickPreference(settings, "camerastart");
			// In the camerastart dialog, item 0 opens the photo screen; elsewhere item 1 opens
			// video and item 2 the sound recorder.
			clickDialogItem(0);
			aPics camera = next(settings);
			Preview1 preview = (Preview1) camera.findViewById(R.id.camera_preview);
			surfaceUp(preview);
			assertTrue(shadowOf(preview.mCamera).isPreviewing());
			camera.findViewById(R.id.shutter_button).performClick();
			// The photo is only written once the focus callback reports success.
			shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);

			File photo = newest(DAV + dirs[i], ".jpg");
			// Only the "fix" place (i == 2) names the file picture.jpg.
			assertEquals(i == 2, photo.getName().equals("picture.jpg"));
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only the size is read, and it must match the
			// 320-pixel-wide source.
			BitmapFactory.decodeFile(photo.getPath(), o);
			assertEquals(320, o.outWidth);
			byte[] saved = Files.readAllBytes(photo.toPath());
			assertTrue(saved[0] == (byte) 0xff && saved[1] == (byte) 0xd8);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(dirs[i] + "/" + photo.getName()));
			String html = read(DAV + "/public_html/photos/photos.html");
			String xml = read(DAV + "/public_html/photos/photos.xml");
			// The photo appears in the html and xml listings only for the public places, i > 0.
			assertEquals(i > 0, html.contains("<a href=\"" + photo.getName() + "\">" + photo.getName() + "</a>"));
			assertEquals(i > 0, xml.contains("<title>" + photo.getName() + "</title>"));
		}
		assertEquals("Always public_html/photos/picture.jpg",
				settings.getPreferenceScreen().findPreference("photosave").getSummary());

		// the phone serves the page and the photo it lists
		signUp(false);
		startServer();
		assertTrue(get("/" + node + "/photos/photos.html").contains("<a href=\"picture.jpg\">picture.jpg</a>"));
		assertTrue(get("/" + node + "/photos/picture.jpg").startsWith("200 "));
	}

	/** A tap on the shutter, and the focus it asks for. */
	static void shoot(aPics camera, Preview1 preview) {
		camera.findViewById(R.id.shutter_button).performClick();
		if (shadowOf(preview.mCamera).hasRequestedAutoFocus()) {
			shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
		}
	}

	@Test
	public void photosTakenAsHeldAfterAPauseAStopAndAFailedShot() throws Exception {
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		ActivityController<aPics> screen = Robolectric.buildActivity(aPics.class).setup();
		Preview1 preview = (Preview1) screen.get().findViewById(R.id.camera_preview);
		surfaceUp(preview);
		// the phone is turned a quarter to the left
		idleUntil(() -> !shadowSensors.getListeners().isEmpty());
		shadowSensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { -9.8f, 0, 0 }).build());
		// The orientation reading must survive a pause and resume.
		screen.pause().resume();
		// The three-byte picture then decodes to null, so the first shot fails; the second, a real
		// JPEG, must still be saved.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a broken picture decodes to null, as on a phone
		JpegCamera.picture = new byte[] { 1, 2, 3 };
		shoot(screen.get(), preview);
		JpegCamera.picture = jpeg(320, 240);
		shoot(screen.get(), preview);
		// The camera's rotation parameter after the shots reflects the phone as it was turned.
		assertEquals("180", preview.mCamera.getParameters().get("rotation"));
		File photo = new File(DAV + "/public_html/photos/picture.jpg");
		assertTrue(photo.length() > 0);

		photo.delete();
		// After a full stop and restart, the surface is created again and a fresh shot must write
		// a new file.
		screen.pause().stop().restart().resume();
		surfaceUp(preview);
		shoot(screen.get(), preview);
		assertTrue(photo.length() > 0);
	}

	@Test
	public void withoutSdCardNothingOpens() throws Exception {
		CameraAndImage settings = Robolectric.buildActivity(CameraAndImage.class).setup().get();
		idleUntil(() -> settings.getListView().getAdapter() != null);
		// Unmounted only after the screen is built, so the check has to happen on each click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		clickPreference(settings, "camerastart");
		clickPreference(settings, "selectphoto");
		assertEquals("No SD card is mounted.", ShadowToast.getTextOfLatestToast());
		// One toast per click, and neither a dialog nor an activity is started.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
	}

	/** Records through the screen: the recorder writes the movie between the two shutter clicks. */
	static File record(Activity screen, String dir, String ext) throws Exception {
		// The shadow recorder writes no data, so the test writes MOVIE into the file prepare
		// created, between the start click and the stop click; the stop ends the screen.
		surfaceUp((SurfaceView) screen.findViewById(R.id.video_preview));
		screen.findViewById(R.id.shutter_button).performClick();
		File movie = newest(dir, ext);
		FileOutputStream out = new FileOutputStream(movie);
		out.write(MOVIE);
		out.close();
		screen.findViewById(R.id.shutter_button).performClick();
		assertTrue(screen.isFinishing());
		return movie;
	}

	@Test
	public void videoRecordedToEachPlaceListedWhenPublic() throws Exception {
		CameraAndImage settings = Robolectric.buildActivity(CameraAndImage.class).setup().get();
		idleUntil(() -> settings.getListView().getAdapter() != null);
		String[] dirs = { "/MyStorage/Movies", "/public_html/movies", "/public_html/movies" };
		for (int i = 0; i < dirs.length; i++) {
			clickPreference(settings, "movsave");
			clickDialogItem(i);
			clickPreference(settings, "camerastart");
			clickDialogItem(1);
			File movie = record(next(settings), DAV + dirs[i], ".mp4");
			assertArrayEquals(MOVIE, Files.readAllBytes(movie.toPath()));
			assertEquals(i == 2, movie.getName().equals("movie.mp4"));
			File page = new File(DAV + "/public_html/movies/movies.html");
			assertEquals(i > 0, page.exists());
			// The listing's contents are checked only for the first public place; the "fix"
			// place's file is always movie.mp4.
			if (i == 1) {
				assertTrue(read(page.getPath()).contains("\">" + movie.getName() + "</a></li>"));
				assertTrue(read(DAV + "/public_html/movies/movies.xml").contains("<link>" + movie.getName() + "</link>"));
			}
		}
	}

	@Test
	public void soundRecorderKeepsWhatItRecordedOnly() throws Exception {
		// a new account's folders, and the recording's default place
		ServersMan_Util.createAppDirectory(context(), "node1");
		CameraAndImage settings = Robolectric.buildActivity(CameraAndImage.class).setup().get();
		idleUntil(() -> settings.getListView().getAdapter() != null);
		clickPreference(settings, "camerastart");
		clickDialogItem(2);
		File movie = record(next(settings), DAV + "/MyStorage/Movies", ".3gp");
		assertEquals("movie.3gp", movie.getName());
		assertArrayEquals(MOVIE, Files.readAllBytes(movie.toPath()));
		// The toast starts with the full path of the saved file.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(movie.getPath()));

		movie.delete();
		// Opening and then stopping the recorder without recording must leave no empty file
		// behind; "[]" is the folder's empty listing.
		Robolectric.buildActivity(SoundRecorder.class).setup().stop();
		assertEquals("[]", java.util.Arrays.toString(new File(DAV + "/MyStorage/Movies").list()));

		// without its folder nothing records, and the screen says so at each tap
		assertTrue(new File(DAV + "/MyStorage/Movies").delete());
		SoundRecorder failed = Robolectric.buildActivity(SoundRecorder.class).setup().get();
		surfaceUp((SurfaceView) failed.findViewById(R.id.video_preview));
		// Without the folder, FileRecorder's prepare throws and the screen shows a toast. Here i =
		// 0 checks the toast from setup, i = 1 and i = 2 check the toasts after each click, and
		// reset clears between them so every check sees a fresh toast.
		for (int i = 0; i < 3; i++) {
			assertEquals("The file could not be created.", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, failed.findViewById(R.id.recording_time).getVisibility());
			ShadowToast.reset();
			failed.findViewById(R.id.shutter_button).performClick();
		}
	}
}
