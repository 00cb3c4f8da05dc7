package com.lorberex.serversman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher. Without an account it hands over to the sign-up; otherwise it shows the login
 * control of the phone's server and one entry for each screen.
 */
public class ServersManMain extends Activity {
	private static final int LOGOUT = 1;
	private static final int LOGGING = 2;
	private static final int LOGIN = 3;
	private static final int LOGOUTING = 4;
	/** The server's state as the service's broadcasts last told it. */
	private static int loginState = LOGOUT;

	/** The screens opened from the list: a label and the activity for each. */
	private static final int[] ENTRY_LABELS = {
			R.string.property,
			R.string.about,
			R.string.photocamera_settings,
			R.string.musicplaylist_Title,
			R.string.account_tw,
			R.string.dma_remote_device_title,
			R.string.mystorage,
			R.string.upload_folder,
			R.string.exchange_folder,
			R.string.Install_application_title,
	};
	private static final Class<?>[] ENTRY_CLASSES = {
			Setting.class,
			About.class,
			CameraAndImage.class,
			MusicPlayList.class,
			Twitter.class,
			DevicesManageActivity.class,
			Mystorage.class,
			UploadFolder.class,
			ExchangeFileBrowser.class,
			MarketStart.class,
	};

	private Button loginButton;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// access / refresh broadcasts carry no "connect" and leave the state alone.
			if (!intent.hasExtra("connect")) {
				return;
			}
			loginState = intent.getBooleanExtra("connect", false) ? LOGIN : LOGOUT;
			showLoginState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(Globals.PREFERENCES_FILE, MODE_PRIVATE);
		if (!prefs.contains("mail_addr")) {
			Intent intent = new Intent();
			if (prefs.contains("signup_sessionid")) {
				// A sign-up waits for its mail key.
				intent.setClass(this, ServersManSignup2.class);
				intent.putExtra("username", prefs.getString("signup_username", ""));
				intent.putExtra("sessionId", prefs.getString("signup_sessionid", ""));
				intent.putExtra("resume", "true");
			} else {
				intent.setClass(this, ServersManSignup.class);
			}
			startActivity(intent);
			finish();
			return;
		}
		// The remote start listener and the Wi-Fi watch run once the account is there.
		if (!ServersMan_Util.stationedServiceIsStart) {
			startService(new Intent(this, stationedService.class));
		}
		if (!ServersMan_Util.ConnectivityManagerServiceStart) {
			startService(new Intent(this, ConnectivityManagerService.class));
		}
		if (ServersMan_Util.onlyService) {
			ServersMan_Util.onlyService = false;
			autoLogin_logic(this);
			finish();
			return;
		}
		setContentView(R.layout.main_v4_166);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (loginState == LOGIN) {
					loginState = LOGOUTING;
					stopService(new Intent(ServersManMain.this, ServersManLighttpdService.class));
				} else if (loginState == LOGOUT) {
					loginState = LOGGING;
					autoLogin_logic(ServersManMain.this);
				}
				showLoginState();
			}
		});
		ArrayList<String> labels = new ArrayList<String>();
		for (int label : ENTRY_LABELS) {
			labels.add(getString(label));
		}
		ListView list = (ListView) findViewById(R.id.gadget_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(ServersManMain.this, ENTRY_CLASSES[position]));
			}
		});
		registerReceiver(receiver, new IntentFilter(ServersManLighttpdService.ACTION));
		if (loginState == LOGOUT && prefs.getBoolean(Globals.PERS_KEY_LOCAL_ACCOUNT_AUTOLOGIN, false)) {
			loginState = LOGGING;
			autoLogin_logic(this);
		}
		showLoginState();
	}

	@Override
	protected void onDestroy() {
		if (loginButton != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void showLoginState() {
		int[] texts = { 0, R.string.login, R.string.logging, R.string.logout, R.string.logouting };
		loginButton.setText(texts[loginState]);
	}

	/**
	 * Starts the phone's server with no screen; its broadcasts report the result.
	 */
	public static void autoLogin_logic(Context context) {
		LogUtil.d("ServersManMain", "autoLogin");
		context.startService(new Intent(context, ServersManLighttpdService.class));
	}

	/**
	 * Rewrites who may upload to the phone: the owner and each saved upload account, as the
	 * base64 "account:password" tokens that Basic auth sends.
	 */
	public static void encryptBASE64(Context context, String mail, String pass) {
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.encodeToString((mail + ":" + pass).getBytes(), Base64.NO_WRAP)).append('\n');
		for (Account a : Util.getUpAccounts(context)) {
			sb.append(Base64.encodeToString((a.username + ":" + a.password).getBytes(), Base64.NO_WRAP)).append('\n');
		}
		File f = new File(ServersMan_Util.UPLOAD_AUTH);
		ServersMan_Util.setFileWrite(f.getParent(), sb.toString(), f.getName());
	}
}
