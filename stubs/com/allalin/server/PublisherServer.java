// Stands in for the publisher's server: a small HTTP server on loopback, working from the files in
// its data folder. It takes the analytics batches (POST /analytics?appKey=...) and keeps each one as
// a file; it answers the store's inventory (inventory.json), each product's publication zip
// (publications/<id>.zip) and covers (covers/<file>); it keeps subscription receipts and device
// registrations (devices/<id>.json), and stands in for the entitlements sign-in service with the
// users listed in users.json.
package com.allalin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PublisherServer {

	private final HttpServer server;
	private final File dataDir;
	/** Signed-in tokens, each with its user. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** The subscriptions bought on each device. */
	private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

	/** Port 0 takes any free port; getPort tells which. */
	public static PublisherServer start(int port, File dataDir) throws IOException {
		return new PublisherServer(port, dataDir);
	}

	private PublisherServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/analytics", this::analytics);
		server.createContext("/inventory", json(this::inventory));
		server.createContext("/publication", json(this::publication));
		server.createContext("/covers/", this::cover);
		server.createContext("/subscription", json(this::subscription));
		server.createContext("/entitlements", json(this::entitlements));
		server.createContext("/device", json(this::device));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Keeps a batch {"sessions":[...],"views":[...]} in a file of its own; anything else gets 400. */
	private void analytics(HttpExchange exchange) throws IOException {
		int status = 400;
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getQuery();
			if (exchange.getRequestMethod().equals("POST") && query != null && query.matches("appKey=[^&]+")) {
				JSONObject batch = new JSONObject(body);
				checkRows(batch.getJSONArray("sessions"), "session", "started", "ended");
				checkRows(batch.getJSONArray("views"), "session", "page", "time");
				Files.write(File.createTempFile("analytics-", ".json", dataDir).toPath(), body.getBytes(StandardCharsets.UTF_8));
				status = 200;
			}
		} catch (JSONException e) {
			// Not the batch the app builds: answered with 400.
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Each row must be an object holding every key; get throws when one is missing. */
	private static void checkRows(JSONArray rows, String... keys) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			for (String key : keys) {
				rows.getJSONObject(i).get(key);
			}
		}
	}

	/**
	 * The inventory with the products that the token's user or this device's subscriptions unlock
	 * answered as free.
	 */
	private void inventory(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = query(exchange);
		if (query == null) {
			return;
		}
		JSONObject inventory = new JSONObject(read("inventory.json"));
		Set<String> unlocked = new HashSet<>();
		String user = tokens.get(query.getOrDefault("token", ""));
		if (user != null) {
			addAll(unlocked, new JSONObject(read("users.json")).getJSONObject(user).getJSONArray("products"));
		}
		Set<String> bought = subscriptions.getOrDefault(query.getOrDefault("device", ""), Set.of());
		JSONArray subscriptionList = inventory.getJSONArray("subscriptions");
		for (int i = 0; i < subscriptionList.length(); i++) {
			JSONObject subscription = subscriptionList.getJSONObject(i);
			if (bought.contains(subscription.getString("identifier"))) {
				addAll(unlocked, subscription.getJSONArray("products"));
			}
		}
		JSONArray products = inventory.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (unlocked.contains(product.getString("identifier"))) {
				product.put("free", true);
			}
		}
		answer(exchange, 200, "application/json", inventory.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void publication(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		if (query != null) {
			file(exchange, new File(dataDir, "publications/" + new File(query.getOrDefault("product", "")).getName() + ".zip"), "application/zip");
		}
	}

	private void cover(HttpExchange exchange) throws IOException {
		file(exchange, new File(dataDir, "covers/" + new File(exchange.getRequestURI().getPath()).getName()), "image/png");
	}

	/** A subscription's purchase: its JSON must name the subscription; the device then holds it. */
	private void subscription(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = query(exchange);
		if (query == null) {
			return;
		}
		String subscription = query.getOrDefault("subscription", "");
		try (InputStream in = exchange.getRequestBody()) {
			JSONObject purchase = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (!purchase.getString("productId").equals(subscription)) {
				throw new JSONException("Another product: " + purchase.getString("productId"));
			}
		} catch (JSONException e) {
			answer(exchange, 400, "text/plain", new byte[0]);
			return;
		}
		subscriptions.computeIfAbsent(query.getOrDefault("device", ""), d -> ConcurrentHashMap.newKeySet()).add(subscription);
		answer(exchange, 200, "text/plain", new byte[0]);
	}

	/** The sign-in service: the form (action=signin_form) and the sign-in itself (do=signin). */
	private void entitlements(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = query(exchange);
		if (query == null) {
			return;
		}
		JSONObject users = new JSONObject(read("users.json"));
		if ("signin".equals(query.get("do"))) {
			String user = query.getOrDefault("username", "");
			if (users.has(user) && users.getJSONObject(user).getString("password").equals(query.get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, user);
				answer(exchange, 200, "application/json", new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 403, "application/json", new JSONObject().put("error", "Unknown user or wrong password").toString().getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		String user = tokens.get(query.getOrDefault("token", ""));
		String body;
		if (user != null) {
			body = "<p>Signed in as " + user + "</p><p><a href=\"tp-entitlements-clear-token://self\">Sign out</a></p>";
		} else {
			body = (query.containsKey("error") ? "<p>The sign-in was refused.</p>" : "")
					+ "<form action=\"/entitlements\"><input type=\"hidden\" name=\"do\" value=\"signin\">"
					+ "<input type=\"hidden\" name=\"appKey\" value=\"" + query.get("appKey") + "\">"
					+ "<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\"></form>";
		}
		body = "<html><body>" + body + "<p><a href=\"tp-close://self\">Close</a></p></body></html>";
		answer(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A device's push registration, kept in devices/<device>.json. */
	private void device(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = query(exchange);
		if (query == null) {
			return;
		}
		String device = new File(query.getOrDefault("device", "")).getName();
		if (device.isEmpty() || !query.containsKey("token")) {
			answer(exchange, 400, "text/plain", new byte[0]);
			return;
		}
		JSONObject registration = new JSONObject().put("token", query.get("token")).put("device", device).put("installDate", query.get("installDate"));
		new File(dataDir, "devices").mkdirs();
		Files.write(new File(dataDir, "devices/" + device + ".json").toPath(), registration.toString().getBytes(StandardCharsets.UTF_8));
		answer(exchange, 200, "text/plain", new byte[0]);
	}

	/** A call that reads JSON: a data file or a request that isn't what it must be is answered 400. */
	private interface JsonCall {
		void handle(HttpExchange exchange) throws IOException, JSONException;
	}

	private static HttpHandler json(JsonCall call) {
		return exchange -> {
			try {
				call.handle(exchange);
			} catch (JSONException e) {
				answer(exchange, 400, "text/plain", new byte[0]);
			}
		};
	}

	/** The query's names and values; without an app key the call is answered 403 and null returned. */
	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		if (values.getOrDefault("appKey", "").isEmpty()) {
			answer(exchange, 403, "text/plain", new byte[0]);
			return null;
		}
		return values;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void addAll(Set<String> set, JSONArray values) throws JSONException {
		for (int i = 0; i < values.length(); i++) {
			set.add(values.getString(i));
		}
	}

	private static void file(HttpExchange exchange, File file, String type) throws IOException {
		if (file.isFile()) {
			answer(exchange, 200, type, Files.readAllBytes(file.toPath()));
		} else {
			answer(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
