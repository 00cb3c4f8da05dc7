/*
 * Runs as a started service that listens for connectivity broadcasts and writes Wi-Fi disconnect
 * and connect events to ElLog, but only while ServersManLighttpdService is found running. It sets
 * ServersMan_Util.ConnectivityManagerServiceStart on each start and clears it in onDestroy, where
 * the receiver is unregistered. reconnect stops the lighttpd service, waits ten seconds and then
 * broadcasts the REMOTE action.
 */
package com.lorberex.serversman;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.lorberex.serversman.util.LogUtil;

import java.util.Iterator;
import java.util.List;

/**
 * プロセス監視
 */
public class ConnectivityManagerService extends Service {
	private BroadcastReceiver connectivityReceiver;

	/**
	 * Flips on each fully connected Wi-Fi event so only every second one is logged: the first
	 * event sets it and returns, and the next one logs and clears it.
	 */
	private boolean loging = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients can only start and stop the service.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		ServersMan_Util.ConnectivityManagerServiceStart = true;
		// a repeated start replaces the receiver of the earlier one
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo netInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				LogUtil.d("MY", netInfo.toString());
				LogUtil.d("MY", "-----------");
				// The type name is trimmed before it is compared with "WIFI"; other network types
				// are ignored.
				if (netInfo.getTypeName().trim().equals("WIFI")) {
					if (checkServersManService()) {
						// Both the coarse state and the detailed state must read DISCONNECTED
						// here, or CONNECTED below, before an event is logged.
						if (netInfo.getState().name()
								.equals("DISCONNECTED")
								&& netInfo.getDetailedState().name().equals(
										"DISCONNECTED")) {
							ElLog.put("WIFI IS DISCONNECTED");
						}
						if (netInfo.getState().name().equals("CONNECTED")
								&& netInfo.getDetailedState().name().equals(
										"CONNECTED")) {
							// 重複された通知をを防止する
							if(!loging){
								loging= true;
								return;
							}
							ElLog.put("WIFI IS CONNECTED");
							loging= false;
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);

	}
	
	public void reconnect(Context context){
		// Stop the service
		ElLog.put("Stop ServersManLighttpdService.");
		LogUtil.d("TTTT","Stop ServersManLighttpdService.");
		Intent it = new Intent(context,ServersManLighttpdService.class);
		stopService(it);
		
		try {
			// Blocks the calling thread for ten seconds between the stop and the restart
			// broadcast; an interrupt only cuts the wait short.
			Thread.sleep(10 * 1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		ElLog.put("Rboot ServersManService.");
	     Intent i = new Intent();
	      i.setAction("com.lorberex.serversman.action.REMOTE");
	      sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ServersMan_Util.ConnectivityManagerServiceStart = false;
		// This is null when onStart never ran, and then there is nothing to unregister.
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
	}

	private boolean checkServersManService() {
		// アクティプ中のサービスを見つける
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE as the limit asks for every running service. Entries with a null or
		// empty package name are skipped, and a match needs both the package and the short class
		// name.
		List<ActivityManager.RunningServiceInfo> runningServices = am
				.getRunningServices(Integer.MAX_VALUE);
		for (Iterator<ActivityManager.RunningServiceInfo> iterator = runningServices
				.iterator(); iterator.hasNext();) {
			ActivityManager.RunningServiceInfo runningServiceInfo = iterator
					.next();
			if (runningServiceInfo.service.getPackageName() != null) {
				if (!runningServiceInfo.service.getPackageName().equals("")) {
					if (runningServiceInfo.service.getPackageName().equals(
							"com.lorberex.serversman")
							&& runningServiceInfo.service.getShortClassName()
									.equals(".ServersManLighttpdService")) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
