/* Stand-in for every outside server the app talks to: serves the parts below on 127.0.0.1. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every outside server the app talks to (account server, relay, Twitter, URL
 * shortener, market, bump server). stubs/hosts points their names at 127.0.0.1; this one
 * program listens there on ports 80, 8080 and 443 (with the key the build makes, whose file is
 * also the JVM's trust store) and hands each request to the part registered for its Host header
 * and path. Every part keeps its state in memory.
 */
public class StubServer {
	private static final int[] PORTS = { 80, 8080 };
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();
	private static final List<Object[]> routes = new ArrayList<Object[]>();
	private static final List<HttpServer> servers = new ArrayList<HttpServer>();

	/**
	 * Starts the servers once; later calls do nothing.
	 */
	public static synchronized void start() throws Exception {
		if (!servers.isEmpty()) {
			return;
		}
		AccountServer.register();
		TwitterServer.register();
		RelayServer.register();
		BumpServer.register();
		MarketServer.register();
		HttpHandler root = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				dispatch(ex);
			}
		};
		for (int port : PORTS) {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			s.createContext("/", root);
			s.start();
			servers.add(s);
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", root);
		https.start();
		servers.add(https);
	}

	/**
	 * Requests for host (any host when null) whose path starts with prefix go to handler; the
	 * first match in order of registration wins.
	 */
	public static void route(String host, String prefix, HttpHandler handler) {
		routes.add(new Object[] { host, prefix, handler });
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		try {
			for (Object[] r : routes) {
				if ((r[0] == null || r[0].equals(host)) && path.startsWith((String) r[1])) {
					((HttpHandler) r[2]).handle(ex);
					return;
				}
			}
			reply(ex, 404, "not found");
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("javax.net.ssl.trustStore");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A random string of letters and digits. */
	public static String token(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/**
	 * The query string's and a urlencoded body's fields together.
	 */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body(ex), StandardCharsets.UTF_8), map);
		}
		return map;
	}

	private static void parse(String s, Map<String, String> map) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	public static void reply(HttpExchange ex, int status, String text) throws IOException {
		reply(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
