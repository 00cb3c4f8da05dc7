package com.lorberex.serversman;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.lorberex.serversman.util.Globals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AccountServer;

/**
 * What the tests of the phone's server share: a signed-up account, the system's part in running
 * the services the app starts and stops, and HTTP to the phone's server on 127.0.0.1:8888.
 */
public abstract class ServerTestBase extends TestBase {
	protected String node;
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();

	@After
	public void stopServices() {
		for (ServiceController<? extends Service> sc : new ArrayList<ServiceController<? extends Service>>(running.values())) {
			sc.destroy();
		}
		running.clear();
		ServersManLighttpdService.stopHttpd();
	}

	/** An account as ServersManSignup2 leaves it: the prefs it writes and the app's folders. */
	protected void signUp(boolean autologin) {
		AccountServer.Account a = AccountServer.addAccount("owner@example.com", "secret1", "android");
		node = a.nodes.get(0).snhost;
		prefs().edit().putString("mail_addr", a.mail).putString("password", a.password)
				.putString("egid_password", a.password).putString("name", "Owner")
				.putString("egid", a.nodes.get(0).egid).putString("snhost", node)
				.putString("broken", AccountServer.BROKER).putBoolean("autologin", autologin)
				.putBoolean("webaccess", true).putBoolean("gps", true).putBoolean("index_autogenerate", true)
				.putBoolean("index_photo", true).putBoolean("index_movie", true).putBoolean("index_music", true)
				.putBoolean("index_twitter", true).putBoolean("index_gps", true)
				.putBoolean("index_message", false).putBoolean("index_vibration", false).commit();
		ServersMan_Util.setSharedPreference(context());
		ServersMan_Util.createAppDirectory(context(), node);
	}

	/**
	 * The system's part: destroys the services that stopped themselves, runs each start the app
	 * asked for of the given services (creating a service on its first start), destroys those it
	 * stopped, and keeps the running list that ActivityManager reports. Starts of other services
	 * are dropped.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	protected final void runServices(Class<? extends Service>... only) throws Exception {
		List<Class<? extends Service>> wanted = Arrays.asList(only);
		Context app = context();
		for (String name : new ArrayList<String>(running.keySet())) {
			if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
				running.remove(name).destroy();
				listRunning();
			}
		}
		Intent i;
		while ((i = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
			ComponentName c = component(i);
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(c.getClassName());
			if (!wanted.contains(cls)) {
				continue;
			}
			ServiceController<? extends Service> sc = running.get(c.getClassName());
			if (sc == null) {
				sc = Robolectric.buildService(cls, i).create();
				running.put(c.getClassName(), sc);
				listRunning();
			}
			sc.withIntent(i).startCommand(0, 1);
		}
		while ((i = shadowOf((android.app.Application) app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> sc = running.remove(component(i).getClassName());
			if (sc != null) {
				listRunning();
				sc.destroy();
			}
		}
	}

	private static ComponentName component(Intent i) {
		if (i.getComponent() != null) {
			return i.getComponent();
		}
		return new ComponentName(context(), context().getPackageManager().resolveService(i, 0).serviceInfo.name);
	}

	private void listRunning() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(context().getPackageName(), name);
			list.add(info);
		}
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	/** Logs in as the widget does and waits until the phone serves. */
	protected void startServer() throws Exception {
		ServersManMain.autoLogin_logic(context());
		runServices(ServersManLighttpdService.class);
		idleUntil(this::serving);
	}

	protected boolean serving() {
		return ServersMan_Util.getipv6addr().length() > 0;
	}

	/** An answer of the phone's server, or of the URL that path gives in full: "<status> <body>". */
	protected static String http(String method, String path, String account, String type, byte[] body) throws Exception {
		URL url = path.startsWith("http") ? new URL(path) : new URL("http://127.0.0.1:8888" + path);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (account != null) {
			con.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", type);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return code + " " + out.toString("UTF-8");
	}

	protected static String get(String path) throws Exception {
		return http("GET", path, null, null, null);
	}
}
