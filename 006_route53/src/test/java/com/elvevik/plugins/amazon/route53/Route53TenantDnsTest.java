/*
 * Tests that creating and deleting tenants adds and removes their CNAME records in Route 53,
 * against a local server started from Route53StandIn that hosts a single zone. The program is
 * pointed at that server through a system property, and each test changes the Route 53 settings
 * with configure, which restoreSettings undoes after it. The cases cover a record's value and TTL,
 * the conditions under which no record is made, how the zone is chosen from the tenant's domain,
 * and what deletion removes or lets fail.
 */
package com.elvevik.plugins.amazon.route53;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.TenantDatabase;
import com.elvevik.api.tenant.TenantService;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.route53.Route53StandIn;

@ProgramTest
class Route53TenantDnsTest {

	/**
	 * Shared by every test and started once for the class, so records left by one test can be seen
	 * by the next.
	 */
	static Route53StandIn route53;

	@Autowired
	TenantService tenantService;

	@Autowired
	SystemSingletonObjectDatabase<AmazonRoute53Configuration> configDb;

	@Autowired
	TemplateService templateService;

	@BeforeAll
	static void startRoute53() throws Exception {
		// Started on port 0 with the single zone example.com; the endpoint is read back from the
		// server and set before the program calls Route 53.
		route53 = Route53StandIn.start(0, "example.com");
		System.setProperty("elvevik.route53.endpoint", route53.getEndpoint());
	}

	@AfterAll
	static void stopRoute53() {
		System.clearProperty("elvevik.route53.endpoint");
		route53.stop();
	}

	@AfterEach
	void restoreSettings() {
		// Saves a newly made settings object over the changed one, so each test begins with the
		// settings configure did not touch.
		configDb.saveObject(templateService.newObject(AmazonRoute53Configuration.class));
	}

	/**
	 * Only the enabled flag and access key vary between cases; the secret key is always set to the
	 * same value.
	 */
	private void configure(boolean enabled, String accessKey) {
		var config = configDb.getObject(AmazonRoute53Configuration.class);
		config.setEnabled(enabled);
		config.setAccessKey(accessKey);
		config.setSecretKey("test-secret");
		configDb.saveObject(config);
	}

	/**
	 * Every tenant with a database gets a CNAME pointing at this host.
	 */
	private static TenantDatabase cluster() {
		return new TenantDatabase("db1.cluster.internal");
	}

	@Test
	void aNewTenantGetsItsCnameAndLosesItWithTheTenant() {
		configure(true, "AKIATEST");
		var tenant = tenantService.createTenant("Acme", "acme.example.com", cluster());

		// The record's value is the database host as a fully qualified name with a trailing dot,
		// and its TTL is 60 seconds.
		var record = route53.find("acme.example.com", "CNAME").orElseThrow();
		assertEquals(List.of("db1.cluster.internal."), record.values());
		assertEquals(60, record.ttl());

		tenantService.deleteTenant(tenant);
		assertTrue(route53.find("acme.example.com", "CNAME").isEmpty());
	}

	@Test
	void noRecordWithoutADatabaseOrWhileOffOrWithoutKeys() {
		// Three tenants that each miss one condition: no database, Route 53 switched off, and an
		// access key of only a space, which counts as no key. Each is deleted again at once, and
		// none may leave a record.
		configure(true, "AKIATEST");
		tenantService.deleteTenant(tenantService.createTenant("No database", "nodb.example.com", null));
		configure(false, "AKIATEST");
		tenantService.deleteTenant(tenantService.createTenant("Off", "off.example.com", cluster()));
		configure(true, " ");
		tenantService.deleteTenant(tenantService.createTenant("No keys", "nokeys.example.com", cluster()));

		for (var name : List.of("nodb.example.com", "off.example.com", "nokeys.example.com")) {
			assertTrue(route53.find(name, "CNAME").isEmpty(), name);
		}
	}

	@Test
	void theZoneIsTheDomainLessItsFirstLabelAndAFailureRefusesTheTenant() {
		configure(true, "AKIATEST");
		// The zone looked for is the domain less its first label, here sub.example.com, which the
		// server does not host; registration fails, and tenant creation throws ObjectException.
		var e = assertThrows(ObjectException.class,
				() -> tenantService.createTenant("Deep", "deep.sub.example.com", cluster()));

		assertEquals("The DNS name deep.sub.example.com could not be registered with Route 53", e.getMessage());
		assertTrue(route53.find("deep.sub.example.com", "CNAME").isEmpty());
		// The failed registration refuses the tenant as a whole, so no tenant with that domain is
		// stored.
		assertFalse(tenantService.allObjects().stream().anyMatch(t -> "deep.sub.example.com".equals(t.getDomain())));
	}

	@Test
	void deletionRemovesOnlyAnExactCnameAndAMissingZoneReachesTheCaller() {
		// Two tenants are made while Route 53 is off, so neither has a record; only the third,
		// made after switching it on, is registered.
		configure(false, "AKIATEST");
		var unregistered = tenantService.createTenant("Unregistered", "beta.example.com", cluster());
		var outside = tenantService.createTenant("Outside", "x.other.org", cluster());
		configure(true, "AKIATEST");
		var registered = tenantService.createTenant("Registered", "gamma.example.com", cluster());

		// The first record set listed from beta.example.com. on is gamma's: it is not deleted.
		tenantService.deleteTenant(unregistered);
		assertTrue(route53.find("gamma.example.com", "CNAME").isPresent());

		// The zone of the outside tenant, other.org, is not hosted, and the failure surfaces as
		// IllegalStateException on deletion; switching Route 53 off lets that tenant be deleted
		// without a call.
		assertThrows(IllegalStateException.class, () -> tenantService.deleteTenant(outside));
		configure(false, "AKIATEST");
		tenantService.deleteTenant(outside);
		configure(true, "AKIATEST");

		tenantService.deleteTenant(registered);
		// An exact match is deleted along with its tenant.
		assertTrue(route53.find("gamma.example.com", "CNAME").isEmpty());
	}
}
