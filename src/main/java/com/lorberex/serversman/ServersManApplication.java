/*
 * Sets up app-wide state once, when the process starts. It caches whether the build is debuggable,
 * loads shared settings, and fetches the API server address if none is held yet. It creates the
 * notification channel on newer platforms. It also registers a receiver for the web server
 * service's status broadcast; on a connect event with the AirDisplay setting on, that receiver
 * refreshes the AirDisplay pages on a worker thread.
 */
package com.lorberex.serversman;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.lorberex.serversman.util.DeployUtil;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

public class ServersManApplication extends Application{

	/**
	 * Written once in onCreate and read through the static getter; it stays false until the
	 * application object has been created.
	 */
	private static boolean isDebuggable = false;
	@Override
	public void onCreate() {
		super.onCreate();
		isDebuggable = DeployUtil.isDebuggable(getApplicationContext());
		// The saved account's node name, which the links the screens mail out carry.
		ServersMan_Util.setSharedPreference(this);
		// The address is fetched only when it is null or empty, so an address already held is
		// kept.
		if(Globals.API_SERVER_DOC == null || Globals.API_SERVER_DOC.length() == 0){
			Util.getServerApiUrl(this);
		}
		// The AirDisplay pages are made anew each time the server comes up.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				if (intent.getBooleanExtra("connect", false) && context.getSharedPreferences(Globals.PREFERENCES_FILE, Context.MODE_PRIVATE)
						.getBoolean(Globals.PERS_KEY_LOCAL_ACCOUNT_AIRDISPLAY, false)) {
					new Thread(new Runnable() {
						public void run() {
							ServersMan_Util.refreshAirDisplay(context);
						}
					}).start();
				}
			}
		}, new IntentFilter(ServersManLighttpdService.ACTION));
		// The channel the service's notifications are posted to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(getString(R.string.notifyChannelDefault),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
	
	public static boolean isDebuggable(){
		return isDebuggable;
	}
}
