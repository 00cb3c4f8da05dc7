/*
 * Tests the remote start path. After sign-up, the stationed and connectivity services are run. UDP
 * "START" packets sent to port 8888 on loopback then make the app start remoteStart, which leads
 * to a ServersManMain that finishes at once. Running the lighttpd service after that serves the
 * node's page. The test also sends a Wi-Fi disconnect broadcast and waits for it to show in the
 * ElLog file. Once the services stop, their connectivity receiver is gone and port 8888 can be
 * bound again.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteStartTest extends ServerTestBase {

	/**
	 * Reads the whole log file under the app directory; it throws while the file does not exist
	 * yet.
	 */
	private static String elLog() throws Exception {
		return ServersMan_Util.readStream(new FileInputStream(ServersMan_Util.appDirectory + "/" + ElLog.LOGFILE));
	}

	@Test
	public void udpStartServesAndWifiChangesAreLogged() throws Exception {
		signUp(false);
		Robolectric.buildActivity(ServersManMain.class).setup();
		runServices(stationedService.class, ConnectivityManagerService.class);
		assertTrue(ServersMan_Util.stationedServiceIsStart && ServersMan_Util.ConnectivityManagerServiceStart);

		Application app = (Application) context();
		byte[] start = "START".getBytes();
		// the listener binds on a thread of its own: send until it answers
		try (DatagramSocket udp = new DatagramSocket()) {
			// Up to 20 tries half a second apart, so the test fails after about ten seconds with
			// no answer.
			for (int i = 0; shadowOf(app).peekNextStartedActivity() == null; i++) {
				assertTrue("no remote start", i < 20);
				udp.send(new DatagramPacket(start, start.length, InetAddress.getLoopbackAddress(), 8888));
				Thread.sleep(500);
				// Idling the main looper lets the listener's request to start an activity take
				// effect.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		Intent remote = shadowOf(app).getNextStartedActivity();
		assertEquals(remoteStart.class.getName(), remote.getComponent().getClassName());
		start(remote);
		Intent next = shadowOf(app).getNextStartedActivity();
		// Several packets may have reached the listener before the first answer, so repeated
		// remoteStart launches are skipped.
		while (next.getComponent().getClassName().equals(remoteStart.class.getName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		ServersManMain main = start(next);
		// Reached by a remote start, the main screen finishes instead of staying open.
		assertTrue(main.isFinishing());
		runServices(ServersManLighttpdService.class);
		idleUntil(this::serving);
		assertTrue(get("/" + node + "/").startsWith("200"));

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		// The type name is set by hand so the logged line reads "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		idleUntil(() -> {
			try {
				return elLog().contains("WIFI IS DISCONNECTED");
			} catch (Exception e) {
				return false;
			}
		});
		// once the services end, their receiver and port are free
		stopServices();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
		// Binding the port throws if the listener still holds it.
		new DatagramSocket(8888).close();
	}
}
