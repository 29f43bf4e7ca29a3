/*
 * Checks subscription limits on user creation inside a new tenant. The tenant's active
 * subscription object is changed directly, its expiry and quantity, and CREATING object events are
 * published the way the objects API does before storing a user; a RepositoryException from
 * publishing means the creation is refused. MySubscriptionPageExtender is also run on a small HTML
 * fragment to see the minimum quantity, the displayed quantity and the warning it writes.
 */
package com.elvevik.plugins.sshteam.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.builtin.BuiltinUserDatabase;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;
import com.elvevik.plugins.subscriptions.ProductSubscription;
import com.elvevik.utils.Utils;

import java.util.UUID;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The SSH Team cloud edition (062 under 061's product): a tenant's users are limited by its
 * subscription, and the subscription page shows the quantity its users need.
 */
@ProgramTest
class CloudEditionTest {

	@Autowired
	ActiveSubscriptionService subscriptions;

	@Autowired
	TenantService tenantService;

	@Autowired
	UserService userService;

	@Autowired
	BuiltinUserDatabase users;

	@Autowired
	SystemOnlyObjectDatabase<ProductSubscription> products;

	@Autowired
	TemplateService templateService;

	@Autowired
	MySubscriptionPageExtender extender;

	@Autowired
	EventService events;

	@BeforeEach
	void defaultProduct() {
		// Creates a product named Team only when none is marked default, so repeated runs add no
		// more.
		if (products.searchObjects(ProductSubscription.class).stream().noneMatch(ProductSubscription::getDefaultSubscription)) {
			var product = templateService.newObject(ProductSubscription.class);
			product.setName("Team");
			product.setDefaultSubscription(true);
			product.setActive(true);
			products.saveOrUpdate(product);
		}
	}

	static Tenant tenant() {
		// Random id and domain give every test call a tenant of its own.
		return new Tenant(UUID.randomUUID().toString(), "Tenant", "tenant-" + UUID.randomUUID() + ".example", false);
	}

	/**
	 * What the objects API tells before it stores a new user.
	 */
	void creating(String username) {
		// Only the username is set and nothing is saved; the event alone runs whatever listens for
		// it.
		var user = new User();
		user.setUsername(username);
		events.publishEvent(new ObjectEvent<>(user, ObjectEvent.Type.CREATING));
	}

	@Test
	void aTenantCreatesUsersOnlyWithinItsSubscription() throws Exception {
		tenantService.executeAs(tenant(), () -> {
			var subs = subscriptions.getActiveSubscription();
			// The subscription is changed on the returned object with no save call.
			subs.setExpires(Utils.yesterday());
			assertThrows(RepositoryException.class, () -> creating("ann"));

			subs.setExpires(Utils.tomorrow());
			users.createUser("bob", "Bob", "bob@example.test", "pw-2".toCharArray(), false);
			users.createUser("dan", "Dan", "dan@example.test", "pw-4".toCharArray(), false);
			var count = userService.countUsers();
			// Quantity one below the user count, e.g. 3 users gives 2: the subscription stays
			// active, yet the next creation is refused.
			subs.setQuantity(count - 1);
			assertTrue(subscriptions.hasActiveSubscription());
			assertThrows(RepositoryException.class, () -> creating("cid"));

			// the subscribe page asks for at least as many users as there are, with a warning
			var doc = Jsoup.parse("<div id=\"quantityHolder\"></div><span id=\"quantityDisplay\"></span>");
			// Called with null as second argument; it writes min and the warning into
			// quantityHolder and the current quantity into quantityDisplay.
			extender.generateContent(doc, null);
			assertEquals(String.valueOf(count), doc.getElementById("quantityHolder").attr("min"));
			assertEquals(String.valueOf(count - 1), doc.getElementById("quantityDisplay").text());
			assertNotNull(doc.selectFirst("#quantityHolder .alert-danger"));

			// With quantity equal to the count the same creation event passes.
			subs.setQuantity(count);
			creating("cid");
			subs.setExpires(Utils.yesterday());
			assertFalse(subscriptions.hasActiveSubscription());
			// The lambda returns a value, hence the null.
			return null;
		});
	}
}
