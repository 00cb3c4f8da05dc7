package com.bumptech.bumpapi;

import static org.junit.Assert.assertEquals;

import com.lorberex.serversman.TestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BumpServer;

/**
 * The bump library's link to its server on answers the bump server stand-in does not give, and
 * its string helper.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetCommsTest extends TestBase {

	@Test
	public void replaceAllKeepsAReplacementHoldingThePattern() {
		assertEquals("a%25b%25", StringUtil.replaceAll("a%b%", "%", "%25"));
		assertEquals("ab", StringUtil.replaceAll("ab", "", "-"));
	}

	@Test
	public void sendingGoesOnAfterEmptyAndBadAnswers() throws Exception {
		// a server that answers twice with no records, then with no header at all
		AtomicInteger answers = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = (answers.incrementAndGet() <= 2 ? "AA00000000\n" : "<html></html>").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		BumpDataManager data = BumpDataManager.getFreshInstance();
		data.setHardwareAdapter(new AndroidHardwareAdapter(context()));
		data.setRecString("bumpid", "350000000000001");
		data.setRecString("servername", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		InternetComms comms = InternetComms.getFreshInstance();
		comms.networkOn();
		try {
			// the third bad answer sends it to the look-up, which names the stand-in's server
			idleUntil(() -> data.getRecString("servername").startsWith("http://" + BumpServer.HOST));
			assertEquals(5, answers.get());
		} finally {
			comms.networkOff();
			server.stop(0);
		}
	}
}
