/*
 * Entry screen for installing applications. The up button finishes it, and one button opens
 * MarketWebView without extras, so that it loads its default market page. The other button opens
 * AppsFolder, and the title bar shows the install-application string.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class MarketStart extends Activity {
	/**
	 * Static and set on each onCreate, so it refers to the latest instance.
	 */
	static Context mContext;

	private TextView pathView;
	ImageButton goup = null;
	Button web = null;
	Button folder = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.market_start);

		goup = (ImageButton) findViewById(R.id.go_up);
		goup.setOnClickListener(mGoUp);

		web = (Button) findViewById(R.id.marketweb);
		web.setOnClickListener(goweb);

		folder = (Button) findViewById(R.id.marketfolder);
		folder.setOnClickListener(gofolder);

		pathView = (TextView) findViewById(R.id.pathview);
		pathView.setText(R.string.Install_application_title);
	}

	private OnClickListener mGoUp = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener goweb = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MarketStart.this, MarketWebView.class);
			startActivity(intent);
		}
	};

	private OnClickListener gofolder = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MarketStart.this, AppsFolder.class);
			startActivity(intent);
		}
	};

	/**
	 * Returns true with no items added, so the menu has nothing of its own.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return (true);
	}

	/**
	 * No item is handled here; every selection goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}

		return (super.onOptionsItemSelected(item));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
