/*
 * Screen with two buttons. The refresh button opens a cancelable progress dialog. The write
 * button, on a worker thread, posts the fixed text "TEST POST" as a status update, using HTTP
 * Basic credentials supplied through the process-wide Authenticator. The response is read only so
 * that the request is sent; its code is discarded and failures are only printed.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;

public class TwitterWrite extends Activity {
	private static final int DIALOGMUSIC = 1;
	/**
	 * Same value as DIALOGMUSIC; PostView shows its toast only for this type.
	 */
	private static final int ZERO = 1;

	private static ProgressDialog progressdialog;
	SharedPreferences settings;

	private ImageButton refresh = null;
	private Button write = null;

	private View.OnClickListener mGoRefresh = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOGMUSIC);
		}
	};

	private View.OnClickListener mGoWrite = new View.OnClickListener() {
		public void onClick(View v) {
			// the post goes over the network, so it runs off the UI thread
			new Thread(new Runnable() {
				public void run() {
					Tweet_write();
				}
			}).start();
		}
	};

	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_write);

		this.refresh = (ImageButton) findViewById(R.id.refresh_tw);
		this.write = (Button) findViewById(R.id.write_tw);

		this.refresh.setOnClickListener(mGoRefresh);
		this.write.setOnClickListener(mGoWrite);

	}

	/**
	 * The text goes URL-encoded in the query string, so "TEST POST" becomes TEST+POST.
	 * Authenticator.setDefault replaces the default for every connection in the process, and it is
	 * set before connect so the credentials can answer the server's challenge. getResponseCode is
	 * what sends the request and waits for the reply.
	 */
	public void Tweet_write() {
		URL u = null;
		String t = "TEST POST";
		try {
			try {
				u = new URL("https://twitter.com/statuses/update.xml?status="
						+ URLEncoder.encode(t, "UTF-8"));
				HttpURLConnection uc = (HttpURLConnection) u.openConnection();
				Authenticator.setDefault(new BasicAuthenticator("YOUR_USERNAME",
						"YOUR_PASSWORD"));
				uc.setRequestMethod("POST");
				uc.connect();
				uc.getResponseCode();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
		}

	}

	/**
	 * Gives the same fixed user name and password to every authentication request.
	 */
	public class BasicAuthenticator extends Authenticator {
		private String user;
		private String password;

		public BasicAuthenticator(String user, String password) {
			this.password = password;
			this.user = user;
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOGMUSIC:
			progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.musicplaylist_doing));
			progressdialog.setIndeterminate(true);
			progressdialog.setCancelable(true);
			return progressdialog;

		default:
			return null;
		}
	}

	/**
	 * Dismisses through the activity's dialog manager and then the stored instance, clearing the
	 * static reference so that a later onCreateDialog builds a new one.
	 */
	private void closeProgressDialog(int progress) {
		dismissDialog(progress);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

	/**
	 * Posts to mHandler, which is created on the main thread with the activity, so this can be
	 * called from any thread.
	 */
	private void PostView(final int type) {
		mHandler.post(new Runnable() {
			public void run() {
				if (type == ZERO) {
					Toast.makeText(TwitterWrite.this, R.string.musiclist_zero,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
