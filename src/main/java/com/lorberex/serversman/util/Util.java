/*
 * Static helpers shared by the app's screens: network state and the phone's address, size, date
 * and icon formatting, file copying, HTTP fetches, and three lists kept in the app's preferences
 * file. Upload accounts, remote accounts with their devices, and bookmarks are each stored as a
 * count key plus keys suffixed with an index. Each list has a reader that rebuilds it and a
 * private writer that rewrites it. Every public change reads the whole list, edits it in memory,
 * then writes it all back with one commit.
 */
package com.lorberex.serversman.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.widget.ImageView;

import com.lorberex.serversman.R;
import com.lorberex.serversman.ServersMan_Util;
import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.FileItem;
import com.lorberex.serversman.beans.RemoteFileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

public class Util {

	/**
	 * The phone's first non-loopback IPv4 address, or "" when it has none.
	 */
	public static String getIpAddr() {
		// Walks interfaces and their addresses in the order the system lists them and returns the
		// first IPv4 one that is not loopback. A phone with only IPv6 or loopback addresses gets
		// "", and any exception is logged and also gives "".
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("Util", "getIpAddr " + e);
		}
		return "";
	}

	/**
	 * State of the active network; DISCONNECTED when there is none.
	 */
	public static NetworkInfo.State checkNetwork(Context context) {
		// getActiveNetworkInfo returns null when no network is active, and that case is mapped to
		// DISCONNECTED so callers never get null.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return NetworkInfo.State.DISCONNECTED;
		}
		return info.getState();
	}

	/**
	 * Globals.ISWIFI or Globals.IS3G for the active network, 0 when there is none.
	 */
	public static int checkNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return 0;
		}
		// Any active network other than Wi-Fi counts as IS3G, whatever its real type.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? Globals.ISWIFI : Globals.IS3G;
	}

	/**
	 * Uses the largest unit the size reaches: MB from LETSMB bytes up, then KB from LETSKB, else
	 * plain bytes. String.format gives two decimals in the default locale, so the separator may be
	 * a comma. A size of exactly LETSKB gives "1.00" followed by KB.
	 */
	public static String getFileSize(long size) {
		if (size >= Globals.LETSMB) {
			return String.format("%.2f", (double) size / Globals.LETSMB) + Globals.MB;
		}
		if (size >= Globals.LETSKB) {
			return String.format("%.2f", (double) size / Globals.LETSKB) + Globals.KB;
		}
		return size + Globals.BYTES;
	}

	public static String getMIMEType(File file) {
		return FileType.getMIMEType(file);
	}

	public static String getDate(long time, Context context) {
		// Year/month/day, then hour:minute.
		return DateFormat.format("yyyy/MM/dd kk:mm", time).toString();
	}

	public static String createName(long time) {
		// Uses the same fields without separators, so the result fits in a file name and sorts as
		// text in time order.
		return DateFormat.format("yyyyMMdd_kkmmss", time).toString();
	}

	/**
	 * Copies src to destDir/newName, making destDir when it is missing.
	 */
	public static boolean copyFile(String src, String newName, String destDir) {
		ServersMan_Util.checkFolder(destDir);
		InputStream in = null;
		OutputStream out = null;
		// A missing src throws FileNotFoundException, which is an IOException, so that case also
		// returns false.
		try {
			in = new FileInputStream(src);
			// FileOutputStream truncates, so an existing file of that name is overwritten.
			out = new FileOutputStream(new File(destDir, newName));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			LogUtil.e("Util", "copyFile " + e);
			return false;
		} finally {
			// Errors on close are swallowed so they cannot change the result already chosen.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Asks Globals.API_SERVER_URL for the account server's host and keeps it in
	 * Globals.API_SERVER_DOC. Runs on its own thread.
	 */
	public static void getServerApiUrl(Context context) {
		// Returns at once, and Globals.API_SERVER_DOC changes only later, when the thread gets its
		// answer. Code that reads it straight after this call still sees the old value.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(Globals.API_SERVER_URL).openConnection();
					con.setConnectTimeout(Globals.CONNECTION_TIMEOUT);
					String host = ServersMan_Util.readStream(con.getInputStream()).trim();
					// A blank answer or a failed request leaves the previous host in place.
					if (host.length() > 0) {
						Globals.API_SERVER_DOC = host;
					}
				} catch (IOException e) {
					LogUtil.e("Util", "getServerApiUrl " + e);
				}
			}
		}).start();
	}

	/**
	 * The saved upload accounts, in the order they were saved.
	 */
	public static ArrayList<Account> getUpAccounts(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		ArrayList<Account> list = new ArrayList<Account>();
		// Each account is kept under keys suffixed with its index, 0 to count-1, and a missing key
		// reads as "".
		int count = prefs.getInt(Globals.PERS_KEY_UP_ACCOUNT_COUNT, 0);
		for (int i = 0; i < count; i++) {
			list.add(new Account(prefs.getString(Globals.PERS_KEY_UP_ACCOUNT_USERID_PREFIX + i, ""),
					prefs.getString(Globals.PERS_KEY_UP_ACCOUNT_PASSWORD_PREFIX + i, "")));
		}
		return list;
	}

	/**
	 * Rewrites the whole list under indices 0 to size-1. Only indices from the new size up to the
	 * old count are removed, since the lower ones are overwritten. For example, an old count of 3
	 * and a new list of 2 removes index 2. commit writes synchronously before returning.
	 */
	private static void putUpAccounts(Context context, ArrayList<Account> list) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int old = prefs.getInt(Globals.PERS_KEY_UP_ACCOUNT_COUNT, 0);
		for (int i = list.size(); i < old; i++) {
			editor.remove(Globals.PERS_KEY_UP_ACCOUNT_USERID_PREFIX + i);
			editor.remove(Globals.PERS_KEY_UP_ACCOUNT_PASSWORD_PREFIX + i);
		}
		for (int i = 0; i < list.size(); i++) {
			editor.putString(Globals.PERS_KEY_UP_ACCOUNT_USERID_PREFIX + i, list.get(i).username);
			editor.putString(Globals.PERS_KEY_UP_ACCOUNT_PASSWORD_PREFIX + i, list.get(i).password);
		}
		editor.putInt(Globals.PERS_KEY_UP_ACCOUNT_COUNT, list.size());
		editor.commit();
	}

	/**
	 * Appends without checking for an existing entry, so the same user name can be saved twice.
	 */
	public static void saveUpAccount(Account account, Context context) {
		ArrayList<Account> list = getUpAccounts(context);
		list.add(account);
		putUpAccounts(context, list);
	}

	public static void removeOneUploadAccount(String username, Context context) {
		ArrayList<Account> list = getUpAccounts(context);
		// Walks backward so that removing an element does not shift entries still to be checked.
		// Every match is removed, not just the first.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).username.equals(username)) {
				list.remove(i);
			}
		}
		putUpAccounts(context, list);
	}

	/** File icons by extension; files without one of these get thm_file_32x32. */
	private static final HashMap<String, Integer> ICONS = new HashMap<String, Integer>();
	static {
		// The two arrays are parallel: extension i takes icon i, so they must keep the same length
		// and order. A shorter icons array would throw during class loading. Some extensions share
		// an icon, such as jpg and jpeg.
		String[] exts = { "jpg", "jpeg", "png", "gif", "mp3", "m4a", "wav", "mp4", "3gp", "mov", "txt", "log",
				"html", "htm", "pdf", "zip", "apk", "xml" };
		int[] icons = { R.drawable.thm_jpg_32x32, R.drawable.thm_jpg_32x32, R.drawable.thm_png_32x32,
				R.drawable.thm_gif_32x32, R.drawable.thm_mp3_32x32, R.drawable.thm_m4a_32x32, R.drawable.thm_wav_32x32,
				R.drawable.thm_mp4_32x32, R.drawable.thm_mp4_32x32, R.drawable.thm_mov_32x32, R.drawable.thm_txt_32x32,
				R.drawable.thm_log_32x32, R.drawable.thm_html_32x32, R.drawable.thm_html_32x32, R.drawable.thm_pdf_32x32,
				R.drawable.thm_zip_32x32, R.drawable.thm_apk_32x32, R.drawable.thm_xml_32x32 };
		for (int i = 0; i < exts.length; i++) {
			ICONS.put(exts[i], icons[i]);
		}
	}

	/**
	 * Shows the item's icon by its type; a local picture shows itself when thumbnails are on.
	 */
	public static void setImageViewThumsForFile(ImageView view, FileItem item) {
		if (item.isDirectory()) {
			view.setImageResource(R.drawable.thm_folder_32x32);
			return;
		}
		String name = item.name == null ? "" : item.name;
		// With no dot, lastIndexOf gives -1, so the whole name becomes the extension. "README"
		// looks up "readme" and gets the default icon, while "a.ZIP" looks up "zip".
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		SharedPreferences prefs = view.getContext().getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		// Only a local item with a path and an image content type is decoded, and only when the
		// show-thumbs preference is on.
		if (item.file_belong_to == Globals.TAG_OF_FILE_BELONG_TO_LOCAL && item.path != null
				&& prefs.getBoolean(Globals.PERS_KEY_SHOW_THUMS, false)
				&& (item.contenttype != null && item.contenttype.startsWith("image/"))) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 8 decodes at one eighth of the width and height, one sixty-fourth
			// of the pixels. Decoding runs on the calling thread.
			opts.inSampleSize = 8;
			Bitmap bm = BitmapFactory.decodeFile(item.path, opts);
			// A file that cannot be decoded falls through to the extension icon.
			if (bm != null) {
				view.setImageBitmap(bm);
				return;
			}
		}
		Integer icon = ICONS.get(ext);
		view.setImageResource(icon != null ? icon : R.drawable.thm_file_32x32);
	}

	/* ---------- The user's remote accounts and their devices ---------- */

	/**
	 * The saved remote accounts with their devices, in the order they were saved; empty when there
	 * are none. Each device keeps its type, node name and the node's password, type, folder and
	 * lock key.
	 */
	public static ArrayList<Account> getRemoteAccounts(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		ArrayList<Account> list = new ArrayList<Account>();
		int count = prefs.getInt(Globals.PERS_KEY_ACCOUNT_COUNT, 0);
		for (int i = 0; i < count; i++) {
			Account a = new Account(prefs.getString(Globals.PERS_KEY_ACCOUNT_USERID_PREFIX + i, ""),
					prefs.getString(Globals.PERS_KEY_ACCOUNT_PASSWORD_PREFIX + i, ""));
			// Each field of device j of account i is stored under the suffix "i_j".
			int devices = prefs.getInt(Globals.PERS_KEY_ACCOUNT_DEVICES_COUNT_PREFIX + i, 0);
			for (int j = 0; j < devices; j++) {
				String k = i + "_" + j;
				String node = prefs.getString(Globals.PERS_KEY_ACCOUNT_NODENAME_PREFIX + k, "");
				// A repeated device type overwrites the earlier one. The node maps are keyed by
				// node name, so two devices on one node share one password, type, folder and lock
				// key.
				a.deviceAndNodenameMaps.put(prefs.getString(Globals.PERS_KEY_ACCOUNT_DEVICENAME_PREFIX + k, ""), node);
				a.nodeAndPasswordMaps.put(node, prefs.getString(Globals.PERS_KEY_ACCOUNT_DEVPASS_PREFIX + k, ""));
				a.nodeAndNodetypeMaps.put(node, prefs.getString(Globals.PERS_KEY_ACCOUNT_NODETYPE_PREFIX + k, ""));
				// The folder defaults to "/" only when its key is absent. putRemoteAccounts writes
				// "" for a null folder, and that reads back as "".
				a.nodeAndDefaultFolderMaps.put(node, prefs.getString(Globals.PERS_KEY_ACCOUNT_FOLDER_PREFIX + k, "/"));
				a.nodeAndLockKeyMaps.put(node, prefs.getString(Globals.PERS_KEY_ACCOUNT_LOCKKEY_PREFIX + k, ""));
			}
			list.add(a);
		}
		return list;
	}

	/** The first saved remote account of that user name, or null. */
	public static Account getRemoteAccount(Context context, String username) {
		// Reads and parses every saved account on each call.
		for (Account a : getRemoteAccounts(context)) {
			if (a.username.equals(username)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Removes every key of the old layout first, found through the saved device counts, so
	 * accounts or devices that are gone leave no keys behind. The writes below go through the same
	 * editor before the single commit.
	 */
	private static void putRemoteAccounts(Context context, ArrayList<Account> list) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String[] deviceKeys = { Globals.PERS_KEY_ACCOUNT_DEVICENAME_PREFIX, Globals.PERS_KEY_ACCOUNT_NODENAME_PREFIX,
				Globals.PERS_KEY_ACCOUNT_DEVPASS_PREFIX, Globals.PERS_KEY_ACCOUNT_NODETYPE_PREFIX,
				Globals.PERS_KEY_ACCOUNT_FOLDER_PREFIX, Globals.PERS_KEY_ACCOUNT_LOCKKEY_PREFIX };
		int old = prefs.getInt(Globals.PERS_KEY_ACCOUNT_COUNT, 0);
		for (int i = 0; i < old; i++) {
			int devices = prefs.getInt(Globals.PERS_KEY_ACCOUNT_DEVICES_COUNT_PREFIX + i, 0);
			for (int j = 0; j < devices; j++) {
				for (String key : deviceKeys) {
					editor.remove(key + i + "_" + j);
				}
			}
			editor.remove(Globals.PERS_KEY_ACCOUNT_USERID_PREFIX + i);
			editor.remove(Globals.PERS_KEY_ACCOUNT_PASSWORD_PREFIX + i);
			editor.remove(Globals.PERS_KEY_ACCOUNT_DEVICES_COUNT_PREFIX + i);
		}
		for (int i = 0; i < list.size(); i++) {
			Account a = list.get(i);
			editor.putString(Globals.PERS_KEY_ACCOUNT_USERID_PREFIX + i, a.username);
			editor.putString(Globals.PERS_KEY_ACCOUNT_PASSWORD_PREFIX + i, a.password);
			int j = 0;
			// Device indices follow HashMap iteration order, so devices may come back in a
			// different order than they were added.
			for (String device : a.deviceAndNodenameMaps.keySet()) {
				String node = a.deviceAndNodenameMaps.get(device);
				String[] values = { device, node, a.nodeAndPasswordMaps.get(node), a.nodeAndNodetypeMaps.get(node),
						a.nodeAndDefaultFolderMaps.get(node), a.nodeAndLockKeyMaps.get(node) };
				for (int n = 0; n < deviceKeys.length; n++) {
					// Null map values are stored as "" because the reader expects strings.
					editor.putString(deviceKeys[n] + i + "_" + j, values[n] == null ? "" : values[n]);
				}
				j++;
			}
			editor.putInt(Globals.PERS_KEY_ACCOUNT_DEVICES_COUNT_PREFIX + i, j);
		}
		editor.putInt(Globals.PERS_KEY_ACCOUNT_COUNT, list.size());
		editor.commit();
	}

	/**
	 * Saves the account with its devices: added at the end when isNew, else in place of the saved
	 * account of the same user name (added when there is none).
	 */
	public static void saveAccountMessageToLocal(Account account, Context context, boolean isNew) {
		ArrayList<Account> list = getRemoteAccounts(context);
		int at = -1;
		// The search is skipped when isNew and stops at the first match. So saving an already
		// saved user name with isNew adds a second entry, and later replacements change only the
		// first one.
		for (int i = 0; !isNew && i < list.size() && at < 0; i++) {
			if (list.get(i).username.equals(account.username)) {
				at = i;
			}
		}
		if (at < 0) {
			list.add(account);
		} else {
			list.set(at, account);
		}
		putRemoteAccounts(context, list);
	}

	/** Forgets every saved remote account of that user name. */
	public static void removeOneRemoteAccount(String username, Context context) {
		ArrayList<Account> list = getRemoteAccounts(context);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).username.equals(username)) {
				list.remove(i);
			}
		}
		putRemoteAccounts(context, list);
	}

	/**
	 * Forgets the node's devices in the user's saved accounts; an account left with no device is
	 * forgotten too.
	 */
	public static void removeOneRemoteNode(String username, String nodename, Context context) {
		ArrayList<Account> list = getRemoteAccounts(context);
		for (int i = list.size() - 1; i >= 0; i--) {
			Account a = list.get(i);
			if (!a.username.equals(username)) {
				continue;
			}
			// Removing through the values view drops every device entry mapped to that node from
			// the backing map.
			a.deviceAndNodenameMaps.values().removeAll(Collections.singleton(nodename));
			a.nodeAndPasswordMaps.remove(nodename);
			a.nodeAndNodetypeMaps.remove(nodename);
			a.nodeAndDefaultFolderMaps.remove(nodename);
			a.nodeAndLockKeyMaps.remove(nodename);
			// An account whose only device was on that node ends up with an empty map and is
			// removed. An account with devices on other nodes stays.
			if (a.deviceAndNodenameMaps.isEmpty()) {
				list.remove(i);
			}
		}
		putRemoteAccounts(context, list);
	}

	/* ---------- Bookmarks of remote folders ---------- */

	private static final String PERS_KEY_BOOKMARK_COUNT = "pers_key_bookmark_count";
	/**
	 * Bookmarks use the same layout as the account lists: a count plus indexed keys in the shared
	 * preferences file.
	 */
	private static final String PERS_KEY_BOOKMARK_PREFIX = "pers_key_bookmark_prefix";

	/**
	 * A remote folder as a bookmark: user name, node name, device type and the folder's path
	 * below the node ("" or "a/b/"), a line each. The password stays with the saved account.
	 */
	public static String encodeBookmarkString(RemoteFileItem dir) {
		// A null field becomes the text "null" through string concatenation.
		return dir.username + "\n" + dir.nodename + "\n" + dir.remoteDeviceName + "\n" + dir.path;
	}

	/**
	 * The remote folder a bookmark names, with the node's password from the saved account ("" when
	 * the account is gone); null for a string that is no bookmark.
	 */
	public static RemoteFileItem decodeBookmarkString(String bookmark, Context context) {
		// The -1 limit keeps trailing empty fields, so a root bookmark, whose last field is an
		// empty path, still splits into four. A field that holds a newline changes the count, and
		// null is returned.
		String[] f = bookmark.split("\n", -1);
		if (f.length != 4) {
			return null;
		}
		RemoteFileItem dir = new RemoteFileItem();
		dir.username = f[0];
		dir.nodename = f[1];
		dir.remoteDeviceName = f[2];
		dir.path = f[3];
		// A non-empty path loses its last character, the trailing '/'. So "a/b/" gives href "/a/b"
		// and name "b", and "" gives href "" and name "root".
		dir.href = dir.path.length() == 0 ? "" : "/" + dir.path.substring(0, dir.path.length() - 1);
		dir.name = dir.path.length() == 0 ? "root" : dir.href.substring(dir.href.lastIndexOf('/') + 1);
		dir.contenttype = Globals.TAG_OF_CONTENT_TYPE_DIR;
		dir.file_belong_to = Globals.TAG_OF_FILE_BELONG_TO_PC;
		Account a = getRemoteAccount(context, dir.username);
		// The password comes from the first saved account of that user name, looked up by node
		// name.
		String pass = a == null ? null : a.nodeAndPasswordMaps.get(dir.nodename);
		dir.password = pass == null ? "" : pass;
		return dir;
	}

	/** The saved bookmarks, oldest first. */
	public static ArrayList<String> getBookmarks(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		ArrayList<String> list = new ArrayList<String>();
		int count = prefs.getInt(PERS_KEY_BOOKMARK_COUNT, 0);
		for (int i = 0; i < count; i++) {
			list.add(prefs.getString(PERS_KEY_BOOKMARK_PREFIX + i, ""));
		}
		return list;
	}

	private static void putBookmarks(Context context, ArrayList<String> list) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int old = prefs.getInt(PERS_KEY_BOOKMARK_COUNT, 0);
		for (int i = list.size(); i < old; i++) {
			editor.remove(PERS_KEY_BOOKMARK_PREFIX + i);
		}
		for (int i = 0; i < list.size(); i++) {
			editor.putString(PERS_KEY_BOOKMARK_PREFIX + i, list.get(i));
		}
		editor.putInt(PERS_KEY_BOOKMARK_COUNT, list.size());
		editor.commit();
	}

	/** Bookmarks the remote folder unless it already is. */
	public static void addBookmark(RemoteFileItem dir, Context context) {
		ArrayList<String> list = getBookmarks(context);
		String bookmark = encodeBookmarkString(dir);
		// Duplicates are found by exact string equality of the encoded form.
		if (!list.contains(bookmark)) {
			list.add(bookmark);
			putBookmarks(context, list);
		}
	}

	/**
	 * Removes only the first equal entry, which is enough because addBookmark keeps entries
	 * unique. The list is written back even when nothing matched.
	 */
	public static void removeBookmark(RemoteFileItem dir, Context context) {
		ArrayList<String> list = getBookmarks(context);
		list.remove(encodeBookmarkString(dir));
		putBookmarks(context, list);
	}

	/**
	 * GETs url with the extra request headers (none when null) and Basic auth for username (none
	 * when null); the answer's body, or an IOException ("HTTP <code>") when it is not 200.
	 */
	public static HttpEntity getUrlHttpEntity(String url, Map<String, String> headers, String username,
			String password) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(Globals.CONNECTION_TIMEOUT);
		con.setReadTimeout(Globals.CONNECTION_TIMEOUT);
		// Sends the Base64 of "username:password", built in the platform's default charset. A null
		// password is sent as the text "null".
		if (username != null) {
			con.setRequestProperty("Authorization",
					"Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes())));
		}
		// Headers are set after Authorization, so an "Authorization" entry here replaces it.
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		int code = con.getResponseCode();
		// Any code other than 200, other 2xx codes included, becomes an IOException.
		if (code != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + code);
		}
		// On success the connection stays open because the entity streams the body; the caller
		// must read and close that stream. The content length is -1 when the server sends none.
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(con.getInputStream());
		entity.setContentLength(con.getContentLength());
		entity.setContentType(con.getContentType());
		return entity;
	}
}
