/*
 * Tests the rules by which the public photos and movies pages and their feeds are built from
 * folder contents. Only picture or movie files are listed, newest first by modification time.
 * Names are percent-encoded in links and HTML-escaped in text. An empty folder gives an empty
 * list. Each test runs on a wiped app directory with the default time zone set to UTC, so the feed
 * dates are fixed strings; the zone is restored afterwards.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the photos and movies pages are built by. */
@RunWith(RobolectricTestRunner.class)
public class PublicPageTest extends TestBase {
	static final String DAV = ServersMan_Util.appDirectory + "/www/davroot/public_html";

	private TimeZone zone;

	@Before
	public void clean() {
		ServersMan_Util.deleteAll(new File(ServersMan_Util.appDirectory));
		// The old zone is kept so that restore() can put it back for the tests that follow.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Writes one byte and sets the modification time, which decides the list order and the
	 * pubDate.
	 */
	static void file(String path, long modified) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(1);
		out.close();
		new File(path).setLastModified(modified);
	}

	/** The page's list items, one a line. */
	static String items(String page, String start, String end) {
		// Text between the first start marker and the first end marker, trimmed; an empty list
		// gives "".
		return page.substring(page.indexOf(start) + start.length(), page.indexOf(end)).trim();
	}

	@Test
	public void photosPageListsPicturesOnlyNewestFirstEscaped() throws Exception {
		long t = 1700000000000L;
		file(DAV + "/photos/old.jpg", t);
		// Two seconds newer than old.jpg, so it is listed first, and its pubDate ends :22 against
		// :20.
		file(DAV + "/photos/New Year & <me>.PNG", t + 2000);
		// These two are the newest but are not pictures, so they must not be listed.
		file(DAV + "/photos/notes.txt", t + 4000);
		file(DAV + "/photos/clip.mp4", t + 4000);
		// sub.jpg is a folder despite its name, and neither it nor its contents may be listed.
		file(DAV + "/photos/sub.jpg/inner.jpg", t);
		ServersMan_Util.publicImg(context(), "node&1");
		// Built twice: the second build must not list the page and feed written by the first.
		ServersMan_Util.publicImg(context(), "node&1");

		String html = CameraTest.read(DAV + "/photos/photos.html");
		// The node name is HTML-escaped in the title too.
		assertTrue(html.contains("<title>node&amp;1 photos</title>"));
		assertEquals("<li class=\"arrow\"><a href=\"New%20Year%20%26%20%3Cme%3E.PNG\">New Year &amp; &lt;me&gt;.PNG</a></li>\n"
				+ "<li class=\"arrow\"><a href=\"old.jpg\">old.jpg</a></li>", items(html, "<ul>", "</ul>"));
		String xml = CameraTest.read(DAV + "/photos/photos.xml");
		assertEquals("<item><title>New Year &amp; &lt;me&gt;.PNG</title><link>New%20Year%20%26%20%3Cme%3E.PNG</link>"
				+ "<pubDate>Tue, 14 Nov 2023 22:13:22 +0000</pubDate></item>\n"
				+ "<item><title>old.jpg</title><link>old.jpg</link><pubDate>Tue, 14 Nov 2023 22:13:20 +0000</pubDate></item>",
				items(xml, "</lastBuildDate>", "</channel>"));
	}

	@Test
	public void moviesPageListsMoviesAndAnEmptyFolderGivesAnEmptyList() throws Exception {
		// Built before any movie file exists, so both lists come out empty.
		ServersMan_Util.publicVideoHtmlXml(context(), "node1");
		assertEquals("", items(CameraTest.read(DAV + "/movies/movies.html"), "<ul>", "</ul>"));
		assertEquals("", items(CameraTest.read(DAV + "/movies/movies.xml"), "</lastBuildDate>", "</channel>"));

		file(DAV + "/movies/a.3gp", 1000);
		file(DAV + "/movies/b.mp4", 2000);
		// c.jpg is a picture, so the movies page leaves it out; b.mp4 is newer and comes first.
		file(DAV + "/movies/c.jpg", 3000);
		ServersMan_Util.publicVideoHtmlXml(context(), "node1");
		assertEquals("<li class=\"arrow\"><a href=\"b.mp4\">b.mp4</a></li>\n"
				+ "<li class=\"arrow\"><a href=\"a.3gp\">a.3gp</a></li>",
				items(CameraTest.read(DAV + "/movies/movies.html"), "<ul>", "</ul>"));
	}
}
