/*
 * Stand-in for the update server the program checks for newer versions of itself: on 127.0.0.1,
 * GET .../updates.xml answers an update descriptor offering the version it is given, as an
 * installer for Linux (.sh), Windows (.exe) and macOS (.dmg), any architecture; GET
 * /packages/{file} answers that installer, a small shell script naming the version (the same
 * bytes under each name). The program reaches it through the setting elvevik.updateUrl.
 */
package stubs.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

	private final HttpServer server;
	private volatile String version;

	private UpdateServer(HttpServer server, String version) {
		this.server = server;
		this.version = version;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one), offering the version.
	 */
	public static UpdateServer start(int port, String version) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new UpdateServer(server, version);
		server.createContext("/", standIn::serve);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The address of the update descriptor.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/updates.xml";
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The installer offered, as a shell script that an installer runner accepts.
	 */
	public byte[] getPackage() {
		return ("#!/bin/sh\nINSTALL4J_JAVA_PREFIX=\"\"\necho \"Installs version " + version + "\"\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	private void serve(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var v = version;
		byte[] body;
		int status = 200;
		if (!"GET".equals(exchange.getRequestMethod())) {
			status = 405;
			body = new byte[0];
		} else if (path.endsWith("/updates.xml")) {
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			var entries = new StringBuilder();
			for (var os : new String[][] { { "LINUX", "SH", "sh" }, { "WINDOWS", "EXE", "exe" }, { "MACOS", "DMG", "dmg" } }) {
				entries.append("\t<entry os=\"" + os[0] + "\" arch=\"XPLATFORM\" type=\"INSTALLER\" variant=\"" + os[1]
						+ "\" newVersion=\"" + v + "\" fileName=\"program-" + v + "." + os[2] + "\"/>\n");
			}
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updateDescriptor baseUrl=\"/packages/\">\n" + entries
					+ "</updateDescriptor>\n").getBytes(StandardCharsets.UTF_8);
		} else if (path.matches("/packages/program-" + v.replace(".", "\\.") + "\\.(sh|exe|dmg)")) {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			body = getPackage();
		} else {
			status = 404;
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
