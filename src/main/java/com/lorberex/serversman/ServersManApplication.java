package com.lorberex.serversman;

import android.app.Application;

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
	}
	
	public static boolean isDebuggable(){
		return isDebuggable;
	}
}
