/*
 * Tests how the program treats its licence while it holds none, through the pages and APIs an
 * administrator uses and through LicenseVerification directly. Each test picks a product with
 * Products.as. assertUnlicensed then checks four facts: there is no licence, the edition and
 * feature group are Unlicensed, and no key is stored in the LicenseConfiguration singleton. FORGED
 * has the form of a key, but its signature was not made with the vendor's key, so each path that
 * verifies it ends as INVALID. The store refresh test changes the default SSLContext and a system
 * property, and it puts both back in a finally block.
 */
package com.elvevik.plugins.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.menu.MenuService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;

import java.net.ServerSocket;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.licensestore.LicenseStore;

/**
 * The licence as the program holds it while it has none: upload, refresh from the store, the About
 * page, the dashboard widget, the monitor's alert, the menu and the lock-down of other pages. The
 * products are SSHPROXY (revenue-generating, one licence), VMSEE (licensed per tenant) and SNODE
 * (not revenue-generating).
 */
@ProgramTest
class LicenseTest {

	/**
	 * The lines before the signature line form the signed text. Type 4096 is the enterprise type
	 * and "never" would become Long.MAX_VALUE, but read never runs because verification fails
	 * first.
	 */
	static final String FORGED = """
			vendor: Example Vendor Co
			licensee: Someone
			type: 4096
			expires: never
			signature: bm90IGEgc2lnbmF0dXJl
			""";

	@LocalServerPort
	int port;

	@Autowired
	ProductService productService;

	@Autowired
	LicenseConfigurationService licenseService;

	@Autowired
	SystemSingletonObjectDatabase<LicenseConfiguration> licenses;

	@Autowired
	PropertyService propertyService;

	@Autowired
	TenantService tenantService;

	@Autowired
	PermissionService permissionService;

	@Autowired
	UserService userService;

	@Autowired
	LicenseMonitor monitor;

	@Autowired
	LicenseDashboardWidget widget;

	@Autowired
	RequestFilter requestFilter;

	@Autowired
	MenuService menuService;

