/* Stand-in for the relay (serversman.net) and the disk service (api.disk.serversman.net). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the relay (serversman.net) through which the user's other devices (nodes) are
 * reached, and for the disk service (api.disk.serversman.net/smapi/). A node of an AccountServer
 * account is reached at http://serversman.net:8080/<node>/ (also https://serversman.net/<node>/
 * and, for its upload folder, http://serversman.net/<node>/upload/); the disk at /smapi/ is the
 * node of suffix "disk" of the account the password belongs to. A node is online while online()
 * has given it a real folder, whose files it serves; otherwise it answers 503. Every call needs
 * Basic auth with the owning account's mail address and password (else 401):
 * <pre>
 *   GET  &lt;node&gt;/                                       200 (a ping; 401 without auth)
 *   GET  &lt;node&gt;/do?action=sn.file.getList&amp;path=/a/    the folder a, a line an entry:
 *                                                   "&lt;content type&gt;\t&lt;size&gt;\t&lt;modified ms&gt;\t&lt;name&gt;"
 *                                                   (folders: httpd/unix-directory, size 0)
 *   GET  &lt;node&gt;/do?action=sn.file.get&amp;path=/a/f       the file's bytes
 *   POST &lt;node&gt;/a/ (multipart, part "file")          stores the file in a; the disk takes
 *                                                   POST /smapi/upLoad/ with the folder in part "path"
 * </pre>
 * Files are sent at most at rate bytes a second (0: no limit), as a node's slow link would.
 * <p>
 * A phone that serves its own node tells the broker (AccountServer.BROKER) so with its egid and
 * the account's password: GET /announce?egid=&amp;password=&amp;port= while it serves, GET
 * /withdraw?egid=&amp;password= when it stops. Meanwhile every request for that node, also
 * through share.example and www.serversman.net, goes to the phone's server as it came (method,
 * path, query, headers, body) and its answer comes back as it is; the phone does the checks.
 */
public class RelayServer implements HttpHandler {
	public static final String HOST = "serversman.net";
	public static final String DISK_HOST = "api.disk.serversman.net";
	public static final String DISK = "/smapi/";
	public static final String DIR_TYPE = "httpd/unix-directory";
	private static final Map<String, File> online = new HashMap<String, File>();
	/** The phones serving their own node, by node: "address:port" of their server. */
	private static final Map<String, String> phones = new HashMap<String, String>();
	public static volatile int rate = 0;

