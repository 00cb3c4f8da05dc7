/*
 * Shows the user's timeline as a list. browseTo fetches the statuses on a worker thread into the
 * static mResponses, then broadcasts a "ServersManTwitter" intent with loaded set. TimerReceiver
 * handles it on the main thread and calls onLoaded, which attaches a TwitterBrowserAdapter that
 * reads rows straight from mResponses. The receiver must be registered before each load's
 * broadcast and unregisters itself after one, and mDidRegister tracks that state. Each row shows
 * the name, the text with its first link made clickable, the date and a profile icon fetched in
 * the background and kept in ImageCache; tapping a row opens TweetInfo.
 */
package com.lorberex.serversman;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

import twitter4j.ResponseList;
import twitter4j.Status;

public class TwitterBrowser extends ListActivity {

	/**
	 * Shared by every instance and by the static adapter; it is null before the first load and
	 * during a refresh, and getCount reads null as an empty list.
	 */
	private static ResponseList mResponses;

	/**
	 * Placeholder icon shown while a profile image downloads; it is decoded again whenever an
	 * adapter is built.
	 */
	private static Bitmap mFolder;
	private static Bitmap mIconNoSupport;
	static final int MENU_ITEM_PROPERTY = Menu.FIRST;
	static final int MENU_ITEM_RENAME = Menu.FIRST + 1;
	static final int MENU_ITEM_COPY = Menu.FIRST + 2;
	static final int MENU_ITEM_DELETE = Menu.FIRST + 3;
	static final int MENU_ITEM_TWIT_FILE = Menu.FIRST + 7;

	private ProgressDialog dialog;
	private TextView pathView;

	/**
	 * True while receiver is registered; each register and unregister checks it first, so the same
	 * one is not done twice in a row.
	 */
	private boolean mDidRegister = false;
	private final TimerReceiver receiver = new TimerReceiver();

	ImageButton goup = null;
	ImageButton gorefresh = null;

