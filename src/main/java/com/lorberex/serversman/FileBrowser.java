/*
 * Each pane has its own FileListAdapter, path label and up button. localRoot, localDir and
 * remoteDir record where the panes stand, and they drive the up buttons, the menu and the click
 * handlers. Local folders are listed on the calling thread. Remote folders are fetched on a worker
 * thread through apiUrl and parseFileList, and the result is applied through mHandler, which only
 * then moves remoteDir. Transfers are handed to UpDownProgress, and returning to the activity
 * rereads the remote folder.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.FileItem;
import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.FileType;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses folders in two panes of one flipper. A subclass names a local top folder through
 * onCreateFileBrowser and only the local pane is used. Started with the action
 * key_allocate_dir_action and a RemoteFileItem key_allocate_dir, it browses that folder of a
 * remote node; the local pane then shows the SD card, a local file clicked there is uploaded into
 * the remote folder and a remote file clicked is downloaded into Globals.downLoadPath.
 */
public class FileBrowser extends Activity {
	private static final String TAG = "FileBrowser";
	public static final String ACTION_ALLOCATE_DIR = "key_allocate_dir_action";
	public static final String KEY_ALLOCATE_DIR = "key_allocate_dir";
	/**
	 * Child indexes of the flipper: the remote list is REMOTE_PANE and the local list is
	 * LOCAL_PANE.
	 */
	private static final int REMOTE_PANE = 0;
	private static final int LOCAL_PANE = 1;
	/**
	 * Options menu ids. The first three are added only when browsing a remote folder.
	 */
	static final int MENU_SWITCH = 0;
	static final int MENU_BOOKMARK = 1;
	static final int MENU_PROGRESS = 2;
	static final int MENU_SHORTCUT = 3;
	/**
	 * Request code for ExtractZip; its return relists the local folder.
	 */
	private static final int REQUEST_EXTRACT = 1;

	/** The browser last created; stopItself finishes it so that one browser is open at a time. */
	private static FileBrowser current;

	/**
	 * Created on the UI thread, so runnables posted from the worker thread run there.
	 */
	private final Handler mHandler = new Handler();
	private ViewFlipper flipper;
	private TextView pathView, pathViewLocal;
	private FileListAdapter remoteAdapter, localAdapter;
	/** The local pane's top folder, above which it does not go, and the folder it shows. */
	private File localRoot, localDir;
	/** The remote folder shown; null while only local folders are browsed. */
	private RemoteFileItem remoteDir;

