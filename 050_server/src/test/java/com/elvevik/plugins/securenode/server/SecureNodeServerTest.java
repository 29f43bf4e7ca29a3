/*
 * Exercises the server half of secure nodes inside one program that also runs the node half. The
 * first test binds a node interface on a free loopback port and registers a record through the
 * objects API. It then runs NodeServiceImpl as a real node with the mirror-image keys, checking
 * status, the dashboard and the connected and disconnected events. The other tests read the
 * registration and port endpoints of the node API and follow the download alert to its page.
 */
package com.elvevik.plugins.securenode.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.events.EventService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.securenode.client.NodeConfiguration;
import com.elvevik.plugins.securenode.client.NodeServiceImpl;
import com.elvevik.plugins.securenode.server.events.SecureNodeConnectedEvent;
import com.elvevik.plugins.securenode.server.events.SecureNodeDisconnectedEvent;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The server side of secure nodes: a node that dials the node interface with the keys of its record
 * is tracked from connecting to connected and until it leaves, with audit events; the node API
 * gives the interface's port and the tenant's registration.
 */
@ProgramTest
class SecureNodeServerTest {

	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SecureNodeService nodes;

	@Autowired
	NodeServiceImpl nodeLink;

	@Autowired
	EventService events;

	@Autowired
	TenantService tenantService;

	@Autowired
	SecureNodeDownload download;

	/**
	 * Polls up to 100 times with 200 ms sleeps, about 20 seconds, and returns quietly on time-out,
	 * so the assertion after it reports the failure.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
	}

	@Test
	void nodeDiallingInIsTrackedUntilItLeaves() throws Exception {
		int sshPort;
		// Borrows a free port from the operating system, then releases it for the interface to
		// bind.
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new SecureNodeInterface();
		iface.setName("Depot nodes");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		interfaces.saveOrUpdate(iface);

		// Two ED25519 pairs. The server's record carries the server key pair and the node's public
		// key, and the node configuration carries the reverse, so each side accepts only the
		// other.
		var serverKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var nodeKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var mapper = new ObjectMapper();
		// Each private key is formatted with the passphrase that is sent beside it.
		var record = mapper.createObjectNode().put("name", "depot")
				.put("privateKey", SshKeyUtils.getFormattedKey(serverKey, "secret")).put("passphrase", "secret")
				.put("publicKey", SshKeyUtils.getOpenSSHFormattedKey(serverKey.getPublicKey()))
				.put("remoteKey", SshKeyUtils.getOpenSSHFormattedKey(nodeKey.getPublicKey()));
		assertEquals(200, admin.postJson("/app/api/objects/secureNodes", record.toString()).statusCode());
		// Read back under the system tenant to get the stored record that the status calls take.
		var node = tenantService.asSystem(() -> nodes.collection(SearchField.eq("name", "depot")).iterator().next());

		// A copy-on-write list, because handlers may add entries from other threads while the test
		// reads it.
		List<String> audit = new CopyOnWriteArrayList<>();
		// Listeners are registered before the node links, so the connected event cannot be missed.
		events.on(SecureNodeConnectedEvent.class, e -> audit.add("connected " + e.getObject().getName()));
		events.on(SecureNodeDisconnectedEvent.class, e -> audit.add("disconnected " + e.getObject().getName()));

		var configuration = new NodeConfiguration();
		configuration.setName("depot");
		configuration.setHostname("127.0.0.1");
		configuration.setPort(sshPort);
		// 1000 ms is also the shortest wait the link allows between attempts.
		configuration.setReconnectInterval(1000);
		configuration.setPrivateKey(SshKeyUtils.getFormattedKey(nodeKey, "node-secret"));
		configuration.setPassphrase("node-secret");
		configuration.setRemoteKey(SshKeyUtils.getOpenSSHFormattedKey(serverKey.getPublicKey()));
		// Saves the configuration and starts the link; the dial happens on the link's own thread,
		// hence the wait that follows.
		nodeLink.saveOrUpdate(configuration);
		await(() -> nodes.getConnectionStatus(node) == SecureNodeStatus.CONNECTED);
		assertEquals(SecureNodeStatus.CONNECTED, nodes.getConnectionStatus(node));
		assertTrue(nodes.getConnectedClient(node).isConnected());
		var dashboard = admin.get("/app/ui/dashboard").body();
		// The dashboard lists the node by name after an icon with the text-success class; (?s)
		// lets .* span the page's line breaks.
		assertTrue(dashboard.matches("(?s).*text-success\"></i>\\s*<p class=\"small\">depot</p>.*"), dashboard);

		// Closes the node's socket and SSH server, which the server sees as the node leaving.
		nodeLink.stop();
		await(() -> nodes.getConnectionStatus(node) == SecureNodeStatus.DISCONNECTED);
		assertEquals(SecureNodeStatus.DISCONNECTED, nodes.getConnectionStatus(node));
		await(() -> audit.contains("disconnected depot"));
		// Exactly one event of each kind, in order; waiting for the disconnected entry first keeps
		// this check from racing the event.
		assertEquals(List.of("connected depot", "disconnected depot"), audit);
	}

	@Test
	void nodeApiGivesThePortAndTheRegistration() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var registration = new ObjectMapper().readTree(admin.get("/app/api/objects/secureNodes/registration").body());
		// The registration's company is the system tenant's name.
		assertEquals(tenantService.getSystemTenant().getName(), registration.at("/resource/company").asText());

		var portStatus = new ObjectMapper().readTree(admin.get("/app/api/objects/secureNodes/port").body());
		var ports = new java.util.ArrayList<String>();
		// Collects the ports of every node interface. The endpoint reports success with the first
		// such port, or failure with a fixed message when there is none.
		tenantService.asSystem(() -> interfaces.allObjects().forEach(i -> {
			if (i instanceof SecureNodeInterface) {
				ports.add(String.valueOf(i.getPortToBind()));
			}
		}));
		assertEquals(!ports.isEmpty(), portStatus.get("success").asBoolean());
		assertEquals(ports.isEmpty() ? "Cannot find a Windows Connect interface on the server!" : ports.get(0),
				portStatus.get("message").asText());
	}

	@Test
	void downloadAlertLeadsToTheDownloadPageWhichIsLicensed() throws Exception {
		// query must yield an alert here; its type and resource key mark it as the download
		// prompt.
		var alert = download.query().orElseThrow();
		assertEquals(AlertType.DOWNLOAD, alert.type());
		assertEquals("alert.downloadSecureNode", alert.resourceKey());

		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The download page answers with a redirect ending at the dashboard rather than rendering
		// itself.
		assertTrue(admin.get("/app/ui/download-secure-node").headers().firstValue("Location").orElse("")
				.endsWith("/app/ui/dashboard"));
	}
}
