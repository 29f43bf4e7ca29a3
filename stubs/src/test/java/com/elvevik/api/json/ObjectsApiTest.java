package com.elvevik.api.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.user.UserService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The objects API saves each object through the service that serves its class: the one its
 * superclass names, the one whose objects are of its type, the user service.
 */
@ProgramTest
class ObjectsApiTest {

	@LocalServerPort
	int port;

	@Autowired
	UserService users;

	@Test
	void objectsAreSavedThroughTheServiceOfTheirClass() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		int sshPort;
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		assertEquals(200, admin.postJson("/app/api/objects/proxyInterface",
				"{\"name\":\"Routed\",\"addressToBind\":\"127.0.0.1\",\"portToBind\":" + sshPort + "}").statusCode());
		new Socket("127.0.0.1", sshPort).close();

		var ticket = new ObjectMapper().readTree(admin.postJson("/app/api/objects/tickets", "{\"name\":\"Printer jams\"}").body());
		assertEquals("Incoming", ticket.at("/resource/queue/name").asText());
		assertEquals("NEW", ticket.at("/resource/status/type").asText());

		admin.postJson("/app/api/objects/crmUsers", "{\"name\":\"Jo Routed\",\"email\":\"jo@routed.example\"}");
		assertEquals("Jo Routed", users.getUser("jo@routed.example").getName());
		assertTrue(admin.get("/app/api/objects/crmUsers").body().contains("jo@routed.example"));
	}
}
