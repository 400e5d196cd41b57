/*
 * Serves four paths on the loopback address from a cached thread pool, rereading each file per
 * request. Questions are the first ten bank entries whose level equals the posted one and whose
 * itype and itest match or are "不限" or "nolimit". Userinit numbers each new imei 1, 2, 3 in order
 * of first sight and repeats it after. The package answers a "bytes=N-" range with 206 and bytes N
 * onward.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, on the JDK's HTTP server, answering from the files of one folder:
 * release.json (the version check), questions.json (the question bank) and igrammar.apk (the
 * release package, absent by default). Users registered through userinit are kept in memory.
 */
public class AppServer {
	public static final int PORT = 8765;
	private final HttpServer server;
	private final File dir;
	private final Map<String, String> users = new HashMap<String, String>();

	public AppServer(File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/igrammar/version", ex -> send(ex, 200, read("release.json")));
		server.createContext("/igrammar/igrammar.apk", this::apk);
		server.createContext("/igrammar/index/all.json", this::questions);
		server.createContext("/login/userinit", this::userinit);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static boolean matches(String wanted, String value) {
		return "不限".equals(wanted) || "nolimit".equals(wanted) || value.equals(wanted);
	}

	private void questions(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		try {
			JSONArray bank = new JSONArray(read("questions.json"));
			JSONArray found = new JSONArray();
			for (int i = 0; i < bank.length() && found.length() < 10; i++) {
				JSONObject q = bank.getJSONObject(i);
				if (q.getString("level").equals(f.get("level")) && matches(f.get("itype"), q.getString("itype"))
						&& matches(f.get("itest"), q.getString("itest"))) {
					found.put(q);
				}
			}
			send(ex, 200, found.toString());
		} catch (JSONException e) {
			send(ex, 500, e.getMessage());
		}
	}

	private void userinit(HttpExchange ex) throws IOException {
		String imei = form(ex).get("user[imei]");
		String id;
		synchronized (users) {
			id = users.computeIfAbsent(imei, k -> String.valueOf(users.size() + 1));
		}
		send(ex, 200, "{\"id\":\"" + id + "\"}");
	}

	private void apk(HttpExchange ex) throws IOException {
		File f = new File(dir, "igrammar.apk");
		if (!f.isFile()) {
			send(ex, 404, "");
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"");
		String range = ex.getRequestHeaders().getFirst("Range");
		int start = 0;
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			start = Integer.parseInt(range.substring(6, range.indexOf('-')));
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		ex.sendResponseHeaders(code, data.length == start ? -1 : data.length - start);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data, start, data.length - start);
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
