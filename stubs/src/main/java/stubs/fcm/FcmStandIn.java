/*
 * Stand-in for Firebase Cloud Messaging (FCM's HTTP v1 send API): on 127.0.0.1 over plain HTTP it
 * takes POST /v1/projects/<project>/messages:send and keeps each push, in the order sent, so that a
 * test (or a user with curl, GET /stand-in/messages) can answer it as the mobile app would. It
 * delivers nothing.
 */
package stubs.fcm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class FcmStandIn {

	private static final Pattern SEND = Pattern.compile("/v1/projects/([^/]+)/messages:send");

	private final HttpServer server;
	private final ObjectMapper mapper = new ObjectMapper();
	private final List<JsonNode> sent = new CopyOnWriteArrayList<>();
	private final BlockingQueue<JsonNode> unread = new LinkedBlockingQueue<>();

	private FcmStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one).
	 */
	public static FcmStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new FcmStandIn(server);
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The next push not yet taken ("message": token, notification, data), waiting up to the seconds
	 * given; null where none comes.
	 */
	public JsonNode nextPush(long seconds) throws InterruptedException {
		return unread.poll(seconds, TimeUnit.SECONDS);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			var path = exchange.getRequestURI().getPath();
			var send = SEND.matcher(path);
			Object answer;
			int status = 200;
			if ("POST".equals(exchange.getRequestMethod()) && send.matches()) {
				var message = mapper.readTree(exchange.getRequestBody()).path("message");
				if (!message.hasNonNull("token")) {
					status = 400;
					answer = Map.of("error", Map.of("code", 400, "message", "The message has no token"));
				} else {
					sent.add(message);
					unread.add(message);
					answer = Map.of("name", "projects/" + send.group(1) + "/messages/" + UUID.randomUUID());
				}
			} else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/stand-in/messages")) {
				answer = sent;
			} else {
				status = 404;
				answer = Map.of("error", Map.of("code", 404, "message", "No such path " + path));
			}
			var out = mapper.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
		}
	}
}
