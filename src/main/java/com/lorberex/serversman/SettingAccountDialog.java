/*
 * Lets the user edit the account mail address, password, node host and name, and sends changes to
 * a server before saving them in the shared preferences file. onCreate fills the four fields from
 * preferences and keeps the loaded values as the baseline. The save listener compares the edited
 * values against that baseline and runs HTTP POST requests on a background thread. Server replies
 * are matched by prefix, and error alerts are posted back to the UI thread through mHandler. A
 * preference value is written only after the request for it has returned success.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SettingAccountDialog extends Activity {

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private final static int NETWORK_ERROR = 1;
	private final static int DIALOG_KEY = 2;
	private final static int CHANGE_MAIL = 3;
	/**
	 * Static so that closeProgressDialog can dismiss the progress dialog created in
	 * onCreateDialog; closeProgressDialog sets it back to null.
	 */
	private static ProgressDialog progressdialog;
	EditText mail_addr,name;
	EditText password;
	EditText snhost;
	SharedPreferences settings;
	/**
	 * The plain fields hold the values loaded in onCreate, and the NEW_ fields hold the trimmed
	 * edits; a request is sent only where a pair differs.
	 */
	private String MAIL_ADDR = "", NEW_MAIL_ADDR = "";
	private String PASSWORD = "", NEW_PASSWORD = "";
	private String SNHOST= "", NEW_SNHOST = "";
	private String NAME = "";

	/**
	 * Created on the UI thread when the activity is constructed, so Runnables posted from the
	 * worker threads run on the main thread.
	 */
	Handler mHandler = new Handler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_account);

		setTitle(R.string.account_title);
		setTitleColor(Color.YELLOW);
		mail_addr = (EditText) findViewById(R.id.mail_addr_edit);
		password = (EditText) findViewById(R.id.password_edit);
		snhost = (EditText) findViewById(R.id.node_edit);
		name = (EditText) findViewById(R.id.name_edit);
		// SettingIndex opens this same preferences file; the keys used here are mail_addr,
		// password, snhost and name.
		settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
		// These three values become the baseline for change detection; name has no baseline and is
		// written on every successful save.
		MAIL_ADDR = settings.getString("mail_addr", "");
		PASSWORD = settings.getString("password", "");
		SNHOST = settings.getString("snhost", "");
		mail_addr.setText(MAIL_ADDR);
		password.setText(PASSWORD);
		snhost.setText(SNHOST);
		name.setText(settings.getString("name", ""));
		Button saveaccount = (Button) findViewById(R.id.saveaccount);
		Button savecancle = (Button) findViewById(R.id.savecancle);
		saveaccount.setOnClickListener(mGoSave);
		savecancle.setOnClickListener(mGoCancle);
	}

	private View.OnClickListener mGoSave = new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				// Input is trimmed, so a field holding " abc " counts as unchanged when the stored
				// value is "abc".
				NEW_MAIL_ADDR = mail_addr.getText().toString().trim();
				NEW_PASSWORD = password.getText().toString().trim();
				NEW_SNHOST = snhost.getText().toString().trim();
				NAME = name.getText().toString().trim();

				// Only the DISCONNECTED state stops the save; every other state goes on to the
				// requests.
				if (Util.checkNetwork(SettingAccountDialog.this) == NetworkInfo.State.DISCONNECTED){
				showDialog(NETWORK_ERROR);

				return ;
			}

			// The progress dialog appears before the worker thread starts, and the thread closes
			// it before it ends.
			showDialog(DIALOG_KEY);
		
			// An unchanged mail address lets the node and the password be changed one after the
			// other; a new mail address sends one node request that carries the new password.
			if (MAIL_ADDR.equals(NEW_MAIL_ADDR)){
				new Thread(new Runnable() {
					public void run() {
						boolean postSuccess = true;
						// Node changed: register it with the current password
						if (!(SNHOST.equals(NEW_SNHOST))){
							// The current password is used here because the password change, if
							// any, runs later; SetNode sends NEW_MAIL_ADDR, which equals MAIL_ADDR
							// in this branch.
							postSuccess = SetNode(PASSWORD);
							if (!postSuccess){
								closeProgressDialog();
								return;
							}

							// The node is saved before the password step runs, so a later password
							// failure leaves the new snhost stored.
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("snhost", NEW_SNHOST);
							editor.putString("name", NAME);
							editor.commit();
							ServersMan_Util.createNewNode(SettingAccountDialog.this, NEW_SNHOST);

						}
						// Password changed: update it on the server
						if (!(PASSWORD.equals(NEW_PASSWORD))){
							// SetPassword authenticates with the baseline mail address and the old
							// password as cur_pass.
							postSuccess = SetPassword();
							if (!postSuccess){
								closeProgressDialog();
								return;
							}else {
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("password", NEW_PASSWORD);
									// Both the password and egid_password keys receive the new
									// password.
									editor.putString("egid_password", NEW_PASSWORD);
									editor.commit();
									// The stored auth is re-encrypted with the new password only
									// when the UPLOAD_AUTH file already exists.
									if (new File(ServersMan_Util.UPLOAD_AUTH).exists()) {
										ServersManMain.encryptBASE64(SettingAccountDialog.this, MAIL_ADDR, NEW_PASSWORD);
									}
							}
						}

						// When neither the node nor the password changed, postSuccess is still
						// true, so the name is saved and the activity closes without any network
						// request.
						if (postSuccess){
							settings.edit().putString("name", NAME).commit();
							closeProgressDialog();

							finish();
						}
						else{
							closeProgressDialog();
						}
					}
				}).start();
			}else{
					new Thread(new Runnable() {
						public void run() {
							boolean postSuccess = true;

							// Mail address changed: re-register the node with the new account data
							postSuccess=SetNode(NEW_PASSWORD);

							if (postSuccess){

								// getEgid runs with the new credentials before they are written to
								// preferences.
								ServersMan_Util.getEgid(SettingAccountDialog.this, NEW_MAIL_ADDR, NEW_PASSWORD);

								SharedPreferences.Editor editor = settings.edit();
								// All four keys are replaced together, so the new mail address
								// becomes the baseline on the next start.
								editor.putString("mail_addr", NEW_MAIL_ADDR);
								editor.putString("password", NEW_PASSWORD);
								editor.putString("snhost", NEW_SNHOST);
								editor.putString("name", NAME);
								editor.commit();
							
								ServersMan_Util.createNewNode(SettingAccountDialog.this, NEW_SNHOST);

							}

							if (postSuccess){
								closeProgressDialog();
								// PostView1 closes the activity when the user taps OK, instead of
								// closing it at once.
								PostView1(R.string.account_title, R.string.account_reset, 0);

							}else {
									closeProgressDialog();
							}
						}
					}).start();
				}
			}

	};	

	/**
	 * Cancel closes the screen without sending or saving anything.
	 */
	private View.OnClickListener mGoCancle = new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				finish();

			}

	};


	
	// Sends the node change request; returns true on "success"
	private boolean SetNode(String password){
		// Posts mail_addr, suffix, password and snhost as a UTF-8 form to CHNODE_URL. It returns
		// true only when the body starts with "success". A non-200 status or a body starting with
		// err-200 to err-204 shows an alert and returns false. Any other body, or any exception,
		// returns false with no alert.
		String chnodeUrl = ServersMan_Util.CHNODE_URL;

		String mail_addr =  NEW_MAIL_ADDR;
		String newpassword = password;
		String newSnhost = NEW_SNHOST;

		// Create a new HttpClient and Post Header
		HttpPost httppost = new HttpPost(chnodeUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mail_addr", mail_addr));
		params.add(new BasicNameValuePair("suffix", "android"));
		params.add(new BasicNameValuePair("password", newpassword));
		params.add(new BasicNameValuePair("snhost", newSnhost));
		UrlEncodedFormEntity p_entity = null;
		try {
			p_entity = new UrlEncodedFormEntity(params,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(p_entity);
		DefaultHttpClient httpClient = ServersMan_Util.createHttpClient();
		try {
			HttpResponse response = httpClient.execute(httppost);

			// Get hold of the response entity (-> the data):
			HttpEntity entity = response.getEntity();
			int resStatus = response.getStatusLine().getStatusCode();

			// Any status other than 200 shows the generic server error, before the body is read.
			if(resStatus !=HttpStatus.SC_OK){
				PostView(R.string.signup_error, R.string.signup_server_error_200,0);
				return false;
			}
			String responseBody = ServersMan_Util.readStream(entity.getContent());
			// The prefixes are tested in order and the first match wins; for example, a body of
			// "err-202 ..." shows account_node_error and returns false.
			if (responseBody.startsWith("err-200")){
				PostView(R.string.signup_error, R.string.signup_indispensable,0);
				return false;
			}
			if (responseBody.startsWith("err-201")){
				PostView(R.string.signup_error, R.string.account_nodelength_error,0);
				return false;
			}
			if (responseBody.startsWith("err-202")){
				PostView(R.string.signup_error, R.string.account_node_error,0);
				return false;
			}
			if (responseBody.startsWith("err-203")){
				PostView(R.string.signup_error, R.string.account_nullorpassworderror, 0);
				return false;
			}
			if (responseBody.startsWith("err-204")){
				PostView(R.string.signup_error, R.string.account_node_server_error, 0);
				return false;
			}
			if (responseBody.startsWith("success")){
				return true;
			}
		}
		catch (Exception e) {
			// The exception is only printed; the caller still receives false and closes the
			// progress dialog.
			e.printStackTrace();
		}
		return false;
	}
	// Sends the password change request; returns true on "success"
	private boolean SetPassword(){
		// Posts mail_addr, suffix, cur_pass and new_pass to CHPASS_URL and reads the reply the
		// same way as SetNode, using the codes err-300 to err-304. Only a body starting with
		// "success" returns true.
		String chpassUrl = ServersMan_Util.CHPASS_URL;

		String mail_addr =  MAIL_ADDR;
		String newpassword =  NEW_PASSWORD;
		String oldpassword =  PASSWORD;

		// Create a new HttpClient and Post Header
		HttpPost httppost = new HttpPost(chpassUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mail_addr", mail_addr));
		params.add(new BasicNameValuePair("suffix", "android"));
		params.add(new BasicNameValuePair("cur_pass", oldpassword));
		params.add(new BasicNameValuePair("new_pass", newpassword));
		UrlEncodedFormEntity p_entity = null;
		try {
			p_entity = new UrlEncodedFormEntity(params,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(p_entity);
		DefaultHttpClient httpClient = ServersMan_Util.createHttpClient();
		try {
			HttpResponse response = httpClient.execute(httppost);

			// Get hold of the response entity (-> the data):
			HttpEntity entity = response.getEntity();
			int resStatus = response.getStatusLine().getStatusCode();

			// A non-200 status shows the same generic server error that SetNode uses.
			if(resStatus !=HttpStatus.SC_OK){
				PostView(R.string.signup_error, R.string.signup_server_error_200,0);
				return false;
			}
			String responseBody = ServersMan_Util.readStream(entity.getContent());
			// For example, a body of "err-301" shows account_passwordlength_error.
			if (responseBody.startsWith("err-300")){
				PostView(R.string.signup_error, R.string.signup_indispensable,0);
				return false;
			}
			if (responseBody.startsWith("err-301")){
				PostView(R.string.signup_error, R.string.account_passwordlength_error, 0);
				return false;
			}
			if (responseBody.startsWith("err-302")){
				PostView(R.string.signup_error, R.string.account_password_error,0);
				return false;
			}
			if (responseBody.startsWith("err-303")){
				PostView(R.string.signup_error, R.string.account_nullorpassworderror,0);
				return false;
			}
			if (responseBody.startsWith("err-304")){
				PostView(R.string.signup_error, R.string.signup_server_error_err,0);
				return false;
			}
			if (responseBody.startsWith("success")){
				return true;
			}
		}
		catch (Exception e) {
			// A network or parse failure gives false without an alert.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case NETWORK_ERROR:
				return new AlertDialog.Builder(SettingAccountDialog.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.network_status)
					.setMessage(R.string.network_status_error)
					.setNegativeButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Click 'OK' to do nothing
								}
							}).create();
			case DIALOG_KEY:
				// The dialog is kept in the static field as well, so that it can be dismissed
				// directly once the requests finish.
				progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.account_setting_wait));
				progressdialog.setIndeterminate(true);
				// Cancelling only hides the dialog; the worker thread keeps running its requests.
				progressdialog.setCancelable(true);
				return progressdialog;
			case CHANGE_MAIL:
				return new AlertDialog.Builder(SettingAccountDialog.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.account_title)
					.setMessage(R.string.account_reset)
					.setNegativeButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Click 'OK' to do nothing
								}
							}).create();

		}
		// Unknown ids give no dialog.
		return null;
	}


	// Shows an alert on the UI thread
	private void PostView(final int err_title, final int err_msg, final int flags){
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(SettingAccountDialog.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(err_title)
					.setMessage(err_msg)	
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
					}).show();
			}
		});
	}
	// Shows an alert on the UI thread and closes the activity on OK
	private void PostView1(final int err_title, final int err_msg, final int flags){
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(SettingAccountDialog.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(err_title)
					.setMessage(err_msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
			}
		});
	}

	private void closeProgressDialog() {
		// Dismisses through the managed-dialog API first, then dismisses the held reference and
		// clears it.
		dismissDialog(DIALOG_KEY);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

}
