/*
 * A started service that listens for UDP datagrams on a background thread and logs each one as
 * text. onStart spawns the listener thread; onDestroy closes the socket, which ends a blocked
 * receive and lets the loop exit.
 */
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

	/** The listener's socket, closed when the service ends so its thread stops and the port is free. */
	private DatagramSocket listener;
    
    
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtil.d("TTTT", "listen Service start ....");
		// the receive loop blocks, so it runs on a thread of its own
		new Thread(new Runnable() {
			public void run() {
        DatagramSocket ds;
		try {
			// Binding fails if the port is already taken, for example by the thread of an earlier
			// onStart, and this thread then just returns.
			ds = new DatagramSocket(8888);
		} catch (SocketException e1) {
			ds = null;
			e1.printStackTrace();
			return;
		}
		listener = ds;
        //UDP 
        byte[] buffer = new byte[1024];
        // One 1024-byte packet is reused for every receive, so longer datagrams are truncated to
        // that size.
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);        
        while(!ds.isClosed()){
        	LogUtil.d("TTTT", "receiveing ...");
        	try {
				ds.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
				// After close, receive throws and the isClosed check then ends the loop.
				continue;
			}
        	LogUtil.d("TTTT",  new String(packet.getData(), 0, packet.getLength())); 
        }
			}
		}).start();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onDestroy(){
		super.onDestroy();
		LogUtil.d("TTTT", "onDestory ListenService");
		if (listener != null) {
			listener.close();
		}
	}
	private void startServersMan(Socket s){
		
		LogUtil.d("TTTT", "start serversMan Activityi");
	}
	
}
