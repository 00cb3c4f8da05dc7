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

public class Util {

	/**
	 * The phone's first non-loopback IPv4 address, or "" when it has none.
	 */
	public static String getIpAddr() {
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
		return info.getType() == ConnectivityManager.TYPE_WIFI ? Globals.ISWIFI : Globals.IS3G;
	}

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
		return DateFormat.format("yyyy/MM/dd kk:mm", time).toString();
	}

	public static String createName(long time) {
		return DateFormat.format("yyyyMMdd_kkmmss", time).toString();
	}

	/**
	 * Copies src to destDir/newName, making destDir when it is missing.
	 */
	public static boolean copyFile(String src, String newName, String destDir) {
		ServersMan_Util.checkFolder(destDir);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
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
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(Globals.API_SERVER_URL).openConnection();
					con.setConnectTimeout(Globals.CONNECTION_TIMEOUT);
					String host = ServersMan_Util.readStream(con.getInputStream()).trim();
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
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, 0);
		ArrayList<Account> list = new ArrayList<Account>();
		int count = prefs.getInt(Globals.PERS_KEY_UP_ACCOUNT_COUNT, 0);
		for (int i = 0; i < count; i++) {
			list.add(new Account(prefs.getString(Globals.PERS_KEY_UP_ACCOUNT_USERID_PREFIX + i, ""),
					prefs.getString(Globals.PERS_KEY_UP_ACCOUNT_PASSWORD_PREFIX + i, "")));
		}
		return list;
	}

	private static void putUpAccounts(Context context, ArrayList<Account> list) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCES_FILE, 0);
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

	public static void saveUpAccount(Account account, Context context) {
		ArrayList<Account> list = getUpAccounts(context);
		list.add(account);
		putUpAccounts(context, list);
	}

	public static void removeOneUploadAccount(String username, Context context) {
		ArrayList<Account> list = getUpAccounts(context);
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
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		SharedPreferences prefs = view.getContext().getSharedPreferences(Globals.PREFERENCES_FILE, 0);
		if (item.file_belong_to == Globals.TAG_OF_FILE_BELONG_TO_LOCAL && item.path != null
				&& prefs.getBoolean(Globals.PERS_KEY_SHOW_THUMS, false)
				&& (item.contenttype != null && item.contenttype.startsWith("image/"))) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 8;
			Bitmap bm = BitmapFactory.decodeFile(item.path, opts);
			if (bm != null) {
				view.setImageBitmap(bm);
				return;
			}
		}
		Integer icon = ICONS.get(ext);
		view.setImageResource(icon != null ? icon : R.drawable.thm_file_32x32);
	}
}
