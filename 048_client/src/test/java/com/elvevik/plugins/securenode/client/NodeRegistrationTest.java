/*
 * Drives the node set-up wizard against this same program acting as its own server. The server's
 * HTTPS port and admin credentials go into a Server form, a node name goes into a Node form, and
 * NodeSection.finish registers and configures the node. The test then checks that the server
 * record and the node configuration agree on UUID, SSH port and key. Finally, it polls until the
 * server reports the node connected.
 */
package com.elvevik.plugins.securenode.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.certificates.HttpsConnector;
import com.elvevik.plugins.securenode.client.wizard.Node;
import com.elvevik.plugins.securenode.client.wizard.NodeSection;
import com.elvevik.plugins.securenode.client.wizard.SecureNodeWizard;
import com.elvevik.plugins.securenode.client.wizard.Server;
import com.elvevik.plugins.securenode.server.SecureNodeInterface;
import com.elvevik.plugins.securenode.server.SecureNodeService;
import com.elvevik.plugins.securenode.server.SecureNodeStatus;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The node set-up registers this node with a server (this program) and the node then dials the
 * server's Secure Node interface, where it shows as connected.
 */
@ProgramTest
class NodeRegistrationTest {

	@Autowired
	HttpsConnector https;

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SecureNodeService nodes;

	@Autowired
	TenantService tenantService;

	@Autowired
	NodeSection section;

	/**
	 * The port of the node interface the server names (the first; one is made where there is none).
	 */
	int nodeInterfacePort() throws Exception {
		// Reuses an existing node interface, so the test works whether or not one is already
		// configured.
		for (var iface : interfaces.allObjects()) {
			if (iface instanceof SecureNodeInterface) {
				return iface.getPortToBind();
			}
		}
		var iface = new SecureNodeInterface();
		iface.setName("Nodes");
		iface.setAddressToBind("127.0.0.1");
		// A server socket borrows a free port and is closed before the interface binds it, so the
		// port is free but not held.
		try (var socket = new ServerSocket(0)) {
			iface.setPortToBind(socket.getLocalPort());
		}
		interfaces.saveOrUpdate(iface);
		return iface.getPortToBind();
	}

	@Test
	void nodeRegistersWithTheServerAndConnects() throws Exception {
		var sshPort = nodeInterfacePort();

		var state = new WizardState(SecureNodeWizard.RESOURCE_KEY);
		var server = new Server();
		server.setHostname("127.0.0.1");
		server.setPort(https.getLocalPort());
		server.setUsername("admin");
		server.setPassword(ProgramTest.ADMIN_PASSWORD);
		state.saveObject(server);
		var node = new Node();
		node.setName("branch-office");
		state.saveObject(node);
		// The development flag is on only while finish runs and is cleared in finally, even when
		// registration throws.
		System.setProperty("elvevik.development", "true");
		try {
			section.finish(state);
		} finally {
			System.clearProperty("elvevik.development");
		}

		var record = tenantService.asSystem(() -> nodes.collection(SearchField.eq("name", "branch-office")).iterator().next());
		var configuration = state.getObject(NodeConfiguration.class);
		// Registration gives the Node form the UUID of the server's record.
		assertEquals(node.getUuid(), record.getUuid());
		// The node dials the port of the server's node interface, not the HTTPS port used for
		// registration.
		assertEquals(sshPort, configuration.getPort());
		// The node's public key is what the server record holds as the remote key it accepts.
		assertEquals(configuration.getPublicKey(), record.getRemoteKey());

		// Polls up to 100 times at 200 ms, about 20 seconds, because the node dials on its own
		// thread after finish returns.
		for (int i = 0; i < 100 && nodes.getConnectionStatus(record) != SecureNodeStatus.CONNECTED; i++) {
			Thread.sleep(200);
		}
		assertEquals(SecureNodeStatus.CONNECTED, nodes.getConnectionStatus(record));
	}
}
