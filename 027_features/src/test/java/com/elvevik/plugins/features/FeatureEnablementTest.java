/*
 * Checks the licensed-feature gate of FeatureEnablementService while no licence is held, switching
 * the product in force with Products.as, which sets the productCode field of ProductService and
 * restores it afterwards. The nested classes declare test feature keys in different feature
 * groups, one of them excluded from the SECURE_NODE product, and the tests ask the service about
 * those keys as strings. The product decides the outcome: SNODE gets the Professional edition and
 * SSHPROXY gets Unlicensed. Under VMSEE the system tenant has every key while another tenant has
 * none.
 */
package com.elvevik.plugins.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.product.ProductService.ProductId;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The licensed-feature gate (027's FeatureEnablementServiceImpl behind the platform interface), with
 * no licence held: SNODE is not revenue-generating (the code gives it the Professional edition),
 * SSHPROXY is, and VMSEE is licensed per tenant.
 */
@ProgramTest
class FeatureEnablementTest {

	/**
	 * Declared in the UNLICENSED group; under SSHPROXY with no licence, this is the key the test
	 * expects to stay on.
	 */
	@LicensedFeature(value = "test.unlicensed", group = FeatureGroup.UNLICENSED)
	static class UnlicensedFeature {
	}

	@LicensedFeature(value = "test.professional", group = FeatureGroup.PROFESSIONAL)
	static class ProfessionalFeature {
	}

	@LicensedFeature(value = "test.enterprise", group = FeatureGroup.ENTERPRISE)
	static class EnterpriseFeature {
	}

	/**
	 * A Free-group feature excluded from ProductId.SECURE_NODE;
	 * unknownKeysAndFeaturesOfOtherProductsAreOff expects it off under the product in force
	 * outside Products.as.
	 */
	@LicensedFeature(value = "test.notSecureNode", group = FeatureGroup.FREE, excludeProducts = ProductId.SECURE_NODE)
	static class NotSecureNodeFeature {
	}

	@Autowired
	FeatureEnablementService features;

	@Autowired
	ProductService productService;

	@Autowired
	TenantService tenantService;

	@Test
	void withoutLicenceFeaturesFollowTheEditionTheCodeGives() throws Exception {
		// A product that is not sold is given the Professional edition by the code's own rule.
		Products.as(productService, "SNODE", () -> {
			assertEquals(FeatureGroup.PROFESSIONAL, features.edition());
			assertTrue(features.isEnabled("test.professional"));
			assertFalse(features.isEnabled("test.enterprise"));
			// assertThrows hands back the exception so its message can be checked; the message
			// names the key in the form "The <key> feature is not licensed!".
			var denied = assertThrows(AccessDeniedException.class, () -> features.assertFeature("test.enterprise"));
			assertEquals("The test.enterprise feature is not licensed!", denied.getMessage());
		});
	}

	@Test
	void aRevenueProductWithoutLicenceHasOnlyUnlicensedFeatures() throws Exception {
		Products.as(productService, "SSHPROXY", () -> {
			assertEquals(FeatureGroup.UNLICENSED, features.edition());
			assertTrue(features.isEnabled("test.unlicensed"));
			assertFalse(features.isEnabled("test.professional"));
			assertFalse(features.isEvaluation());
			assertThrows(AccessDeniedException.class, () -> features.assertFeature("test.professional"));
		});
	}

	@Test
	void unknownKeysAndFeaturesOfOtherProductsAreOff() {
		assertFalse(features.isEnabled("test.noSuchFeature"));
		assertFalse(features.isEnabled("test.notSecureNode"));
		// isFeature answers whether a key is declared at all, licensed or not: the Enterprise test
		// key is declared and the unknown key is not.
		assertTrue(features.isFeature("test.enterprise"));
		assertFalse(features.isFeature("test.noSuchFeature"));
	}

	@Test
	void underTenantLicensingOnlyTheSystemTenantHasEverything() throws Exception {
		Products.as(productService, "VMSEE", () -> {
			assertTrue(features.isEnabled("test.enterprise"));
			// The system tenant passes even a key that no class declares.
			assertTrue(features.isEnabled("test.noSuchFeature"));
			// executeAs takes a task with a result, so the lambda returns null; inside it, the
			// service answers for this new tenant rather than for the system tenant.
			tenantService.executeAs(new Tenant("feature-test", "Feature Test", "feature.test", false), () -> {
				assertEquals(FeatureGroup.UNLICENSED, features.edition());
				// A tenant's features come from its subscription's product (065), and it has none.
				assertFalse(features.isEnabled("test.unlicensed"));
				assertFalse(features.isEnabled("test.professional"));
				assertFalse(features.isEnabled("test.noSuchFeature"));
				return null;
			});
		});
	}
}
