/*
 * Stand-in for the breached-password range API (k-anonymity search by the first five hex
 * characters of a password's SHA-1): on 127.0.0.1, GET /range/{first5} answers, one a line, the
 * other 35 characters and a count ("SUFFIX:COUNT") of each breached password it was given whose
 * SHA-1 starts so. It counts the requests it gets.
 */
package stubs.breach;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordRangeStandIn {

	private final HttpServer server;
	private final Map<String, Integer> breached = new ConcurrentHashMap<>();
	private final AtomicInteger requests = new AtomicInteger();

	private PasswordRangeStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one), knowing the breached passwords given (a
	 * 40-hex-character value counts as a SHA-1 already).
	 */
	public static PasswordRangeStandIn start(int port, String... breachedPasswords) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new PasswordRangeStandIn(server);
		for (var p : breachedPasswords) {
			standIn.addBreached(p);
		}
		server.createContext("/range/", standIn::range);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The base URL to which the five characters are appended.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/range/";
	}

	public void addBreached(String passwordOrSha1) {
		var sha1 = passwordOrSha1.matches("[0-9a-fA-F]{40}") ? passwordOrSha1 : DigestUtils.sha1Hex(passwordOrSha1);
		breached.merge(sha1.toUpperCase(), 1, Integer::sum);
	}

	public int getRequests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void range(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		var prefix = exchange.getRequestURI().getPath().substring("/range/".length()).toUpperCase();
		byte[] body;
		int status;
		if (!"GET".equals(exchange.getRequestMethod()) || !prefix.matches("[0-9A-F]{5}")) {
			status = 400;
			body = "The hash prefix was not in a valid format".getBytes(StandardCharsets.UTF_8);
		} else {
			status = 200;
			body = breached.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
					.map(e -> e.getKey().substring(5) + ":" + e.getValue()).collect(Collectors.joining("\r\n"))
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
