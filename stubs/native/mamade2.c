/*
 * Stand-in for libmamade2, the phone's native web server library that ServersManLighttpdService
 * loads. It keeps what the setters give it; createHttpd() hands the serving on to Debian's
 * lighttpd ("lighttpd -D -f <conf from setHttpdConf>") and runs one thread that
 *  - reports getIpv6(address) once lighttpd answers on its port (the address is also written to
 *    <sdcard>/ServersMan/www/ipv6addr first), or getIpv6("0.0.0.0") when it can't start;
 *  - answers what lighttpd proxies to it on 127.0.0.1:8889 (see raw/lighttpconf8888):
 *    /do?action=... (the phone API: processAPIs(format, url), format 1 (XML) when the query has
 *    format=xml, else 0 (JSON)); POST /<node>/upload/ (multipart, written into
 *    public_html/upload, Basic auth against www/upload.auth when that file exists, then
 *    refreshUpload("/<node>/upload/<name>")); GET /<node>/exchange/<file> (when "<file>.auth"
 *    exists, Basic auth must match one of its "account:crypt" lines, then authfile(<path>) and
 *    authuser(<account>));
 *  - calls sendAccess(line) for each new line of lighttpd's access log, and isDisconnect(status)
 *    when lighttpd ends, by stopHttpd() or by itself;
 *  - tells the broker that setParam names (egid, password, broker) that the node is up
 *    (GET /announce?egid=&password=&port=, before reporting the address), and that it is gone
 *    (GET /withdraw?egid=&password=) once lighttpd ends: the relay then passes the node's
 *    requests to this server.
 * stopHttpd() stops lighttpd and the thread; calling it again does nothing.
 * Callbacks are the Java class's static methods, cached by the set*Callback calls.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <crypt.h>
#include <ctype.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netdb.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <unistd.h>

#define API_PORT 8889
#define PATHLEN 4096

static JavaVM *jvm;
static jclass service;
enum { CB_IPV6, CB_ACCESS, CB_API, CB_DISCONNECT, CB_CREATE, CB_AUTHFILE, CB_AUTHUSER, CB_BASICAUTH,
	CB_DELETE, CB_ADDR, CB_REALPATH, CB_COUNT };
static struct {
	const char *name, *sig;
	jmethodID id;
} cb[CB_COUNT] = {
	{ "getIpv6", "(Ljava/lang/String;)I" },
	{ "sendAccess", "(Ljava/lang/String;)I" },
	{ "processAPIs", "(ILjava/lang/String;)Ljava/lang/String;" },
	{ "isDisconnect", "(I)I" },
	{ "refreshUpload", "(Ljava/lang/String;)I" },
	{ "authfile", "(Ljava/lang/String;)I" },
	{ "authuser", "(Ljava/lang/String;)I" },
	{ "basicauth", "(Ljava/lang/String;)I" },
	{ "deletedfile", "(Ljava/lang/String;)I" },
	{ "getaddr", "()Ljava/lang/String;" },
	{ "getRealPath", "(Ljava/lang/String;)Ljava/lang/String;" },
};

/* What the setters gave. */
static char conf[PATHLEN], tmpdir[PATHLEN], sdcard[PATHLEN], topdir[PATHLEN], node[256];
static char egid[256], egidPassword[256], broker[256], uniqueId[64];
static int useDirect, ipv6Location;

/* The running server: its thread, its lighttpd, and a generation bumped by every stop. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static int workerJoinable;
static volatile int generation;
static pid_t child;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

static void keep(JNIEnv *env, jstring s, char *buf, size_t n) {
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void reg(JNIEnv *env, jclass cls, int which) {
	if (service == NULL || !(*env)->IsSameObject(env, service, cls)) {
		/* a class loaded anew: the callbacks kept so far were the old one's */
		if (service != NULL) {
			(*env)->DeleteGlobalRef(env, service);
		}
		service = (*env)->NewGlobalRef(env, cls);
		for (int i = 0; i < CB_COUNT; i++) {
			cb[i].id = NULL;
		}
	}
	cb[which].id = (*env)->GetStaticMethodID(env, cls, cb[which].name, cb[which].sig);
}

