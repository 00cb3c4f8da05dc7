/* Stand-in for the bump pairing server (look-up and record exchange). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the bump server of the bump pairing library (com.bumptech.bumpapi).
 * The look-up www.lookup.example/servernameA1 answers "servername,servertime": the URL of the
 * record exchange (bump.lookup.example/exchange) and the server's clock in seconds. Phones post
 * their records there as multipart form fields (bumpid always, the others when they changed)
 * and get back records in the framing InternetComms reads: "AA", the header's length plus one
 * in 8 digits, a separator, the header "name,bytes;name,bytes...", a separator, the values one
 * after another. Every answer has "servertime"; the other records are events, each sent once.
 * Two phones of one API key whose bumps fall within WINDOW seconds of each other (their bump
 * times put on the server's clock with the offsets the phones measured) are paired: each gets
 * "otheruser" (the other's name), then "otherconfirm" 1 or 0 when the other confirms, rejects
 * or leaves ("goodbye") before both confirmed. A bump left unmatched for NO_MATCH_AFTER seconds
 * gets "nomatch". A hello with a key not in keys gets "apierror" 1; with a library older than
 * MIN_VERSION, "apierror" 2. APP_KEY is the key issued to this app.
 */
public class BumpServer implements HttpHandler {
	public static final String LOOKUP_HOST = "www.lookup.example";
	public static final String HOST = "bump.lookup.example";
	public static final String EXCHANGE = "/exchange";
	public static final String APP_KEY = "3f9c2a7e51d84b06a1e2c9d4b7f80a13";
	static final double WINDOW = 1.0;
	static final double NO_MATCH_AFTER = 2.0;
	static final double MIN_VERSION = 0.3;

	/** One phone, known by its bumpid. */
	static class Client {
		final String id;
		String name = "";
		String key;
		String version;
		double offset;
		String lastBump = "";
		/** Server time of a bump waiting for its match, or -1. */
		double bumpAt = -1;
		Client partner;
		boolean confirmed;
		/** Both sides confirmed: leaving no longer cancels. */
		boolean connected;
		final List<String[]> events = new ArrayList<String[]>();

		Client(String id) {
			this.id = id;
		}

		void send(String name, String value) {
			events.add(new String[] { name, value });
		}
	}

	static final Set<String> keys = new HashSet<String>();
	static final Map<String, Client> clients = new HashMap<String, Client>();

	static void register() {
		keys.add(APP_KEY);
		StubServer.route(LOOKUP_HOST, "/servernameA1", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				StubServer.reply(ex, 200, "http://" + HOST + EXCHANGE + "," + time(now()));
			}
		});
		StubServer.route(HOST, EXCHANGE, new BumpServer());
	}

	static double now() {
		return System.currentTimeMillis() / 1000.0;
	}

	static String time(double t) {
		return String.format("%.3f", t);
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = fields(ex);
		List<String[]> answer = new ArrayList<String[]>();
		synchronized (BumpServer.class) {
			double now = now();
			answer.add(new String[] { "servertime", time(now) });
			String id = f.get("bumpid");
			if (id != null) {
				Client c = clients.get(id);
				if (c == null) {
					c = new Client(id);
					clients.put(id, c);
				}
				update(c, f, now);
				answer.addAll(c.events);
				c.events.clear();
			}
		}
		StubServer.reply(ex, 200, "application/octet-stream", frame(answer));
	}

	private static void update(Client c, Map<String, String> f, double now) {
		if (f.containsKey("myname")) {
			c.name = f.get("myname");
		}
		if (f.containsKey("apikey")) {
			c.key = f.get("apikey");
		}
		if (f.containsKey("bumpversion")) {
			c.version = f.get("bumpversion");
		}
		if (f.containsKey("minoffset") && f.containsKey("maxoffset")) {
			c.offset = (Double.parseDouble(f.get("minoffset")) + Double.parseDouble(f.get("maxoffset"))) / 2;
		}
		if ("1".equals(f.get("hello"))) {
			if (c.key == null || !keys.contains(c.key)) {
				c.send("apierror", "1");
			} else if (c.version == null || version(c.version) < MIN_VERSION) {
				c.send("apierror", "2");
			}
		}
		String bumps = f.get("bumptimes");
		if (bumps != null && c.partner == null) {
			String[] times = bumps.trim().split(" +");
			String last = times[times.length - 1];
			if (!last.isEmpty() && !last.equals(c.lastBump)) {
				c.lastBump = last;
				c.bumpAt = Double.parseDouble(last) + c.offset;
				match(c);
			}
		}
		String confirm = f.get("confirm");
		if (confirm != null && c.partner != null) {
			Client other = c.partner;
			if (confirm.equals("1")) {
				c.confirmed = true;
				other.send("otherconfirm", "1");
				if (other.confirmed) {
					c.connected = true;
					other.connected = true;
				}
			} else {
				other.send("otherconfirm", "0");
				unpair(c);
			}
		}
		if ("1".equals(f.get("goodbye"))) {
			if (c.partner != null && !c.connected) {
				c.partner.send("otherconfirm", "0");
				unpair(c);
			}
			clients.remove(c.id);
		}
		if (c.bumpAt >= 0 && now - c.bumpAt > NO_MATCH_AFTER) {
			c.bumpAt = -1;
			c.send("nomatch", "1");
		}
	}

	/** Pairs c with a phone of the same key whose bump waits within WINDOW of c's. */
	private static void match(Client c) {
		for (Client d : clients.values()) {
			if (d != c && d.partner == null && d.bumpAt >= 0 && Math.abs(d.bumpAt - c.bumpAt) <= WINDOW
					&& d.key != null && d.key.equals(c.key)) {
				c.partner = d;
				d.partner = c;
				c.bumpAt = -1;
				d.bumpAt = -1;
				c.confirmed = d.confirmed = c.connected = d.connected = false;
				c.send("otheruser", d.name);
				d.send("otheruser", c.name);
				return;
			}
		}
	}

	private static void unpair(Client c) {
		c.partner.partner = null;
		c.partner = null;
	}

	/** The number after "API" in a version such as G_API0.3. */
	private static double version(String v) {
		int i = v.indexOf("API");
		try {
			return Double.parseDouble(v.substring(i + 3));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The posted multipart form's fields, by name. */
	static Map<String, String> fields(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = type == null ? null : Pattern.compile("boundary=(\\S+)").matcher(type);
		if (m == null || !m.find()) {
			return map;
		}
		// ISO-8859-1 keeps one char a byte, so values can be cut out and decoded as UTF-8
		String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (String part : body.split("--" + Pattern.quote(m.group(1)))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			Matcher n = name.matcher(part.substring(0, head));
			if (n.find()) {
				String value = part.substring(head + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				map.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Records in InternetComms' framing. */
	static byte[] frame(List<String[]> records) {
		StringBuilder header = new StringBuilder();
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		for (String[] r : records) {
			byte[] v = r[1].getBytes(StandardCharsets.UTF_8);
			header.append(header.length() == 0 ? "" : ";").append(r[0]).append(',').append(v.length);
			values.write(v, 0, v.length);
		}
		byte[] h = header.toString().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] start = ("AA" + String.format("%08d", h.length + 1) + "\n").getBytes(StandardCharsets.UTF_8);
		out.write(start, 0, start.length);
		out.write(h, 0, h.length);
		out.write('\n');
		byte[] v = values.toByteArray();
		out.write(v, 0, v.length);
		return out.toByteArray();
	}
}
