package com.bumptech.bumpapi.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BumpServer;
import stubs.StubServer;

/**
 * The bump library's example: a calling app asks for a bump, two phones bump each other, both
 * users confirm, and each phone prints its result. This run is one phone (Alice); it starts
 * the stand-ins and the second phone (Bob) as a JVM of its own, which runs this class again
 * with -Dbump.second=true. Run with:
 *
 * mvn -q test -Dtest=BumpExample -Dsurefire.failIfNoSpecifiedTests=false
 *
 * -Dbump.name and -Dbump.answer (yes or no) set this phone's user and answer, -Dbump.other the
 * second phone's user (empty for none: then another run must bring the second phone).
 */
@RunWith(RobolectricTestRunner.class)
public class BumpExample {

	/** The system properties a phone's JVM needs to reach the stand-ins. */
	private static final String[] PASSED_ON = { "jdk.net.hosts.file", "javax.net.ssl.trustStore",
			"javax.net.ssl.trustStorePassword", "java.library.path", "robolectric.usePreinstrumentedJars" };

	@Test
	public void run() throws Exception {
		boolean second = Boolean.getBoolean("bump.second");
		SecondPhone other = null;
		if (!second) {
			StubServer.start();
			String otherName = System.getProperty("bump.other", "Bob");
			if (!otherName.isEmpty()) {
				other = new SecondPhone(otherName, true);
			}
		}
		BumpPhone phone = new BumpPhone(System.getProperty("bump.name", "Alice"));
		phone.play(BumpServer.APP_KEY, !"no".equals(System.getProperty("bump.answer")), 120000);
		// the goodbye goes out in the background
		BumpPhone.pause(1000);
		if (other != null) {
			System.out.print(other.finish(60));
		}
	}

	/** A second phone: this example in a JVM of its own, its lines read as it goes. */
	public static class SecondPhone {
		private final Process process;
		private final StringBuffer lines = new StringBuffer();
		private final Thread reader;

		public SecondPhone(String name, boolean yes) throws IOException {
			List<String> cmd = new ArrayList<String>();
			cmd.add(System.getProperty("java.home") + "/bin/java");
			for (String p : PASSED_ON) {
				if (System.getProperty(p) != null) {
					cmd.add("-D" + p + "=" + System.getProperty(p));
				}
			}
			cmd.add("-Dbump.second=true");
			cmd.add("-Dbump.name=" + name);
			cmd.add("-Dbump.answer=" + (yes ? "yes" : "no"));
			cmd.add("-cp");
			cmd.add(System.getProperty("java.class.path"));
			cmd.add(JUnitCore.class.getName());
			cmd.add(BumpExample.class.getName());
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			reader = new Thread() {
				public void run() {
					try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
						for (String line; (line = in.readLine()) != null;) {
							if (line.startsWith("[") || line.contains("Exception") || line.startsWith("Tests run")) {
								lines.append(line).append('\n');
							}
						}
					} catch (IOException e) {
						lines.append(e).append('\n');
					}
				}
			};
			reader.start();
		}

		/** Waits for the phone's run to end (ending it after seconds) and returns its lines. */
		public String finish(long seconds) throws InterruptedException {
			if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
			reader.join(5000);
			return lines.toString();
		}
	}
}
