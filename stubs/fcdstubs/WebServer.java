package fcdstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the maker's web servers, for the tests: the download servers (dl.downloads.example,
 * sk.downloads.example) and the update server (updates.example), all on port 80 of one loopback address that the test
 * JVM's hosts file gives those names, and on 443 over TLS with the key and certificate of the test JVM's key store
 * (made by the build). The update server answers plain HTTP with a redirect to HTTPS. Each host name serves the
 * folder of that name under root.
 *   GET /?p=path    a folder: {"reply": {..}, "path": path, "items": [{name, type "dir"/"file", size}]};
 *                   a file: its bytes (as ServerBrowserFragment reads them)
 *   GET /name       a file, e.g. the update info
 */
public class WebServer {

	private final File root;
	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final java.util.concurrent.atomic.AtomicInteger served = new java.util.concurrent.atomic.AtomicInteger();

	public WebServer(InetAddress address, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(address, 80), 0);
		server.createContext("/", this::handle);
		tlsServer = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		try {
			tlsServer.setHttpsConfigurator(new HttpsConfigurator(javax.net.ssl.SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		tlsServer.createContext("/", this::handle);
	}

	public WebServer start() {
		server.start();
		tlsServer.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
	}

	/** How many requests were answered. */
	public int served() {
		return served.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		served.incrementAndGet();
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		if (host.equals("updates.example") && !(exchange instanceof HttpsExchange)) {
			exchange.getResponseHeaders().set("Location", "https://" + host + exchange.getRequestURI());
			FcdStorage.send(exchange, 301, null, new byte[0]);
			return;
		}
		File site = new File(root, host);
		String query = exchange.getRequestURI().getQuery();
		String path = query != null && query.startsWith("p=") ? query.substring(2) : exchange.getRequestURI().getPath();
		File file = new File(site, path);
		if (!file.getCanonicalPath().startsWith(site.getCanonicalPath())) {
			FcdStorage.send(exchange, 403, null, new byte[0]);
		} else if (file.isDirectory() && query != null) {
			try {
				JSONArray items = new JSONArray();
				for (File f : FcdStorage.list(file)) {
					items.put(new JSONObject().put("name", f.getName()).put("type", f.isDirectory() ? "dir" : "file")
							.put("size", f.length()));
				}
				FcdStorage.sendJson(exchange, new JSONObject().put("reply", new JSONObject().put("status", "ok"))
						.put("path", path).put("items", items));
			} catch (JSONException e) {
				FcdStorage.send(exchange, 500, null, new byte[0]);
			}
		} else if (file.isFile()) {
			String type = file.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
			FcdStorage.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
		} else {
			FcdStorage.send(exchange, 404, null, new byte[0]);
		}
	}
}
