/*
 * Background service that listens on UDP port 8888 for a datagram reading "START". When one
 * arrives and ServersManLighttpdService from this package is not running, it broadcasts the
 * "com.lorberex.serversman.action.REMOTE" action. ServersMan_Util.stationedServiceIsStart tracks
 * whether the service is running, and onDestroy closes the socket so the listening thread ends.
 */
package com.lorberex.serversman;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberex.serversman.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

public class stationedService extends Service {
    /** The listener's socket, closed when the service ends so its thread stops and the port is free. */
    private DatagramSocket listener;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start launches a new thread, but only one can bind the port, so later threads exit
        // at once.
        ServersMan_Util.stationedServiceIsStart = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(8888);
                } catch (SocketException e) {
                    // the port is still held, by the listener of an earlier start
                    e.printStackTrace();
                    return;
                }
                listener = socket;
                // A single 1024-byte buffer is reused for every datagram, so longer datagrams are
                // cut off.
                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                // After onDestroy closes the socket, receive throws, and the continue comes back
                // here, where isClosed ends the loop.
                while (!socket.isClosed()) {
                    LogUtil.d("TTTT", "receiveing ...");
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Decoded with the platform's default charset; the match is exact and
                    // case-sensitive, so "START\n" or "start" is ignored.
                    String str = new String(packet.getData(), 0, packet.getLength());
                    LogUtil.d("TTTT", str);
                    if (str.equals("START")) {

                        LogUtil.d("TTTT", "is START");
                        if (!checkServersManService()) {
                            LogUtil.d("TTTT", "start activity");
                            Intent it = new Intent();
                            it.setAction("com.lorberex.serversman.action.REMOTE");
                            sendBroadcast(it);
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Returns true only if a running service has this package name and the short class name
     * ".ServersManLighttpdService".
     */
    private boolean checkServersManService() {
        ActivityManager mAM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> taskList = mAM.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo task : taskList) {
            if (task.service.getPackageName() != null && !task.service.getPackageName().equals("")) {
                if (task.service.getPackageName().equals("com.lorberex.serversman")) {
                    if (task.service.getShortClassName().equals(".ServersManLighttpdService")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ServersMan_Util.stationedServiceIsStart = false;
        if (listener != null) {
            listener.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start requests.
        return null;
    }
}
