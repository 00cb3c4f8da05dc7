/*
 * Runs the first step of account signup: it checks the typed e-mail address locally, then posts it
 * from a background thread to ServersMan_Util.MCHK_URL and reads back a plain-text reply. An error
 * reply shows an alert through PostView. A success reply gives a session id, which is saved in
 * preferences and passed to ServersManSignup2. The progress dialog is opened with
 * showDialog(DIALOG_KEY) before the thread starts, and the thread closes it through
 * closeProgressDialog. Both child screens are started with GET_CODE, and this screen finishes when
 * one of them returns RESULT_OK.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorberex.serversman.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ServersManSignup extends Activity {
	private static final int GET_CODE = 0;
	private static final int NETWORK_ERROR = 1;
	private static final int DIALOG_KEY = 2;
	private static final String REQUESTPARAM_JP = "&suffix=android&location=JP&redirect=Y&lang=JP";
	private static final String REQUESTPARAM_US = "&suffix=android&location=US&redirect=Y&lang=US";
	/**
	 * Created while the activity is being constructed, so Runnables posted here from the worker
	 * thread run on the activity's thread, where alerts and toasts can be shown.
	 */
	Handler mHandler = new Handler();
	/**
	 * Static, so it is shared by all instances of this screen; onCreateDialog sets it on each
	 * DIALOG_KEY build and closeProgressDialog clears it.
	 */
	private static ProgressDialog progressdialog;
	/**
	 * Set after the second screen is launched. It is cleared when a request starts, and read and
	 * cleared in the worker thread's catch block.
	 */
	private static boolean isSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		((Button) findViewById(R.id.login)).setOnClickListener(mGoSignup);
		((Button) findViewById(R.id.setting))
				.setOnClickListener(mGoSignupSetting);
		// This only warns; each button checks the SD card again and refuses to continue without
		// it.
		if (!ServersMan_Util.checkSdcard())
			Toast.makeText(ServersManSignup.this, R.string.sdcard_error, Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Opens ServersManSignup3 with GET_CODE, so a RESULT_OK from that screen also finishes this
	 * one in onActivityResult.
	 */
	private View.OnClickListener mGoSignupSetting = new View.OnClickListener() {
		public void onClick(View v) {
			if (!ServersMan_Util.checkSdcard()) {
				Toast.makeText(ServersManSignup.this, R.string.sdcard_error, Toast.LENGTH_LONG)
						.show();
				return;
			}
			Intent it = new Intent();
			it.setClass(ServersManSignup.this, ServersManSignup3.class);
			ServersManSignup.this.startActivityForResult(it, GET_CODE);
		}
	};

	private View.OnClickListener mGoSignup = new View.OnClickListener() {
		public void onClick(View v) {
			if (!ServersMan_Util.checkSdcard()) {
				Toast.makeText(ServersManSignup.this, R.string.sdcard_error, Toast.LENGTH_LONG)
						.show();
				return;
			}
			EditText username_edit = (EditText) findViewById(R.id.username);
			final String username = username_edit.getText().toString().trim();
			// trim() never returns null, so only the empty test can match here; it has to come
			// first because charAt(0) below would throw on an empty string.
			if (username == null || username.equals("")) {
				PostView(R.string.signup_error, R.string.signup_mail_null,
						Toast.LENGTH_SHORT);
				return;
			}
			String mailStr0 = "abcdefghijklmnopqrstuvwxyziABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			if (mailStr0.indexOf(username.charAt(0)) < 0) {
				PostView(R.string.signup_error,
						R.string.signup_mail_firstchar_error, Toast.LENGTH_SHORT);
				return;
			}
			String mailStr = ".-_@abcdefghijklmnopqrstuvwxyziABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			for (int i = 0; i < username.length(); i++) {
				if (mailStr.indexOf(username.charAt(i)) < 0) {
					PostView(R.string.signup_error,
							R.string.signup_mail_format_error,
							Toast.LENGTH_SHORT);
					return;
				}
			}
			int atmark_idx = username.indexOf("@");
			int dot_idx = username.lastIndexOf(".");
			if (atmark_idx < 0
					|| dot_idx < 0
					|| (atmark_idx + 1) == username.length()
					|| (dot_idx + 1) == username.length()) {
				PostView(R.string.signup_error,
						R.string.signup_mail_format_error2,
						Toast.LENGTH_SHORT);
				return;
			} else {
				String mailStr2 = "abcdefghijklmnopqrstuvwxyziABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
				String domain = username.substring(atmark_idx + 1);
				// A domain must start with a letter or digit, so "user@.com" fails here.
				if (mailStr2.indexOf(domain.charAt(0)) < 0) {
					PostView(R.string.signup_error,
							R.string.signup_mail_format_error2,
							Toast.LENGTH_SHORT);
					return;
				} else {
					for (int i = 0; i < domain.length(); i++) {
						if (".-abcdefghijklmnopqrstuvwxyziABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
								.indexOf(domain.charAt(i)) < 0) {
							PostView(R.string.signup_error,
									R.string.signup_mail_format_error2,
									Toast.LENGTH_SHORT);
							return;
						}
					}
				}
			}
			// Only the DISCONNECTED state blocks the request; every other state goes on to show
			// the progress dialog and start the thread.
			NetworkInfo.State ni = Util.checkNetwork(ServersManSignup.this);
			if (ni == NetworkInfo.State.DISCONNECTED) {
				showDialog(NETWORK_ERROR);
				return;
			} else {
				showDialog(DIALOG_KEY);
			}
			new Thread(new Runnable() {
				public void run() {
					// Cleared before any network work, so the catch block shows the success toast
					// only when this run reached the screen launch.
					isSuccess = false;
					Intent intent = new Intent();
					intent.setClass(ServersManSignup.this,
							ServersManSignup2.class);
					try {
						final String url = ServersMan_Util.MCHK_URL;
						HttpPost httppost = new HttpPost(url);
						// Location and language come from the current configuration locale and go
						// in the form body alongside the address.
						Locale loc = getResources().getConfiguration().locale;
						String location = ServersMan_Util.getLocation(loc);
						String lang = ServersMan_Util.getLang(loc);

						List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
						nvps.add(new BasicNameValuePair("mail_addr", username));
						nvps.add(new BasicNameValuePair("suffix", "android"));
						nvps.add(new BasicNameValuePair("location", location));
						nvps.add(new BasicNameValuePair("redirect", "Y"));
						nvps.add(new BasicNameValuePair("lang", lang));
						httppost.setEntity(new UrlEncodedFormEntity(nvps,
								HTTP.UTF_8));

						HttpClient httpclient = ServersMan_Util
								.createHttpClient();
						HttpResponse response = httpclient.execute(httppost);
						StatusLine status = response.getStatusLine();
						// Any status other than 200 gets the generic server error, and the body is
						// not read.
						if (status.getStatusCode() != HttpStatus.SC_OK) {
							PostView(R.string.signup_error,
									R.string.signup_server_error_200,
									Toast.LENGTH_SHORT);
						} else {
							HttpEntity entity = response.getEntity();
							InputStream in = entity.getContent();
							String bufferString = ServersMan_Util
									.readStream(in);
							// Checked in order: the exact "session-expire" reply, then the
							// numbered err codes, and only then the bare "err" prefix, because
							// "err-001" would also match that prefix. Anything else is treated as
							// success.
							if (bufferString.equals("session-expire")) {
								PostView(R.string.signup_error,
										R.string.signup_session_invaild,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-001")) {
								PostView(R.string.signup_error,
										R.string.signup_mail_null,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-002")) {
								PostView(R.string.signup_error,
										R.string.signup_mail_aterror,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-003")) {
								PostView(R.string.signup_error,
										R.string.signup_mail_domain_null,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-004")) {
								PostView(
										R.string.signup_error,
										R.string.signup_mail_domainformat_error,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-005")) {
								PostView(
										R.string.signup_error,
										R.string.signup_mail_domainformat_error2,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-006")) {
								PostView(R.string.signup_error,
										R.string.signup_mail_format_error,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-007")) {
								PostView(R.string.signup_error,
										R.string.signup_mail_duplicate,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err-008")) {
								PostView(R.string.signup_error,
										R.string.signup_error,
										Toast.LENGTH_SHORT);
							} else if (bufferString.startsWith("err")) {
								PostView(R.string.signup_error,
										R.string.signup_server_error_err,
										Toast.LENGTH_SHORT);
							} else {
								// Skips "jsessionid" (10 chars) plus one separator; for a reply
								// ending "jsessionid=ABC" the id is "ABC". If the marker is
								// absent, indexOf gives -1 and the substring starts at index 10.
								int idx = bufferString.indexOf("jsessionid");
								String sessionId = bufferString.substring(idx
										+ 11);
								intent.putExtra("username", username);
								intent.putExtra("sessionId", sessionId);
								// Stores the pending address, session id and time in milliseconds;
								// ServersManSignup2 removes these three keys once the account is
								// created.
								SharedPreferences settings = getSharedPreferences(
										"com.lorberex.serversman_preferences", MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								long now = System.currentTimeMillis();
								editor.putString("signup_username", username);
								editor.putString("signup_sessionid", sessionId);
								editor.putLong("signup_time", now);
								editor.commit();
								// The dialog is closed before the next screen starts; the later
								// call at the end of the try then finds the static reference
								// already null and only repeats dismissDialog.
								closeProgressDialog();
								ServersManSignup.this.startActivityForResult(
										intent, GET_CODE);
								// Set only after startActivityForResult returned, so an exception
								// thrown from here on is reported as a toast rather than an error
								// alert.
								isSuccess = true;
							}
						}
						closeProgressDialog();
					} catch (Exception e) {
						e.printStackTrace();
						closeProgressDialog();
						if (isSuccess) {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(ServersManSignup.this,
											R.string.signup_sendkeynumber,
											Toast.LENGTH_LONG).show();
								}
							});
							isSuccess = false;
						} else {
							PostView(R.string.signup_error,
									R.string.signup_server_error_200,
									Toast.LENGTH_SHORT);
						}
						if (isFinishing())
							return;
					}

				}
			}).start();
		}
	};

	/**
	 * Builds the dialogs that showDialog asks for. NETWORK_ERROR is an alert whose OK button only
	 * closes it. DIALOG_KEY creates a fresh indeterminate progress dialog and keeps it in the
	 * static field. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case NETWORK_ERROR:
			return new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					R.string.network_status).setMessage(
					R.string.network_status_error).setNegativeButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
		case DIALOG_KEY:
			progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.account_setting_wait));
			progressdialog.setIndeterminate(true);
			// Cancelable, so the user can dismiss the wait; the worker thread is not stopped by
			// that and still calls closeProgressDialog.
			progressdialog.setCancelable(true);
			return progressdialog;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// ServersManSignup2 sets RESULT_OK after the account is created, so a finished signup also
		// closes this screen.
		if (requestCode == GET_CODE && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Called from the worker thread. dismissDialog hides the managed DIALOG_KEY dialog, then the
	 * static reference is dismissed and nulled so a second call skips that step.
	 */
	private void closeProgressDialog() {
		dismissDialog(DIALOG_KEY);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

	/**
	 * Posts the alert to mHandler, so the worker thread can call it; err_title and err_msg are
	 * string resource ids.
	 */
	private void PostView(final int err_title, final int err_msg,
			final int length) {
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ServersManSignup.this).setIcon(
						R.drawable.alert_dialog_icon).setTitle(err_title)
						.setMessage(err_msg).setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
			}
		});
	}
}