static void check(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static jint callStr(JNIEnv *env, int which, const char *arg) {
	if (cb[which].id == NULL) {
		return -1;
	}
	jstring s = (*env)->NewStringUTF(env, arg);
	jint r = (*env)->CallStaticIntMethod(env, service, cb[which].id, s);
	check(env);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

static int stopped(int gen) {
	return generation != gen;
}

/* ---- files and text ---- */

static void writeFile(const char *path, const char *text) {
	FILE *f = fopen(path, "w");
	if (f) {
		fputs(text, f);
		fclose(f);
	}
}

static char *readFile(const char *path) {
	FILE *f = fopen(path, "r");
	if (!f) {
		return NULL;
	}
	size_t n = 0, cap = 4096;
	char *buf = malloc(cap);
	size_t r;
	while ((r = fread(buf + n, 1, cap - n - 1, f)) > 0) {
		n += r;
		if (cap - n - 1 == 0) {
			buf = realloc(buf, cap *= 2);
		}
	}
	buf[n] = 0;
	fclose(f);
	return buf;
}

/* The value of "key = value" in the lighttpd config, without quotes; "" when absent. */
static void confValue(const char *text, const char *key, char *out, size_t n) {
	out[0] = 0;
	for (const char *line = text; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
		while (*line == ' ' || *line == '\t') {
			line++;
		}
		size_t k = strlen(key);
		if (strncmp(line, key, k) != 0 || (line[k] != ' ' && line[k] != '=')) {
			continue;
		}
		const char *v = strchr(line, '=');
		if (!v) {
			continue;
		}
		v++;
		while (*v == ' ' || *v == '"') {
			v++;
		}
		size_t i = 0;
		while (v[i] && v[i] != '"' && v[i] != '\n' && v[i] != ' ' && i + 1 < n) {
			out[i] = v[i];
			i++;
		}
		out[i] = 0;
		return;
	}
}

static void urlDecode(const char *in, char *out, size_t n) {
	size_t o = 0;
	for (size_t i = 0; in[i] && o + 1 < n; i++) {
		if (in[i] == '%' && isxdigit((unsigned char) in[i + 1]) && isxdigit((unsigned char) in[i + 2])) {
			char hex[3] = { in[i + 1], in[i + 2], 0 };
			out[o++] = (char) strtol(hex, NULL, 16);
			i += 2;
		} else {
			out[o++] = in[i] == '+' ? ' ' : in[i];
		}
	}
	out[o] = 0;
}

static int b64val(int c) {
	const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	const char *p = c ? strchr(abc, c) : NULL;
	return p ? (int) (p - abc) : -1;
}

static void b64decode(const char *in, char *out, size_t n) {
	size_t o = 0;
	int bits = 0, acc = 0;
	for (; *in && o + 1 < n; in++) {
		int v = b64val(*in);
		if (v < 0) {
			break;
		}
		acc = (acc << 6) | v;
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			out[o++] = (char) ((acc >> bits) & 0xff);
		}
	}
	out[o] = 0;
}

/* The value of a request header (case-insensitive name), or NULL; copied into out. */
static const char *header(const char *head, const char *name, char *out, size_t n) {
	size_t k = strlen(name);
	for (const char *l = strstr(head, "\r\n"); l; l = strstr(l + 2, "\r\n")) {
		if (strncasecmp(l + 2, name, k) == 0 && l[2 + k] == ':') {
			const char *v = l + 3 + k;
			while (*v == ' ') {
				v++;
			}
			const char *e = strstr(v, "\r\n");
			size_t len = e ? (size_t) (e - v) : strlen(v);
			if (len >= n) {
				len = n - 1;
			}
			memcpy(out, v, len);
			out[len] = 0;
			return out;
		}
	}
	return NULL;
}

static void urlEncode(const char *in, char *out, size_t n) {
	size_t o = 0;
	for (; *in && o + 4 < n; in++) {
		unsigned char c = (unsigned char) *in;
		o += isalnum(c) || strchr("-._~", c) ? (size_t) sprintf(out + o, "%c", c) : (size_t) sprintf(out + o, "%%%02X", c);
	}
	out[o] = 0;
}

/* ---- the broker ---- */

/* The host's address by the JVM's resolver, which -Djdk.net.hosts.file points where the app's names go. */
static int resolve(JNIEnv *env, const char *host, char *out, size_t n) {
	jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
	jmethodID byName = (*env)->GetStaticMethodID(env, ia, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
	jmethodID text = (*env)->GetMethodID(env, ia, "getHostAddress", "()Ljava/lang/String;");
	jstring h = (*env)->NewStringUTF(env, host);
	jobject a = (*env)->CallStaticObjectMethod(env, ia, byName, h);
	jstring s = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, a, text);
	(*env)->ExceptionClear(env);
	if (s) {
		keep(env, s, out, n);
	}
	(*env)->DeleteLocalRef(env, h);
	(*env)->DeleteLocalRef(env, ia);
	return s != NULL;
}

/* GET /<what> from the broker on port 80 with the node's egid, password and port; waits for the answer. */
static void toBroker(JNIEnv *env, const char *what, const char *port) {
	char ip[INET6_ADDRSTRLEN], e[768], p[768], req[2048];
	struct addrinfo hints = { 0 }, *ai;
	hints.ai_flags = AI_NUMERICHOST;
	hints.ai_socktype = SOCK_STREAM;
	if (!broker[0] || !resolve(env, broker, ip, sizeof ip) || getaddrinfo(ip, "80", &hints, &ai) != 0) {
		return;
	}
	urlEncode(egid, e, sizeof e);
	urlEncode(egidPassword, p, sizeof p);
	int len = snprintf(req, sizeof req, "GET /%s?egid=%s&password=%s&port=%s HTTP/1.0\r\nHost: %s\r\n\r\n",
			what, e, p, port, broker);
	int s = socket(ai->ai_family, SOCK_STREAM, 0);
	if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0 && send(s, req, len, MSG_NOSIGNAL) == len) {
		while (recv(s, req, sizeof req, 0) > 0) {
		}
	}
	close(s);
	freeaddrinfo(ai);
}

