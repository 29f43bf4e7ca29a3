/*
 * Starts a local update feed before each test and points the callback service at it through a
 * system property, which is cleared and the feed stopped after each test. The test runs the update
 * check, then renders the downloads widget into an empty jsoup document and checks that the widget
 * offers every kept package URL.
 */
package com.elvevik.plugins.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.proxy.callback.CallbackDownload;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.proxy.callback.CallbackServiceImpl;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.updates.UpdateServer;

/**
 * The agent's update check reads the update feed (the update server stand-in) and keeps its
 * packages; the downloads widget offers them.
 */
@ProgramTest
class CallbackDownloadsTest {

	@Autowired
	CallbackService callbacks;

	@Autowired
	CallbackDownloadWidget widget;

	UpdateServer server;

	@BeforeEach
	void start() throws Exception {
		server = UpdateServer.start(0, "4.2.0");
		System.setProperty(CallbackServiceImpl.UPDATE_URL, server.getUrl());
	}

	@AfterEach
	void stop() {
		// Clearing the property first keeps later tests from reaching a feed that is about to
		// stop.
		System.clearProperty(CallbackServiceImpl.UPDATE_URL);
		server.stop();
	}

	@Test
	void updateCheckKeepsThePackagesTheWidgetOffers() throws Exception {
		callbacks.check4Updates();
		var linux = callbacks.getDownloads().stream().filter(d -> d.getPlatform().equals("LINUX")).findFirst().orElseThrow();
		assertEquals("http://127.0.0.1:" + server.getPort() + "/packages/program-4.2.0.sh", linux.getUrl());
		assertEquals("SH", linux.getPackageType());
		// The feed yields exactly three packages, one of which is the Linux SH package checked
		// above.
		assertEquals(3, callbacks.getDownloads().size());

		var document = Document.createShell("");
		widget.renderWidget(document, document.body());
		for (CallbackDownload download : callbacks.getDownloads()) {
			assertTrue(document.html().contains(download.getUrl()), document.html());
		}
		// However many packages are listed, the widget renders one download button.
		assertEquals(1, document.select("#callbackDownloadButton").size());
	}
}
