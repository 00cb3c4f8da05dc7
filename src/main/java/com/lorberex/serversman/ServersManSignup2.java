/*
 * Runs the second signup step: it takes the address and session id passed by ServersManSignup,
 * collects password, key and name, and posts them from a background thread to
 * ServersMan_Util.CREATE_URL with the session id in the path. Error replies are mapped to alerts.
 * A reply starting with "egid" is parsed into account values, which are saved with default feature
 * flags; the pending-signup keys are removed, the app directory is prepared and
 * ServersManDotCom_Start is opened. RESULT_OK is then set so the first screen finishes too. The
 * progress dialog handling matches the first screen: showDialog(DIALOG_KEY) before the thread
 * starts, and closeProgressDialog from the thread.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ServersManSignup2 extends Activity {
	Handler mHandler = new Handler();
	/**
	 * Filled from the intent extras in onCreate; the address is sent and stored as the account
	 * mail, and the session id is appended to the request URL.
	 */
	private String MAIL_ADDR = "";
	private String SESSIONID = "";
	private static final int NETWORK_ERROR = 1;
	private static final int DIALOG_KEY = 2;
	private static final int POPUP = 3;
	private static ProgressDialog progressdialog;
	/**
	 * Static, and set on every onCreate from the "resume" extra; the back-key handler reads it.
	 */
	private static boolean isresume;
	private static boolean isSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup2);
		Intent it = getIntent();
		// ServersManSignup puts these extras as Strings, so the cast holds for that caller.
		MAIL_ADDR = (String) it.getCharSequenceExtra("username");
		SESSIONID = (String) it.getCharSequenceExtra("sessionId");
		TextView username = (TextView) findViewById(R.id.username);
		username.setText(MAIL_ADDR);
		Button signup = (Button) findViewById(R.id.signup);
		signup.setOnClickListener(mGoSignup);
		String resume = (String) it.getCharSequenceExtra("resume");
		// Only the exact string "true" counts as resuming; any other value, or no extra, shows the
		// POPUP dialog when the screen opens.
		if (resume != null && resume.equals("true")) {
			isresume = true;
		} else {
			isresume = false;
			showDialog(POPUP);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on ACTION_DOWN; the matching up event returns false without reaching
		// super.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// When resuming, a new ServersManSignup is started before finishing, so going back
				// returns to the address step.
				if (isresume) {
					Intent it = new Intent();
					it.setClass(ServersManSignup2.this, ServersManSignup.class);
					startActivity(it);
					finish();
				} else {
					// Finishes without setResult, so a ServersManSignup that started this screen
					// for a result gets RESULT_CANCELED and stays open.
					finish();
				}
				return true;
			}
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	private View.OnClickListener mGoSignup = new View.OnClickListener() {
		public void onClick(View v) {
			final EditText password_edit = (EditText) findViewById(R.id.password);
			final EditText keynum_edit = (EditText) findViewById(R.id.signupkey);
			final EditText name_edit = (EditText) findViewById(R.id.name);
			final String password = password_edit.getText().toString().trim();
			final String signupkey = keynum_edit.getText().toString().trim();
			final String name = name_edit.getText().toString().trim();
			// trim() never returns null, so only the empty checks can match; all three fields are
			// required.
			if (password == null || password.equals("") || signupkey == null
					|| signupkey.equals("") || name == null
					|| name.equals("")) {
				PostView(R.string.signup_error, R.string.signup_indispensable,
						Toast.LENGTH_SHORT);
				return;
			}
			// The length is counted after trim and must be 6 to 30 inclusive, so a 5-char password
			// is rejected and a 30-char one passes.
			if (password.length() < 6 || password.length() > 30) {
				PostView(R.string.signup_error,
						R.string.account_passwordlength_error,
						Toast.LENGTH_SHORT);
				return;
			}
			NetworkInfo.State ni = Util.checkNetwork(ServersManSignup2.this);
			if (ni == NetworkInfo.State.DISCONNECTED) {
				showDialog(NETWORK_ERROR);
				return;
			} else {
				showDialog(DIALOG_KEY);
			}
			new Thread(new Runnable() {
				public void run() {
					// The session id goes in as a path parameter, e.g. CREATE_URL followed by
					// ";jsessionid=ABC".
					final String url = ServersMan_Util.CREATE_URL
							+ ";jsessionid=" + SESSIONID;
					HttpPost httppost = new HttpPost(url);
					List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("mail_addr", MAIL_ADDR));
					nvps.add(new BasicNameValuePair("password", password));
					nvps.add(new BasicNameValuePair("mail_key", signupkey));
					try {
						httppost
								.setEntity(new UrlEncodedFormEntity(nvps,
										HTTP.UTF_8));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					DefaultHttpClient httpclient = ServersMan_Util
							.createHttpClient();
					try {
						HttpResponse response = httpclient.execute(httppost);
						StatusLine status = response.getStatusLine();
						if (status.getStatusCode() != HttpStatus.SC_OK) {
							PostView(R.string.signup_error,
									R.string.signup_server_error_200,
									Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						HttpEntity entity = response.getEntity();
						InputStream in = entity.getContent();
						String bufferString = ServersMan_Util.readStream(in);
						// The numbered err codes are tested before the bare "err" prefix, which
						// catches any other code with a general message.
						if (bufferString.startsWith("session-expire")) {
							PostView(R.string.signup_error,
									R.string.signup_session_invaild,
									Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						if (bufferString.startsWith("err-100")) {
							PostView(R.string.signup_error,
									R.string.signup_keyorpassword_error,
									Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						if (bufferString.startsWith("err-101")) {
							PostView(R.string.signup_error,
									R.string.signup_password_error,
									Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						if (bufferString.startsWith("err-102")) {
							PostView(R.string.signup_error,
									R.string.signup_server_error_err,
									Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						if (bufferString.startsWith("err-103")) {
							PostView(R.string.signup_error,
									R.string.signup_broker_error,
									Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						if (bufferString.startsWith("err")) {
							PostView(R.string.signup_error,
									R.string.signup_error, Toast.LENGTH_SHORT);
							closeProgressDialog();
							return;
						}
						if (bufferString.startsWith("egid")) {
							// egid=<id> <...> snhost=<host> brk=<broker>
							String[] str = bufferString.split("\\s");
							// At least four tokens are needed, because indexes 0, 2 and 3 are read
							// below.
							if (str.length <= 3)
								return;
							// The offsets drop the key and '=': "egid=" is 5 chars, "snhost=" 7
							// and "brk=" 4. For "egid=E1 x snhost=h brk=b" this gives egid "E1",
							// snhost "h" and broker "b".
							String egid = str[0].substring(5);
							if (!str[2].startsWith("snhost")) {
								closeProgressDialog();
								return;
							}
							String snhost = str[2].substring(7);
							if (!str[3].startsWith("brk")) {
								closeProgressDialog();
								return;
							}
							String broker = str[3].substring(4);
							// Saves the credentials and the parsed values. The broker goes under
							// the key "broken". Default flags turn on autologin, web access, GPS
							// and the listed index options, and leave message and vibration
							// indexing off.
							SharedPreferences settings = getSharedPreferences(
									"com.lorberex.serversman_preferences", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("mail_addr", MAIL_ADDR);
							editor.putString("password", password);
							editor.putString("egid_password", password);
							editor.putString("name", name);
							editor.putString("egid", egid);
							editor.putString("snhost", snhost);
							editor.putString("broken", broker);
							editor.putBoolean("autologin", true);
							editor.putBoolean("webaccess", true);
							editor.putBoolean("gps", true);
							editor.putBoolean("index_autogenerate", true);
							editor.putBoolean("index_photo", true);
							editor.putBoolean("index_movie", true);
							editor.putBoolean("index_music", true);
							editor.putBoolean("index_twitter", true);
							editor.putBoolean("index_gps", true);
							editor.putBoolean("index_message", false);
							editor.putBoolean("index_vibration", false);
							// These keys were written by ServersManSignup after the first step.
							editor.remove("signup_username");
							editor.remove("signup_sessionid");
							editor.remove("signup_time");
							editor.commit();
							// These calls come after commit(), so anything they read from the
							// preferences already holds the new account.
							ServersMan_Util.setSharedPreference(ServersManSignup2.this);
							ServersMan_Util.createAppDirectory(
									ServersManSignup2.this, snhost);
							// The path is read from ServersMan_Util.appDirectory only after
							// createAppDirectory has run for this snhost.
							String root = ServersMan_Util.appDirectory
									+ "/www/davroot/public_html";
							File locfile = new File(root + "/location.html");
							File gpsfile = new File(root + "/gps.xml");
							// Any location.html or gps.xml left in the public web root is deleted,
							// so the new account starts without them.
							if (locfile.exists()) {
								locfile.delete();
							}
							if (gpsfile.exists()) {
								gpsfile.delete();
							}
							Intent it = new Intent();
							it.setClass(ServersManSignup2.this,
									ServersManDotCom_Start.class);
							closeProgressDialog();
							startActivity(it);
							// RESULT_OK makes ServersManSignup's onActivityResult finish that
							// screen as well.
							ServersManSignup2.this.setResult(RESULT_OK);
							ServersManSignup2.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						closeProgressDialog();
						return;
					}
				}
			}).start();
		}
	};

	/**
	 * NETWORK_ERROR and POPUP are alerts whose OK buttons only close them. DIALOG_KEY creates a
	 * fresh progress dialog and stores it in the static field. Any other id yields null.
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
			progressdialog.setCancelable(true);
			return progressdialog;
		case POPUP:
			return new AlertDialog.Builder(this).setIcon(
					R.drawable.lighttpd_status).setTitle(
					R.string.hit_sendmail_title).setMessage(
					R.string.hit_sendmail_msg).setNegativeButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
		}
		return null;
	}

	/**
	 * Called from the worker thread. dismissDialog hides the managed dialog, then the static
	 * reference is dismissed and nulled so later calls skip it.
	 */
	private void closeProgressDialog() {
		dismissDialog(DIALOG_KEY);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

	/**
	 * Posts the alert to mHandler so the worker thread can show it; both arguments are string
	 * resource ids.
	 */
	private void PostView(final int err_title, final int err_msg,
			final int length) {
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ServersManSignup2.this).setIcon(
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
