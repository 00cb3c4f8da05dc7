/*
 * Drives a home-screen widget with a login/logout button through a background service. onUpdate
 * starts MyService. Each onStart handles the click action carried by the service's intent, checks
 * whether ServersManLighttpdService is running, sets the button's colour and label, and
 * re-attaches the two button PendingIntents that send the next clicks back to the service. A
 * receiver registered by the service listens for "ServersManService" broadcasts and switches the
 * button to logged-in or logged-out as results arrive. The fields connectState, remoteViews,
 * manager and thisWidget are shared by onStart, the receiver and onDestroy, and carry the button
 * state from one click to the next.
 */
package com.lorberex.serversman;

import java.util.List;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lorberex.serversman.util.LogUtil;

public class ServersManWidget extends WidgetBase {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// A start with no action only rebuilds and pushes the click handlers, so newly placed
		// widgets get working buttons.
		context.startService(new Intent(context, MyService.class));
		for(int appWidgetId:appWidgetIds)
			LogUtil.d("widget", "Widget2:"+Integer.toString(appWidgetId));
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static class MyService extends Service {
		private final TextReceiver receiver = new TextReceiver();
		private boolean registered = false;

		@Override
		public void onStart(Intent intent, int startId) {
			// a service the system restarts is given no intent
			if (intent == null) {
				intent = new Intent();
			}
			// These are set on every start, before any branch below or the receiver reads them.
			thisWidget = new ComponentName(this, ServersManWidget.class);
			manager = AppWidgetManager.getInstance(this);
			IntentFilter filter = new IntentFilter("ServersManService");
			// The receiver is registered once per service instance, and dropped when it ends.
			if (!registered) {
				this.registerReceiver(receiver, filter);
				registered = true;
			}
	
			
			// The RemoteViews object is made once, so a path below that sets no button state
			// keeps the state shown before.
			if (remoteViews == null) {
				remoteViews = new RemoteViews(this.getPackageName(),R.layout.serversman_widget_2x1);
			}
			LogUtil.d("widget", "Action:"+intent.getAction());
			
			// connectState codes used here: 0 unknown, 1 logged out, 2 login started, 3 logged in,
			// 4 logout started. A click while in 2 or 4 matches no branch, so it waits for the
			// receiver to report a result.
			if ("com.lorberex.serversman.ACTION_CLICK_ELSW".equals(intent.getAction())) {
				//sure login
				if (connectState == 3){
					if(checkServersManService()){
						LogUtil.d("widget", "Logout- Lighttpd alive");
						Intent serviceIntent = new Intent(this, ServersManLighttpdService.class);
						this.stopService(serviceIntent);
						remoteViews.setTextViewText(R.id.Button01, getString(R.string.logouting));
						connectState = 4;
					}else{
						LogUtil.d("widget", "Logout- Lighttpd not alive");
						remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.gray);
						remoteViews.setTextViewText(R.id.Button01, getString(R.string.login));
						manager.updateAppWidget(thisWidget, remoteViews);
						connectState = 1;
						LogUtil.d("widget", "set state LOGOUT-");
					}
					
				//sure logout	
				}else if(connectState == 1){
					// A running server means the login already happened, so only the display
					// catches up. Otherwise autoLogin_logic starts a login and the state waits at
					// 2.
					if(checkServersManService()){
						LogUtil.d("widget", "Login- Lighttpd alive");
						remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.blue);
						remoteViews.setTextViewText(R.id.Button01, getString(R.string.logout));
						manager.updateAppWidget(thisWidget, remoteViews);
						connectState = 3;
						LogUtil.d("widget", "set state LOGIN-");
					}else{
						LogUtil.d("widget", "Login- Lighttpd not alive");
						ServersManMain.autoLogin_logic(this);
						remoteViews.setTextViewText(R.id.Button01, getString(R.string.logging));
						connectState = 2;
					}
					
				//unsure, first condition	
				}else if(connectState == 0){
					// On the first click the state is unknown, so whether the service is running
					// decides between logged in and logged out, without starting or stopping
					// anything.
					if(checkServersManService()){
						LogUtil.d("widget", "Init- Lighttpd alive");
						remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.blue);
						remoteViews.setTextViewText(R.id.Button01, getString(R.string.logout));
						manager.updateAppWidget(thisWidget, remoteViews);
						connectState = 3;
						LogUtil.d("widget", "set state LOGIN--");
					}else{
						LogUtil.d("widget", "Init- Lighttpd not alive");
						LogUtil.d("widget", "Logout- Lighttpd not alive");
						remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.gray);
						remoteViews.setTextViewText(R.id.Button01, getString(R.string.login));
						manager.updateAppWidget(thisWidget, remoteViews);
						connectState = 1;
						LogUtil.d("widget", "set state LOGOUT--");
					}
				}
			} else if( "com.lorberex.serversman.ACTION_CLICK_TOP".equals(intent.getAction()) ){
				//go to ServersMan Main
				Intent intentMain = new Intent(this, ServersManMain.class);
				intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intentMain);
			}

			//click event
			Intent buttonIntent = new Intent();
			buttonIntent.setAction("com.lorberex.serversman.ACTION_CLICK_ELSW");
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, buttonIntent,0);
			remoteViews.setOnClickPendingIntent(R.id.Button01, pendingIntent);
			buttonIntent = new Intent();
			buttonIntent.setAction("com.lorberex.serversman.ACTION_CLICK_TOP");
			pendingIntent = PendingIntent.getService(this, 0, buttonIntent,0);
			remoteViews.setOnClickPendingIntent(R.id.Button02, pendingIntent);
			// This final push also carries the label changes made on the paths that reach state 2
			// or 4, since those skip their own update.
			manager.updateAppWidget(thisWidget, remoteViews);
		}

		
	
		/**
		 * Walks all running services and returns true at the first one in this package whose short
		 * class name is ".ServersManLighttpdService". The leading dot appears because that class
		 * sits in the app's own package.
		 */
		private boolean checkServersManService(){
			boolean flag = false;
			final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        	List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        	for (ActivityManager.RunningServiceInfo service : services) {
        		if (service.service.getPackageName() != null){
	        		if (! service.service.getPackageName().equals("")){
	        			if(service.service.getPackageName().equals("com.lorberex.serversman")){
		                	final String running_service = service.service.getShortClassName();
		                	if (running_service.equals(".ServersManLighttpdService")) {
		                		return true;
		                	}
	        			}
	                }
        		}
            }
        	
        	return flag;
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onDestroy() {
			LogUtil.d("widget", "onDestroy");
			// When the service ends, the button falls back to the grey login look.
			remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.gray);
			remoteViews.setTextViewText(R.id.Button01, getString(R.string.login));
			manager.updateAppWidget(thisWidget, remoteViews);
			// The receiver is unregistered only if onStart registered it, because unregistering an
			// unknown receiver throws.
			if (registered) {
				unregisterReceiver(receiver);
			}
		}
		
		private class TextReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bun = intent.getExtras();
				boolean access_state 	= bun.getBoolean("access");
				boolean connect_state 	= bun.getBoolean("connect");
				boolean refresh_state 	= bun.getBoolean("refresh");
				boolean destroy_state 	= bun.getBoolean("destroy");
				boolean disconnect_state = bun.getBoolean("disconnect");
				
				// Only the connect and disconnect extras change the widget, and connect wins if
				// both are true. Absent booleans read as false, so a broadcast with neither leaves
				// the state unchanged.
				if(connect_state){
					remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.blue);
					remoteViews.setTextViewText(R.id.Button01, context.getString(R.string.logout));
					manager.updateAppWidget(thisWidget, remoteViews);
					LogUtil.d("widget", "set state LOGIN");
					connectState = 3;
				}else if(disconnect_state){
					remoteViews.setImageViewResource(R.id.Button01_under, R.drawable.gray);
					remoteViews.setTextViewText(R.id.Button01, context.getString(R.string.login));
					manager.updateAppWidget(thisWidget, remoteViews);
					connectState = 1;
					LogUtil.d("widget", "set state LOGOUT");
				}
				
			}
		}
	}

}
