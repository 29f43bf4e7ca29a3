/*
 * Stand-in for Xero: the identity server's client-credentials token (POST /connect/token, HTTP
 * Basic client id and secret), the connections of a token (GET /connections: one tenant) and the
 * accounting API's contacts, accounts, items and invoices (/api.xro/2.0/{Contacts|Accounts|Items|
 * Invoices}: PUT creates, giving each its ID, POST /{id} updates, GET /{id} reads, GET lists),
 * kept in memory. On 127.0.0.1 over plain HTTP; a call without a token it issued, or for another
 * tenant, is refused (401). The program finds it through the system properties
 * elvevik.xero.identityUrl and elvevik.xero.url, both http://127.0.0.1:<port>.
 */
package stubs.xero;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class XeroStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String API = "/api.xro/2.0/";

	private final HttpServer server;
	private final String tenant = UUID.randomUUID().toString();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/** The objects of each collection (Contacts, Accounts, Items, Invoices) by ID, in order. */
	private final Map<String, Map<String, ObjectNode>> collections = new ConcurrentHashMap<>();

	private XeroStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts it on 127.0.0.1 at the port (0: a free one).
	 */
	public static XeroStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new XeroStandIn(server);
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	/**
	 * The value of the settings elvevik.xero.identityUrl and elvevik.xero.url.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The invoices posted, in order.
	 */
	public List<JsonNode> invoices() {
		return new ArrayList<>(collection("Invoices").values());
	}

	public void stop() {
		server.stop(0);
	}

	private Map<String, ObjectNode> collection(String name) {
		return collections.computeIfAbsent(name, k -> java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		var body = exchange.getRequestBody().readAllBytes();
		var path = exchange.getRequestURI().getPath();
		var method = exchange.getRequestMethod();
		var auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/connect/token") && method.equals("POST")) {
			if (!auth.startsWith("Basic ") || auth.length() <= 6) {
				send(exchange, 401, JSON.createObjectNode().put("error", "invalid_client"));
				return;
			}
			var token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", 1800));
			return;
		}
		if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			send(exchange, 401, JSON.createObjectNode().put("Title", "Unauthorized"));
			return;
		}
		if (path.equals("/connections") && method.equals("GET")) {
			send(exchange, 200, JSON.createArrayNode().add(JSON.createObjectNode().put("tenantId", tenant)));
			return;
		}
		if (!path.startsWith(API) || !tenant.equals(exchange.getRequestHeaders().getFirst("xero-tenant-id"))) {
			send(exchange, path.startsWith(API) ? 401 : 404, JSON.createObjectNode().put("Title", "Not found"));
			return;
		}
		var parts = path.substring(API.length()).split("/");
		var name = parts[0];
		var idField = name.substring(0, name.length() - 1) + "ID";
		var objects = collection(name);
		var answer = JSON.createObjectNode();
		var list = answer.putArray(name);
		if (method.equals("GET")) {
			if (parts.length > 1) {
				var found = objects.get(parts[1]);
				if (found == null) {
					send(exchange, 404, JSON.createObjectNode().put("Title", "Not found"));
					return;
				}
				list.add(found);
			} else {
				objects.values().forEach(list::add);
			}
		} else if (method.equals("PUT") || method.equals("POST")) {
			var given = JSON.readTree(body);
			for (var item : given.has(name) ? given.path(name) : JSON.createArrayNode().add(given)) {
				var object = (ObjectNode) item;
				var id = parts.length > 1 ? parts[1] : object.path(idField).asText(UUID.randomUUID().toString());
				var stored = objects.get(id);
				if (stored == null) {
					stored = JSON.createObjectNode();
					objects.put(id, stored);
				}
				stored.setAll(object);
				stored.put(idField, id);
				list.add(stored);
			}
		} else {
			send(exchange, 405, JSON.createObjectNode().put("Title", "Method not allowed"));
			return;
		}
		send(exchange, 200, answer);
	}

	private static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
		var bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (var out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
