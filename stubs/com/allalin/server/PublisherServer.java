// Stands in for the publisher's server: a small HTTP server on loopback. For now it takes the
// analytics batches (POST /analytics?appKey=...) and keeps each one as a file in its data folder.
package com.allalin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublisherServer {

	private final HttpServer server;
	private final File dataDir;

	/** Port 0 takes any free port; getPort tells which. */
	public static PublisherServer start(int port, File dataDir) throws IOException {
		return new PublisherServer(port, dataDir);
	}

	private PublisherServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/analytics", this::analytics);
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
}
