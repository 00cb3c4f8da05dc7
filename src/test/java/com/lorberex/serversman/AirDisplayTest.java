package com.lorberex.serversman;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirDisplayTest extends ServerTestBase {

	/** The phone's contacts and media as their providers answer: rows by path, filtered by "col=value". */
	public static class Rows extends ContentProvider {
		static final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();

		static void add(String path, Object... kv) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 0; i < kv.length; i += 2) {
				row.put((String) kv[i], kv[i + 1]);
			}
			tables.computeIfAbsent(path, k -> new ArrayList<Map<String, Object>>()).add(row);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String col = null;
			String val = null;
			if (selection != null) {
				String[] cv = selection.split("=");
				col = cv[0].substring(cv[0].lastIndexOf('.') + 1).trim();
				val = cv[1].trim().equals("?") ? args[0] : cv[1].replace("'", "").trim();
			}
			MatrixCursor c = new MatrixCursor(projection);
			for (Map<String, Object> row : tables.getOrDefault(uri.getPath(), new ArrayList<Map<String, Object>>())) {
				if (col != null && !String.valueOf(row.get(col)).equals(val)) {
					continue;
				}
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				c.addRow(values);
			}
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static String page(String name) throws Exception {
		return new String(Files.readAllBytes(new File(ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/" + name).toPath()), "UTF-8");
	}

	@Test
	public void pagesAreWrittenWhenTheServerComesUp() throws Exception {
		long day1 = 1700000000L, day2 = 1700200000L;
		Rows.add("/people", "_id", 1L, "name", "Ann Lee", "display_name", "Ann Lee", "number", "555-0101");
		Rows.add("/people/1/contact_methods", "kind", "1", "data", "ann@example.com", "type", "1");
		Rows.add("/external/audio/media", "album", "Blue", "album_id", "7", "artist", "Band", "title", "Song One",
				"_data", "/sdcard/Music/one.mp3", "duration", 185000L, "date_added", day1);
		Rows.add("/external/audio/media", "album", "Blue", "album_id", "7", "artist", "Band", "title", "Song Two",
				"_data", "/sdcard/Music/two.mp3", "duration", 61000L, "date_added", day2);
		Rows.add("/external/video/media", "_data", "/sdcard/DCIM/clip.3gp", "title", "Clip", "duration", 5000L,
				"bucket_id", "9", "bucket_display_name", "Camera", "date_added", day2);
		Rows.add("/external/images/thumbnails", "_id", 1L, "_data", "/sdcard/DCIM/.thumbnails/1.jpg", "image_id", "11");
		Rows.add("/external/images/media", "_id", "11", "_data", "/sdcard/DCIM/a.jpg", "bucket_id", "9",
				"bucket_display_name", "Camera", "date_added", day1);
		Robolectric.setupContentProvider(Rows.class, "contacts");
		Robolectric.setupContentProvider(Rows.class, "media");

		signUp(false);
		prefs().edit().putBoolean("airdisplay", true).commit();
		startServer();
		File timelineDay = new File(ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/timeline_"
				+ ServersMan_Util.getDate(day1, context()).replace('/', '-') + ".html");
		idleUntil(() -> timelineDay.exists());

		assertTrue(page("ip.html").contains("IP address: " + com.lorberex.serversman.util.Util.getIpAddr()));
		assertTrue(page("Contact/myaddress.html").contains("Ann Lee"));
		assertTrue(page("Contact/myaddress.html").contains("mailto:ann@example.com"));
		assertTrue(page("AudioList/audiohtml.html").contains("Song Two</a> Band - Blue (00:01:01)"));
		assertTrue(page("VideoList/videohtml.html").contains("Clip</a>  [Camera]"));
		assertTrue(page("ImageList/imagelist.html").contains("/sdcard/DCIM/a.jpg"));
		String timeline = page("timeline.html");
		assertTrue(timeline, timeline.contains(ServersMan_Util.getDate(day1, context()))
				&& timeline.contains(ServersMan_Util.getDate(day2, context())));
		String later = page("timeline_" + ServersMan_Util.getDate(day2, context()).replace('/', '-') + ".html");
		assertTrue(later, later.contains("Song Two") && later.contains("Clip") && !later.contains("Song One"));
		String served = get("/MyStorage/AirDisplay/AudioList/audiohtml.html");
		assertTrue(served, served.contains("Song One"));
	}
}