	static void register() {
		RelayServer relay = new RelayServer();
		StubServer.route(HOST, "/", relay);
		StubServer.route(DISK_HOST, DISK, relay);
		StubServer.route("share.example", "/", relay);
		StubServer.route("www." + HOST, "/", relay);
		StubServer.route(AccountServer.BROKER, "/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				broker(ex);
			}
		});
	}

	/** The broker: a phone's node comes online (/announce) or goes (/withdraw); a wrong egid or password gets 401. */
	private static void broker(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.params(ex);
		String node = null;
		synchronized (AccountServer.class) {
			for (AccountServer.Account a : AccountServer.accounts.values()) {
				for (AccountServer.Node n : a.nodes) {
					if (n.egid.equals(q.get("egid")) && a.password.equals(q.get("password"))) {
						node = n.snhost;
					}
				}
			}
		}
		String path = ex.getRequestURI().getPath();
		if (node == null) {
			unauthorized(ex);
			return;
		}
		synchronized (RelayServer.class) {
			if (path.equals("/announce")) {
				phones.put(node, ex.getRemoteAddress().getAddress().getHostAddress() + ":" + q.get("port"));
			} else {
				phones.remove(node);
			}
		}
		send(ex, 200, "ok");
	}

	/** The node answers from now on, serving the files in folder. */
	public static synchronized void online(String node, File folder) {
		online.put(node, folder);
	}

	public static synchronized void offline(String node) {
		online.remove(node);
	}

	private static synchronized File folderOf(String node) {
		return online.get(node);
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String[] auth = credentials(ex);
		AccountServer.Account owner = null;
		String node = null;
		String rest;
		synchronized (AccountServer.class) {
			if (host.equals(DISK_HOST)) {
				rest = path.substring(DISK.length());
				AccountServer.Account a = auth == null ? null : AccountServer.accounts.get(auth[0]);
				if (a != null && a.password.equals(auth[1])) {
					owner = a;
					for (AccountServer.Node n : a.nodes) {
						if (n.suffix.equals("disk")) {
							node = n.snhost;
						}
					}
				}
				if (owner == null) {
					unauthorized(ex);
					return;
				}
			} else {
				String p = path.substring(1);
				int slash = p.indexOf('/');
				node = slash < 0 ? p : p.substring(0, slash);
				rest = slash < 0 ? "" : p.substring(slash + 1);
				for (AccountServer.Account a : AccountServer.accounts.values()) {
					for (AccountServer.Node n : a.nodes) {
						if (n.snhost.equals(node)) {
							owner = a;
						}
					}
				}
			}
		}
		String phone = phoneOf(node);
		if (phone != null && !host.equals(DISK_HOST)) {
			forward(ex, phone);
			return;
		}
		File root = node == null ? null : folderOf(node);
		if (owner == null || node == null) {
			send(ex, 404, "no such node");
		} else if (root == null) {
			send(ex, 503, "node offline");
		} else if (auth == null || !auth[0].equals(owner.mail) || !auth[1].equals(owner.password)) {
			unauthorized(ex);
		} else if (ex.getRequestMethod().equals("POST")) {
			upload(ex, root, host.equals(DISK_HOST) ? null : rest);
		} else {
			Map<String, String> q = StubServer.params(ex);
			String action = q.get("action");
			if (action == null) {
				send(ex, 200, "online");
			} else if (action.equals("sn.file.getList")) {
				list(ex, inside(root, q.get("path")));
			} else if (action.equals("sn.file.get")) {
				file(ex, inside(root, q.get("path")));
			} else {
				send(ex, 400, "no such action");
			}
		}
	}

	private static synchronized String phoneOf(String node) {
		return phones.get(node);
	}

	/** The request passed on to the phone's server, and its answer back. */
	private static void forward(HttpExchange ex, String phone) throws IOException {
		URI u = ex.getRequestURI();
		String query = u.getRawQuery() == null ? "" : "?" + u.getRawQuery();
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + phone + u.getRawPath() + query).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(ex.getRequestMethod());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			for (String v : h.getValue()) {
				c.addRequestProperty(h.getKey(), v);
			}
		}
		byte[] body = StubServer.body(ex);
		if (body.length > 0) {
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] data = in == null ? new byte[0] : in.readAllBytes();
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			if (h.getKey() != null && !h.getKey().matches("(?i)content-length|transfer-encoding|connection")) {
				ex.getResponseHeaders().put(h.getKey(), h.getValue());
			}
		}
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.getResponseBody().close();
	}

	/** The mail address and password of the request's Basic auth, or null. */
	private static String[] credentials(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("Basic ")) {
			return null;
		}
		String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = s.indexOf(':');
		return colon < 0 ? null : new String[] { s.substring(0, colon), s.substring(colon + 1) };
	}

	/** root/rel, or null when rel leads out of root. */
	private static File inside(File root, String rel) throws IOException {
		File base = root.getCanonicalFile();
		File f = new File(base, rel == null ? "" : rel).getCanonicalFile();
		return f.toPath().startsWith(base.toPath()) ? f : null;
	}

	private static void list(HttpExchange ex, File dir) throws IOException {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			send(ex, 404, "no such folder");
			return;
		}
		Arrays.sort(files);
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			String type = f.isDirectory() ? DIR_TYPE : URLConnection.guessContentTypeFromName(f.getName());
			sb.append(type == null ? "application/octet-stream" : type).append('\t')
					.append(f.isDirectory() ? 0 : f.length()).append('\t').append(f.lastModified()).append('\t')
					.append(f.getName()).append('\n');
		}
		send(ex, 200, sb.toString());
	}

	private static void file(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "no such file");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				if (rate > 0) {
					Thread.sleep(n * 1000L / rate);
				}
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Stores the multipart body's "file" part in the folder rest below root (the disk: in the folder
	 * its "path" part names).
	 */
	private static void upload(HttpExchange ex, File root, String rest) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			send(ex, 400, "not multipart");
			return;
		}
		Map<String, String> names = new HashMap<String, String>();
		String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		Map<String, byte[]> parts = multipart(StubServer.body(ex), boundary, names);
		String folder = rest != null ? rest : parts.containsKey("path")
				? new String(parts.get("path"), StandardCharsets.UTF_8) : "";
		File dir = inside(root, folder);
		String name = names.get("file");
		if (!parts.containsKey("file") || name == null || dir == null || !dir.isDirectory()) {
			send(ex, 400, "no file or no such folder");
			return;
		}
		File target = inside(dir, new File(name).getName());
		try (OutputStream out = new FileOutputStream(target)) {
			out.write(parts.get("file"));
		}
		send(ex, 200, "ok");
	}

	/** The parts of a multipart/form-data body by field name; file names go into names. */
	static Map<String, byte[]> multipart(byte[] body, String boundary, Map<String, String> names) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String field = attribute(head, "name");
			if (field != null) {
				parts.put(field, Arrays.copyOfRange(body, headEnd + 4, next - 2));
				String file = attribute(head, "filename");
				if (file != null) {
					names.put(field, file);
				}
			}
			at = next;
		}
		return parts;
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + name.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void unauthorized(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"node\"");
		send(ex, 401, "password required");
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(status, -1);
		} else {
			StubServer.reply(ex, status, text);
		}
	}
}
