/*
 * Stand-in for the external-address web service the VPN server asks for its own address
 * (/app/api/server/whatsMyIP), on 127.0.0.1 over plain HTTP: it answers each request with the
 * address the request came from, as {"success":true,"resource":"<address>"}.
 */
package stubs.whatsmyip;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WhatsMyIpStandIn {

	public static final String PATH = "/app/api/server/whatsMyIP";

	private final HttpServer server;

	private WhatsMyIpStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one).
	 */
	public static WhatsMyIpStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			try (exchange) {
				var body = ("{\"success\":true,\"resource\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
		});
		server.start();
		return new WhatsMyIpStandIn(server);
	}

	/** The URL to give as setting elvevik.vpn.whatsMyIpUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}
}
