/*
 * Shows the device's IPv4 and IPv6 addresses and two links that open web pages in a browser. When
 * the network check reports DISCONNECTED, both addresses show the network-error text. Otherwise
 * each shows its address, or that text when the address is empty. The IPv6 label then reads global
 * or virtual depending on whether the saved location is V6. The IPv6 field is blanked whenever the
 * server service is not found among the running services.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorberex.serversman.util.Util;

import java.util.List;

public class Information extends Activity {

	TextView aboutServersman = null;
	TextView info_support = null;

	ImageView logo_main = null;
	ImageView logo_music = null;
	ImageView logo_setting = null;
	ImageView logo_about = null;

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is OK from the start, so the caller sees RESULT_OK however the screen is
		// left.
		setResult(RESULT_OK);
		setContentView(R.layout.information);
		TextView ipv4address = (TextView) findViewById(R.id.ipv4address);
		TextView ipv6address = (TextView) findViewById(R.id.ipv6address);

		Util.checkNetworkType(this);
		State wifi = Util.checkNetwork(this);
		if (wifi == State.DISCONNECTED) {
			ipv4address.setText(R.string.info_network_error);
			ipv6address.setText(R.string.info_network_error);
		} else {
			String ip = Util.getIpAddr();
			if (ip == null || ip.equals("")){			
				ipv4address.setText(R.string.info_network_error);
			}else{
				ipv4address.setText(ip);
			}
			
			String ipv6 = ServersMan_Util.getipv6addr();
			if (ipv6 == null || ipv6.equals("")){			
				ipv6address.setText(R.string.info_network_error);
			}else{
				ipv6address.setText(ipv6);
			}
			
			TextView text_ipv6 = (TextView) findViewById(R.id.text_ipv6);
			android.content.SharedPreferences settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
			String loc = settings.getString("location", "");
			// Any value other than exactly V6, including the empty default, gives the virtual
			// label.
			if(loc.equals("V6")){
				text_ipv6.setText(R.string.info_global_ipv6address);
			}else{
				text_ipv6.setText(R.string.info_vitual_ipv6address);
			}
		}
		
		// Runs in both branches, so even the error text is cleared when the service is not
		// running.
		if(!checkServersManService())
			ipv6address.setText("");

		aboutServersman = (TextView) findViewById(R.id.about_serversman);
		aboutServersman.setTextColor(Color.BLUE);
		aboutServersman.setOnClickListener(mGoAbout);

		info_support = (TextView) findViewById(R.id.info_support);
		info_support.setTextColor(Color.BLUE);
		info_support.setOnClickListener(mGoSupport);
	}

	/**
	 * Finishes this screen when an activity started with request code 0 returns RESULT_OK; other
	 * results are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch( resultCode ) {
		case RESULT_OK:
			if(requestCode == 0) {
				finish();
			}
			break;
		case RESULT_CANCELED:
		default:
			break;
		}
	}

	private OnClickListener mGoAbout = new OnClickListener() {
		public void onClick(View v) {
			// Turning the link red marks it as visited.
			aboutServersman.setTextColor(Color.RED);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=XR6aL8CNcTk"));
			startActivity(myIntent); 
		}
	};     

	private OnClickListener mGoSupport = new OnClickListener() {
		public void onClick(View v) {
			info_support.setTextColor(Color.RED);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/support.jsp"));
			startActivity(myIntent); 
		}
	};     

	/**
	 * Scans every running service and returns true on the first one whose package is this app's
	 * and whose short class name is .ServersManLighttpdService.
	 */
	private boolean checkServersManService(){
		ActivityManager act = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<RunningServiceInfo> d = act.getRunningServices(Integer.MAX_VALUE);

		int cnt =0;
		while(cnt < d.size()){
			if(d.get(cnt).service.getPackageName() != null &&
					!d.get(cnt).service.getPackageName().equals("") &&
					d.get(cnt).service.getPackageName().equals("com.lorberex.serversman") &&
					d.get(cnt).service.getShortClassName().equals(".ServersManLighttpdService")){
				return true;
			}
			cnt++;
		}
		return false; 
	}

}
