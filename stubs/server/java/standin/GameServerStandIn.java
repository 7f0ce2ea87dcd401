package standin;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which can't be had: a small HTTP server on the loopback
 * interface that lets the game's client run. It is not a rebuilt server and keeps no player
 * state. It answers the calls as StormApiBase sends them (POST /api/&lt;method&gt;, form-encoded
 * parameters, a JSON object back): "login" answers with the world and the user of the data file
 * world.json (every "{host}" in it becomes this server's host:port), "getAds" with the data's
 * ads, the installed-binaries call with an empty list, and every other call with success; a test
 * may give the next call of a method another answer ({@link #answerNext}). It serves the files
 * under content/ at /content/&lt;path&gt; for DownloadManager and image views, and records every
 * request it receives (for files, with its query parameters), with the change events
 * piggy-backed on it, for the tests and the start.
 */
public class GameServerStandIn {

	/** The port the start and the manifest's base_host use. */
	public static final int DEFAULT_PORT = 18640;

	/** One request as received. For API calls path is the method name. */
	public static class Request {
		public final String path;
		public final Map<String, String> params;
		/** The piggy-backed change events, one csv record each, in the order sent. */
		public final List<String> changeEvents;

		Request(String path, Map<String, String> params, List<String> changeEvents) {
			this.path = path;
			this.params = params;
			this.changeEvents = changeEvents;
		}
	}

	private final File dataDir;
	private final JSONObject world;
	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, List<JSONObject>> nextAnswers = new LinkedHashMap<String, List<JSONObject>>();
	private HttpServer server;
	private int sessionCount;

	/**
	 * dataDir holds world.json and content/.
	 */
	public GameServerStandIn(File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		this.world = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "world.json").toPath()),
				StandardCharsets.UTF_8));
	}

	/**
	 * Starts a stand-in with the data in stubs/server (or the directory named by the system
	 * property standin.dir) on the given loopback port; 0 picks a free one.
	 */
	public static GameServerStandIn start(int port) throws IOException, JSONException {
		GameServerStandIn standIn = new GameServerStandIn(new File(System.getProperty("standin.dir", "stubs/server")));
		standIn.listen(port);
		return standIn;
	}

	public void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value for the client's BASE_HOST setting. */
	public String host() {
		return "localhost:" + port();
	}

	/** The login data; changes to it show in the next login answer. */
	public JSONObject world() {
		return world;
	}

	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests()) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/** The next call of the method gets this answer, as it stands, instead of the usual one. */
	public void answerNext(String method, JSONObject answer) {
		synchronized (nextAnswers) {
			nextAnswers.computeIfAbsent(method, m -> new ArrayList<JSONObject>()).add(answer);
		}
	}

	public void clearRequests() {
		synchronized (requests) {
			requests.clear();
		}
	}

	//----------------------------------------------------
	// Handling
	//----------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				String method = path.substring("/api/".length());
				Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				List<String> changeEvents = changeEvents(params.get("piggyBackedInfo"));
				record(new Request(method, params, changeEvents));
				System.out.println("[game server stand-in] " + method
						+ (changeEvents.isEmpty() ? "" : " changeEvents=" + changeEvents));
				reply(exchange, 200, "application/json", answer(method).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/content/")) {
				String query = exchange.getRequestURI().getRawQuery();
				record(new Request(path, parseForm(query == null ? "" : query), Collections.<String>emptyList()));
				File content = new File(dataDir, "content").getCanonicalFile();
				File file = new File(content, path.substring("/content/".length())).getCanonicalFile();
				if (file.isFile() && file.getPath().startsWith(content.getPath())) {
					reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				} else {
					reply(exchange, 404, "text/plain", new byte[0]);
				}
			} else {
				// Ad engagement and install URLs: seen, nothing to give back.
				record(new Request(path, Collections.<String, String>emptyMap(), Collections.<String>emptyList()));
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(String method) throws JSONException {
		synchronized (nextAnswers) {
			List<JSONObject> next = nextAnswers.get(method);
			if (next != null && !next.isEmpty()) {
				return next.remove(0);
			}
		}
		JSONObject answer;
		if (method.equals("login")) {
			answer = withHost(world);
			answer.put("session", "standin-" + (++sessionCount));
			JSONObject userInfo = answer.optJSONObject("userInfo");
			if (userInfo != null) {
				userInfo.put("serverTime", System.currentTimeMillis() / 1000);
			}
		} else if (method.equals("getAds")) {
			answer = new JSONObject();
			answer.put("ads", withHost(world).opt("ads"));
		} else if (method.equals("getInstalledAppleBinaryList") || method.equals("getInstalledBinaryList")) {
			answer = new JSONObject();
			answer.put("ids", new org.json.JSONArray());
		} else {
			answer = new JSONObject();
		}
		answer.put("success", true);
		return answer;
	}

	/** A copy of the data with this server's host:port for every "{host}". */
	private JSONObject withHost(JSONObject data) throws JSONException {
		return new JSONObject(data.toString().replace("{host}", host()));
	}

	private void record(Request request) {
		synchronized (requests) {
			requests.add(request);
		}
	}

	/**
	 * piggyBackedInfo is the URL-encoded JSON {"changeEvents": "record;record;..."}.
	 */
	private static List<String> changeEvents(String piggyBackedInfo) {
		if (piggyBackedInfo == null) {
			return Collections.emptyList();
		}
		try {
			String events = new JSONObject(URLDecoder.decode(piggyBackedInfo, "UTF-8")).optString("changeEvents");
			return events.length() == 0 ? Collections.<String>emptyList() : Arrays.asList(events.split(";"));
		} catch (Exception e) {
			return Collections.singletonList("unreadable: " + piggyBackedInfo);
		}
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
