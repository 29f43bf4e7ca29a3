/*
 * The HTTP side shared by the stand-ins of the GitHub REST and GitLab v4 APIs: a JDK HTTP server on
 * 127.0.0.1 serving one repository history to GET requests carrying the token it was given; other
 * tokens are refused (401).
 */
package stubs.git;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class GitApiStandIn {

	protected static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * What a request is answered with: a status, a JSON body and extra headers.
	 */
	public record Answer(int status, Object body, Map<String, String> headers) {

		public static Answer ok(Object body) {
			return new Answer(200, body, Map.of());
		}
	}

	protected final RepositoryHistory history;
	private final String token;
	private final HttpServer server;

	protected GitApiStandIn(int port, RepositoryHistory history, String token) throws IOException {
		this.history = history;
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The token a request carries, or null.
	 */
	protected abstract String token(HttpExchange exchange);

	/**
	 * The answer to a GET of the path's decoded segments (after the API root) with the query, or
	 * null where there is no such thing.
	 */
	protected abstract Answer answer(List<String> path, Map<String, String> query);

	protected abstract Object error(String message);

	/**
	 * The first page (1 on) of the items, per_page of them (30 by default, at most 100).
	 */
	protected static <T> List<T> page(List<T> items, Map<String, String> query) {
		int perPage = Math.min(100, Math.max(1, Integer.parseInt(query.getOrDefault("per_page", "30"))));
		int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
		int from = Math.min(items.size(), (page - 1) * perPage);
		return items.subList(from, Math.min(items.size(), from + perPage));
	}

	protected static boolean hasNextPage(List<?> items, Map<String, String> query) {
		int perPage = Math.min(100, Math.max(1, Integer.parseInt(query.getOrDefault("per_page", "30"))));
		return Integer.parseInt(query.getOrDefault("page", "1")) * perPage < items.size();
	}

	private void exchange(HttpExchange exchange) throws IOException {
		try (exchange) {
			Answer answer;
			if (!token.equals(token(exchange))) {
				answer = new Answer(401, error("Bad credentials"), Map.of());
			} else if (!"GET".equals(exchange.getRequestMethod())) {
				answer = new Answer(405, error("Method not allowed"), Map.of());
			} else {
				var uri = exchange.getRequestURI();
				var path = Arrays.stream(uri.getRawPath().split("/")).filter(s -> !s.isEmpty())
						.map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
				try {
					answer = answer(path, query(uri.getRawQuery()));
				} catch (NumberFormatException e) {
					answer = new Answer(400, error(e.getMessage()), Map.of());
				}
				if (answer == null) {
					answer = new Answer(404, error("Not Found"), Map.of());
				}
			}
			var out = JSON.writeValueAsBytes(answer.body());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			answer.headers().forEach(exchange.getResponseHeaders()::set);
			exchange.sendResponseHeaders(answer.status(), out.length);
			exchange.getResponseBody().write(out);
		}
	}

	private static Map<String, String> query(String raw) {
		var query = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (var pair : raw.split("&")) {
				var kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
