/*
 * Tests the playlist screen reached from the main menu. Making a playlist fills the playlist at
 * ServersMan_Util.MusicPlayList with the phone's music tracks and opens a pick intent on it. A
 * second run must leave the same members, not duplicates. With no tracks, a toast is shown and
 * nothing is started.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayListTest extends TestBase {

	/**
	 * Reads the playlist's audio ids in play order, so the result can be compared as a list.
	 */
	static ArrayList<Long> members() {
		Cursor c = context().getContentResolver().query(Uri.parse(ServersMan_Util.MusicPlayList + "/members"),
				new String[] { "audio_id" }, null, null, "play_order");
		ArrayList<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	@Test
	public void playlistMadeOfThePhonesTracks() throws Exception {
		TestMediaProvider media = TestMediaProvider.register();
		long a = media.add("audio", "_data", "/sdcard/Music/a.mp3", "title", "Alpha", "is_music", 1);
		// A ringtone, marked is_music 0, which must not join the playlist.
		media.add("audio", "_data", "/sdcard/Ringtones/r.ogg", "title", "Bell", "is_music", 0);
		long b = media.add("audio", "_data", "/sdcard/Music/b.mp3", "title", "Beta", "is_music", 1);
		prefs().edit().putString("mail_addr", "a@example.com").commit();
		ServersManMain main = Robolectric.buildActivity(ServersManMain.class).setup().get();
		openEntry(main, R.string.musicplaylist_Title);
		MusicPlayList screen = next(main);
		// Run twice: the second run must refill the playlist rather than append to it or make
		// another.
		for (int run = 0; run < 2; run++) {
			screen.findViewById(R.id.musiclist_create).performClick();
			// The playlist is filled off the main thread, so the test waits for the pick intent.
			idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
			Intent pick = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			assertEquals(MediaStore.Audio.Playlists.CONTENT_TYPE, pick.getType());
			assertEquals(ServersMan_Util.MusicPlayList, pick.getData().toString());
			// made again, the same playlist is filled anew
			assertEquals("[" + a + ", " + b + "]", members().toString());
		}
	}

	@Test
	public void noTracksSaysSo() throws Exception {
		TestMediaProvider.register();
		MusicPlayList screen = Robolectric.buildActivity(MusicPlayList.class).setup().get();
		screen.findViewById(R.id.musiclist_create).performClick();
		idleUntil(() -> "There are no tracks on the phone.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
