/*
 * Stand-in for SendGrid's marketing-contacts API (v3), which 022_crm calls through the SendGrid
 * library: PUT /v3/marketing/contacts adds or updates contacts, POST
 * /v3/marketing/contacts/search/emails finds contacts by address, DELETE
 * /v3/marketing/contacts?ids=... deletes them. On 127.0.0.1 over plain HTTP, keeping the contacts
 * in memory; a call without a bearer API key is refused (401). The program finds it through the
 * system property elvevik.sendgrid.host=127.0.0.1:<port>.
 */
package stubs.sendgrid;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SendGridStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;

	/** Contact id by lower-cased e-mail address. */
	private final Map<String, String> contacts = new ConcurrentHashMap<>();

	private SendGridStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts it on 127.0.0.1 at the port (0: a free one).
	 */
	public static SendGridStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new SendGridStandIn(server);
		server.createContext("/v3/marketing/contacts", standIn::handle);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The value of the setting elvevik.sendgrid.host.
	 */
	public String getHost() {
		return "127.0.0.1:" + getPort();
	}

	/**
	 * The addresses of the contacts held, lower-cased.
	 */
	public java.util.Set<String> contacts() {
		return Map.copyOf(contacts).keySet();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		var body = exchange.getRequestBody().readAllBytes();
		var auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.equals("Bearer null")) {
			send(exchange, 401, JSON.createObjectNode().put("error", "authorization required"));
			return;
		}
		var path = exchange.getRequestURI().getPath();
		var method = exchange.getRequestMethod();
		if (method.equals("PUT") && path.equals("/v3/marketing/contacts")) {
			for (var c : JSON.readTree(body).path("contacts")) {
				contacts.computeIfAbsent(c.path("email").asText().toLowerCase(), k -> UUID.randomUUID().toString());
			}
			send(exchange, 202, JSON.createObjectNode().put("job_id", UUID.randomUUID().toString()));
		} else if (method.equals("POST") && path.equals("/v3/marketing/contacts/search/emails")) {
			var result = JSON.createObjectNode();
			for (var e : JSON.readTree(body).path("emails")) {
				var email = e.asText().toLowerCase();
				var id = contacts.get(email);
				if (id != null) {
					result.putObject(email).putObject("contact").put("id", id).put("email", email);
				}
			}
			var answer = JSON.createObjectNode();
			answer.set("result", result);
			send(exchange, result.isEmpty() ? 404 : 200, answer);
		} else if (method.equals("DELETE") && path.equals("/v3/marketing/contacts")) {
			var query = exchange.getRequestURI().getRawQuery();
			var ids = query == null ? "" : URLDecoder.decode(query.replaceFirst("^ids=", ""), StandardCharsets.UTF_8);
			contacts.values().removeAll(Arrays.asList(ids.split(",")));
			send(exchange, 202, JSON.createObjectNode().put("job_id", UUID.randomUUID().toString()));
		} else {
			send(exchange, 404, JSON.createObjectNode().put("error", "not found"));
		}
	}

	private static void send(HttpExchange exchange, int status, ObjectNode answer) throws IOException {
		var bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (var out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
