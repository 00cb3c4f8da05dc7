/*
 * Lists the stored bookmarks as remote folders and passes the chosen one to FileBrowser. browseTo
 * rebuilds mBookmarks from the stored strings and installs a new adapter. That adapter reads the
 * same list by position, so row positions and mBookmarks indexes line up. onCreateContextMenu
 * records the long-pressed bookmark in mSelected; the remove item deletes it and then rebuilds the
 * list.
 */
package com.lorberex.serversman;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Util;

import java.util.ArrayList;

/**
 * The bookmarked remote folders; one clicked opens in FileBrowser, the context menu removes one.
 */
public class BookmarkBrowser extends ListActivity {
	/**
	 * Item id of the only context menu entry, checked in onContextItemSelected.
	 */
	static final int MENU_REMOVE = 0;

	private ArrayList<RemoteFileItem> mBookmarks = new ArrayList<RemoteFileItem>();
	/**
	 * Set on every context menu opening, so remove acts on the row last long-pressed.
	 */
	private RemoteFileItem mSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_item_icon_text_list);
		((TextView) findViewById(R.id.pathview)).setText(R.string.bookmark);
		((ImageButton) findViewById(R.id.go_up)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		getListView().setOnCreateContextMenuListener(this);
		browseTo();
	}

	/**
	 * Starts from an empty list each time. A stored string that decodes to null is dropped, so
	 * positions count only the bookmarks that decode.
	 */
	private void browseTo() {
		mBookmarks = new ArrayList<RemoteFileItem>();
		for (String b : Util.getBookmarks(this)) {
			RemoteFileItem dir = Util.decodeBookmarkString(b, this);
			if (dir != null) {
				mBookmarks.add(dir);
			}
		}
		setListAdapter(new BookmarkAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The action makes FileBrowser browse the remote folder carried in the extra, which it
		// reads back with getSerializableExtra.
		Intent intent = new Intent(this, FileBrowser.class);
		intent.setAction(FileBrowser.ACTION_ALLOCATE_DIR);
		intent.putExtra(FileBrowser.KEY_ALLOCATE_DIR, mBookmarks.get(position));
		// Closes the browser already open before starting the new one on this folder.
		FileBrowser.stopItself();
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The position comes from the adapter menu info of the row that was long-pressed.
		mSelected = mBookmarks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(R.string.bookmark_menu);
		menu.add(0, MENU_REMOVE, 0, R.string.bookkmark_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// After removal the list is reread from storage. The event still goes to the superclass,
		// whose result is returned.
		if (item.getItemId() == MENU_REMOVE && mSelected != null) {
			Util.removeBookmark(mSelected, this);
			browseTo();
		}
		return super.onContextItemSelected(item);
	}

	private class BookmarkAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		BookmarkAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mBookmarks.size();
		}

		public Object getItem(int position) {
			RemoteFileItem dir = mBookmarks.get(position);
			// The row label. For example, node "pc1" with href "/docs" shows as "pc1/docs/".
			// getView reads the label back through getItem.
			return dir.nodename + dir.href + "/";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when the list offers one; otherwise a new one is
			// inflated.
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.browser_file_item, null);
			RemoteFileItem dir = mBookmarks.get(position);
			Util.setImageViewThumsForFile((ImageView) v.findViewById(R.id.browse_file_icon), dir);
			((TextView) v.findViewById(R.id.filename)).setText((String) getItem(position));
			((TextView) v.findViewById(R.id.file_item_messages)).setText(dir.username);
			return v;
		}
	}
}