	private View.OnClickListener mGoUpTo = new View.OnClickListener() {
		public void onClick(View arg0) {
			finish();
		}
	};
	private View.OnClickListener mGoRefresh = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Clearing the shared list first makes getCount report 0 until the new load finishes;
			// the list is told, so it shows no rows of the old one meanwhile.
			// The receiver is registered again because it unregisters itself after each load.
			TwitterBrowser.mResponses = null;
			if (getListAdapter() != null) {
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
			browseTo();
			if (!mDidRegister) {
				final IntentFilter filter = new IntentFilter(
						"ServersManTwitter");
				registerReceiver(receiver, filter);
				mDidRegister = true;
			}
		}
	};

	/**
	 * Runs on the main thread, so this is where the list can be set up after the worker thread's
	 * broadcast; a broadcast without the loaded flag is ignored and leaves the receiver
	 * registered.
	 */
	private class TimerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getBoolean("loaded")) {
				onLoaded();
				if (mDidRegister) {
					unregisterReceiver(receiver);
					mDidRegister = false;
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_item_icon_text_tw);

		goup = (ImageButton) findViewById(R.id.go_up);
		gorefresh = (ImageButton) findViewById(R.id.refresh);

		this.goup.setOnClickListener(mGoUpTo);
		this.gorefresh.setOnClickListener(mGoRefresh);

		this.pathView = (TextView) findViewById(R.id.pathview);

		this.pathView.setText("Twitter timeline");

		if (!mDidRegister) {
			final IntentFilter filter = new IntentFilter("ServersManTwitter");
			registerReceiver(receiver, filter);
			mDidRegister = true;
		}

		onCreateTwitterBrowser();
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	public void onCreateTwitterBrowser() {
		browseTo();
	}

	/**
	 * Shows an indeterminate progress dialog, then on a new thread stores the timeline into
	 * mResponses before sendBroadcast, so the receiver sees the new list. The dialog is closed
	 * from that same worker thread.
	 */
	private void browseTo() {
		this.dialog = new ProgressDialog(TwitterBrowser.this);
		this.dialog.setIndeterminate(true);
		this.dialog.setMessage("Loading timeline...");
		this.dialog.show();

		new Thread(new Runnable() {
			public void run() {
				TwitterBrowser.mResponses = ServersMan_Util
						.Tweet_readUserTimeline(TwitterBrowser.this);

				Intent intent = new Intent("ServersManTwitter");
				intent.putExtra("loaded", true);
				TwitterBrowser.this.sendBroadcast(intent);

				TwitterBrowser.this.dialog.dismiss();
			}
		}).start();
	}

	/**
	 * Builds a fresh adapter over mResponses on each load; each row slides in from one full row
	 * width to the left over 200 ms, and each starts 100 ms (0.5 of 200 ms) after the previous
	 * one.
	 */
	private void onLoaded() {
		setListAdapter(new TwitterBrowserAdapter(this));
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		getListView().setOnCreateContextMenuListener(this);

		getListView().setLayoutAnimation(controller);
	}

	private static class TwitterBrowserAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public TwitterBrowserAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

			TwitterBrowser.mFolder = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.questionmark);
			TwitterBrowser.mIconNoSupport = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.questionmark);
		}

		public int getCount() {
			return (TwitterBrowser.mResponses != null) ? TwitterBrowser.mResponses
					.size()
					: 0;
		}

		/**
		 * Returns the position rather than the status; onListItemClick reads mResponses by
		 * position instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored, so each call inflates a new row and a new ViewHolder; the holder
		 * is stored as the tag but not read back here.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final View v = mInflater.inflate(
					R.layout.list_item_icon_text_tweet, null);
			final ViewHolder holder = new ViewHolder();

			holder.name = (TextView) v.findViewById(R.id.name);
			holder.name.setTextSize(13);
			holder.name.setTextColor(Color.GREEN);
			holder.message = (TextView) v.findViewById(R.id.message);
			holder.message.setTextSize(13);
			holder.message.setTextColor(Color.WHITE);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.date.setTextSize(13);
			holder.date.setTextColor(Color.GRAY);

			holder.icon = (ImageView) v.findViewById(R.id.icon);

			v.setTag(holder);

			String nameStr = ((Status) TwitterBrowser.mResponses.get(position))
					.getUser().getScreenName();
			String s = ((Status) TwitterBrowser.mResponses.get(position))
					.getText();
			int i = s.indexOf("http://");
			if (i != -1) {
				String rest = s.substring(i);
				int j = rest.indexOf(" ");
				if (j == -1) {
					j = rest.indexOf("\ufffd@");
				}
				if (j == -1) {
					j = rest.length();
				}
				rest = rest.substring(j);
				String link = s.substring(i, i + j);
				s = s.substring(0, i) + "<a href=\"";
				s = s + link;
				s = s + "\">";
				s = s + link;
				s = s + "</a>";
				s = s + rest;
			}
			Spanned ss = Html.fromHtml(s);
			String dateStr = ((Status) TwitterBrowser.mResponses.get(position))
					.getCreatedAt().toLocaleString();

			holder.name.setText(nameStr);
			holder.message.setText(ss);
			holder.message.setLinkTextColor(Color.YELLOW);
			holder.date.setText(dateStr);

			final URL url = ((Status) TwitterBrowser.mResponses.get(position))
					.getUser().getProfileImageURL();
			final ImageView icon = holder.icon;
			// Icons are cached by profile image URL string; on a miss the placeholder shows until
			// the download thread posts the decoded image.
			Bitmap bitmap = ImageCache.getImage(url.toString());

			if (bitmap != null) {
				holder.icon.setImageBitmap(bitmap);
			} else {
				icon.setImageBitmap(TwitterBrowser.mFolder);

				// Created on the thread running getView, the main thread, so the posted
				// setImageBitmap runs there and not on the download thread.
				final Handler mHandler = new Handler();
				new Thread(new Runnable() {
					public void run() {
						try {
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream is = conn.getInputStream();
							// available() gives only the bytes ready now, which can be fewer than
							// the whole image or none yet; the buffer still grows as chunks are
							// appended, read at least 1 KB at a time.
							final int len = Math.max(is.available(), 1024);
							// Initial buffer capacity is 720000 / len, e.g. 703 bytes for len
							// 1024; the buffer grows past it as chunks are appended.
							final int maxlen = 180 * 4000;
							ByteArrayBuffer baf = new ByteArrayBuffer(maxlen
									/ len);
							byte[] data = new byte[len];
							int readcnt = 0;
							// Stops at end of stream or on a read that returns no bytes.
							while ((readcnt = is.read(data)) != -1
									&& readcnt != 0) {
								baf.append(data, 0, readcnt);
							}
							is.close();
							conn.disconnect();
							data = baf.toByteArray();
							ByteArrayInputStream bais = new ByteArrayInputStream(
									data);
							// Marks position 0 so reset can rewind for the second pass; the first
							// pass, with inJustDecodeBounds, only reads the image size.
							bais.mark(0);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(bais, null, options);
							// Sample size is the smaller of width/32 and height/32. A 128×128
							// image gives 4, while a 64×48 image gives min(2, 1) = 1 and decodes
							// at full size.
							int scale = Math.min(options.outWidth / 32,
									options.outHeight / 32);
							options.inJustDecodeBounds = false;
							options.inSampleSize = scale;
							bais.reset();
							final Bitmap bitmap = BitmapFactory.decodeStream(
									bais, null, options);
							bais.close();
							// Cached before it is shown, so later rows for the same URL skip the
							// download.
							ImageCache.setImage(url.toString(), bitmap);

							mHandler.post(new Runnable() {
								public void run() {
									icon.setImageBitmap(bitmap);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

			return v;
		}

		static class ViewHolder {
			TextView name;
			TextView message;
			TextView date;
			ImageView icon;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

	}

	/**
	 * Opens TweetInfo with the tapped status in the intent extras under "status".
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Status s = (Status) mResponses.get(position);
		Intent intent = new Intent();
		intent.setClass(TwitterBrowser.this, TweetInfo.class);
		intent.putExtra("status", s);
		startActivity(intent);
	}

	public boolean onLongClick(View v) {
		showDialog(1);
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
