/* Stand-in for the app market (vendor.example/app/market/). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the maker's app market (https://vendor.example/app/market/), which MarketWebView
 * shows. The market is a folder of app zips:
 * <pre>
 *   GET /app/market/          an HTML page listing each zip of the folder as a link
 *                             &lt;a href="download:&lt;file&gt;"&gt;&lt;file&gt;&lt;/a&gt;, which the app catches
 *   GET /app/market/&lt;file&gt;    the zip's bytes (404 if the folder holds no such zip)
 * </pre>
 * Put zips in folder() (made on first use) to offer them.
 */
public class MarketServer implements HttpHandler {
	public static final String HOST = "vendor.example";
	public static final String MARKET = "/app/market/";
	private static File folder;

	static void register() {
		StubServer.route(HOST, MARKET, new MarketServer());
	}

	/** The folder whose zips the market offers. */
	public static synchronized File folder() throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("market").toFile();
		}
		return folder;
	}

	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(MARKET.length());
		File[] zips = folder().listFiles((dir, n) -> n.toLowerCase().endsWith(".zip"));
		Arrays.sort(zips);
		if (name.isEmpty()) {
			StringBuilder sb = new StringBuilder("<html><head><title>Market</title></head><body><h1>Market</h1><ul>\n");
			for (File zip : zips) {
				sb.append("<li><a href=\"download:").append(zip.getName()).append("\">").append(zip.getName())
						.append("</a> (").append(zip.length()).append(" bytes)</li>\n");
			}
			sb.append("</ul></body></html>\n");
			StubServer.reply(ex, 200, "text/html; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		for (File zip : zips) {
			if (zip.getName().equals(name)) {
				StubServer.reply(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
				return;
			}
		}
		StubServer.reply(ex, 404, "no such app");
	}
}
