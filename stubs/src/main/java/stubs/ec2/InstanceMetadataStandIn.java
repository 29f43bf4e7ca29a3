/*
 * Stand-in for the EC2 instance metadata service (normally at a fixed link-local address inside an
 * Amazon EC2 instance), on 127.0.0.1 over plain HTTP. This machine is not an EC2 instance, so it
 * holds no instance identity: every path, the identity document among them, answers 404 Not Found.
 * It counts the requests it answered.
 */
package stubs.ec2;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class InstanceMetadataStandIn {

	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	private InstanceMetadataStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one).
	 */
	public static InstanceMetadataStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new InstanceMetadataStandIn(server);
		server.createContext("/", exchange -> {
			try (exchange) {
				standIn.requests.incrementAndGet();
				var body = "Not Found".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(404, body.length);
				exchange.getResponseBody().write(body);
			}
		});
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL to give as setting elvevik.ec2.metadataUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public int getRequests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}
}
