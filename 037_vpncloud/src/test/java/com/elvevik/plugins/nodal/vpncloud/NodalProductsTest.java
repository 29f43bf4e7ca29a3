/*
 * Checks, inside the running program, how the licensed product code steers VPN behaviour. It
 * covers the mode node agents resolve to, whether a network without a node agent may be saved, and
 * how many days a usage query may span. The product code is swapped per check by reflection on
 * ProductService's productCode field, and it is put back afterwards so later checks see the value
 * it had before.
 */
package com.elvevik.plugins.nodal.vpncloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.stats.UsageQueryConfiguration;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.PoolType;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The VPN products: the cloud edition runs networks on node agents only (and on this host too in
 * hybrid mode, where allowed), the community edition on this host only; usage queries are capped by
 * the licensed edition.
 */
@ProgramTest
class NodalProductsTest {

	@Autowired
	ProductService productService;

	@Autowired
	VPNNodeAgentService nodeAgents;

	@Autowired
	NetworkService networks;

	@Autowired
	UsageQueryConfiguration usage;

	interface Task {
		void run() throws Exception;
	}

	/**
	 * Runs the task with productCode set by reflection. The finally block restores the earlier
	 * value even when an assertion inside the task fails, so a failing check does not leave the
	 * edition switched.
	 */
	void as(String productCode, Task task) throws Exception {
		var was = ReflectionTestUtils.getField(productService, "productCode");
		ReflectionTestUtils.setField(productService, "productCode", productCode);
		try {
			task.run();
		} finally {
			ReflectionTestUtils.setField(productService, "productCode", was);
		}
	}

	@Test
	void productsSetTheModeNetworksRunIn() throws Exception {
		as("NODAL-CLOUD", () -> {
			assertEquals(VPNMode.CLOUD, nodeAgents.resolveMode());
			assertTrue(nodeAgents.localPlatformService().isEmpty());
			var net = new Network();
			net.setName("Cloud Only");
			net.setPoolType(PoolType.CIDR);
			net.setCidr("10.90.0.0/29");
			// Under the cloud edition there is no local platform service, so saving a network with
			// no node agent is refused with exactly this message.
			var refused = assertThrows(RuntimeException.class, () -> networks.saveOrUpdate(net));
			assertEquals("Network Cloud Only needs a node agent.", refused.getMessage());

			// Hybrid mode is read from a JVM-wide system property. It is cleared in finally so the
			// setting cannot leak into other checks.
			System.setProperty("nodal.allowHybridMode", "true");
			try {
				assertEquals(VPNMode.HYBRID, nodeAgents.resolveMode());
			} finally {
				System.clearProperty("nodal.allowHybridMode");
			}
		});
		as("NODAL-COM", () -> assertEquals(VPNMode.ON_PREM, nodeAgents.resolveMode()));
	}

	@Test
	void usageQueriesAreCappedByEdition() {
		// No licence: the unlicensed edition, a week at most.
		assertEquals(7, usage.getMaxQueryDays(365));
		// A request below the cap comes back unchanged: 365 gives 7 and 3 gives 3, which fits
		// taking the lesser of the days asked for and the edition's limit.
		assertEquals(3, usage.getMaxQueryDays(3));
	}
}