	/**
	 * Creates a new Browser on each call, so each call signs in with its own session.
	 */
	Browser admin() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		return browser;
	}

	void assertUnlicensed() {
		assertFalse(licenseService.hasLicense());
		assertEquals("Unlicensed", licenseService.getEdition());
		assertEquals(FeatureGroup.UNLICENSED, licenseService.getLicensedFeatureGroup());
		// Reads the stored configuration, so a refused upload is also shown not to have been
		// saved.
		assertNull(licenses.getObject(LicenseConfiguration.class).getLicenseKey());
	}

	@Test
	void uploadOfAKeyThatDoesNotVerifyIsRefusedAndChangesNothing() throws Exception {
		Products.as(productService, "SSHPROXY", () -> {
			var browser = admin();
			assertEquals(200, browser.get("/app/ui/license-upload").statusCode());
			var response = browser.post("/app/ui/license-upload", "license", FORGED);
			assertEquals(200, response.statusCode());
			// The refusal comes back as a 200 page that carries the message, not as an error
			// status; the body is passed as the failure message.
			assertTrue(response.body().contains("The licence was refused: Licensing error"), response.body());
			assertUnlicensed();
		});
	}

	@Test
	void aForgedKeyDoesNotVerify() {
		var key = new LicenseVerification();
		key.setLicense(FORGED);
		// The vendor matches and a signature line is present, so verifyLicense goes on to build
		// the public key. "not a key" cannot be read as an X.509 RSA key, so the exception is
		// caught, clear() runs, and status 2 (INVALID) is returned without the type.
		assertEquals(LicenseVerification.INVALID, key.verifyLicense("not a key", "Example Vendor Co", System.currentTimeMillis()));
		// When the vendor differs from the key's vendor line, INVALID is returned before the
		// public key is read at all.
		assertEquals(LicenseVerification.INVALID, key.verifyLicense("not a key", "Another Vendor", System.currentTimeMillis()));
		assertFalse(key.isValidStatus());
		// clear() runs at the start of each verification and sets the type to 0 and the licensee
		// to null; read, which would set them, only runs after a signature verifies.
		assertEquals(0, key.getType());
		assertNull(key.getLicensee());
	}

	@Test
	void refreshRefusedByTheStoreLeavesTheLicence() throws Exception {
		var defaultContext = SSLContext.getDefault();
		// Port 0 lets the store pick a free port, which is read back with getPort.
		var store = LicenseStore.start(0);
		int closedPort;
		// Binding a ServerSocket and closing it gives a port number with nothing listening on it,
		// used for the unreachable-store case.
		try (var socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			// The program's connections that use the default SSLContext now use the store's client
			// context; the original context is put back in finally.
			SSLContext.setDefault(store.getClientContext());
			Products.as(productService, "SSHPROXY", () -> {
				var browser = admin();

				System.setProperty("elvevik.licenseServer", "127.0.0.1:" + closedPort);
				// With the store unreachable, checkPurchase still redirects to the About page, and
				// isLive reports false.
				var response = browser.get("/app/api/checkPurchase");
				assertEquals(302, response.statusCode());
				assertEquals("/app/ui/about", response.headers().firstValue("Location").orElseThrow());
				assertFalse(licenseService.isLive());
				assertUnlicensed();

				System.setProperty("elvevik.licenseServer", "127.0.0.1:" + store.getPort());
				assertEquals(302, browser.get("/app/api/checkPurchase").statusCode());
				// Once the store answers, isLive becomes true, yet the installation stays
				// unlicensed.
				assertTrue(licenseService.isLive());
				assertUnlicensed();
			});
		} finally {
			System.clearProperty("elvevik.licenseServer");
			SSLContext.setDefault(defaultContext);
			store.stop();
		}
	}

	@Test
	void aboutPageShowsNoLicence() throws Exception {
		// Saves a random messaging.uuid only if none is stored, so the property exists when the
		// page is rendered.
		propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		// The tenant feature enablement of 065 says the licence is not shown; the lock still tells.
		Products.as(productService, "SSHPROXY", () -> {
			var about = Jsoup.parse(admin().get("/app/ui/about").body());
			// SSHPROXY shows no licensing block, while the feedback block still states that there
			// is no licence.
			assertNull(about.getElementById("licensing"));
			assertTrue(about.getElementById("feedback").text().contains("This installation has no licence."));
		});
		Products.as(productService, "SNODE", () -> assertNull(
				Jsoup.parse(admin().get("/app/ui/about").body()).getElementById("licensing"),
				"SNODE is not revenue-generating: no licence block"));
	}

	@Test
	void dashboardWidgetShowsNoLicence() throws Exception {
		propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		var document = Document.createShell("");
		// The widget is rendered inside the request filter, for a mock dashboard request and as
		// the admin user, and it writes into a blank shell document.
		Products.as(productService, "SSHPROXY", () -> requestFilter.doFilter(new MockHttpServletRequest("GET", "/app/ui/dashboard"),
				new MockHttpServletResponse(), (req, res) -> permissionService.as(userService.getUser("admin"), () -> {
					assertTrue(widget.wantsDisplay());
					widget.renderWidget(document, document.body());
					return null;
				})));
		// The edition heading carries its value in the jad:arg0 attribute; the licensee and expiry
		// elements are left out entirely.
		assertEquals("Unlicensed", document.select("h6[jad:i18n=\"edition.text\"]").attr("jad:arg0"));
		assertTrue(document.select("[jad:i18n=\"licensee.text\"]").isEmpty());
		assertTrue(document.select("[jad:i18n=\"licenseExpires.text\"]").isEmpty());
	}

	@Test
	void monitorRaisesNoLicenceAlertForATenantUnderTenantLicensing() throws Exception {
		Products.as(productService, "VMSEE", () -> {
			// Under VMSEE the system tenant raises no alert, while a separate tenant gets the
			// never-dismissable no-licence error.
			assertTrue(monitor.query().isEmpty(), "the system tenant has no licence of its own");
			var alert = tenantService.executeAs(new Tenant("licence-test", "Licence Test", "licence.test", false),
					() -> monitor.query().orElseThrow());
			assertEquals("alert.noLicense", alert.resourceKey());
			assertEquals(AlertType.ERROR, alert.type());
			assertTrue(alert.dismission().contains(Alert.Dismission.NEVER));
			var upload = alert.actions().stream().filter(a -> a.resourceKey().equals("action.uploadLicense")).findFirst()
					.orElseThrow();
			// The upload action leaves by throwing PageRedirect, so the test catches it to read
			// the target URI.
			var redirect = assertThrows(PageRedirect.class, () -> upload.action().run());
			assertEquals("/app/ui/license-upload", redirect.getUri());
		});
		// With SSHPROXY the monitor also returns nothing.
		Products.as(productService, "SSHPROXY", () -> assertTrue(monitor.query().isEmpty()));
	}

	@Test
	void whileUnlicensedOnlyTheAllowedMenusAndPagesAreOpen() throws Exception {
		var menus = permissionService.as(userService.getUser("admin"), () -> menuService.getMenus());
		// The tenant feature enablement of 065 hides the licence menu.
		assertTrue(menus.stream().noneMatch(m -> m.getPath().equals("/app/ui/system/licensing")));
		// Every menu the admin sees must pass SubscriptionMenuExtender.isVisible; the list is
		// printed if the check fails.
		assertTrue(menus.stream().allMatch(new SubscriptionMenuExtender()::isVisible), menus.toString());

		var browser = admin();
		// A processing page with a random id redirects to the dashboard, while the upload page
		// stays open.
		var locked = browser.get("/app/ui/processing/" + UUID.randomUUID());
		assertEquals(302, locked.statusCode());
		assertTrue(locked.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));
		assertEquals(200, browser.get("/app/ui/license-upload").statusCode());
	}
}
