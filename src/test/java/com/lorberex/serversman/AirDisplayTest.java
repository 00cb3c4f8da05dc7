/*
 * Builds fake contacts and media providers whose rows point at real files on the SD card, then
 * turns on the air display preference and starts the server. It waits until the dated timeline
 * page for the earlier day exists, then checks the written pages for their text. Last, it pulls
 * every link and picture out of the pages, maps each one to its file on disk, and fetches it over
 * HTTP, expecting "200 " followed by exactly that file's text. Rows keeps one static table set
 * that both provider authorities read, keyed by URI path alone.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorberex.serversman.util.Globals;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirDisplayTest extends ServerTestBase {

	/** The phone's contacts and media as their providers answer: rows by path, filtered by "col=value". */
	public static class Rows extends ContentProvider {
		/**
		 * Static and keyed by path only, so the "contacts" and "media" registrations below answer
		 * from the same map, whatever the authority.
		 */
		static final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();

		/**
		 * kv alternates column name and value; the names must be Strings, an odd count runs past
		 * the array at kv[i + 1], and a repeated name keeps its last value.
		 */
		static void add(String path, Object... kv) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 0; i < kv.length; i += 2) {
				row.put((String) kv[i], kv[i + 1]);
			}
			// Rows stay in the order they were added, which is the order query returns them in.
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
			// An unknown path yields an empty cursor rather than null.
			for (Map<String, Object> row : tables.getOrDefault(uri.getPath(), new ArrayList<Map<String, Object>>())) {
				// String.valueOf lets a Long 2 match "2"; a row without the column compares as
				// "null".
				if (col != null && !String.valueOf(row.get(col)).equals(val)) {
					continue;
				}
				// A projected column the row lacks comes back as null.
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				c.addRow(values);
			}
			return c;
		}

		/**
		 * The provider reports itself created, but it has no type and ignores writes: inserts
		 * return null, and deletes and updates change 0 rows.
		 */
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

	/**
	 * Reads a generated page from the AirDisplay folder as UTF-8.
	 */
	private static String page(String name) throws Exception {
		return new String(Files.readAllBytes(new File(ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/" + name).toPath()), "UTF-8");
	}

	/** A file of the phone's with that text, at its absolute path. */
	private static String file(String path, String text) throws Exception {
		// Returns the path itself, so the call can sit directly in a row's "_data" column.
		FileBrowserTest.write(new File(path), text);
		return path;
	}

	@Test
	public void pagesAreWrittenWhenTheServerComesUp() throws Exception {
		// Epoch seconds 200000 apart, about 55 hours, so the two always fall on different days.
		long day1 = 1700000000L, day2 = 1700200000L;
		// The picture folder's "&" and "$1" are checked at the assertion lines as "&amp;" in the
		// HTML and as a literal "$1".
		String sd = Globals.SDCARD, thumbs = sd + "/DCIM/.thumbnails/", pics = "/DCIM/Pics & $1/";
		Rows.add("/people", "_id", 1L, "name", "Ann Lee", "display_name", "Ann Lee", "number", "555-0101");
		Rows.add("/people/1/contact_methods", "kind", "1", "data", "ann@example.com", "type", "1");
		Rows.add("/people", "_id", 2L, "name", "Bo $1", "display_name", "Bo $1", "number", "555-0102");
		Rows.add("/people/2/photo", "data", context().getResources().openRawResource(R.raw.noface).readAllBytes());
		Rows.add("/external/audio/media", "album", "Blue", "album_id", "7", "artist", "Band", "title", "Song One",
				"_data", file(sd + "/Music/one.mp3", "track one"), "duration", 185000L, "date_added", day1);
		Rows.add("/external/audio/media", "album", "Blue", "album_id", "7", "artist", "Band", "title", "Song Two",
				"_data", file(sd + "/Music/two.mp3", "track two"), "duration", 61000L, "date_added", day2);
		Rows.add("/external/video/media", "_data", file(sd + "/DCIM/clip.3gp", "clip"), "title", "Clip", "duration", 5000L,
				"bucket_id", "9", "bucket_display_name", "Camera", "date_added", day2);
		Rows.add("/external/video/media", "_data", file(sd + "/DCIM/walk.mp4", "walk"), "title", "Walk",
				"duration", 7000L, "bucket_id", "9", "bucket_display_name", "Camera", "date_added", day1);
		// Links each thumbnail to its image: for i = 1, thumbnail _id 1 has image_id "11", image
		// _id "11" is p1.jpg, and both are dated day1.
		for (int i = 1; i <= 2; i++) {
			Rows.add("/external/images/thumbnails", "_id", (long) i, "_data", file(thumbs + i + ".jpg", "thumb " + i),
					"image_id", "1" + i);
			Rows.add("/external/images/media", "_id", "1" + i, "_data", file(sd + pics + "p" + i + ".jpg", "photo " + i),
					"bucket_id", "9", "bucket_display_name", "Camera", "date_added", i == 1 ? day1 : day2);
		}
		// One Rows class is registered under both authorities.
		Robolectric.setupContentProvider(Rows.class, "contacts");
		Robolectric.setupContentProvider(Rows.class, "media");

		signUp(false);
		Util_air_timeline.refreshTimeLine(new ArrayList<>(), context(), "");
		prefs().edit().putBoolean("airdisplay", true).commit();
		startServer();
		// The date text has "/" turned into "-" so it can be part of a file name. Waiting for this
		// page shows the background writing has reached the timeline.
		File timelineDay = new File(ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/timeline_"
				+ ServersMan_Util.getDate(day1, context()).replace('/', '-') + ".html");
		idleUntil(() -> timelineDay.exists());

		assertTrue(page("ip.html").contains("IP address: " + com.lorberex.serversman.util.Util.getIpAddr()));
		assertTrue(page("Contact/myaddress.html").contains("Ann Lee") && page("Contact/myaddress.html").contains("Bo $1"));
		assertTrue(page("ImageList/imagelist.html").contains("Pics &amp; $1/p2.jpg"));
		// The first photo is also expected as a copy under HTDOCS, in the node's ".Camera" folder.
		assertTrue(new File(ServersMan_Util.HTDOCS + "/" + node + "/.Camera/p1.jpg").isFile());
		assertTrue(page("Contact/myaddress.html").contains("mailto:ann@example.com"));
		// "00:01:01" is Song Two's 61000 ms duration written as hours, minutes and seconds.
		assertTrue(page("AudioList/audiohtml.html").contains("Song Two</a> Band - Blue (00:01:01)"));
		assertTrue(page("VideoList/videohtml.html").contains("Clip</a>  [Camera]"));
		String timeline = page("timeline.html");
		assertTrue(timeline, timeline.contains(ServersMan_Util.getDate(day1, context()))
				&& timeline.contains(ServersMan_Util.getDate(day2, context())));
		String laterDay = "timeline_" + ServersMan_Util.getDate(day2, context()).replace('/', '-') + ".html";
		String later = page(laterDay);
		// The later day's page holds only day2 items: Song Two and Clip, but not Song One.
		assertTrue(later, later.contains("Song Two") && later.contains("Clip") && !later.contains("Song One"));

		// every link and picture on the pages (texting aside) gives that file over HTTP
		String air = "/MyStorage/AirDisplay/";
		String[] pages = { "AudioList/audiohtml.html", "VideoList/videohtml.html", "ImageList/imagelist.html",
				"Contact/myaddress.html", "timeline.html", timelineDay.getName(), laterDay };
		Set<String> fetched = new TreeSet<String>();
		for (String name : pages) {
			// Captures the quoted value of each href or src attribute.
			Matcher m = Pattern.compile("(?:href|src)=[\"']([^\"']+)").matcher(page(name));
			while (m.find()) {
				if (m.group(1).startsWith("mailto:") || m.group(1).startsWith("sms.html?")) {
					continue;
				}
				// Resolving against the page's own URL handles relative links. For example,
				// "img/2.jpg" on Contact/myaddress.html becomes
				// /MyStorage/AirDisplay/Contact/img/2.jpg. "&amp;" is unescaped first, and spaces
				// are encoded because URI rejects them.
				URI uri = URI.create(air + name).resolve(m.group(1).replace("&amp;", "&").replace(" ", "%20"));
				String path = uri.getPath();
				// Paths in the thumbnail list's virtual folder map by file name to the thumbnails
				// folder, SD card paths are used as they are, and everything else lives under
				// davroot.
				File f = new File(path.startsWith("/.AirDisplayThumbImglist/") ? thumbs + new File(path).getName()
						: path.startsWith(sd) ? path : ServersMan_Util.appDirectory + "/www/davroot" + path);
				assertTrue(path, f.isFile());
				assertEquals(path, "200 " + new String(Files.readAllBytes(f.toPath()), "UTF-8"), get(uri.getRawPath()));
				// SD card paths are stored relative to the card so they match the expected list.
				fetched.add(path.startsWith(sd) ? path.substring(sd.length()) : path);
			}
		}
		// containsAll rather than equality, so the pages may link more files than these.
		assertTrue(fetched.toString(), fetched.containsAll(Arrays.asList("/Music/one.mp3", "/Music/two.mp3",
				"/DCIM/clip.3gp", "/DCIM/walk.mp4", pics + "p1.jpg", pics + "p2.jpg", "/.AirDisplayThumbImglist/1.jpg",
				"/.AirDisplayThumbImglist/2.jpg", air + "Contact/img/2.jpg", air + "Contact/img/noface.jpeg",
				air + "time_02_on.png", air + "time_03_off.png")));
	}
}
