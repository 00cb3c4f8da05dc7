package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.io.File;

/**
 * Log-in for an existing account: takes the mail address and password, gets the account's
 * phone node from the account server, saves it as ServersManSignup2 does and goes on the same
 * way.
 */
public class ServersManSignup3 extends Activity {
	Handler mHandler = new Handler();
	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup3);
		((Button) findViewById(R.id.signup_save)).setOnClickListener(mGoLogin);
	}

	private View.OnClickListener mGoLogin = new View.OnClickListener() {
		public void onClick(View v) {
			final String mail = ((EditText) findViewById(R.id.mail_addr)).getText().toString().trim();
			final String password = ((EditText) findViewById(R.id.passwd)).getText().toString().trim();
			if (mail.equals("") || password.equals("")) {
				PostView(R.string.signup_indispensable);
				return;
			}
			if (Util.checkNetwork(ServersManSignup3.this) == NetworkInfo.State.DISCONNECTED) {
				PostView(R.string.network_status_error);
				return;
			}
			progressdialog = ProgressDialog.show(ServersManSignup3.this, null,
					getString(R.string.account_setting_wait), true);
			new Thread(new Runnable() {
				public void run() {
					int error = login(mail, password);
					mHandler.post(new Runnable() {
						public void run() {
							progressdialog.dismiss();
						}
					});
					if (error != 0) {
						PostView(error);
						return;
					}
					startActivity(new Intent(ServersManSignup3.this, ServersManDotCom_Start.class));
					setResult(RESULT_OK);
					finish();
				}
			}).start();
		}
	};

	/**
	 * Gets the account's phone node and saves the account; 0 on success, else the message.
	 */
	private int login(String mail, String password) {
		if (ServersMan_Util.getEgid(this, mail, password) == null) {
			return R.string.account_nullorpassworderror;
		}
		SharedPreferences.Editor editor = getSharedPreferences(Globals.PREFERENCES_FILE, MODE_PRIVATE).edit();
		editor.putString("mail_addr", mail);
		editor.putString("password", password);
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
		editor.remove("signup_username");
		editor.remove("signup_sessionid");
		editor.remove("signup_time");
		editor.commit();
		ServersMan_Util.setSharedPreference(this);
		ServersMan_Util.createAppDirectory(this, ServersMan_Util.snode);
		String root = ServersMan_Util.appDirectory + "/www/davroot/public_html";
		new File(root + "/location.html").delete();
		new File(root + "/gps.xml").delete();
		return 0;
	}

	private void PostView(final int err_msg) {
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ServersManSignup3.this).setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.signup_error).setMessage(err_msg)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		});
	}
}
