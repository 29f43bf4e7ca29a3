/*
 * Checks the EC2 edition on a host whose instance metadata service reports no identity. @BeforeAll
 * starts a local metadata server and points the elvevik.ec2.metadataUrl property at it, and
 * @AfterAll restores the earlier value. The first test expects the server to have been asked at
 * least once and expects the service to hold no instance id, which leaves the licence and branding
 * off. The second test expects set-up to refuse an entered id both normally and with
 * elvevik.development set, each time with its own message.
 */
package com.elvevik.plugins.sfx.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.branding.BrandConfiguration;
import com.elvevik.plugins.features.TenantFeatureEnablement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.ec2.InstanceMetadataStandIn;

/**
 * The EC2 edition, the product in force here. This machine is not an EC2 instance: the metadata
 * stand-in has no instance identity, so the edition's licence is off, no feature is on and set-up is
 * refused whatever instance id is entered. Surefire runs it in a program of its own, started with
 * elvevik.product=SFX-EC2.
 */
@ProgramTest
@EnabledIfSystemProperty(named = "elvevik.product", matches = "SFX-EC2")
class AmazonEditionTest {

	static InstanceMetadataStandIn metadata;
	static String metadataUrl;

	@Autowired
	AmazonServiceImpl amazonService;

	@Autowired
	InstanceValidationSection section;

	@Autowired
	FeatureEnablementService features;

	@Autowired
	ProductService productService;

	@BeforeAll
	static void startMetadata() throws Exception {
		// Port 0 lets the system pick a free port, and getUrl reports where the server listens.
		metadata = InstanceMetadataStandIn.start(0);
		// The earlier property value is kept so stopMetadata can put it back.
		metadataUrl = System.getProperty("elvevik.ec2.metadataUrl");
		System.setProperty("elvevik.ec2.metadataUrl", metadata.getUrl());
	}

	@AfterAll
	static void stopMetadata() {
		System.setProperty("elvevik.ec2.metadataUrl", metadataUrl);
		metadata.stop();
	}

	@Test
	void identityIsLookedUpAtStartAndTheLicenceIsOff() {
		assertEquals("SFX-EC2", productService.getProductCode());
		assertTrue(metadata.getRequests() >= 1);
		assertFalse(amazonService.hasInstanceId());
		assertNull(amazonService.getInstanceId());

		// AmazonServiceImpl is the bean serving as TenantFeatureEnablement, so while its licence
		// is off, feature checks such as branding report disabled.
		assertSame(amazonService, App.bean(TenantFeatureEnablement.class));
		assertFalse(amazonService.isLicenseEnabled());
		assertFalse(features.isEnabled(BrandConfiguration.BRANDING));
	}

	@Test
	void setUpRefusesAnInstanceIdOffEc2AndInDevelopmentAlike() {
		var entered = new InstanceId();
		entered.setInstanceId("i-0123456789abcdef0");

		var refused = assertThrows(IllegalStateException.class, () -> section.validateAndSave(entered, new WizardState("setup")));
		assertEquals("This software does not appear to be running on an Amazon EC2 instance.", refused.getMessage());

		// In development the off-EC2 check is not what refuses. The entered id is compared with
		// this instance's id, which is absent here, so the mismatch message comes back instead.
		// The property is cleared in finally so later tests see the default.
		System.setProperty("elvevik.development", "true");
		try {
			refused = assertThrows(IllegalStateException.class, () -> section.validateAndSave(entered, new WizardState("setup")));
			assertEquals("The value provided does not match the this instances id", refused.getMessage());
		} finally {
			System.clearProperty("elvevik.development");
		}
	}
}
