package com.lorberex.serversman;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.lorberex.serversman.util.DeployUtil;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

/**
 * Application subclass whose onCreate runs before any activity, so values set here are ready when
 * screens start.
 */
public class ServersManApplication extends Application{

	private static boolean isDebuggable = false;
	@Override
	public void onCreate() {
		super.onCreate();
		isDebuggable = DeployUtil.isDebuggable(getApplicationContext());
		// The server API URL is fetched only when it is still unset or empty, so later process
		// starts reuse a stored value.
		if(Globals.API_SERVER_DOC == null || Globals.API_SERVER_DOC.length() == 0){
			Util.getServerApiUrl(this);
		}
		// The channel the service's notifications are posted to.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(getString(R.string.notifyChannelDefault),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
	
	public static boolean isDebuggable(){
		return isDebuggable;
	}
}
