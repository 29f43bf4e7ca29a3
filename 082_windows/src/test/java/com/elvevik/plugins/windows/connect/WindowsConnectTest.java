/*
 * Drives the Windows Connect server side through its beans and through the admin REST API, using a
 * signed-in Browser. The first test saves a node interface on a free port and reads back the port
 * it actually bound. It then checks that this port reaches both the cluster advertisement and the
 * port endpoint, and that enabling the node system configuration swaps the listed hosts. The
 * second test posts a node record and predicts the monitor's alert from how many nodes are
 * connected. The third queries the download alert and follows its page.
 */
package com.elvevik.plugins.windows.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.cluster.ClusterService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.securenode.server.SecureNodeInterface;
import com.elvevik.plugins.securenode.server.SecureNodeService;
import com.elvevik.plugins.securenode.server.SecureNodeStatus;
import com.elvevik.plugins.securenode.server.SecureNodeSystemConfiguration;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Windows Connect on the server side: the node interface is advertised to the cluster, nodes get
 * their configuration, the node status alert counts connected nodes, and the download alert leads
 * to the download page (refused while the installation has no licence).
 */
@ProgramTest
class WindowsConnectTest {

	/**
	 * Used only to parse response bodies into trees, so that fields can be read by name or by a
	 * JSON pointer such as /resource/nodes.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The random port of the running test server; every Browser here is built on it.
	 */
	@LocalServerPort
	int port;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SecureNodeService nodes;

	@Autowired
	TenantService tenantService;

	@Autowired
	SingletonObjectDatabase<SecureNodeSystemConfiguration> nodeSystem;

	@Autowired
	SecureNodeClusterServiceProvider cluster;

	@Autowired
	SecureNodeMonitor monitor;

	@Autowired
	WindowsConnectDownload download;

	@Test
	void theNodeInterfaceIsAdvertisedAndNodesGetTheirConfiguration() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed at once so that
		// the interface can bind that port itself.
		int sshPort;
		try (var socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		var iface = new SecureNodeInterface();
		iface.setName("Windows Connect");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(sshPort);
		// Saving the interface is what makes it appear in interfaces.allObjects below.
		interfaces.saveOrUpdate(iface);
		// Reads the port as the system tenant, from the first SecureNodeInterface found, or -1
		// when there is none. The actual bound port is compared below rather than sshPort, since
		// that is what gets advertised.
		var first = tenantService.asSystem(() -> {
			for (var i : interfaces.allObjects()) {
				if (i instanceof SecureNodeInterface) {
					return i.getActualPortToBind();
				}
			}
			return -1;
		});
		// transform starts from an empty set and must add a ClusterService named windows-connect
		// with that port and an empty third argument; contains depends on ClusterService equality.
		assertTrue(cluster.transform(new HashSet<>()).contains(new ClusterService("windows-connect", first, "")));

		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The port comes back as text in the message field, so a bound port of 50123 must read
		// "50123".
		assertEquals(String.valueOf(first), JSON.readTree(admin.get("/app/api/objects/secureNodes/port").body()).get("message").asText());
		// While the node system configuration is not enabled, the config lists a single host, the
		// one the Browser used to reach the server.
		assertEquals("[\"127.0.0.1\"]", JSON.readTree(admin.get("/app/api/objects/secureNodes/config").body()).at("/resource/nodes").toString(),
				"this server, by the name it was reached by");
		// Enabling the configuration with two hosts makes the endpoint list those hosts, in the
		// order given, instead of this server.
		var cfg = nodeSystem.getObject(SecureNodeSystemConfiguration.class);
		cfg.setEnabled(true);
		cfg.setNodes(List.of("dc1.example.test", "dc2.example.test"));
		nodeSystem.saveObject(cfg);
		try {
			assertEquals("[\"dc1.example.test\",\"dc2.example.test\"]",
					JSON.readTree(admin.get("/app/api/objects/secureNodes/config").body()).at("/resource/nodes").toString());
		} finally {
			// Disabling it again in finally, even when the assertion fails, keeps the shared
			// singleton configuration from affecting other tests.
			cfg.setEnabled(false);
			nodeSystem.saveObject(cfg);
		}
	}

	@Test
	void theStatusAlertTellsWhenNotEveryNodeIsConnected() throws Exception {
		// Two Ed25519 pairs: all of serverKey goes into the record, while only the public half of
		// nodeKey is sent, as remoteKey.
		var serverKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var nodeKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The private key is formatted with the passphrase "secret", and that passphrase is posted
		// in the same record.
		var record = JSON.createObjectNode().put("name", "branch-office")
				.put("privateKey", SshKeyUtils.getFormattedKey(serverKey, "secret")).put("passphrase", "secret")
				.put("publicKey", SshKeyUtils.getOpenSSHFormattedKey(serverKey.getPublicKey()))
				.put("remoteKey", SshKeyUtils.getOpenSSHFormattedKey(nodeKey.getPublicKey()));
		assertEquals(200, admin.postJson("/app/api/objects/secureNodes", record.toString()).statusCode());

		// The new node is not connected; nodes of other tests may be.
		var connected = tenantService.asSystem(() -> nodes.streamAll()
				.filter(n -> nodes.getConnectionStatus(n) == SecureNodeStatus.CONNECTED).count());
		// query must return an alert here; orElseThrow fails the test when it returns none.
		var alert = tenantService.asSystem(() -> monitor.query()).orElseThrow();
		// With no node connected the alert is an error whose only content argument is the total
		// node count, so 3 stored nodes give [3]. With some connected, but not the new one, a
		// warning is expected instead.
		if (connected == 0) {
			assertEquals(AlertType.ERROR, alert.type());
			assertEquals("zeroNodes.error", alert.resourceKey());
			assertEquals(List.of(tenantService.asSystem(() -> nodes.countTable())), alert.contentArguments());
		} else {
			assertEquals(AlertType.WARNING, alert.type());
			assertEquals("oneOrMoreNode.warning", alert.resourceKey());
		}
	}

	@Test
	void theDownloadAlertLeadsToTheDownloadPageWhichIsLicensed() throws Exception {
		// orElseThrow fails the test when no download alert is offered.
		var alert = download.query().orElseThrow();
		assertEquals(AlertType.DOWNLOAD, alert.type());
		assertEquals("alert.downloadSecureNode", alert.resourceKey());
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// A missing Location header becomes an empty string and fails the check, as does a
		// redirect anywhere but the dashboard.
		assertTrue(admin.get("/app/ui/download-windows-connect").headers().firstValue("Location").orElse("").endsWith("/app/ui/dashboard"));
	}
}
