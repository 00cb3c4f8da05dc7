/* Stand-in for the account server (serversman.com/sn/snode/api/). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the account server (serversman.com/sn/snode/api/): sign-up with a mailed key,
 * account look-up, the account's nodes, and the push that wakes a node. Accounts live in memory;
 * node names are unique.
 * The "mailed" key is printed and can be read with mailKey().
 */
public class AccountServer implements HttpHandler {
	public static final String HOST = "serversman.com";
	public static final String API = "/sn/snode/api/";
	public static final String BROKER = "brk1.serversman.net";
	private static final SecureRandom random = new SecureRandom();

	/** One registered device of an account. */
	public static class Node {
		public String snhost;
		public String suffix;
		public String egid;

		Node(String snhost, String suffix) {
			this.snhost = snhost;
			this.suffix = suffix;
			this.egid = StubServer.token(16);
		}
	}

	public static class Account {
		public String mail;
		public String password;
		public String location;
		public String cache = "off";
		public final List<Node> nodes = new ArrayList<Node>();
	}

	/** Sign-ups waiting for their key, by session id: the mail address and the key. */
	private static final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private static final Map<String, String> mailKeys = new HashMap<String, String>();
	public static final Map<String, Account> accounts = new HashMap<String, Account>();
	/** The nodes sendapns.jsp was asked to wake, in order. */
	public static final List<String> pushes = new ArrayList<String>();

	static void register() {
		StubServer.route(HOST, API, new AccountServer());
	}

	/** The key last "mailed" to this address, or null. */
	public static synchronized String mailKey(String mail) {
		return mailKeys.get(mail);
	}

	/** Adds an account with one node of the given suffix, as another device's sign-up would. */
	public static synchronized Account addAccount(String mail, String password, String suffix) {
		Account a = new Account();
		a.mail = mail;
		a.password = password;
		a.location = "JP";
		a.nodes.add(new Node(freeNodeName(mail), suffix));
		accounts.put(mail, a);
		return a;
	}

	/** Adds another device of the given suffix to the account, as its own sign-up would. */
	public static synchronized Node addNode(String mail, String suffix) {
		Node n = new Node(freeNodeName(mail), suffix);
		accounts.get(mail).nodes.add(n);
		return n;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String call = path.substring(API.length());
		int semi = call.indexOf(";jsessionid=");
		String session = semi < 0 ? null : call.substring(semi + 12);
		if (semi >= 0) {
			call = call.substring(0, semi);
		}
		Map<String, String> p = StubServer.params(ex);
		String answer;
		synchronized (AccountServer.class) {
			if (call.equals("mchk.jsp")) {
				answer = mailCheck(p);
			} else if (call.equals("create.jsp")) {
				answer = create(session, p);
			} else if (call.equals("getegid_all.jsp")) {
				answer = egidAll(p);
			} else if (call.equals("chnode.jsp")) {
				answer = changeNode(p);
			} else if (call.equals("chpass.jsp")) {
				answer = changePassword(p);
			} else if (call.equals("chloc.jsp")) {
				answer = changeLocation(p);
			} else if (call.equals("cache.jsp")) {
				answer = cacheMode(p);
			} else if (call.equals("sendapns.jsp")) {
				answer = sendApns(p);
			} else {
				StubServer.reply(ex, 404, "no such call");
				return;
			}
		}
		StubServer.reply(ex, 200, answer);
	}

	private static String mailCheck(Map<String, String> p) {
		String mail = p.getOrDefault("mail_addr", "").trim();
		if (mail.isEmpty()) {
			return "err-001";
		}
		int at = mail.indexOf('@');
		if (at < 0) {
			return "err-002";
		}
		String domain = mail.substring(at + 1);
		if (domain.isEmpty()) {
			return "err-003";
		}
		if (!domain.matches("[A-Za-z0-9.-]+")) {
			return "err-004";
		}
		if (!domain.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) {
			return "err-005";
		}
		if (!mail.substring(0, at).matches("[A-Za-z0-9._-]+")) {
			return "err-006";
		}
		if (accounts.containsKey(mail)) {
			return "err-007";
		}
		if (!"android".equals(p.get("suffix"))) {
			return "err-008";
		}
		String session = StubServer.token(24);
		String key = String.valueOf(100000 + random.nextInt(900000));
		sessions.put(session, new String[] { mail, key, p.getOrDefault("location", "JP") });
		mailKeys.put(mail, key);
		System.out.println("[stub account] mail key for " + mail + ": " + key);
		return "jsessionid=" + session;
	}

	private static String create(String session, Map<String, String> p) {
		String[] pending = session == null ? null : sessions.get(session);
		if (pending == null || !pending[0].equals(p.get("mail_addr"))) {
			return "session-expire";
		}
		if (!pending[1].equals(p.get("mail_key"))) {
			return "err-100";
		}
		String password = p.getOrDefault("password", "");
		if (password.length() < 6 || password.length() > 30) {
			return "err-101";
		}
		if (accounts.containsKey(pending[0])) {
			return "err-102";
		}
		sessions.remove(session);
		Account a = addAccount(pending[0], password, "android");
		a.location = pending[2];
		return line(a.nodes.get(0));
	}

