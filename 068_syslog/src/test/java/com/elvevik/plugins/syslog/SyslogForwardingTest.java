/*
 * Checks event forwarding against a SyslogStandIn server started on a free port before each test.
 * After each test the stored configuration is replaced by a new object from templateService.
 * Settings are changed either through the objects API as admin or directly with configure, and
 * events are raised with eventService.publishEvent. syslog.await collects the requested number of
 * received lines within a timeout, each with its protocol and text.
 */
package com.elvevik.plugins.syslog;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.EventState;
import com.elvevik.api.events.SystemEvent;
import com.elvevik.api.template.TemplateService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.syslog.SyslogStandIn;

@ProgramTest
class SyslogForwardingTest {

	@LocalServerPort
	int port;

	@Autowired
	EventService eventService;

	@Autowired
	SingletonObjectDatabase<SyslogConfiguration> configDb;

	@Autowired
	TemplateService templateService;

	SyslogStandIn syslog;

	@BeforeEach
	void startSyslog() throws Exception {
		syslog = SyslogStandIn.start(0);
	}

	@AfterEach
	void stopSyslog() throws Exception {
		configDb.saveObject(templateService.newObject(SyslogConfiguration.class));
		syslog.stop();
	}

	/**
	 * Reads the stored singleton, overwrites all four fields (host and port may be null), and
	 * saves it back.
	 */
	private void configure(boolean enabled, String host, Integer port, SyslogProtocol protocol) {
		var config = configDb.getObject(SyslogConfiguration.class);
		config.setEnabled(enabled);
		config.setHost(host);
		config.setPort(port);
		config.setProtocol(protocol);
		configDb.saveObject(config);
	}

	@Test
	void savingTheSettingsIsForwardedToTheSyslogServer() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The settings page is locked while unlicensed; the objects API saves the settings.
		var saved = browser.postJson("/app/api/objects/syslogConfiguration",
				"{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":%d,\"protocol\":\"TCP\"}".formatted(syslog.getPort()));
		assertEquals(200, saved.statusCode(), saved.body());

		// Saving the settings publishes a syslogConfiguration.updated event, and that event is
		// forwarded under the new settings, so one TCP line arrives.
		var line = syslog.await(1, Duration.ofSeconds(10)).get(0);
		assertEquals("TCP", line.protocol());
		// The line follows the BSD syslog layout: priority, then a timestamp such as "Mmm dd
		// hh:mm:ss", the local host name, and elvevik[pid]:, then key=value fields, with desc=-
		// when there is no description. The priority <14> is facility 1 × 8 + severity 6.
		assertTrue(line.text().matches("<14>\\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d "
				+ Pattern.quote(InetAddress.getLocalHost().getHostName()) + " elvevik\\[\\d+\\]: "
				+ "state=SUCCESS eventKey=syslogConfiguration\\.updated eventGroup=syslogConfiguration user=admin ip=127\\.0\\.0\\.1 desc=-"),
				line.text());
	}

	@Test
	void thePriorityFollowsTheEventState() throws Exception {
		configure(true, "127.0.0.1", syslog.getPort(), SyslogProtocol.UDP);
		eventService.publishEvent(new SystemEvent("test.warning", EventState.WARNING));
		eventService.publishEvent(new SystemEvent("test.failure", EventState.FAILURE));
		eventService.publishEvent(new SystemEvent("test.none", (EventState) null));

		var lines = syslog.await(3, Duration.ofSeconds(10));
		for (var line : lines) {
			assertEquals("UDP", line.protocol());
			// Lines may arrive in any order, so each one is matched by the eventKey pulled out of
			// it, and pri keeps the text up to and including '>'.
			var key = line.text().replaceAll(".* eventKey=(\\S+) .*", "$1");
			var pri = line.text().substring(0, line.text().indexOf('>') + 1);
			assertEquals(switch (key) {
			// With facility 1, warning severity 4 gives 8 + 4 = 12 and error severity 3 gives 8 +
			// 3 = 11. A null state falls to the default <14>.
			case "test.warning" -> "<12>";
			case "test.failure" -> "<11>";
			default -> "<14>";
			}, pri, line.text());
		}
	}

	@Test
	void nothingIsSentWhileOffOrWithoutHostOrPortAndAnOutageIsNotThrown() throws Exception {
		// Three settings that must send nothing: forwarding off, no host, and no port.
		configure(false, "127.0.0.1", syslog.getPort(), SyslogProtocol.TCP);
		eventService.publishEvent(new SystemEvent("test.off"));
		configure(true, null, syslog.getPort(), SyslogProtocol.TCP);
		eventService.publishEvent(new SystemEvent("test.nohost"));
		configure(true, "127.0.0.1", null, SyslogProtocol.TCP);
		eventService.publishEvent(new SystemEvent("test.noport"));

		int closed;
		// The port is bound and then closed, so a TCP connection to it fails, and publishEvent
		// must still return normally.
		try (var s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		configure(true, "127.0.0.1", closed, SyslogProtocol.TCP);
		assertDoesNotThrow(() -> eventService.publishEvent(new SystemEvent("test.outage")));

		configure(true, "127.0.0.1", syslog.getPort(), SyslogProtocol.TCP);
		eventService.publishEvent(new SystemEvent("test.on"));
		// The first line received must be test.on, showing that none of the earlier events reached
		// the server ahead of it.
		var lines = syslog.await(1, Duration.ofSeconds(10));
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).text().contains(" eventKey=test.on "), lines.get(0).text());
	}
}
