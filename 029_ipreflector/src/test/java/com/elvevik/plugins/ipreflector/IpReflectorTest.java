package com.elvevik.plugins.ipreflector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class IpReflectorTest {

	@LocalServerPort
	int port;

	@Test
	void reflectsCallersAddressAsTextAndJson() throws Exception {
		var browser = new Browser(port);
		var text = browser.get("/reflect-ip");
		assertEquals("127.0.0.1", text.body());
		// Only the prefix is checked, since a charset may follow the media type.
		assertTrue(text.headers().firstValue("Content-Type").orElseThrow().startsWith("text/plain"));

		var json = browser.get("/app/api/server/whatsMyIP");
		assertEquals(200, json.statusCode());
		assertTrue(json.body().contains("\"resource\":\"127.0.0.1\""), json.body());
	}
}
