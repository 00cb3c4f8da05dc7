/*
 * Lists the files in the ServersMan_Util.EXCHANGE directory and lets the user open or delete them
 * or edit their recipients. onCreate empties the exchange count file, cancels the exchange
 * notification when started with extras, and calls browseTo. browseTo reads ".auth" and ".authlog"
 * side files into maps keyed by the base file name and turns every other visible file into a
 * FileItem. The static adapter reads these static fields to draw each row. Row clicks and the edit
 * menu open ExtraAccountBrowser for a result, and its return triggers a fresh browseTo.
 */
package com.lorberex.serversman;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberex.serversman.beans.FileItem;
import com.lorberex.serversman.util.FileType;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class ExchangeFileBrowser extends ListActivity {
	// 上ボタン、新規ファイルボタン機能
	ImageButton goadd = null;
	ImageButton goup = null;
	
	/**
	 * The up button finishes the activity instead of moving to a parent folder.
	 */
	private View.OnClickListener mGoUp = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * These are static so the static adapter class can read them; browseTo replaces both on every
	 * load, and the adapter indexes rows into mFileItems.
	 */
	private static ArrayList<FileItem> mFileItems;
	private static ArrayList<FileItem> mTempDirectoryEntries;
	
	/**
	 * Keyed by file name without the ".auth" or ".authlog" suffix; each value is the side file's
	 * content, or null when that file is empty.
	 */
	private static HashMap<String,String> mAuthFiles;
	private static HashMap<String,String> mAuthLogFiles;

	
	private TextView pathView;
	
	private FileItem mSelectedFile = null;

	/**
	 * Set in onCreate and used for date formatting, opening files and the error dialog.
	 */
	private static Context mContext;

	/**
	 * Path of the synthetic root entry that every listed item gets as its parent.
	 */
	private static final String ROOT_FLAG = "root";
	
	private static final int LAUNCHED_ACTIVITY = 1;
	
	static final int MENU_REMOVE = 0;
	static final int MENU_EDIT = 1;	
	static final int MENU_OPEN = 2;
	

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		setContentView(R.layout.list_item_icon_text_exac);
		

    	// Writing an empty buffer truncates the count file to zero length; any failure is only
    	// printed.
    	File tempFile = new File(ServersMan_Util.exchangeCountFile); 
		try {
	        StringBuffer sb = new StringBuffer("");
	        BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
            writer.write(sb.toString());
            // close
            writer.flush();
            writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	Intent thisIntent = getIntent();
		// The notification is cancelled only when the start intent has extras; errors from the
		// cancel are ignored.
		if(thisIntent.getExtras()!=null){
			try{
	            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            mNM.cancel(ServersMan_Util.EXCHANGE_NOTIFICATION);
			}catch(Exception e){}
		}
		
		mContext = this;

		goadd = (ImageButton) findViewById(R.id.add);
		goup = (ImageButton) findViewById(R.id.go_up);
		
		// INVISIBLE hides the add button but keeps its space in the layout.
		goadd.setVisibility(View.INVISIBLE);
		goup.setOnClickListener(mGoUp);
		
		pathView = (TextView) findViewById(R.id.pathview);
		pathView.setText("Files for exchange");
		
		

		browseTo();

	}
	

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// LAUNCHED_ACTIVITY is the request code of the ExtraAccountBrowser launches; it triggers a
    	// reload whatever the result code.
    	if(requestCode==LAUNCHED_ACTIVITY){

    		mFileItems = null;
			browseTo();
    	}else{
			super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	private void browseTo() {
		FileItem entry = new FileItem();
		entry.path = ROOT_FLAG;
		entry.parentFileDir = null;
		
		// listFiles gives null when the directory is missing or unreadable; the list then stays
		// empty.
		File[] files = new File(ServersMan_Util.EXCHANGE).listFiles();
		
		mAuthFiles = new HashMap<String,String>();
		
		mAuthLogFiles = new HashMap<String,String>();
		
		mTempDirectoryEntries = new ArrayList<FileItem>();
		
		if (files != null) {
			
			int c = files.length;
			// The loops walk the array in pages of FILE_BROWSE_NEED_DIVIDE_PAGE_COUNT and together
			// visit each index once, in order. If that count were 3 and c were 7, page is 3 and
			// the ranges are 0-2, 3-5 and 6. For c = 6, the third range starts and ends at 6 and
			// is empty.
			int page = c /  Globals.FILE_BROWSE_NEED_DIVIDE_PAGE_COUNT + 1;

			for (int i = 0; i < page; i++) {

				int size;
				if (i != page - 1) {
					size = (i + 1) * Globals.FILE_BROWSE_NEED_DIVIDE_PAGE_COUNT;
				} else {
					size = c;
				}

				for (int j = Globals.FILE_BROWSE_NEED_DIVIDE_PAGE_COUNT * i; j < size; j++) {
					File file = files[j];

					// Do not show hidden files
					if (file.getName().startsWith("."))continue;
					
					if(file.getName().endsWith(".auth")){
						// lastIndexOf strips only the final suffix: "a.txt.auth" gives the key
						// "a.txt", which matches the row name used in getView.
						int pos = file.getName().lastIndexOf(".auth");
						String fname = file.getName().substring(0, pos);
						try{
							String msg = ServersMan_Util.readStream(new FileInputStream(file));
							// Empty content is stored as null, so the row gets no recipient line.
							if(msg.equals(""))msg = null;
							LogUtil.d("auth", msg);
							mAuthFiles.put(fname, msg);
						}catch(Exception e){
							
							LogUtil.i("auth",e.toString());
						}
					}else if(file.getName().endsWith(".authlog")){
						int pos = file.getName().lastIndexOf(".authlog");
						String fname = file.getName().substring(0, pos);
						try{
							String msg = ServersMan_Util.readStream(new FileInputStream(file));
							if(msg.equals(""))msg = null;
							LogUtil.d("authlog", msg);
							mAuthLogFiles.put(fname, msg);
						}catch(Exception e){
							
							LogUtil.i("authlog",e.toString());
						}
					}else{
						String fpath = file.getAbsolutePath();
						String fname = file.getName();
						FileItem item = new FileItem();
						item.path = fpath;
						item.name = fname;
						item.parentFileDir = entry;
						long lastM =  file.lastModified();
						item.datetime = Util.getDate(lastM, mContext);
						item.datetimeLong = lastM;
						item.size = Util.getFileSize(file.length());
						item.contenttype = Util.getMIMEType(file);
						item.file_belong_to = Globals.TAG_OF_FILE_BELONG_TO_LOCAL;
						
						mTempDirectoryEntries.add(item);
					}
					
				}
			}
		}
		// Rows keep the order that listFiles returned; nothing sorts them.
		mFileItems = mTempDirectoryEntries;
		onLoaded();
	}

	private void onLoaded() {

		ExchangeFileBrowserAdapter adapter = new ExchangeFileBrowserAdapter(this);
		setListAdapter(adapter);

		// アニメーション
		final AnimationSet set = new AnimationSet(true);

		// Each row slides in from two of its own widths to the right over 200 ms; the 0.5 delay
		// starts each row half a duration after the previous one.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		// Registers this activity for the long-press context menu on rows.
		getListView().setOnCreateContextMenuListener(this);
		getListView().setLayoutAnimation(controller);

	}


	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Remembered here so onContextItemSelected knows which row the menu belongs to.
		mSelectedFile = mFileItems.get(info.position);
		
		// Setup the menu header
		menu.setHeaderTitle(R.string.exchange_filemenu);
		
		// Add the menu items
		menu.add(0, MENU_REMOVE, 0, R.string.exchange_filedelete);
		menu.add(0, MENU_EDIT, 0, R.string.exchange_fileedit);
		menu.add(0, MENU_OPEN, 0, R.string.exchange_fileopen);
	}
	

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if (item.getItemId() == MENU_REMOVE) {
			// The side files are found by appending their suffixes to the full path, so deleting a
			// row also drops its recipients and log; the list is then reloaded.
			ServersMan_Util.deleteAll(new File(mSelectedFile.path));
			ServersMan_Util.deleteAll(new File(mSelectedFile.path+".auth"));
			ServersMan_Util.deleteAll(new File(mSelectedFile.path+".authlog"));
			mFileItems = null;
			browseTo();
		} else if (item.getItemId() == MENU_EDIT) {
			// Only the file name, not the full path, is passed to ExtraAccountBrowser.
			String filepath = mSelectedFile.name;
			Intent intent = new Intent();
			intent.setClass(this, ExtraAccountBrowser.class);
			// ファイルのパス
			intent.putExtra("file", filepath);
			intent.putExtra("mode", "Access ticket");
			startActivityForResult(intent,LAUNCHED_ACTIVITY);
		} else if (item.getItemId() == MENU_OPEN) {
			
			try {
				FileType.openFile(new File(mSelectedFile.path), mContext);
			} catch (ActivityNotFoundException e) {
				// No app can open this file
				new AlertDialog.Builder(mContext).setTitle(R.string.ActivityNotFoundException_title)
				.setMessage(R.string.ActivityNotFoundException)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// The OK button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
			
		}
		// Every selection, handled or not, also goes to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, int position, long id) {

		
		// Tapping a row does the same as the edit menu item.
		String filepath = mFileItems.get(position).name;
		Intent intent = new Intent();
		intent.setClass(this, ExtraAccountBrowser.class);
		// ファイルのパス
		intent.putExtra("file", filepath);
		intent.putExtra("mode", "Access ticket");
		startActivityForResult(intent,LAUNCHED_ACTIVITY);
		
	}

	static class ViewHolder {
		TextView name;
		TextView message;
		ImageView icon;
	}
	
	public boolean onLongClick(View v) {

		showDialog(1);

		return true;
	}


	private static class ExchangeFileBrowserAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ExchangeFileBrowserAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// mFileItems is null between a reset and the next load, and the count is zero then.
			return mFileItems!=null?mFileItems.size():0;
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the FileItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, final View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row is inflated on every call; convertView is not used.
			View view = mInflater.inflate(R.layout.list_item_icon_text_tweet, null);

			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.name.setTextSize(12f);
			holder.name.setTextColor(Color.WHITE);
			holder.message = (TextView) view.findViewById(R.id.message);
			holder.message.setTextSize(10f);
			holder.message.setTextColor(Color.WHITE);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			
			view.setTag(holder);

			FileItem entry = mFileItems.get(position);
			String name = entry.name;

			
			// The recipient line is built from the .auth content: the text before the first colon
			// follows "To : ", and the line count is added when there is more than one line. E.g.
			// "a:1\nb:2" gives "To : a (2)"; content without a colon gives a blank line.
			String msg = mAuthFiles.get(name);
			String notifymsg = "";
			if(msg!=null){
				int pos = msg.indexOf(":");
				if(pos!=-1){
					notifymsg = "To : "+ msg.substring(0, pos);
					String[] splitmsg = msg.split("\n");
					if(splitmsg.length>1){
						notifymsg = notifymsg+" ("+splitmsg.length+")";
					}
				}
			}
			
			holder.name.setText(name);
			holder.message.setText(notifymsg);
			


			try {
				// If the thumbnail fails, the error is logged and the row is still returned.
				Util.setImageViewThumsForFile(holder.icon, entry);

			} catch (Exception e) {
				LogUtil.i("thumb",e.toString());
			}

			return view;
		}


	}

	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Called when a menu item is clicked.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		// No item id is handled here; every selection goes to the default handling.
		switch (item.getItemId()) {
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