	/** Every node of the account, one line each, or err-602 (no such account) / err-601. */
	private static String egidAll(Map<String, String> p) {
		Account a = accounts.get(p.getOrDefault("mail_addr", ""));
		if (a == null) {
			return "err-602";
		}
		if (!a.password.equals(p.get("password"))) {
			return "err-601";
		}
		StringBuilder sb = new StringBuilder();
		for (Node n : a.nodes) {
			sb.append(line(n)).append(" suffix=").append(n.suffix).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Names the account's device node snhost, making the node when the account has none for that
	 * device: err-200 missing field, err-201 bad length, err-202 taken or not allowed, err-203
	 * wrong account or password.
	 */
	private static String changeNode(Map<String, String> p) {
		String mail = p.getOrDefault("mail_addr", "");
		String pass = p.getOrDefault("password", "");
		String node = p.getOrDefault("snhost", "");
		String suffix = p.getOrDefault("suffix", "");
		if (mail.isEmpty() || pass.isEmpty() || node.isEmpty() || suffix.isEmpty()) {
			return "err-200";
		}
		if (node.length() < 3 || node.length() > 20) {
			return "err-201";
		}
		Account a = accounts.get(mail);
		if (a == null || !a.password.equals(pass)) {
			return "err-203";
		}
		Node own = node(a, suffix);
		if (!node.matches("[a-z0-9]+") || (nodeTaken(node) && (own == null || !own.snhost.equals(node)))) {
			return "err-202";
		}
		if (own == null) {
			a.nodes.add(new Node(node, suffix));
		} else {
			own.snhost = node;
		}
		return "success";
	}

	/** err-300 missing field, err-301 bad length, err-302 bad characters, err-303 wrong password. */
	private static String changePassword(Map<String, String> p) {
		String cur = p.getOrDefault("cur_pass", "");
		String pass = p.getOrDefault("new_pass", "");
		if (cur.isEmpty() || pass.isEmpty()) {
			return "err-300";
		}
		if (pass.length() < 6 || pass.length() > 30) {
			return "err-301";
		}
		if (!pass.matches("[\\x21-\\x7e]+")) {
			return "err-302";
		}
		Account a = accounts.get(p.getOrDefault("mail_addr", ""));
		if (a == null || !a.password.equals(cur)) {
			return "err-303";
		}
		a.password = pass;
		return "success";
	}

	/** err-400 missing field, err-401 wrong account, err-402 no such device node, err-403 no relay there. */
	private static String changeLocation(Map<String, String> p) {
		String loc = p.getOrDefault("location", "");
		if (loc.isEmpty()) {
			return "err-400";
		}
		Account a = accounts.get(p.getOrDefault("mail_addr", ""));
		if (a == null || !a.password.equals(p.get("password"))) {
			return "err-401";
		}
		if (node(a, p.getOrDefault("suffix", "")) == null) {
			return "err-402";
		}
		if (!loc.matches("JP|US|CN|UK|V6")) {
			return "err-403";
		}
		a.location = loc;
		return "success";
	}

	private static String cacheMode(Map<String, String> p) {
		Account a = accounts.get(p.getOrDefault("mail_addr", ""));
		if (a == null || !a.password.equals(p.get("password"))) {
			return "err-401";
		}
		String mode = p.getOrDefault("cache", "");
		if (!mode.equals("on") && !mode.equals("off")) {
			return "err-400";
		}
		a.cache = mode;
		return "success";
	}

	private static Node node(Account a, String suffix) {
		for (Node n : a.nodes) {
			if (n.suffix.equals(suffix)) {
				return n;
			}
		}
		return null;
	}

	/** A push to wake the account's node snhost: "success", or err-602 / err-601 / err-3102 (no such node). */
	private static String sendApns(Map<String, String> p) {
		Account a = accounts.get(p.getOrDefault("mail_addr", ""));
		if (a == null) {
			return "err-602";
		}
		if (!a.password.equals(p.get("password"))) {
			return "err-601";
		}
		for (Node n : a.nodes) {
			if (n.snhost.equals(p.get("snhost"))) {
				pushes.add(n.snhost);
				System.out.println("[stub account] push to wake " + n.snhost);
				return "success";
			}
		}
		return "err-3102";
	}

	private static String line(Node n) {
		return "egid=" + n.egid + " " + StubServer.token(8) + " snhost=" + n.snhost + " brk=" + BROKER;
	}

	static String freeNodeName(String mail) {
		String base = mail.substring(0, Math.max(0, mail.indexOf('@'))).toLowerCase().replaceAll("[^a-z0-9]", "");
		if (base.isEmpty()) {
			base = "node";
		}
		String name = base;
		for (int i = 2; nodeTaken(name); i++) {
			name = base + i;
		}
		return name;
	}

	static boolean nodeTaken(String name) {
		for (Account a : accounts.values()) {
			for (Node n : a.nodes) {
				if (n.snhost.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
