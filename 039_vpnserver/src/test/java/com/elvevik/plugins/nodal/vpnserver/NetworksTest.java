/*
 * Integration tests that drive networks through the running server and then inspect the services
 * behind it. Each test saves a network by posting JSON as admin. It adds devices either straight
 * into the device database or through the objects API, and restarts the network where the database
 * was written directly. The assertions read leases from the device database and peers from the
 * adapter held in the network state. Each test uses its own name and address block, because the
 * duplicate test shows that a clashing name or block is refused.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static com.elvevik.api.app.TestIO.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.Redirect;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeer;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Networks on this host: made through the objects API under their rules, started with their
 * devices' leases, shown in the table, restarted on a change of theirs or of the server LAN
 * interfaces, reconciled with an interface found up, swept for idle peers, and started again from
 * the down-network alert.
 */
@ProgramTest
class NetworksTest {

	@LocalServerPort
	int port;

	@Autowired
	NetworkService networks;

	@Autowired
	NetworkStateService states;

	@Autowired
	NetworkClientService clients;

	@Autowired
	VPNNodeAgentService nodeAgents;

	@Autowired
	NetworkMonitor monitor;

	@Autowired
	ObjectService objects;

	@Autowired
	AuthenticationPolicyService policies;

	@Autowired
	TenantAwareObjectDatabase<NetworkDevice> devices;

