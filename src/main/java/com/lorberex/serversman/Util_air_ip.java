/*
 * Writes ip.html into the AirDisplay folder from the raw ip template, with blank lines dropped and
 * the current IPv4 and IPv6 addresses filled in. refreshIpaddress stores both addresses in static
 * fields that IpHtml reads, so calling IpHtml alone uses the last stored values.
 */
package com.lorberex.serversman;

import android.content.Context;
import android.content.res.Resources;

import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util_air_ip {
	
	private static String localip;
	private static String localipv6;
	
	public static void refreshIpaddress(Context con, String no_record){
		
		
		//LocalIpAddress
		localip = Util.getIpAddr();
		localipv6 = ServersMan_Util.getipv6addr();
		
		LogUtil.d("localip", localip);
		LogUtil.d("localipv6", localipv6);
		IpHtml(con);
		

	}

	public static void IpHtml(Context con) {

		String filename = "ip.html";
		String FilePath = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/";
		
		ServersMan_Util.checkFolder(FilePath);
		StringBuffer buf = new StringBuffer();
		Resources res = con.getResources();
		buf = setImgHtml( res.openRawResource(R.raw.ip) );

		String data = buf.toString();
		// The two placeholders cannot match each other, since "@v6ip" does not contain "@ip", so
		// the order of the replacements does not matter. A null address makes replaceAll throw.
		data = data.replaceAll("@ip", localip);
		data = data.replaceAll("@v6ip", localipv6);
		
		ServersMan_Util.setFileWrite(FilePath, data, filename);
		
		buf = new StringBuffer();
		System.gc();
	}

	private static StringBuffer setImgHtml(InputStream instream) {
		
		StringBuffer str = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(instream));
			String line;
			while ((line = br.readLine()) != null) {
				if (line != null && !line.equals("")) {
					str.append(line);
					str.append("\n");
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}
	
}