/* ---- answering what lighttpd proxies ---- */

static void reply(int fd, const char *status, const char *extra, const char *type, const char *body, size_t len) {
	char head[1024];
	int n = snprintf(head, sizeof head, "HTTP/1.0 %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\n%sConnection: close\r\n\r\n",
			status, type, len, extra);
	send(fd, head, n, MSG_NOSIGNAL);
	while (len > 0) {
		ssize_t w = send(fd, body, len, MSG_NOSIGNAL);
		if (w <= 0) {
			break;
		}
		body += w;
		len -= w;
	}
}

static void replyText(int fd, const char *status, const char *extra, const char *text) {
	reply(fd, status, extra, "text/plain; charset=UTF-8", text, strlen(text));
}

static void api(JNIEnv *env, int fd, const char *target) {
	int format = strstr(target, "format=xml") ? 1 : 0;
	if (cb[CB_API].id == NULL) {
		replyText(fd, "503 Service Unavailable", "", "not ready");
		return;
	}
	jstring url = (*env)->NewStringUTF(env, target);
	jstring res = (*env)->CallStaticObjectMethod(env, service, cb[CB_API].id, format, url);
	check(env);
	const char *text = res ? (*env)->GetStringUTFChars(env, res, NULL) : "none";
	reply(fd, "200 OK", "", format ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8", text, strlen(text));
	if (res) {
		(*env)->ReleaseStringUTFChars(env, res, text);
		(*env)->DeleteLocalRef(env, res);
	}
	(*env)->DeleteLocalRef(env, url);
}

/* The "account:password" of a Basic Authorization header, or NULL. */
static const char *basicUser(const char *head, char *token, size_t tn, char *plain, size_t pn) {
	char auth[1024];
	if (!header(head, "Authorization", auth, sizeof auth) || strncasecmp(auth, "Basic ", 6) != 0) {
		return NULL;
	}
	snprintf(token, tn, "%s", auth + 6);
	b64decode(token, plain, pn);
	return strchr(plain, ':') ? plain : NULL;
}

static void upload(JNIEnv *env, int fd, const char *head, char *body, size_t len) {
	char path[PATHLEN], token[1024], plain[1024];
	snprintf(path, sizeof path, "%s/ServersMan/www/upload.auth", sdcard);
	char *allowed = readFile(path);
	if (allowed) {
		int ok = 0;
		if (basicUser(head, token, sizeof token, plain, sizeof plain)) {
			for (char *l = strtok(allowed, "\r\n"); l && !ok; l = strtok(NULL, "\r\n")) {
				ok = strcmp(l, token) == 0;
			}
		}
		free(allowed);
		if (!ok) {
			replyText(fd, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"upload\"\r\n", "authorization required");
			return;
		}
		callStr(env, CB_BASICAUTH, token);
	}
	char type[512], delim[300];
	const char *b = header(head, "Content-Type", type, sizeof type) ? strstr(type, "boundary=") : NULL;
	if (!b) {
		replyText(fd, "400 Bad Request", "", "multipart/form-data expected");
		return;
	}
	b += 9;
	if (*b == '"') {
		b++;
	}
	snprintf(delim, sizeof delim, "--%.*s", (int) strcspn(b, "\";"), b);
	size_t dl = strlen(delim);
	int saved = 0;
	char *end = body + len;
	char *part = memmem(body, len, delim, dl);
	while (part) {
		char *hs = part + dl + 2;
		char *he = hs < end ? memmem(hs, end - hs, "\r\n\r\n", 4) : NULL;
		if (!he) {
			break;
		}
		char *data = he + 4;
		char *next = memmem(data, end - data, delim, dl);
		if (!next) {
			break;
		}
		*he = 0;
		char *fn = strstr(hs, "filename=\"");
		if (fn) {
			fn += 10;
			char *q = strchr(fn, '"');
			if (q) {
				*q = 0;
			}
			char *slash = strrchr(fn, '/');
			if (slash) {
				fn = slash + 1;
			}
			slash = strrchr(fn, '\\');
			if (slash) {
				fn = slash + 1;
			}
			size_t dataLen = next - data >= 2 ? next - data - 2 : 0;
			if (*fn && strcmp(fn, ".") != 0 && strcmp(fn, "..") != 0) {
				char tmp[PATHLEN], dest[PATHLEN], rel[PATHLEN];
				snprintf(tmp, sizeof tmp, "%s/upload-XXXXXX", tmpdir);
				int out = mkstemp(tmp);
				if (out >= 0) {
					ssize_t w = write(out, data, dataLen);
					close(out);
					snprintf(dest, sizeof dest, "%spublic_html/upload/%s", topdir, fn);
					if (w == (ssize_t) dataLen && rename(tmp, dest) == 0) {
						chmod(dest, 0644);
						snprintf(rel, sizeof rel, "/%s/upload/%s", node, fn);
						callStr(env, CB_CREATE, rel);
						saved++;
					} else {
						unlink(tmp);
					}
				}
			}
		}
		part = next;
	}
	if (!saved) {
		replyText(fd, "400 Bad Request", "", "no file was uploaded");
		return;
	}
	char loc[600];
	snprintf(loc, sizeof loc, "Location: /%s/upload.html\r\n", node);
	replyText(fd, "303 See Other", loc, "uploaded");
}

static void exchange(JNIEnv *env, int fd, const char *head, const char *rest) {
	char name[1024], file[PATHLEN], authPath[PATHLEN + 8];
	urlDecode(rest, name, sizeof name);
	size_t nl = strlen(name);
	struct stat st;
	snprintf(file, sizeof file, "%spublic_html/exchange/%s", topdir, name);
	if (nl == 0 || name[0] == '.' || strchr(name, '/') || (nl > 5 && strcmp(name + nl - 5, ".auth") == 0)
			|| (nl > 8 && strcmp(name + nl - 8, ".authlog") == 0) || stat(file, &st) != 0 || !S_ISREG(st.st_mode)) {
		replyText(fd, "404 Not Found", "", "not found");
		return;
	}
	snprintf(authPath, sizeof authPath, "%s.auth", file);
	char *lines = readFile(authPath);
	if (lines) {
		char token[1024], plain[1024];
		const char *user = basicUser(head, token, sizeof token, plain, sizeof plain);
		int ok = 0;
		if (user) {
			char *colon = strchr(plain, ':');
			*colon = 0;
			const char *password = colon + 1;
			static struct crypt_data cd;
			for (char *l = strtok(lines, "\r\n"); l && !ok; l = strtok(NULL, "\r\n")) {
				char *c = strchr(l, ':');
				if (!c) {
					continue;
				}
				*c = 0;
				if (strcmp(l, plain) == 0) {
					cd.initialized = 0;
					const char *h = crypt_r(password, c + 1, &cd);
					ok = h && strcmp(h, c + 1) == 0;
				}
			}
		}
		free(lines);
		if (!ok) {
			replyText(fd, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"exchange\"\r\n", "authorization required");
			return;
		}
		callStr(env, CB_AUTHFILE, file);
		callStr(env, CB_AUTHUSER, plain);
	}
	int in = open(file, O_RDONLY);
	char *data = malloc(st.st_size + 1);
	ssize_t r = in >= 0 ? read(in, data, st.st_size) : -1;
	if (in >= 0) {
		close(in);
	}
	if (r < 0) {
		replyText(fd, "500 Internal Server Error", "", "read error");
	} else {
		reply(fd, "200 OK", "", "application/octet-stream", data, r);
	}
	free(data);
}

static void handle(JNIEnv *env, int fd) {
	struct timeval tv = { 5, 0 };
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	char head[16384];
	size_t n = 0;
	char *he = NULL;
	while (n + 1 < sizeof head) {
		ssize_t r = recv(fd, head + n, sizeof head - n - 1, 0);
		if (r <= 0) {
			return;
		}
		n += r;
		head[n] = 0;
		if ((he = strstr(head, "\r\n\r\n")) != NULL) {
			break;
		}
	}
	if (!he) {
		return;
	}
	size_t have = n - (he + 4 - head);
	char clen[32];
	size_t len = header(head, "Content-Length", clen, sizeof clen) ? strtoul(clen, NULL, 10) : 0;
	char *body = malloc(len + 1);
	memcpy(body, he + 4, have < len ? have : len);
	while (have < len) {
		ssize_t r = recv(fd, body + have, len - have, 0);
		if (r <= 0) {
			break;
		}
		have += r;
	}
	he[2] = 0;
	char method[16], target[8192];
	if (have < len || sscanf(head, "%15s %8191s", method, target) != 2) {
		free(body);
		return;
	}
	char prefix[300];
	size_t pl = (size_t) snprintf(prefix, sizeof prefix, "/%s/", node);
	if (strncmp(target, "/do?", 4) == 0 || strcmp(target, "/do") == 0) {
		api(env, fd, target);
	} else if (strncmp(target, prefix, pl) == 0 && strncmp(target + pl, "upload/", 7) == 0 && strcmp(method, "POST") == 0) {
		upload(env, fd, head, body, len);
	} else if (strncmp(target, prefix, pl) == 0 && strncmp(target + pl, "exchange/", 9) == 0) {
		target[strcspn(target, "?")] = 0;
		exchange(env, fd, head, target + pl + 9);
	} else {
		replyText(fd, "404 Not Found", "", "not found");
	}
	free(body);
}

/* ---- starting and watching lighttpd ---- */

static int listenOn(int port, int gen) {
	int s = socket(AF_INET, SOCK_STREAM, 0);
	int one = 1;
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	fcntl(s, F_SETFD, FD_CLOEXEC);
	struct sockaddr_in a = { 0 };
	a.sin_family = AF_INET;
	a.sin_port = htons(port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	/* a server stopped a moment ago may still hold the port */
	for (int i = 0; i < 40 && !stopped(gen); i++) {
		if (bind(s, (struct sockaddr *) &a, sizeof a) == 0 && listen(s, 16) == 0) {
			return s;
		}
		usleep(50000);
	}
	close(s);
	return -1;
}

static pid_t startLighttpd(void) {
	pid_t pid = fork();
	if (pid == 0) {
		prctl(PR_SET_PDEATHSIG, SIGTERM);
		for (int fd = 3; fd < 1024; fd++) {
			close(fd);
		}
		execlp("lighttpd", "lighttpd", "-D", "-f", conf, (char *) NULL);
		execl("/usr/sbin/lighttpd", "lighttpd", "-D", "-f", conf, (char *) NULL);
		_exit(127);
	}
	return pid;
}

static int answers(int port) {
	int s = socket(AF_INET, SOCK_STREAM, 0);
	struct sockaddr_in a = { 0 };
	a.sin_family = AF_INET;
	a.sin_port = htons(port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	int ok = connect(s, (struct sockaddr *) &a, sizeof a) == 0;
	close(s);
	return ok;
}

/* The phone's address: IPv6 when the account's location is V6, else IPv4; not loopback if it can. */
static void localAddress(char *out, size_t n) {
	int fam = ipv6Location == 1 ? AF_INET6 : AF_INET;
	struct ifaddrs *list, *i;
	snprintf(out, n, "0.0.0.0");
	if (getifaddrs(&list) != 0) {
		return;
	}
	for (int pass = 0; pass < 2; pass++) {
		for (i = list; i; i = i->ifa_next) {
			if (!i->ifa_addr || i->ifa_addr->sa_family != fam || (pass == 0 && (i->ifa_flags & IFF_LOOPBACK))) {
				continue;
			}
			const void *a = fam == AF_INET ? (void *) &((struct sockaddr_in *) i->ifa_addr)->sin_addr
					: (void *) &((struct sockaddr_in6 *) i->ifa_addr)->sin6_addr;
			if (fam == AF_INET6 && IN6_IS_ADDR_LINKLOCAL((const struct in6_addr *) a)) {
				continue;
			}
			inet_ntop(fam, a, out, n);
			freeifaddrs(list);
			return;
		}
	}
	freeifaddrs(list);
}

/* Reports each whole line added to the access log since *pos. */
static void tailLog(JNIEnv *env, const char *log, off_t *pos) {
	FILE *f = log[0] ? fopen(log, "r") : NULL;
	if (!f) {
		return;
	}
	char line[8192];
	fseeko(f, *pos, SEEK_SET);
	while (fgets(line, sizeof line, f)) {
		size_t l = strlen(line);
		if (line[l - 1] != '\n') {
			break;
		}
		*pos += l;
		line[l - 1] = 0;
		callStr(env, CB_ACCESS, line);
	}
	fclose(f);
}

static void *serve(void *arg) {
	int gen = (int) (long) arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
	char port[16] = "", log[PATHLEN] = "", addr[INET6_ADDRSTRLEN] = "0.0.0.0";
	char *text = readFile(conf);
	int haveConf = text != NULL;
	if (haveConf) {
		confValue(text, "server.port", port, sizeof port);
		confValue(text, "accesslog.filename", log, sizeof log);
		free(text);
	}
	struct stat st;
	off_t logPos = log[0] && stat(log, &st) == 0 ? st.st_size : 0;
	int ls = haveConf ? listenOn(API_PORT, gen) : -1;
	pid_t pid = ls >= 0 ? startLighttpd() : -1;
	pthread_mutex_lock(&lock);
	if (!stopped(gen)) {
		child = pid;
	} else if (pid > 0) {
		kill(pid, SIGTERM);
	}
	pthread_mutex_unlock(&lock);
	int up = 0, status = 0;
	for (int i = 0; pid > 0 && i < 200 && !up && !stopped(gen); i++) {
		if (waitpid(pid, &status, WNOHANG) == pid) {
			pid = 0;
			break;
		}
		up = answers(atoi(port[0] ? port : "80"));
		if (!up) {
			usleep(50000);
		}
	}
	if (up) {
		localAddress(addr, sizeof addr);
		up = strcmp(addr, "0.0.0.0") != 0;
	}
	/* The Java side registers its callbacks right after createHttpd() returns. */
	while (cb[CB_IPV6].id == NULL && !stopped(gen)) {
		usleep(10000);
	}
	if (up) {
		toBroker(env, "announce", port);
	}
	if (!stopped(gen)) {
		if (up) {
			char path[PATHLEN];
			snprintf(path, sizeof path, "%s/ServersMan/www/ipv6addr", sdcard);
			writeFile(path, addr);
			callStr(env, CB_IPV6, addr);
		} else {
			callStr(env, CB_IPV6, "0.0.0.0");
		}
	}
	while (up && !stopped(gen)) {
		struct pollfd p = { ls, POLLIN, 0 };
		if (poll(&p, 1, 200) > 0) {
			int c = accept(ls, NULL, NULL);
			if (c >= 0) {
				handle(env, c);
				close(c);
			}
		}
		tailLog(env, log, &logPos);
		pthread_mutex_lock(&lock);
		int gone = waitpid(pid, &status, WNOHANG) == pid;
		if (gone) {
			pid = 0;
			if (child > 0 && !stopped(gen)) {
				child = 0;
			}
		}
		pthread_mutex_unlock(&lock);
		if (gone) {
			break;
		}
	}
	if (pid > 0) {
		kill(pid, SIGTERM);
		waitpid(pid, &status, 0);
	}
	/* The server closed, by stopHttpd() or by itself: the link is down. */
	if (up) {
		toBroker(env, "withdraw", port);
	}
	if (up && cb[CB_DISCONNECT].id) {
		(*env)->CallStaticIntMethod(env, service, cb[CB_DISCONNECT].id, (jint) status);
		check(env);
	}
	if (ls >= 0) {
		close(ls);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void stop(void) {
	pthread_mutex_lock(&lock);
	int joinable = workerJoinable;
	workerJoinable = 0;
	generation++;
	if (child > 0) {
		kill(child, SIGTERM);
		child = 0;
	}
	pthread_mutex_unlock(&lock);
	if (!joinable) {
		return;
	}
	if (pthread_equal(worker, pthread_self())) {
		/* called back from the server's own thread: it ends once the call returns */
		pthread_detach(worker);
	} else {
		pthread_join(worker, NULL);
	}
}

/* ---- the methods ServersManLighttpdService declares ---- */

#define FN(name) Java_com_lorberex_serversman_ServersManLighttpdService_##name

JNIEXPORT void JNICALL FN(setHttpdConf)(JNIEnv *env, jclass cls, jstring s) {
	keep(env, s, conf, sizeof conf);
}

JNIEXPORT void JNICALL FN(setUploadTempDir)(JNIEnv *env, jclass cls, jstring s) {
	keep(env, s, tmpdir, sizeof tmpdir);
}

JNIEXPORT void JNICALL FN(setSdcardDir)(JNIEnv *env, jclass cls, jstring s) {
	keep(env, s, sdcard, sizeof sdcard);
}

JNIEXPORT void JNICALL FN(setTopDir)(JNIEnv *env, jclass cls, jstring s) {
	keep(env, s, topdir, sizeof topdir);
	/* the node is the top directory's last name: ROOT1/<snhost>/ */
	char copy[PATHLEN];
	snprintf(copy, sizeof copy, "%s", topdir);
	size_t l = strlen(copy);
	while (l > 1 && copy[l - 1] == '/') {
		copy[--l] = 0;
	}
	char *last = strrchr(copy, '/');
	snprintf(node, sizeof node, "%s", last ? last + 1 : copy);
}

JNIEXPORT void JNICALL FN(setUseDirect)(JNIEnv *env, jclass cls, jint v) {
	useDirect = v;
}

JNIEXPORT void JNICALL FN(setParam)(JNIEnv *env, jclass cls, jstring c, jstring d, jstring e) {
	keep(env, c, egid, sizeof egid);
	keep(env, d, egidPassword, sizeof egidPassword);
	keep(env, e, broker, sizeof broker);
}

JNIEXPORT void JNICALL FN(setIPv6Location)(JNIEnv *env, jclass cls, jint location) {
	ipv6Location = location;
}

/* Keeps the server's unique id; "nothing" makes a new one, saved in www/elsuid and told to reeluid. */
JNIEXPORT void JNICALL FN(ELS_1make_1unique_1id)(JNIEnv *env, jclass cls, jstring s) {
	keep(env, s, uniqueId, sizeof uniqueId);
	if (strcmp(uniqueId, "nothing") != 0) {
		return;
	}
	unsigned char raw[8] = { 0 };
	int fd = open("/dev/urandom", O_RDONLY);
	if (fd >= 0) {
		if (read(fd, raw, sizeof raw) < 0) {
			raw[0] = 0;
		}
		close(fd);
	}
	for (int i = 0; i < 8; i++) {
		sprintf(uniqueId + 2 * i, "%02x", raw[i]);
	}
	char path[PATHLEN];
	snprintf(path, sizeof path, "%s/ServersMan/www/elsuid", sdcard);
	writeFile(path, uniqueId);
	jmethodID re = (*env)->GetStaticMethodID(env, cls, "reeluid", "(Ljava/lang/String;)I");
	if (re) {
		jstring js = (*env)->NewStringUTF(env, uniqueId);
		(*env)->CallStaticIntMethod(env, cls, re, js);
		(*env)->DeleteLocalRef(env, js);
	}
}

JNIEXPORT void JNICALL FN(createHttpd)(JNIEnv *env, jclass cls) {
	stop();
	pthread_mutex_lock(&lock);
	int gen = generation;
	workerJoinable = pthread_create(&worker, NULL, serve, (void *) (long) gen) == 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(stopHttpd)(JNIEnv *env, jclass cls) {
	stop();
}

/* Each set*Callback keeps the Java methods that one kind of event is told to (-1: none more). */
#define CALLBACK(name, first, second) \
	JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls) { \
		reg(env, cls, first); \
		if (second >= 0) { \
			reg(env, cls, second); \
		} \
	}

CALLBACK(setConnecCallback2, CB_IPV6, -1)
/* The server closing and the link dropping are the same event here. */
CALLBACK(setCloseCallback, CB_DISCONNECT, -1)
CALLBACK(setDisconnectCallback, CB_DISCONNECT, -1)
CALLBACK(setAccessCallback, CB_ACCESS, CB_API)
CALLBACK(setFileCreateCallback, CB_CREATE, -1)
CALLBACK(setFileAuthCallback, CB_AUTHFILE, CB_AUTHUSER)
CALLBACK(setBasicAuthCallback, CB_BASICAUTH, -1)
/* Nothing here deletes files, keeps an address list or copies lists: kept, never called. */
CALLBACK(setFileDeleteCallback, CB_DELETE, -1)
CALLBACK(setGetAddrListCallback, CB_ADDR, -1)
CALLBACK(setListCopyCallback, CB_REALPATH, -1)
