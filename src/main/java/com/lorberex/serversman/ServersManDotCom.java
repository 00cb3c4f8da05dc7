/*
 * Shows the saved account's mail address and public page link, then fills a server-info text
 * template with the addresses the server can be reached at. The address chosen depends on the
 * network state: nothing when disconnected, a mobile-data label on 3G, and the device's own IP on
 * port 8080 otherwise. The skip button just closes the screen.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServersManDotCom extends Activity {

	SharedPreferences settings;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serversmandotcom);
        
        TextView com_mailaddr = (TextView)findViewById(R.id.com_mailaddr);
        TextView com_nodename = (TextView)findViewById(R.id.com_nodename);
        TextView com_server_info = (TextView)findViewById(R.id.com_server_info);
        TextView com_account_info = (TextView)findViewById(R.id.com_account_info);
        
        Button skipbutton = (Button)findViewById(R.id.skipbutton);
        skipbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
        
        // Every screen opens this same preferences file by name, so the
        // keys read here must match the ones written elsewhere.
        settings = getSharedPreferences(Globals.PREFERENCES_FILE, MODE_PRIVATE);
        String mailaddr = settings.getString("mail_addr","");
		String nodename = settings.getString("snhost", "");
 
        com_mailaddr.setText(mailaddr);
        // The public link is built from the fixed host and the stored node name; an empty node
        // name leaves a link ending in a slash.
        com_nodename.setText("http://" + "serversman.net" + "/" + nodename);

         
        
        String apache_conf = this.getString(R.string.com_server_info);
        String networkType = null;
        String redirectUrl = null;
        String redirectUrl2 =null;
        
        int netType = Util.checkNetworkType(this);
        NetworkInfo.State NetworkStat = Util.checkNetwork(this);
        // A disconnected state leaves redirectUrl null, which sends the code to the not-connected
        // text below.
        if (NetworkStat == NetworkInfo.State.DISCONNECTED) {
        	
        } else{
        	// mobile data connection
        	if(netType == Globals.IS3G){
        		networkType = this.getString(R.string.info_network_3g);
        	}else{
        		redirectUrl = "http://" + Util.getIpAddr() + ":8080" + "/" + nodename;
        	}
        	// On 3G the label stands in place of a URL, so the template shows the network type
        	// instead of an address.
        	if (networkType != null)
        		redirectUrl = networkType;
        }
        // The second address, on the fixed host and port 8080, is shown only when the first one
        // was set; otherwise both placeholders get the same not-connected text.
        if (redirectUrl != null) {
        	redirectUrl2 = "http://" + "serversman.net" + ":8080" + "/" + nodename;
        } else{
        	redirectUrl = this.getString(R.string.com_server_notconnect);
        	redirectUrl2 = this.getString(R.string.com_server_notconnect);
        }
        	
        // The template's $ip and $v6 markers are replaced with the two values, and both are
        // non-null by this point.
        String replacement = 
        	apache_conf
			.replace("$ip", redirectUrl)
			.replace("$v6", redirectUrl2);

			
        com_server_info.setText(replacement);
        com_account_info.setText(settings.getString("mail_addr",""));
    }

	private StringBuffer readHtml(InputStream ins) {
		StringBuffer strBuf = new StringBuffer("");
		try {
			InputStreamReader reader = new InputStreamReader(ins, "UTF-8");
			BufferedReader bufReader = new BufferedReader(reader);
			int c = ' ';
			while ((c = bufReader.read()) != -1) {
				strBuf.append((char) c);
			}
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strBuf;
	}
}
