/*
 * Tests seat handling: acquiring and releasing a seat through the API, the limit of one seat, and
 * the daily job that drops expired seats. Each test starts with elvevik.testSeats and
 * elvevik.seatCount set for one seat. Each test ends by clearing both properties and calling
 * resetSeats as the system tenant, so no seat carries into the next test. Seat lookups run through
 * tenantService.asSystem.
 */
package com.elvevik.plugins.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.utils.Utils;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Licensed seats. SNODE is not revenue-generating, so its seat count is the test count the code
 * reads from elvevik.testSeats and elvevik.seatCount (one seat here).
 */
@ProgramTest
class SeatsTest {

	@LocalServerPort
	int port;

	@Autowired
	ProductService productService;

	@Autowired
	SeatService seatService;

	@Autowired
	UserService userService;

	@Autowired
	TenantService tenantService;

	@Autowired
	ReleaseSeatsJob releaseSeatsJob;

	@BeforeEach
	void oneSeat() {
		System.setProperty("elvevik.testSeats", "true");
		System.setProperty("elvevik.seatCount", "1");
	}

	@AfterEach
	void noSeats() {
		System.clearProperty("elvevik.testSeats");
		System.clearProperty("elvevik.seatCount");
		tenantService.asSystem(() -> seatService.resetSeats());
	}

	/**
	 * Builds an unsaved User with only a username; the tests tell their users apart by these
	 * names.
	 */
	static User user(String name) {
		var user = new User();
		user.setUsername(name);
		return user;
	}

	@Test
	void aSeatIsAcquiredAndReleased() throws Exception {
		var admin = userService.getUser("admin");
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);

		// The path keeps the code's spelling "aquire"; on success it redirects to the seats search
		// page.
		var acquired = browser.get("/app/api/aquire/admin");
		assertEquals(302, acquired.statusCode());
		assertEquals("/app/ui/search/seats", acquired.headers().firstValue("Location").orElseThrow());
		assertTrue(tenantService.asSystem(() -> seatService.hasSeat(admin)));

		assertEquals(302, browser.get("/app/api/release/admin").statusCode());
		assertFalse(tenantService.asSystem(() -> seatService.hasSeat(admin)));
	}

	@Test
	void noSeatBeyondTheLicensedCount() throws Exception {
		// The code applies the seat count to a product that is not sold.
		Products.as(productService, "SNODE", () -> {
			var first = user("seat-one");
			seatService.aquireSeat(first);
			// Acquiring twice for the same user still leaves one active seat, which fills the
			// single licensed seat.
			seatService.aquireSeat(first);
			assertEquals(1, tenantService.asSystem(() -> seatService.getActiveSeats()));
			assertFalse(seatService.areSeatsAvailable());
			// A second user finds no seat free and gets IllegalStateException.
			assertThrows(IllegalStateException.class, () -> seatService.aquireSeat(user("seat-two")));
		});
	}

	@Test
	void theDailyJobReleasesExpiredSeatsOnly() throws Exception {
		var expired = new Seat();
		expired.setUser(user("seat-expired"));
		// The expiry is one millisecond before the time Utils.today() returns, so the job treats
		// this seat as expired.
		expired.setExpires(new Date(Utils.today().getTime() - 1));
		tenantService.asSystem(() -> seatService.saveOrUpdate(expired));
		var active = user("seat-active");
		seatService.aquireSeat(active);

		releaseSeatsJob.execute();

		// One row is left: the expired seat was removed and the newly acquired one was kept.
		assertEquals(1, tenantService.asSystem(() -> seatService.countTable()));
		assertTrue(tenantService.asSystem(() -> seatService.hasSeat(active)));
	}
}