	/**
	 * Clears current after finishing, so a second call does nothing.
	 */
	public static void stopItself() {
		if (current != null) {
			current.finish();
			current = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes this instance the one a later stopItself finishes.
		current = this;
		setContentView(R.layout.list_item_icon_text);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		pathView = (TextView) findViewById(R.id.pathview);
		pathViewLocal = (TextView) findViewById(R.id.pathview_local);
		((ImageButton) findViewById(R.id.go_up)).setOnClickListener(mGoUp);
		((ImageButton) findViewById(R.id.go_up_local)).setOnClickListener(mGoUp);

		remoteAdapter = new FileListAdapter(this);
		ListView remoteList = (ListView) findViewById(R.id.file_listview);
		remoteList.setAdapter(remoteAdapter);
		remoteList.setOnItemClickListener(mRemoteClick);
		localAdapter = new FileListAdapter(this);
		ListView localList = (ListView) findViewById(R.id.file_listview_local);
		localList.setAdapter(localAdapter);
		localList.setOnItemClickListener(mLocalClick);

		Intent intent = getIntent();
		// Without this action nothing is listed here; a subclass calls onCreateFileBrowser itself
		// after super.onCreate.
		if (ACTION_ALLOCATE_DIR.equals(intent.getAction())) {
			RemoteFileItem dir = (RemoteFileItem) intent.getSerializableExtra(KEY_ALLOCATE_DIR);
			// A missing folder extra ends the activity at once.
			if (dir == null) {
				finish();
				return;
			}
			// onCreateFileBrowser switches to the local pane, so the remote pane is set after it
			// to be the one on screen.
			onCreateFileBrowser(this, Globals.SDCARD);
			flipper.setDisplayedChild(REMOTE_PANE);
			browseRemote(dir);
		}
	}

	@Override
	protected void onDestroy() {
		// Leaves current alone when a newer browser has already replaced this one.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows the local folder root, the top the local pane does not go above.
	 */
	public void onCreateFileBrowser(Activity activity, String root) {
		// mGoUp compares localDir with this root to stop going up.
		localRoot = new File(root);
		flipper.setDisplayedChild(LOCAL_PANE);
		browseLocal(localRoot);
	}

	private void browseLocal(File dir) {
		localDir = dir;
		pathViewLocal.setText(dir.getPath());
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		// listFiles gives null for an unreadable path or a non-folder; the pane then shows an
		// empty list.
		File[] files = dir.listFiles();
		if (files != null) {
			// Folders come before files, and names within each group compare ignoring case. For
			// example "Music" comes before "a.txt", and "a.txt" before "B.txt".
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : files) {
				FileItem item = new FileItem();
				item.path = f.getPath();
				item.name = f.getName();
				item.contenttype = FileType.getMIMEType(f);
				// The size is kept as text; getView parses it back to a long.
				item.size = String.valueOf(f.length());
				item.datetimeLong = f.lastModified();
				item.file_belong_to = Globals.TAG_OF_FILE_BELONG_TO_LOCAL;
				items.add(item);
			}
		}
		localAdapter.setItems(items);
	}

	/**
	 * The node's address as DevicesManageActivity pings it, ending in '/'.
	 */
	static String nodeUrl(FileItem dir) {
		// The "disk" device uses its fixed API address. "logitec_win" goes over HTTPS to
		// SERVER_URL/<node>/. Any other device goes over HTTP on port 8080 of SERVER_URL.
		if ("disk".equals(dir.remoteDeviceName)) {
			return Globals.API_SERVER_URL_DISK;
		}
		if ("logitec_win".equals(dir.remoteDeviceName)) {
			return Globals.HTTPS + Globals.SERVER_URL + "/" + dir.nodename + "/";
		}
		return Globals.HTTP + Globals.SERVER_URL + ":8080/" + dir.nodename + "/";
	}

	/** The call api (Globals.GET_FILE_LISTS_API or GET_FILE_CONTENT_API) on the node for path. */
	static String apiUrl(FileItem dir, String api, String path) {
		String node = nodeUrl(dir);
		// Drops the trailing '/' of the node address, then appends api and each path segment
		// URL-encoded, keeping the '/' between segments. For example, path "a b/c" is appended as
		// "a+b/c", since URLEncoder turns a space into '+'.
		StringBuilder sb = new StringBuilder(node.substring(0, node.length() - 1)).append(api);
		try {
			// A limit of -1 keeps empty segments, so a leading or trailing '/' survives as a
			// separator.
			String[] parts = path.split("/", -1);
			for (int i = 0; i < parts.length; i++) {
				sb.append(i == 0 ? "" : "/").append(URLEncoder.encode(parts[i], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, e.toString());
		}
		return sb.toString();
	}

	/**
	 * The entries of the remote folder dir from the node's list answer: a line each,
	 * "<content type>\t<size in bytes>\t<modified, ms since 1970>\t<name>"; other lines are skipped.
	 * A folder's path is dir's path + name + "/", a file's path is the address of its content.
	 */
	static ArrayList<FileItem> parseFileList(String text, RemoteFileItem dir) {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for (String line : text.split("\n")) {
			// Splits into at most four fields, so a tab inside the name stays part of the name.
			String[] f = line.split("\t", 4);
			// Lines with fewer fields or an empty name, such as a trailing blank line, are
			// skipped.
			if (f.length < 4 || f[3].length() == 0) {
				continue;
			}
			RemoteFileItem item = new RemoteFileItem();
			try {
				// The time and the size must both parse as longs, or the line is skipped. The size
				// is parsed only as this check and kept as text, and getView later parses it
				// again.
				item.datetimeLong = Long.parseLong(f[2]);
				Long.parseLong(f[1]);
			} catch (NumberFormatException e) {
				continue;
			}
			item.contenttype = f[0];
			item.size = f[1];
			item.name = f[3];
			item.displayname = f[3];
			// Each entry takes the folder's credentials, node and device, so it can be browsed or
			// fetched on its own.
			item.username = dir.username;
			item.password = dir.password;
			item.nodename = dir.nodename;
			item.remoteDeviceName = dir.remoteDeviceName;
			item.file_belong_to = dir.file_belong_to;
			// The parent link is what the remote up button follows.
			item.parentFileDir = dir;
			// href grows by "/name" from the folder's href. For example, href "/docs" and name "x"
			// give "/docs/x".
			item.href = dir.href + "/" + item.name;
			item.displaypath = dir.nodename + item.href;
			if (item.isDirectory()) {
				// A folder path built here ends with '/', the form the next level appends its
				// names to.
				item.path = dir.path + item.name + "/";
			} else {
				// A file's path is the full content URL on the node, not a node path.
				item.path = apiUrl(dir, Globals.GET_FILE_CONTENT_API, dir.path + item.name);
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Reads the remote folder on its own thread and shows it; an offline node or a refused read is
	 * told in an alert.
	 */
	private void browseRemote(final RemoteFileItem dir) {
		// The indeterminate dialog stays up until the posted runnable dismisses it, on success or
		// failure.
		final ProgressDialog waiting = ProgressDialog.show(this, null,
				getString(R.string.filebrowser_get_data_and_waiting), true);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<FileItem> items = null;
				String error = null;
				try {
					// The whole answer is read into a string before parsing. Any failure, in the
					// request or in the read, lands in the catch.
					items = parseFileList(ServersMan_Util.readStream(Util.getUrlHttpEntity(
							apiUrl(dir, Globals.GET_FILE_LISTS_API, dir.path), null, dir.username, dir.password)
							.getContent()), dir);
				} catch (Exception e) {
					LogUtil.e(TAG, "browseRemote " + e);
					// A ping separates an offline node from a failed read. If the node answers,
					// the exception's message is shown; otherwise the offline text is.
					error = ServersMan_Util.pingNode(nodeUrl(dir)) ? e.getMessage()
							: getString(R.string.filebrowser_device_offline);
				}
				final ArrayList<FileItem> result = items;
				final String message = error;
				// Views may only be touched on the UI thread, so the result is posted through
				// mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						waiting.dismiss();
						// On failure the pane, its label and remoteDir stay as they were.
						if (result == null) {
							new AlertDialog.Builder(FileBrowser.this).setTitle(R.string.filebrowser_sorry)
									.setMessage(message).setPositiveButton(R.string.confirm, null).show();
							return;
						}
						// remoteDir moves only on success, so the up button, uploads and bookmarks
						// keep pointing at the folder actually shown.
						remoteDir = dir;
						pathView.setText(dir.nodename + dir.href + "/");
						remoteAdapter.setItems(result);
					}
				});
			}
		}).start();
	}

