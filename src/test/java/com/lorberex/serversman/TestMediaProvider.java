package com.lorberex.serversman;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's media store ("media" authority) for the tests: images, their thumbnails, audio
 * tracks, playlists and playlist members, each a table of an in-memory SQLite database, reached
 * by the MediaStore URIs the app uses.
 */
public class TestMediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	/** Registers a new, empty media store and returns it. */
	public static TestMediaProvider register() {
		return Robolectric.setupContentProvider(TestMediaProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, latitude REAL,"
				+ " longitude REAL, bucket_display_name TEXT)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)");
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, is_music INTEGER)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
				+ " play_order INTEGER)");
		return true;
	}

	/** The table a URI names and, for a playlist's members or a single playlist, the row it belongs to. */
	private String[] table(Uri uri) {
		List<String> p = uri.getPathSegments();
		String kind = p.get(1) + "/" + p.get(2);
		if (kind.equals("images/media")) return new String[] { "images", null, null };
		if (kind.equals("images/thumbnails")) return new String[] { "thumbnails", null, null };
		if (kind.equals("audio/media")) return new String[] { "audio", null, null };
		if (p.size() == 5) return new String[] { "members", "playlist_id", p.get(3) };
		if (p.size() == 4) return new String[] { "playlists", "_id", p.get(3) };
		return new String[] { "playlists", null, null };
	}

	private static String where(String[] t, String selection) {
		String own = t[1] == null ? null : t[1] + " = " + Long.parseLong(t[2]);
		if (own == null) return selection;
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String[] t = table(uri);
		return db.query(t[0], projection, where(t, selection), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = table(uri);
		ContentValues v = new ContentValues(values);
		if (t[1] != null && t[0].equals("members")) {
			v.put(t[1], Long.parseLong(t[2]));
		}
		return ContentUris.withAppendedId(uri, db.insert(t[0], null, v));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] t = table(uri);
		return db.delete(t[0], where(t, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] t = table(uri);
		return db.update(t[0], values, where(t, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Adds a row to a table by name ("images", "thumbnails", "audio"): column, value pairs. */
	public long add(String table, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return db.insert(table, null, v);
	}
}
