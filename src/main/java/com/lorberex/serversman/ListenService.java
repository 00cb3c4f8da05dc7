package com.lorberex.serversman;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorberex.serversman.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

public class ListenService extends Service {
        
	public static Context con1;
	
	public static final String START_ACTION = "start";
    
    
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtil.d("TTTT", "listen Service start ....");
        
        DatagramSocket ds;
		try {
			ds = new DatagramSocket(8888);
		} catch (SocketException e1) {
			ds = null;
			e1.printStackTrace();
		}
        //UDP 
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);        
        while(true){
        	LogUtil.d("TTTT", "receiveing ...");
        	try {
				ds.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	LogUtil.d("TTTT",  new String(packet.getData(), 0, packet.getLength())); 
        }
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onDestroy(){
		super.onDestroy();
		LogUtil.d("TTTT", "onDestory ListenService");
	}
	private void startServersMan(Socket s){
		
		LogUtil.d("TTTT", "start serversMan Activityi");
	}
	
}
