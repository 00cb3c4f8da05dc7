/*
 * Entry screen shown before the main screen. It loads two on/off settings into checkboxes and
 * writes each change straight back to the preferences file. The skip button opens ServersManMain
 * and closes this screen.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

public class ServersManDotCom_Start extends Activity {

	SharedPreferences settings;
	private CheckBox check_web;
	private CheckBox check_gps;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file is opened by its literal name, and the checkboxes' keys are read from and
        // written to this same file.
        settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
        
        String mailaddr = settings.getString("mail_addr","");
		String nodename = settings.getString("snhost", "");
        
        setContentView(R.layout.serversmandotcom_start);        
        
        check_web = (CheckBox)findViewById(R.id.web_check);
        check_gps = (CheckBox)findViewById(R.id.gps_check);
        // Both settings default to on when no value has been saved yet.
        check_web.setChecked(settings.getBoolean("webaccess", true));
        check_gps.setChecked(settings.getBoolean("gps", true));
        
        check_web.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when the click arrives, so isChecked gives the
				// new state to store.
				boolean checked = ((CheckBox) v).isChecked();
				SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("webaccess", checked);
                // commit writes synchronously, so the value is saved before the handler returns.
                editor.commit();
			}
	    });
        check_gps.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				// Reopens the same preferences file before editing; the result replaces the shared
				// field that the other handler also uses.
				settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("gps", checked);
                editor.commit();
			}
	    });
        
        
        Button skipbutton = (Button)findViewById(R.id.skipbutton);
        skipbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

                
                // The main screen is started before finish, so this screen leaves the back stack
                // and Back from the main screen does not return here.
                Intent intent = new Intent();
    			intent.setClass(ServersManDotCom_Start.this, ServersManMain.class);
    			startActivity(intent);
    			
    			finish();
			}});
        
        String apache_conf = this.getString(R.string.com_server_info);        
        String networkType = null;
        String redirectUrl = null;
        String redirectUrl2 =null;        
        int netType = Util.checkNetworkType(this);
        NetworkInfo.State networkState = Util.checkNetwork(this);
        if (networkState == NetworkInfo.State.DISCONNECTED) {
        	
        } else{
        	// mobile data connection
        	if(netType == Globals.IS3G){
        		networkType = this.getString(R.string.info_network_3g);
        	}else{
        		redirectUrl = "http://" + Util.getIpAddr() + ":8080" + "/" + nodename;
        	}
        	if (networkType != null)
        		redirectUrl = networkType;
        	if (redirectUrl != null) {
        		redirectUrl2 = "http://" + "serversman.net" + ":8080" + "/" + nodename;
        	} else{
        		redirectUrl = this.getString(R.string.com_server_notconnect);
        		redirectUrl2 = this.getString(R.string.com_server_notconnect);
        	}
        }
    }
}
