/*
 * One integration test walks a node agent through attachment over a real SSH interface bound on
 * loopback. It registers the interface and the agent's key, then dials in through
 * NodeAgentTestClient: first with a wrong key, then with a swapped product code, and last with the
 * right key. Once the agent is attached, the server's answers are checked against what the client
 * exports. The same agent then serves the wizard's port reservation and port test, and closing the
 * client must detach it.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import static com.elvevik.api.app.TestIO.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.events.SystemEvent;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.nodal.vpnserver.wizard.NetworkMainSection;
import com.elvevik.plugins.nodal.vpnserver.wizard.NetworkWizard;
import com.elvevik.plugins.nodal.vpnserver.wizard.NodeAgentChoice;
import com.elvevik.plugins.nodal.vpnserver.wizard.NodeAgentTestSection;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A node agent dials in on the node agent interface with its registered key, hands over its bus
 * and is attached: its status calls are answered through the bus, IP forwarding is turned on at
 * it, its row shows it connected and the attach is audited. Another key, or the on-premise
 * edition, is refused.
 */
@ProgramTest
class NodeAgentTest {

	@Autowired
	SSHInterfaceService interfaces;

	@Autowired
	SSHDeviceService devices;

	@Autowired
	VPNNodeAgentService nodeAgents;

	@Autowired
	ProductService productService;

	@Autowired
	ObjectService objects;

	@Autowired
	TenantAwareObjectDatabase<SystemEvent> audit;

	@Test
	void agentSignsInWithItsKeyAttachesAndAnswers() throws Exception {
		// Opening a server socket on port 0 and closing it gives a port that was free a moment
		// ago, for the interface to bind.
		int port;
		try (var s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		var iface = new VPNNodeAgentInterface();
		iface.setName("Agents");
		iface.setAddressToBind("127.0.0.1");
		iface.setPortToBind(port);
		interfaces.saveOrUpdate(iface);

		var key = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var agent = new VPNNodeAgent();
		agent.setName("agent-one");
		agent.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(key.getPublicKey()));
		devices.saveOrUpdate(agent);

		try (var client = new NodeAgentTestClient()) {
			var other = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
			assertFalse(client.dialIn(port, "admin@agent-one", other.toKeyPair()));

			// productCode is swapped by reflection and restored in finally, so a failing assertion
			// cannot leave the changed code for later tests.
			var was = ReflectionTestUtils.getField(productService, "productCode");
			ReflectionTestUtils.setField(productService, "productCode", "NODAL-COM");
			try {
				assertFalse(client.dialIn(port, "admin@agent-one", key.toKeyPair()));
			} finally {
				ReflectionTestUtils.setField(productService, "productCode", was);
			}

			assertTrue(client.dialIn(port, "admin@agent-one", key.toKeyPair()));
			// Attachment completes after dialIn returns, so the test waits until isOK becomes
			// true.
			await(() -> nodeAgents.getAttachedNodeAgent(agent).map(AttachedVPNNodeAgent::isOK).orElse(false));
			var attached = nodeAgents.getAttachedNodeAgent(agent).orElseThrow();
			assertTrue(attached.isOK());
			// The host name and the forwarding flag come from the client's own methods, so these
			// checks prove that calls cross the bus both ways.
			assertEquals("agent-host.test", attached.getLocalHostname());
			assertEquals("127.0.0.1", attached.getRemoteAddress());
			assertTrue(client.isForwarding());
			assertTrue(attached.reservePort() > 0);

			// The wizard's main step shown, then the agent chosen instead of the local platform
			var state = new WizardState(NetworkWizard.RESOURCE_KEY);
			// beforeProcess runs twice. The first run has no agent chosen and reserves a port
			// locally.
			var choice = new NodeAgentChoice();
			state.setStateObject(NodeAgentChoice.RESOURCE_KEY, choice);
			var main = App.wire(new NetworkMainSection());
			main.beforeProcess(null, state);
			var local = (Integer) state.getParameter(NetworkMainSection.RESERVED);
			choice.setNodeAgent(agent);
			// With the agent chosen, the reserved port must appear in the client's reserved set.
			// Releasing the local port again must throw IllegalStateException, which the test
			// takes as proof it was already released.
			main.beforeProcess(null, state);
			assertTrue(((Set<?>) ReflectionTestUtils.getField(client, "reserved")).contains(state.getParameter(NetworkMainSection.RESERVED)));
			assertThrows(IllegalStateException.class, () -> nodeAgents.supplementalFor(Optional.empty()).releasePort(local), "released");

			// Two wizards testing their ports on the agent each see their own reply
			var otherWizard = new WizardState(NetworkWizard.RESOURCE_KEY);
			// The second wizard shares the choice but holds its own reserved port.
			otherWizard.setStateObject(NodeAgentChoice.RESOURCE_KEY, choice);
			otherWizard.setParameter(NetworkMainSection.RESERVED, attached.reservePort());
			var test = App.wire(new NodeAgentTestSection());
			// NodeAgentTestSection keeps one reply per state, and the client replies with the port
			// it was last started on. So each page must show the reply for its own port, for
			// example "reply on 40123".
			for (var s : List.of(state, otherWizard)) {
				var page = Jsoup.parse("<p id=\"portTestResult\"></p>");
				test.afterProcess(page, s);
				assertEquals("reply on " + s.getParameter(NetworkMainSection.RESERVED), page.getElementById("portTestResult").text());
			}
			// The connected column and the audit log both show the attachment while the client is
			// still open.
			assertEquals("connected", nodeAgents.renderColumn("connected", objects.toAbstractObject(agent), null).attr("jad:i18n"));
			assertTrue(StreamSupport.stream(audit.list(SystemEvent.class).spliterator(), false)
					.anyMatch(e -> e instanceof VPNNodeAgentAttachedEvent a && "agent-one".equals(a.getName())));
		}
		// Leaving the try closes the client and its SSH session. Detachment follows later, hence
		// the wait before the column reads disconnected.
		await(() -> nodeAgents.getAttachedNodeAgent(agent).isEmpty());
		assertTrue(nodeAgents.getAttachedNodeAgent(agent).isEmpty());
		assertEquals("disconnected", nodeAgents.renderColumn("connected", objects.toAbstractObject(agent), null).attr("jad:i18n"));
	}
}
