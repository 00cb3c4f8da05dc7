/*
 * Runs the PIN step of an OAuth sign-in. Each onResume fetches a new request token through
 * ServersMan_Util and loads its authorization page in a WebView. The confirm button exchanges the
 * typed PIN and that token for an access token, which ServersMan_Util saves. Success ends the
 * activity with RESULT_OK. An empty PIN, a missing token or a failed exchange shows an alert:
 * close ends with RESULT_CANCELED, and retry repeats the onResume steps.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.http.RequestToken;

public class Twitter_pin extends Activity {

	private static ProgressDialog progressdialog;
	SharedPreferences settings;

	WebView wv;
	private Button savepin = null;
	private EditText pincode = null;

	int viewWidth = 0;
	int viewHeight = 0;

	RequestToken requestToken = null;

	Handler mHandler = new Handler();

	/**
	 * saveAccessToken runs synchronously on the click thread, between showDialog(1) and
	 * closeProgressDialog(1).
	 */
	private View.OnClickListener mGoSavepin = new View.OnClickListener() {
		public void onClick(View v) {
			String pinStr = pincode.getText().toString().trim();

			if (requestToken != null && pinStr != null
					&& !(pinStr.trim().equals(""))) {
				showDialog(1);

				if (ServersMan_Util.saveAccessToken(Twitter_pin.this, pinStr,
						requestToken)) {
					Toast.makeText(Twitter_pin.this, "save Token",
							Toast.LENGTH_LONG).show();
					Twitter_pin.this.setResult(RESULT_OK);
					Twitter_pin.this.finish();
				} else {
					alrt();
				}

				closeProgressDialog(1);
				return;
			}
			alrt();
		}

	};

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_write_pin);
		this.savepin = (Button) findViewById(R.id.confirm);
		this.savepin.setOnClickListener(mGoSavepin);
		this.pincode = (EditText) findViewById(R.id.pincode);
	}

	protected void onDraw(Canvas canvas) {
	}

	/**
	 * Retry calls onResume directly, which replaces requestToken and reloads the page, so the PIN
	 * must then be read from the newly loaded page.
	 */
	public void alrt() {
		new AlertDialog.Builder(this).setTitle("pincode").setMessage(
				R.string.pin_tw_clear).setNegativeButton("close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						Twitter_pin.this.finish();
					}

				}).setPositiveButton("retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onResume();
					}
				}).show();
	}

	public void onResume() {
		super.onResume();

		// A null token leaves the WebView unloaded and requestToken null, so confirming then goes
		// straight to the alert.
		this.requestToken = ServersMan_Util.getAuthorizationURLs();
		if (requestToken != null) {
			String authorizationUrl = this.requestToken.getAuthorizationURL();
			Twitter_pin.this.wv = (WebView) findViewById(R.id.wv1);
			Twitter_pin.this.wv
					.setWebViewClient(new CustomWebViewClient());
			Twitter_pin.this.wv.loadUrl(authorizationUrl);
			Twitter_pin.this.wv.getSettings().setJavaScriptEnabled(true);
			Twitter_pin.this.wv.requestFocus();
		}
	}

	/**
	 * Keeps its own progress dialog, separate from the activity's static one, and dismisses any
	 * open one before showing another, so redirects do not stack dialogs.
	 */
	class CustomWebViewClient extends WebViewClient {
		private ProgressDialog progressdialog = null;

		public CustomWebViewClient() {
			super();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressdialog != null) {
				progressdialog.dismiss();
				progressdialog = null;
			}

			progressdialog = new ProgressDialog(view.getContext());
			progressdialog.setMessage("Loading Twitter...");
			progressdialog.setIndeterminate(true);
			progressdialog.setCancelable(true);
			progressdialog.show();
		}

		public void onPageFinished(WebView view, String url) {
			if (progressdialog != null) {
				progressdialog.dismiss();
				progressdialog = null;
			}
		}
	}

	/**
	 * Ignores id and builds the same dialog for any id, storing it in the static field that
	 * closeProgressDialog clears.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		progressdialog = new ProgressDialog(Twitter_pin.this);
		progressdialog.setMessage("Loading..");
		progressdialog.setIndeterminate(true);
		progressdialog.setCancelable(true);
		return progressdialog;
	}

	private void closeProgressDialog(int progress) {
		dismissDialog(progress);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

}