	/**
	 * Posts the JSON as a new network and fails on any status but 200, with the body as the
	 * message. It then reads the saved network back by the name field of that same JSON.
	 */
	Network save(String json) throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/networks", json);
		assertEquals(200, saved.statusCode(), saved.body());
		return networks.getByName(new com.fasterxml.jackson.databind.ObjectMapper().readTree(json).get("name").asText());
	}

	/**
	 * Saves a device with a fresh public key for the first client listed for the network,
	 * bypassing the objects API. Callers restart the network after adding such devices, and only
	 * then read leases and peers.
	 */
	NetworkDevice device(Network network) {
		var dev = new NetworkDevice();
		dev.setClient(clients.listClientsForNetwork(network).get(0));
		dev.setPublicKey(Keys.genkey().getBase64PublicKey());
		devices.saveOrUpdate(dev);
		return dev;
	}

	/**
	 * The adapter of the network's current live state, so it shows what the last start produced.
	 */
	VpnAdapter adapter(Network network) {
		return states.get(network).vpn().adapter();
	}

	/**
	 * Stop then start. The tests rely on this to see directly saved devices in leases and peers.
	 */
	void restart(Network network) throws Exception {
		networks.stopNetwork(network);
		networks.startNetwork(network);
	}

	/**
	 * The name Office LAN gives the interface officelan, lower case with the space dropped. Saving
	 * also creates the default client, named "default-" plus the network name.
	 */
	@Test
	void networkStartsAndItsDevicesLeaseThePoolInOrder() throws Exception {
		var net = save("{\"name\":\"Office LAN\",\"poolType\":\"RANGE\",\"rangeStart\":\"10.77.0.10\",\"rangeEnd\":\"10.77.0.20\"}");
		assertEquals("officelan", net.getIface());
		assertTrue(net.getBindPort() > 0);
		assertTrue(states.isActive(net));
		assertEquals("default-Office LAN", clients.listClientsForNetwork(net).get(0).getName());

		var first = device(net);
		var second = device(net);
		restart(net);

		assertEquals("10.77.0.10", devices.get(first.getUuid(), NetworkDevice.class).getIpAddress());
		assertEquals("10.77.0.11", devices.get(second.getUuid(), NetworkDevice.class).getIpAddress());
		assertEquals(List.of(List.of("10.77.0.10/32"), List.of("10.77.0.11/32")),
				adapter(net).configuration().peers().stream().map(VpnPeer::allowedIps).toList());
		// A network saved without natType gets NAT on its adapter, while the change test below
		// sets ROUTED and sees none.
		assertTrue(adapter(net).nat().isPresent());
	}

	/**
	 * Posts devices of the network's client, signed in as admin, and gives the answers.
	 */
	List<HttpResponse<String>> postDevices(Network net, int count) throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The JSON is built by hand: the client is referenced by uuid, and the publicKey string is
		// left open for each iteration to close with a new key.
		var client = "{\"client\":{\"uuid\":\"" + clients.listClientsForNetwork(net).get(0).getUuid() + "\"},\"publicKey\":\"";
		var answers = new ArrayList<HttpResponse<String>>();
		for (int i = 0; i < count; i++) {
			answers.add(browser.postJson("/app/api/objects/networkDevices", client + Keys.genkey().getBase64PublicKey() + "\"}"));
		}
		return answers;
	}

	String leased(HttpResponse<String> posted) throws Exception {
		// Takes the created device's uuid from /resource/uuid of the answer and gives the address
		// stored for it.
		var uuid = new com.fasterxml.jackson.databind.ObjectMapper().readTree(posted.body()).at("/resource/uuid").asText();
		return devices.get(uuid, NetworkDevice.class).getIpAddress();
	}

	/**
	 * Unlike device(), posting leases an address at once with no restart, so the two posts get the
	 * first two addresses of the range.
	 */
	@Test
	void devicesPostedWithTheirClientLeaseThePoolInOrder() throws Exception {
		var net = save("{\"name\":\"Posted\",\"poolType\":\"RANGE\",\"rangeStart\":\"10.78.0.10\",\"rangeEnd\":\"10.78.0.20\"}");
		var posted = postDevices(net, 2);
		assertEquals(200, posted.get(1).statusCode(), posted.get(1).body());
		assertEquals("10.78.0.10", leased(posted.get(0)));
		assertEquals("10.78.0.11", leased(posted.get(1)));
	}

	@Test
	void aCidrPoolLeasesItsHostAddressesOnly() throws Exception {
		// A /30 holds four addresses: .0 is the network address and .3 the broadcast. So only .1
		// and .2 are leased, and the third post is refused.
		var posted = postDevices(save("{\"name\":\"Hosts\",\"poolType\":\"CIDR\",\"cidr\":\"10.92.0.0/30\"}"), 3);
		assertEquals("10.92.0.1", leased(posted.get(0)));
		assertEquals("10.92.0.2", leased(posted.get(1)));
		assertNotEquals(200, posted.get(2).statusCode(), "the broadcast address is not leased");
	}

	@Test
	void columnsShowARunningNetworkAndAChangeRestartsItWithoutItsDevices() throws Exception {
		var net = save("{\"name\":\"Changing\",\"poolType\":\"CIDR\",\"cidr\":\"10.86.0.0/29\"}");
		var dev = device(net);
		restart(net);
		// The columns are rendered from the object form of the network: pool shows the CIDR,
		// endpoint contains the bind port after a colon, and running holds a checked input.
		var row = objects.toAbstractObject(net);
		assertEquals("10.86.0.0/29", networks.renderColumn("pool", row, null).text());
		assertTrue(networks.renderColumn("endpoint", row, null).text().contains(":" + net.getBindPort()));
		assertTrue(networks.renderColumn("running", row, null).selectFirst("input").hasAttr("checked"));

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// Posting only the uuid and natType changes the existing network. The change deletes its
		// device and restarts the network with NAT gone.
		var saved = browser.postJson("/app/api/objects/networks", "{\"uuid\":\"" + net.getUuid() + "\",\"natType\":\"ROUTED\"}");
		assertEquals(200, saved.statusCode(), saved.body());

		assertTrue(devices.getOr(NetworkDevice.class, com.elvevik.api.db.SearchField.eq("uuid", dev.getUuid())).isEmpty());
		assertTrue(states.isActive(net));
		assertTrue(adapter(net).nat().isEmpty());
	}

	/**
	 * Turning off allServerLANInterfaces acts like a network change: the device is deleted and the
	 * network is still active.
	 */
	@Test
	void changedServerLanRestartsNetworksWithoutTheirDevices() throws Exception {
		var net = save("{\"name\":\"Lan Choice\",\"poolType\":\"CIDR\",\"cidr\":\"10.87.0.0/29\"}");
		var dev = device(net);
		restart(net);
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		try {
			var saved = browser.postJson("/app/api/objects/vpnConfiguration", "{\"allServerLANInterfaces\":false}");
			assertEquals(200, saved.statusCode(), saved.body());
			assertTrue(devices.getOr(NetworkDevice.class, com.elvevik.api.db.SearchField.eq("uuid", dev.getUuid())).isEmpty());
			assertTrue(states.isActive(net));
		} finally {
			// The setting is put back in finally, so the tests after this one see all LAN
			// interfaces again.
			browser.postJson("/app/api/objects/vpnConfiguration", "{\"allServerLANInterfaces\":true}");
		}
	}

	@Test
	void tenantHasTheVpnClientPolicy() {
		assertTrue(policies.hasPolicy(VPNAuthenticationPolicy.RESOURCE_KEY));
	}

	@Test
	void duplicateInterfaceAndOverlappingPoolAreRefused() throws Exception {
		save("{\"name\":\"Branch\",\"poolType\":\"CIDR\",\"cidr\":\"10.80.0.0/24\"}");
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);

		// bran-ch maps to the same interface as Branch, so it is refused even though its block is
		// free.
		var sameIface = browser.postJson("/app/api/objects/networks", "{\"name\":\"bran-ch\",\"poolType\":\"CIDR\",\"cidr\":\"10.81.0.0/24\"}");
		assertEquals(400, sameIface.statusCode());
		assertTrue(sameIface.body().contains("The name bran-ch is already used by another network."), sameIface.body());

		var overlap = browser.postJson("/app/api/objects/networks", "{\"name\":\"Depot\",\"poolType\":\"CIDR\",\"cidr\":\"10.80.0.128/25\"}");
		assertEquals(400, overlap.statusCode());
		assertTrue(overlap.body().contains("The address block 10.80.0.128/25 of Depot is already used"), overlap.body());
	}

	@Test
	void idlePeerIsDeauthorisedBySweep() throws Exception {
		var net = save("{\"name\":\"Sweep\",\"poolType\":\"CIDR\",\"cidr\":\"10.82.0.0/29\"}");
		var idle = device(net);
		var busy = device(net);
		restart(net);
		// A handshake an hour old makes one peer idle, and a handshake now keeps the other busy.
		adapter(net).handshake(idle.getPublicKey(), Instant.now().minus(Duration.ofHours(1)), 10, 10);
		adapter(net).handshake(busy.getPublicKey(), Instant.now(), 10, 10);

		// The sweep runs on its own, so the test waits until the idle device is deleted. It then
		// checks that the busy one is still authorised and is the only peer left.
		await(() -> devices.getOr(NetworkDevice.class, com.elvevik.api.db.SearchField.eq("uuid", idle.getUuid())).isEmpty());
		assertTrue(devices.getOr(NetworkDevice.class, com.elvevik.api.db.SearchField.eq("uuid", idle.getUuid())).isEmpty());
		assertTrue(devices.get(busy.getUuid(), NetworkDevice.class).isAuthorized());
		assertEquals(List.of(busy.getPublicKey()),
				adapter(net).configuration().peers().stream().map(VpnPeer::publicKey).toList());
	}

	@Test
	void interfaceFoundUpIsAdoptedAndItsUnknownPeersDropped() throws Exception {
		var net = save("{\"name\":\"Adopt\",\"poolType\":\"CIDR\",\"cidr\":\"10.83.0.0/29\"}");
		var known = device(net);
		restart(net);
		// The running configuration is copied before the stop. The wait ensures no adopt interface
		// is left on the node agent before it is started again outside the network service.
		var peers = adapter(net).configuration();
		networks.stopNetwork(net);
		await(() -> nodeAgents.forNetwork(net).adapters().stream().noneMatch(a -> a.address().name().equals("adopt")));

		var stranger = Keys.genkey().getBase64PublicKey();
		// The interface comes up with the known peer plus a stranger's key. initNetwork finds it
		// up, takes it over and keeps only the known device's peer.
		nodeAgents.forNetwork(net).start("adopt", new VpnConfiguration.Builder().fromConfiguration(peers)
				.addPeers(new VpnPeer(stranger, List.of("10.83.0.6/32"))).build());
		networks.initNetwork(net);

		assertTrue(states.isActive(net));
		assertEquals(List.of(known.getPublicKey()),
				adapter(net).configuration().peers().stream().map(VpnPeer::publicKey).toList());
	}

	@Test
	void downNetworkAlertStartsIt() throws Exception {
		// Saved disabled, the network is down, so the monitor raises an interfaceDown alert.
		var net = save("{\"name\":\"Dormant\",\"enabled\":false,\"poolType\":\"CIDR\",\"cidr\":\"10.84.0.0/29\"}");
		assertFalse(states.isActive(net));
		var alert = monitor.query().orElseThrow();
		assertEquals("alert.interfaceDown", alert.resourceKey());

		// The alert's first action starts the network and ends in a Redirect to the networks list,
		// which the test catches.
		var redirect = assertThrows(Redirect.class, () -> alert.actions().get(0).action().run());
		assertEquals("/app/ui/search/networks", redirect.getUri());
		assertTrue(states.isActive(networks.getByName("Dormant")));
	}
}