	private View.OnClickListener mGoUp = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.go_up) {
				// With no remote folder, or at one with no parent, up closes the browser.
				if (remoteDir == null || remoteDir.parentFileDir == null) {
					finish();
				} else {
					// Going up fetches the parent's list from the node again rather than reusing
					// an earlier list.
					browseRemote((RemoteFileItem) remoteDir.parentFileDir);
				}
			} else if (localDir == null || localDir.equals(localRoot)) {
				if (remoteDir == null) {
					finish();
				} else {
					flipper.setDisplayedChild(REMOTE_PANE);
				}
			} else {
				browseLocal(localDir.getParentFile());
			}
		}
	};

	private AdapterView.OnItemClickListener mRemoteClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast holds because the remote adapter is filled only from parseFileList, which
			// builds RemoteFileItems.
			final RemoteFileItem item = (RemoteFileItem) remoteAdapter.items.get(position);
			if (item.isDirectory()) {
				browseRemote(item);
				return;
			}
			new AlertDialog.Builder(FileBrowser.this).setTitle(R.string.filebrowser_remote)
					.setMessage(getString(R.string.filebrowser_remote_file_clicked_msg).replace("%%file", item.name))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ServersMan_Util.checkFolder(Globals.downLoadPath);
							new UpDownProgress().downLoadTask(item, Globals.downLoadPath, FileBrowser.this);
							// The transfer screen opens after the task has been handed over.
							startActivity(new Intent(FileBrowser.this, UpDownProgress.class));
						}
					}).setNegativeButton(R.string.cancle, null).show();
		}
	};

	private AdapterView.OnItemClickListener mLocalClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final FileItem item = localAdapter.items.get(position);
			final File file = new File(item.path);
			// Folders open in place. For a file, the handler uploads it when a remote folder is
			// loaded, extracts it when it is a .zip, and otherwise opens it in another app.
			if (file.isDirectory()) {
				browseLocal(file);
			} else if (remoteDir != null) {
				new AlertDialog.Builder(FileBrowser.this).setTitle(R.string.filebrowser_confirm_upload_title)
						.setMessage(getString(R.string.filebrowser_confirm_upload_up).replace("%%file", item.name)
								.replace("%%node", remoteDir.nodename))
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								upload(item);
							}
						}).setNegativeButton(R.string.cancle, null).show();
			} else if (item.name.toLowerCase().endsWith(".zip")) {
				// ExtractZip asks whether to extract here or into a new folder
				Intent intent = new Intent(FileBrowser.this, ExtractZip.class);
				// The folder shown and the zip's absolute path are what ExtractZip receives.
				intent.putExtra("currentdir", localDir.getPath());
				intent.putExtra("filename", file.getAbsolutePath());
				startActivityForResult(intent, REQUEST_EXTRACT);
			} else {
				try {
					FileType.openFile(file, FileBrowser.this);
				} catch (ActivityNotFoundException e) {
					new AlertDialog.Builder(FileBrowser.this).setTitle(R.string.ActivityNotFoundException_title)
							.setMessage(R.string.ActivityNotFoundException)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Relists the folder after extraction, whatever the result code, so new files appear.
		if (requestCode == REQUEST_EXTRACT && localDir != null) {
			browseLocal(localDir);
		}
	}

	/** Uploads the local file into the remote folder shown, with the node's account. */
	private void upload(FileItem item) {
		// The account carries the node's credentials, device type and node name, and the local
		// item takes the same credentials.
		Account account = new Account(remoteDir.username, remoteDir.password);
		account.currentDeviceType = remoteDir.remoteDeviceName;
		account.currentNodename = remoteDir.nodename;
		item.username = remoteDir.username;
		item.password = remoteDir.password;
		// The transfer screen opens only if upLoadTask accepted the job.
		if (new UpDownProgress().upLoadTask(account, item, remoteDir.path, this)) {
			startActivity(new Intent(this, UpDownProgress.class));
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// back from the transfers: the remote folder may hold an upload now
		if (remoteDir != null) {
			browseRemote(remoteDir);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Switch, bookmark and transfer items exist only for a remote browse; the shortcut item is
		// always added.
		if (ACTION_ALLOCATE_DIR.equals(getIntent().getAction())) {
			menu.add(0, MENU_SWITCH, 0, R.string.filebrowser_local);
			menu.add(0, MENU_BOOKMARK, 0, R.string.filebrowser_addbookmark);
			menu.add(0, MENU_PROGRESS, 0, R.string.updw_title);
		}
		menu.add(0, MENU_SHORTCUT, 0, R.string.add_shortcut);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// findItem returns null when the switch item was not added, that is, in local-only
		// browsing.
		MenuItem item = menu.findItem(MENU_SWITCH);
		if (item != null) {
			// The title names the pane the switch will go to.
			item.setTitle(flipper.getDisplayedChild() == REMOTE_PANE ? R.string.filebrowser_local
					: R.string.filebrowser_remote);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SWITCH:
			if (flipper.getDisplayedChild() == REMOTE_PANE) {
				// The local list is reread before it is shown, so changes made since it was last
				// listed appear.
				browseLocal(localDir);
				flipper.setDisplayedChild(LOCAL_PANE);
			} else {
				flipper.setDisplayedChild(REMOTE_PANE);
			}
			return true;
		case MENU_BOOKMARK:
			// Bookmarking does nothing until a remote folder has loaded.
			if (remoteDir != null) {
				Util.addBookmark(remoteDir, this);
				Toast.makeText(this, R.string.bookmark, Toast.LENGTH_SHORT).show();
			}
			return true;
		case MENU_PROGRESS:
			startActivity(new Intent(this, UpDownProgress.class));
			return true;
		case MENU_SHORTCUT:
			// A remote shortcut is made only when the remote pane is up and loaded; otherwise the
			// local folder is used.
			addShortcut(flipper.getDisplayedChild() == REMOTE_PANE && remoteDir != null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the folder shown on the home screen, as the launcher's install-shortcut broadcast asks:
	 * the shortcut opens ShortcutFolder on the remote folder's bookmark or on the local folder.
	 */
	private void addShortcut(boolean remote) {
		Intent open = new Intent();
		// The class is named explicitly, so the shortcut opens ShortcutFolder directly.
		open.setClassName(this, ShortcutFolder.class.getName());
		if (remote) {
			// A remote folder is passed as an encoded bookmark string; a local one is passed as a
			// plain path.
			open.putExtra("remote", Util.encodeBookmarkString(remoteDir));
		} else {
			open.putExtra("local", localDir.getPath());
		}
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
				remote ? R.drawable.shortcut_bookmark : R.drawable.shortcut_sd));
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				remote ? new File(remoteDir.nodename + remoteDir.href).getName() : localDir.getName());
		sendBroadcast(intent);
	}

	/**
	 * A folder's entries: icon, name, and for a file its size and time.
	 */
	static class FileListAdapter extends BaseAdapter {
		private final Context context;
		private final LayoutInflater mInflater;
		ArrayList<FileItem> items = new ArrayList<FileItem>();

		FileListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		void setItems(ArrayList<FileItem> items) {
			// Takes the list itself rather than a copy. The click listeners read items by the same
			// positions.
			this.items = items;
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			// Returns the entry's name; rows read their item directly from items instead.
			return items.get(position).name;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.browser_file_item, null);
			FileItem item = items.get(position);
			Util.setImageViewThumsForFile((ImageView) v.findViewById(R.id.browse_file_icon), item);
			((TextView) v.findViewById(R.id.filename)).setText(item.name);
			String messages = "";
			// Folders show no size or time. A file's size text is parsed here, and it is numeric
			// because parseFileList checks remote sizes and local sizes come from File.length.
			if (!item.isDirectory()) {
				messages = Util.getFileSize(Long.parseLong(item.size)) + "  " + Util.getDate(item.datetimeLong, context);
			}
			((TextView) v.findViewById(R.id.file_item_messages)).setText(messages);
			return v;
		}
	}
}
