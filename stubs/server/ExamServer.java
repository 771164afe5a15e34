/*
 * Stand-in for the school's exam server, which can't be had here. It answers the two requests the
 * app makes, on the JDK's own HTTP server, bound to the loopback address:
 *
 *   GET /auth.php?q=DEVICE&v=VERSION_HASH&s=SIGNATURE
 *     {"response":{"hash_auth","hash_payload","hash_uuid","hash_version"}}, each Base64-encoded
 *     as AppHelper.encode does: hash_uuid is this server's exam page address, hash_auth the key
 *     issued to device q (the same on every request), hash_payload a token issued with this answer.
 *   GET /exam?key=KEY&t=TOKEN&d=ENCODED_DEVICE
 *     a plain exam page when key and t are the ones last issued to device decode(d), else 403.
 *
 * The app's version check is an expiry check and stays in force: this stand-in registers no
 * accepted app version, so hash_version is always empty and the app takes its update path.
 *
 * Run alone: java stubs/server/ExamServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExamServer {

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> keys = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public ExamServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/auth.php", this::auth);
		server.createContext("/exam", this::exam);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ExamServer examServer = new ExamServer(Integer.parseInt(args[0]));
		System.out.println("Exam server stand-in: " + examServer.authAddress());
	}

	public String authAddress() {
		return address() + "/auth.php";
	}

	public String examAddress() {
		return address() + "/exam";
	}

	public String issuedKey(String deviceId) {
		return keys.get(deviceId);
	}

	public String issuedToken(String deviceId) {
		return tokens.get(deviceId);
	}

	public void stop() {
		server.stop(0);
	}

	private String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void auth(HttpExchange exchange) throws IOException {
		String device = query(exchange).get("q");
		if (device == null || device.isEmpty()) {
			send(exchange, 400, "text/plain", "q is missing");
			return;
		}
		String key = keys.computeIfAbsent(device, d -> secret());
		String token = secret();
		tokens.put(device, token);
		String json = "{\"response\":{"
				+ "\"hash_auth\":\"" + encode(key) + "\","
				+ "\"hash_payload\":\"" + encode(token) + "\","
				+ "\"hash_uuid\":\"" + encode(examAddress()) + "\","
				+ "\"hash_version\":\"\"}}";
		send(exchange, 200, "application/json", json);
	}

	private void exam(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String device;
		try {
			device = new String(Base64.getDecoder().decode(query.getOrDefault("d", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			device = "";
		}
		String key = keys.get(device);
		String token = tokens.get(device);
		if (key == null || !key.equals(query.get("key")) || !token.equals(query.get("t"))) {
			send(exchange, 403, "text/plain", "Forbidden");
			return;
		}
		send(exchange, 200, "text/html; charset=utf-8",
				"<html><head><title>Ujian</title></head><body><h1>Ujian</h1><p>Perangkat " + device + "</p></body></html>");
	}

	// The app sends Base64 values unescaped, so '+' stays '+': URI.getQuery() decodes only %XX.
	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(parts[0], parts.length > 1 ? parts[1] : "");
			}
		}
		return values;
	}

	private String secret() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
