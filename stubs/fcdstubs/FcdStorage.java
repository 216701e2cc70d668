package fcdstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the FCD player's HTTP storage (port 80 of the device's address), for the tests:
 * written from FcdHttpStorageManager and HttpFileTransferTask. Each folder of root is a media.
 *   GET /media                   {"media": [{name, size, freesize, mode, hash}]}
 *   GET /media/name/path         a folder: {"url": .., "items": [{name, size, mode}]}; a file: its bytes
 *   PUT /media/name/path         writes the file; a request without a body (no length) makes the folder
 */
public class FcdStorage {

	static final int MODE_DIR = 040755;
	static final int MODE_FILE = 0100644;

	private final File root;
	private final HttpServer server;

	public FcdStorage(InetAddress address, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(address, 80), 0);
		server.createContext("/media", this::handle);
	}

	public FcdStorage start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			File file = new File(root, path.substring("/media".length()));
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				send(exchange, 403, null, new byte[0]);
			} else if ("PUT".equals(exchange.getRequestMethod())) {
				put(exchange, file);
			} else if (path.replace("/", "").equals("media")) {
				JSONArray media = new JSONArray();
				for (File m : list(root)) {
					media.put(new JSONObject().put("name", m.getName()).put("size", m.getTotalSpace())
							.put("freesize", m.getUsableSpace()).put("mode", MODE_DIR)
							.put("hash", Integer.toHexString(m.getName().hashCode())));
				}
				sendJson(exchange, new JSONObject().put("media", media));
			} else if (file.isDirectory()) {
				JSONArray items = new JSONArray();
				for (File f : list(file)) {
					items.put(new JSONObject().put("name", f.getName()).put("size", f.isFile() ? f.length() : 0)
							.put("mode", f.isDirectory() ? MODE_DIR : MODE_FILE));
				}
				sendJson(exchange, new JSONObject().put("url", path).put("items", items));
			} else if (file.isFile()) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, null, new byte[0]);
			}
		} catch (JSONException e) {
			send(exchange, 500, null, new byte[0]);
		}
	}

	private void put(HttpExchange exchange, File file) throws IOException {
		boolean hasBody = exchange.getRequestHeaders().containsKey("Content-Length")
				|| exchange.getRequestHeaders().containsKey("Transfer-Encoding");
		if (!hasBody) {
			file.mkdirs();
		} else {
			file.getParentFile().mkdirs();
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		send(exchange, 200, null, new byte[0]);
	}

	static File[] list(File dir) {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		return files;
	}

	/** Generated text goes out as a web server sends it: chunked, its type with its charset. */
	static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
