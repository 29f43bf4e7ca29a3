/*
 * Tests a download page built on AbstractDownloadPage against an update server started for each
 * test, whose descriptor offers version 2.1.0. Over HTTP, even the signed-in admin is redirected
 * to the dashboard. The test then builds the page content directly with loadView and
 * generateAuthenticatedContent and checks the version, the title argument and the installers.
 */
package com.elvevik.plugins.appdownloads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.stereotype.Component;

import stubs.updates.UpdateServer;

/**
 * A download page built on AbstractDownloadPage, as the product pages are, reading the update
 * server stand-in's descriptor. Unlicensed, the licence check refuses the page; its content is made
 * from behind that check.
 */
@ProgramTest
class DownloadPageTest {

	@Component
	static class TestDownloadPage extends AbstractDownloadPage {

		/**
		 * The field is static and volatile because the Spring singleton reads it while start
		 * replaces it before each test.
		 */
		static volatile String url = "http://127.0.0.1:1/updates.xml";

		@Override
		public String getUri() {
			return "download-test";
		}

		@Override
		protected String updateUrl() {
			return url;
		}

		@Override
		protected String productInfo() {
			return "The test client.";
		}

		@Override
		protected String productName() {
			return "Test Client";
		}

		Document render() throws IOException {
			var document = loadView();
			generateAuthenticatedContent(document);
			return document;
		}
	}

	@LocalServerPort
	int port;

	@Autowired
	TestDownloadPage page;

	UpdateServer server;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the server take a free port, and getUrl and getPort report the port it took.
		server = UpdateServer.start(0, "2.1.0");
		TestDownloadPage.url = server.getUrl();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void thePageListsTheInstallersOfTheDescriptor() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var refused = browser.get("/app/ui/download-test");
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));

		// render calls the content builder directly, skipping the refusal seen over HTTP.
		var document = page.render();
		assertEquals("Test Client v2.1.0", document.getElementById("version").text());
		assertEquals("Test Client", document.getElementById("titleText").attr("jad:arg0"));
		var radios = document.select("input[name=selected]");
		// The descriptor should give three selectable installers and three OS titles. The Linux
		// link is built from the server's actual port and version.
		assertEquals(3, radios.size());
		assertEquals("http://127.0.0.1:" + server.getPort() + "/packages/program-2.1.0.sh",
				document.selectFirst(".os-download-linux").attr("data-download-url"));
		assertEquals(3, document.getElementsByClass("os-title").size());
	}
}
