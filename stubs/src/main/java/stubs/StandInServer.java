/*
 * The HTTP side shared by the stand-ins of the AI provider APIs: a JDK HTTP server on 127.0.0.1
 * taking and answering JSON; a request without an API key is refused (401).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import stubs.ai.ModelLogic;

public abstract class StandInServer {

	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	protected StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getRequests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The API key the request carries, blank where none.
	 */
	protected abstract String apiKey(HttpExchange exchange);

	/**
	 * The answer to a request (body null for a GET), or null where the path is unknown.
	 */
	protected abstract JsonNode answer(String method, URI uri, JsonNode body) throws IOException;

	protected abstract JsonNode error(int status, String message);

	private void exchange(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		JsonNode answer;
		int status = 200;
		try (exchange) {
			if (StringUtils.isBlank(apiKey(exchange))) {
				status = 401;
				answer = error(status, "No API key was given.");
			} else {
				var in = exchange.getRequestBody().readAllBytes();
				answer = answer(exchange.getRequestMethod(), exchange.getRequestURI(),
						in.length == 0 ? null : ModelLogic.JSON.readTree(in));
				if (answer == null) {
					status = 404;
					answer = error(status, "No such path " + exchange.getRequestURI().getPath());
				}
			}
			var out = ModelLogic.JSON.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
		}
	}
}
